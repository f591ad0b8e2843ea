/*
 * Shows a dialog with a help message whose text depends on the review mode, plus a button that
 * dismisses it. onAttach stores the context that onCreateDialog and buildDialog later use to
 * inflate the layout and build an AlertDialog. onStart then centers the window, makes its
 * background transparent and sizes it to its content.
 */
package com.briribex.android.signhere.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.briribex.android.signhere.utils.extension.ViewExtensionKt;
import com.briribex.kmpdfkit.R;

import kotlin.Unit;

public class AutoReminderHelpFragment extends AppCompatDialogFragment {

    /**
     * Set in onAttach; onCreateDialog runs after attach in the fragment lifecycle, so it can
     * inflate with this value.
     */
    private Context context;
    private TextView messageView;

    /**
     * Only the one-argument constructor sets this. After the no-argument constructor it stays
     * null, and null selects the second message string.
     */
    private ReviewFragment.ReviewMode reviewMode;


    public AutoReminderHelpFragment() {
    }

    public AutoReminderHelpFragment(ReviewFragment.ReviewMode reviewMode) {

        this.reviewMode = reviewMode;
    }

    /**
     * 建立對話框。
     *
     * @param view 對話框的自訂 UI。
     * @return 對話框。
     */
    private AlertDialog buildDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // The title area is removed so the dialog shows only the inflated custom view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(context, 2131492947, null);
        messageView = view.findViewById(R.id.message);
        // Only CREATE selects the first string. Any other mode, including null, selects the
        // second.
        String string = (reviewMode == ReviewFragment.ReviewMode.CREATE) ?
                getString(2131821591) :
                getString(2131821592);
        messageView.setText(string);
        // The listener returns Unit.INSTANCE because it is a Kotlin function type. It dismisses
        // allowing state loss, so the dismissal does not throw after the host has saved its state.
        ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(view.findViewById(R.id.gotItBtn), 600L), v->{
            dismissAllowingStateLoss();
            return Unit.INSTANCE;});
        return buildDialog(view);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // 控制對話框位置與寬高。
        Dialog dialog = getDialog();
        if (dialog != null) {
            // 設定對話框背景透明。
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);
            // The transparent window background lets the inflated layout's own background be the
            // visible one. WRAP_CONTENT sizes the window to the layout instead of the default
            // dialog width.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int width = WindowManager.LayoutParams.WRAP_CONTENT;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setLayout(width, height);
        }
    }

    @Override
    public void onStop() {
        Window window = getDialog().getWindow();
        // Keeps the soft keyboard hidden while the dialog's window is stopped.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onStop();
    }
}
