/*
 * A full-width dialog at the bottom of the screen, shown when editing finishes, whose choices
 * depend on a SignHereMode. CREATE_FORM and SELF_SIGN each show two icons with titles; FILL_FORM
 * shows only the third icon and title. A click on any icon reports a boolean to the
 * OnFinishListener and then dismisses the dialog; every icon except the FILL_FORM one also logs an
 * analytics event first. The mode comes from configure or, after recreation, from saved state. The
 * listener comes from configure, or in onAttach from a parent fragment or the host.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames;
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils;
import com.briribex.sdkwrapper.SignHereMode;

import kotlin.Unit;

public class ReaderFinishEditDialogFragment extends AppCompatDialogFragment {

    /**
     * Set in onAttach; used to inflate the layout and to build the AlertDialog.
     */
    private Context context;

    private View dialogView;
    private ImageView firstIcon, secondIcon, thirdIcon;
    private TextView firstTitle, secondTitle, thirdTitle;

    /**
     * 編輯紀錄的模式
     */
    private SignHereMode mode = SignHereMode.CREATE_FORM;

    private static final String KEY_MODE = "reader_finish_edit_mode";

    /**
     * 創建表單的相關文案
     */
    private String createFormTitle, createFormMessage;

    /**
     * 文件閱讀 / 自簽模式的相關文案
     */
    private String selfSignTitle, selfSignMessage;

    private OnFinishListener listener;

    /**
     * Must be called before the dialog is created; the mode is read only in onCreateDialog.
     * Without it, CREATE_FORM is used and only a host implementing OnFinishListener is called.
     */
    public void configure(SignHereMode mode, OnFinishListener listener) {
        this.mode = mode;
        this.listener = listener;
    }

    /**
     * dismissAllowingStateLoss does not throw when the host has already saved its state, and any
     * other exception is only printed.
     */
    private void dismissSafely() {
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;

        // A listener passed to configure takes priority; otherwise the parent fragment is tried
        // before the host context.
        if (listener == null) {
            if (getParentFragment() instanceof OnFinishListener) {
                listener = (OnFinishListener) getParentFragment();
            } else if (context instanceof OnFinishListener) {
                listener = (OnFinishListener) context;
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved because a recreated fragment does not get configure again, and without this its
        // mode would reset to CREATE_FORM.
        outState.putSerializable(KEY_MODE, mode);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The instanceof check also handles a missing key, since null is not an instance of
        // anything.
        if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_MODE) instanceof SignHereMode) {
            mode = (SignHereMode) savedInstanceState.getSerializable(KEY_MODE);
        }

        dialogView = View.inflate(context, R.layout.reader_finish_edit_layout, null);

        firstIcon = dialogView.findViewById(R.id.first_icon);
        secondIcon = dialogView.findViewById(R.id.second_icon);
        thirdIcon = dialogView.findViewById(R.id.third_icon);
        firstTitle = dialogView.findViewById(R.id.first_title);
        secondTitle = dialogView.findViewById(R.id.second_title);
        thirdTitle = dialogView.findViewById(R.id.third_title);

        // The strings are loaded here rather than at construction because getString needs the
        // fragment to be attached.
        createFormTitle = getString(R.string.done_edit_to_create_form);
        createFormMessage = getString(R.string.done_edit_description);
        selfSignTitle = getString(R.string.done_edit);
        selfSignMessage = getString(R.string.done_self_sign_description);

        // Each case sets the visibility of all six views. A mode other than these three leaves the
        // views as inflated and attaches no click handlers.
        switch (mode) {
            case CREATE_FORM:
                firstIcon.setVisibility(View.VISIBLE);
                secondIcon.setVisibility(View.VISIBLE);
                thirdIcon.setVisibility(View.GONE);

                firstIcon.setImageResource(R.drawable.done_create_form_icon);
                secondIcon.setImageResource(R.drawable.done_signature_icon);

                firstTitle.setVisibility(View.VISIBLE);
                secondTitle.setVisibility(View.VISIBLE);
                thirdTitle.setVisibility(View.GONE);

                firstTitle.setText(createFormTitle);
                secondTitle.setText(createFormMessage);

                // The first icon reports true to onDoneCreateForm, and the second icon below it
                // reports false.
                ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(firstIcon, 600L), view -> {
                    FirebaseEventUtils.getInstance().logAnalyticsEvent(FirebaseEventNames.CREATE_FORM_DONE);

                    if (listener != null) {
                        listener.onDoneCreateForm(true);
                    }

                    dismissSafely();
                    return Unit.INSTANCE;
                });

                ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(secondIcon, 600L), view -> {
                    FirebaseEventUtils.getInstance().logAnalyticsEvent(FirebaseEventNames.CREATE_FORM_SIGN);

                    if (listener != null) {
                        listener.onDoneCreateForm(false);
                    }

                    dismissSafely();
                    return Unit.INSTANCE;
                });

                break;
            case SELF_SIGN:
                firstIcon.setVisibility(View.VISIBLE);
                secondIcon.setVisibility(View.VISIBLE);
                thirdIcon.setVisibility(View.GONE);

                // In self-sign mode the first icon reports false and the second true, the reverse
                // of the CREATE_FORM mapping.
                firstIcon.setImageResource(R.drawable.done_no_signature_icon);
                secondIcon.setImageResource(R.drawable.done_signed_icon);

                firstTitle.setVisibility(View.VISIBLE);
                secondTitle.setVisibility(View.VISIBLE);
                thirdTitle.setVisibility(View.GONE);

                firstTitle.setText(selfSignTitle);
                secondTitle.setText(selfSignMessage);

                ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(firstIcon, 600L), view -> {
                    FirebaseEventUtils.getInstance().logAnalyticsEvent(FirebaseEventNames.SELF_SIGN_WITHOUT_SIGNATURE);

                    if (listener != null) {
                        listener.onDoneSelfSigned(false);
                    }

                    dismissSafely();
                    return Unit.INSTANCE;
                });

                ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(secondIcon, 600L), view -> {
                    FirebaseEventUtils.getInstance().logAnalyticsEvent(FirebaseEventNames.SELF_SIGN_WITH_SIGNATURE);

                    if (listener != null) {
                        listener.onDoneSelfSigned(true);
                    }

                    dismissSafely();
                    return Unit.INSTANCE;
                });
                break;
            case FILL_FORM:
                firstIcon.setVisibility(View.GONE);
                secondIcon.setVisibility(View.GONE);
                thirdIcon.setVisibility(View.VISIBLE);

                thirdIcon.setImageResource(R.drawable.done_signature_icon);

                firstTitle.setVisibility(View.GONE);
                secondTitle.setVisibility(View.GONE);
                thirdTitle.setVisibility(View.VISIBLE);

                // FILL_FORM reuses the create-form message as its only title and logs no analytics
                // event.
                thirdTitle.setText(createFormMessage);

                ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(thirdIcon, 600L), view -> {
                    if (listener != null) {
                        listener.onDoneFillForm(true);
                    }

                    dismissSafely();
                    return Unit.INSTANCE;
                });
                break;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 點擊非對話框區域也能關閉此對話框
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // Pins the dialog to the bottom; setLayout(-1, -2) means MATCH_PARENT width and
            // WRAP_CONTENT height.
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(-1, -2);
        }
    }

    /**
     * Each boolean tells which icon was pressed, following the mapping set up in onCreateDialog.
     */
    public interface OnFinishListener {
        void onDoneCreateForm(boolean createForm);

        void onDoneSelfSigned(boolean save);

        void onDoneFillForm(boolean save);
    }
}
