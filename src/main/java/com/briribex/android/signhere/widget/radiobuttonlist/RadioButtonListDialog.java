/*
 * Shows a titled single-choice list inside an alert dialog and reports the result to an optional
 * Listener. The three-argument constructor stores the title, items and starting index.
 * onCreateDialog then inflates the layout, hands those values to the RadioButtonListView and wires
 * the yes and no buttons, which read the listener only when pressed. onStart sizes the window and
 * forces the soft keyboard visible, and onStop switches it back to hidden. A copy rebuilt from
 * saved state closes itself in onCreate.
 */
package com.briribex.android.signhere.widget.radiobuttonlist;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class RadioButtonListDialog extends AppCompatDialogFragment {

    /**
     * The button callbacks and onCancel read this field when they run; while it is null those
     * outcomes are dropped.
     */
    private Listener listener;

    private RadioButtonListView listView;
    private List<RadioButtonListItem> items = new ArrayList<>();
    private String title;
    /**
     * This is the row the list shows as chosen when the dialog is built; the constructor stores it
     * without checking it against the size of items.
     */
    private int selectedIndex;

    /**
     * All fields keep their defaults here: no title, an empty item list, index 0 and no listener;
     * onCreate closes such a recreated copy.
     */
    public RadioButtonListDialog() {
        // Required by Android for re-creating the fragment
    }

    /**
     * Returns this so the call can be chained after the constructor, as in new
     * RadioButtonListDialog(t, items, 0).setListener(l).
     */
    public RadioButtonListDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A copy that the system recreates has lost its title, items and listener, so it closes.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * The listener is told before the superclass handles the cancel. Touches outside never reach
     * here because onCreateDialog turns them off, so a back press is what leads here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel();
        }
        super.onCancel(dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = View.inflate(getContext(), R.layout.view_radio_button_list_dialog, null);

        //note: 設 selectedIndex 進 listView
        listView = view.findViewById(R.id.view_radio_button_list_dialog_list_view);
        listView.setData(items, selectedIndex, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            if (listener != null) {
                // The position and item come from the list view at the moment of the click, not
                // from the starting selectedIndex.
                listener.onPositiveClick(listView.getDatePosition(), listView.getDate());
            }
        });
        builder.setNegativeButton(R.string.no, (dialog, which) -> {
            if (listener != null) {
                listener.onNegativeClick();
            }
        });

        Dialog dialog = builder.create();
        // Only outside touches are blocked; a back press still cancels and reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            // Transparent background for progress and date picker dialogs on API 19 and lower
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                if (dialog instanceof ProgressDialog || dialog instanceof DatePickerDialog) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            }

            // 設定寬度與 softInputMode
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Dims the content behind the dialog to 40 percent.
            params.dimAmount = 0.4f;
            // Multiplying before dividing keeps integer precision: a 1080 px wide screen gives
            // 1080 * 4 / 5 = 864 px.
            params.width = ScreenUtils.getScreenWidth(getContext()) * 4 / 5;
            window.setAttributes(params);
            // Keeps the keyboard shown while the dialog is up; onStop reverses this.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void onStop() {
        // 設定回來
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The mode is switched to hidden before the superclass stops the dialog.
        super.onStop();
    }

    /**
     * The items are added into this dialog's own list, so later adds or removals on the caller's
     * list don't change it; a null list makes addAll throw.
     */
    public RadioButtonListDialog(String title, List<RadioButtonListItem> items, int selectedIndex) {
        this.title = title;
        this.selectedIndex = selectedIndex;
        this.items.clear();
        this.items.addAll(items);
    }

    /**
     * Only onPositiveClick carries data, namely the list view's position and item; the other two
     * callbacks signal the outcome alone.
     */
    public interface Listener {
        void onPositiveClick(int which, RadioButtonListItem item);

        void onNegativeClick();

        void onCancel();
    }
}
