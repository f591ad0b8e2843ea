/*
 * A dialog fragment that lets the user pick one of two overview options, enabled (1) or disabled
 * (0), and stores the choice through SpUtils. onCreateDialog inflates the layout and sends clicks
 * from the two radio buttons and the two text views through one lambda. onResume loads the stored
 * value into selectedOption and checks the matching radio button. Radio clicks change only the
 * in-memory selection: the confirm view writes it to SpUtils and then tells the listener, while
 * the cancel view tells the listener and drops the selection. onStart centres the window and sizes
 * it to four fifths of the screen width.
 */
package com.briribex.android.signhere.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.utils.ScreenUtils;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;
import com.briribex.android.signhere.utils.sputils.SpUtils;

import kotlin.Unit;

public class OverviewCheckDialogFragment extends AppCompatDialogFragment {

    /**
     * Set in onAttach and cleared in onDestroy; onCreateDialog inflates the layout with it, so the
     * fragment must be attached first.
     */
    private Context context;

    private TextView titleView;
    private TextView messageView;
    private RadioGroup optionGroup;
    private RadioButton enabledOption;
    private RadioButton disabledOption;

    /**
     * 1 for the enabled option and 0 for the disabled one; reloaded from storage on every resume
     * and written back only on confirm.
     */
    private int selectedOption;

    private OnOptionListener listener;

    /**
     * Runs from onResume, after onCreateDialog has bound optionGroup, so the dialog shows the last
     * confirmed value rather than an unconfirmed click.
     */
    private void restoreSelection() {
        selectedOption = SpUtils.getInstance().getOverviewFormat();

        // 0 對應「停用」選項，其餘對應「啟用」選項
        if (selectedOption == 0) {
            optionGroup.check(R.id.disable_button);
        } else {
            optionGroup.check(R.id.enable_button);
        }
    }

    /**
     * Tapping outside cancels the dialog, which dismisses it without calling either
     * OnOptionListener method.
     */
    private AlertDialog createDialog(View dialogView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public void setListener(OnOptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = View.inflate(context, R.layout.overview_check_dialog, null);
        titleView = dialogView.findViewById(R.id.confirm_view);
        messageView = dialogView.findViewById(R.id.cancel_view);
        optionGroup = dialogView.findViewById(R.id.button_group);
        enabledOption = dialogView.findViewById(R.id.enable_button);
        disabledOption = dialogView.findViewById(R.id.disable_button);

        // A single lambda handles all four views by switching on the clicked view's id; returning
        // Unit.INSTANCE satisfies the Kotlin function type it is passed as.
        ViewExtensionKt.setOnClickListeners(context, v -> {
                            switch (v.getId()) {
                                case R.id.enable_button:
                                    selectedOption = 1;
                                    break;
                                case R.id.disable_button:
                                    selectedOption = 0;
                                    break;
                                case R.id.cancel_view:
                                    if (listener != null) {
                                        listener.onCancel();
                                    }
                                    dismiss();
                                    break;
                                case R.id.confirm_view:
                                    // The value is stored before the listener runs, so a listener
                                    // that reads SpUtils in onConfirm already sees it; for
                                    // example, picking disable and then confirming stores 0 and
                                    // passes 0.
                                    SpUtils.getInstance().setOverviewFormat(selectedOption);
                                    if (listener != null) {
                                        listener.onConfirm(selectedOption);
                                    }
                                    dismiss();
                                    break;
                                default:
                                    break;
                            }
                            return Unit.INSTANCE;
                        }, titleView, messageView,
                        enabledOption, disabledOption);

        return createDialog(dialogView);
    }

    @Override
    public void onDestroy() {
        context = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        restoreSelection();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                if (dialog instanceof ProgressDialog || dialog instanceof DatePickerDialog) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            }

            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.4f;
            // Integer pixels, four fifths of the screen width: a 1080-pixel screen gives 1080 * 4
            // / 5 = 864.
            params.width = ScreenUtils.getScreenWidth(getContext()) * 4 / 5;
            window.setAttributes(params);
            // A transparent window background means only the inflated layout's own background is
            // drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onStop() {
        // Keeps the soft keyboard hidden for this dialog's window once the fragment stops.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onStop();
    }

    /**
     * onConfirm receives the value just stored, 0 or 1; onCancel is called only from the cancel
     * view, not from an outside tap.
     */
    public interface OnOptionListener {

        void onConfirm(int option);

        void onCancel();
    }
}
