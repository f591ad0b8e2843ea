/*
 * Shows a bottom-anchored dialog where the user picks a text size from 0 to 100 with a seek bar,
 * while a sample text previews that size in dip. Callers set the starting size, optional preview
 * text and a listener before showing. onCreateDialog reads those fields once, so later setter
 * calls do not update a dialog that is already built. The confirm button passes the bar's progress
 * to the listener and dismisses the dialog.
 */
package com.briribex.android.signhere.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.utils.extension.DialogExtensionKt;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;

import kotlin.Unit;

public class TextFieldAttrFragment extends AppCompatDialogFragment {
    /**
     * Saved in onAttach and used to inflate the layout and build the AlertDialog, so dialog
     * creation relies on attach having run first.
     */
    private Context context;
    private TextView previewText;
    private SeekBar sizeSeekBar;
    /**
     * Starting seek bar position and label value; stays 0 if setTextSize is never called.
     */
    private int textSize;
    private TextView valueText;
    private TextView confirmButton;

    private String initialText;

    private SizeSelectedListener sizeSelectedListener;

    /**
     * Removes the title and lets a touch outside cancel, which closes the dialog without notifying
     * the listener.
     */
    private AlertDialog createDialog(View inflate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setView(inflate);
        AlertDialog create = builder.create();
        create.requestWindowFeature(Window.FEATURE_NO_TITLE);
        create.setCanceledOnTouchOutside(true);
        return create;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(this.context, R.layout.dialog_set_text_field_attribute, null);
        previewText = view.findViewById(R.id.preview_text);


        sizeSeekBar = view.findViewById(R.id.size_seek_bar);


        valueText = view.findViewById(R.id.value_text);


        confirmButton = view.findViewById(R.id.confirm_button);

        // Reports the bar's current progress rather than the textSize field, so the listener gets
        // the value the user last dragged to; the dialog is dismissed even when no listener is
        // set.
        ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(confirmButton, 600L), clickedView -> {
            if (sizeSelectedListener != null) {
                sizeSelectedListener.onSizeSelected(sizeSeekBar.getProgress());
            }
            dismiss();
            return Unit.INSTANCE;
        });
        sizeSeekBar.setMax(100);
        sizeSeekBar.setProgress(textSize);
        valueText.setText(textSize + "");
        // Sizes are in dip, so a textSize of 24 draws the preview at 24 dip.
        previewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        // Attached after the initial progress is set, which is why the label and preview are
        // filled directly above instead of through this callback.
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueText.setText(progress + "");
                previewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // When no text is given, the preview keeps the text from the layout.
        if (!TextUtils.isEmpty(initialText)) {
            previewText.setText(initialText);
        }
        return createDialog(view);
    }


    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (Build.VERSION.SDK_INT <= 19) {
                if ((dialog instanceof ProgressDialog) || (dialog instanceof DatePickerDialog)) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                }
            }
            // Gravity 80 is Gravity.BOTTOM and the layout -1, -2 means full width and wrap-content
            // height; the transparent background lets the layout's own background show.
            Window window = dialog.getWindow();
            window.setGravity(80);
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(-1, -2);
        }
    }

    public void onStop() {
        // Mode 3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN, so the keyboard is hidden when the dialog
        // stops.
        getDialog().getWindow().setSoftInputMode(3);
        super.onStop();
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        DialogExtensionKt.showAllowingStateLoss(this, manager, tag);
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setInitialText(String initialText) {
        this.initialText = initialText;
    }

    public void setSizeSelectedListener(SizeSelectedListener sizeSelectedListener) {
        this.sizeSelectedListener = sizeSelectedListener;
    }

    /**
     * fontSize is the seek bar's progress, between 0 and 100.
     */
    public interface SizeSelectedListener {
        void onSizeSelected(int fontSize);
    }
}
