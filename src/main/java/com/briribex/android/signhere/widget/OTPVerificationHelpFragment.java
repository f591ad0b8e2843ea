/*
 * Shows a centered help dialog with no title. It inflates a fixed layout and closes when its
 * confirm view is tapped. The context captured in onAttach is used to inflate the view and build
 * the AlertDialog. onStart sets the window to wrap its content on a transparent background, so the
 * layout draws its own frame.
 */
package com.briribex.android.signhere.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;

import kotlin.Unit;

public class OTPVerificationHelpFragment extends AppCompatDialogFragment {
    /**
     * Set in onAttach, which runs before onCreateDialog uses it.
     */
    private Context context;

    /**
     * build dialog view
     *
     * @param contentView content view
     * @return Dialog
     */
    private AlertDialog buildDialog(View contentView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(contentView);
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // remove dialog title
        // An outside tap also closes the dialog.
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
        View contentView = View.inflate(context, R.layout.otp_help_dialog, null);
        // dismissAllowingStateLoss does not throw if the tap lands after the host has saved its
        // state. Any other exception is printed, and the dialog may stay open.
        ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(contentView.findViewById(R.id.confirm), 600L), v -> {
            try {
                dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Unit.INSTANCE;
        });
        return buildDialog(contentView);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Wrap content lets the layout's own size and the transparent background define what
            // is shown.
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        }
    }

    @Override
    public void onStop() {
        // Keeps the keyboard hidden when the window comes back.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
