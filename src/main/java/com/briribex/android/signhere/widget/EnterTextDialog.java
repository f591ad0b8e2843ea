/*
 * Shows a text input dialog with a title, a prompt, an optional initial value and an input kind.
 * It can also require input and limit the text length, and it hands the entered text to a listener
 * on OK. The constructors only store these settings. onCreateDialog applies them to the inflated
 * field, and buildDialog wires the buttons. When the dialog shows, the OK button's click handler
 * is replaced, so the dialog closes only if the required check passes. OK, Cancel and cancelling
 * all hide the keyboard. An outside tap does nothing.
 */
package com.briribex.android.signhere.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.utils.KeyboardUtils;
import com.briribex.android.signhere.utils.ScreenUtils;
import com.briribex.android.signhere.utils.ToastUtil;

public class EnterTextDialog extends AppCompatDialogFragment {
    private EditText inputField;
    private TextView messageView;
    private String initialText;
    private String title;
    private String message;
    /**
     * Only 17185, 17186 and 17187 are acted on. Any other value leaves the field's input type as
     * the layout sets it.
     */
    private int inputType;

    private EnterTextListener listener;

    /**
     * When true, OK with an empty field shows requiredMessage and keeps the dialog open.
     */
    private boolean required = false;
    private String requiredMessage;
    /**
     * -1 means no limit; only values above 0 add a length filter.
     */
    private int maxLength = -1;

    /**
     * Used when the system recreates the fragment. onCreate then dismisses that copy, since no
     * settings were stored.
     */
    public EnterTextDialog() {
    }

    /**
     * constructor
     *
     * @param title title
     * @param message prompt message
     * @param inputType input type code: 17185 password, 17186 number, 17187 text
     */
    public EnterTextDialog(String title, String message, int inputType) {
        this.title = title;
        this.message = message;
        this.inputType = inputType;
    }

    /**
     * constructor
     *
     * @param title title
     * @param message prompt message
     * @param initialText initial input value
     * @param inputType input type code: 17185 password, 17186 number, 17187 text
     */
    public EnterTextDialog(String title, String message, String initialText, int inputType) {
        this.title = title;
        this.message = message;
        this.inputType = inputType;
        this.initialText = initialText;
    }

    /**
     * constructor
     *
     * @param title title
     * @param message prompt message
     * @param initialText initial input value
     * @param inputType input type code: 17185 password, 17186 number, 17187 text
     * @param required NOT required by default
     * @param requiredMessage message to prompt when input is required
     */
    public EnterTextDialog(String title, String message, String initialText, int inputType, boolean required, String requiredMessage) {
        this.title = title;
        this.message = message;
        this.inputType = inputType;
        this.initialText = initialText;
        this.required = required;
        this.requiredMessage = requiredMessage;
    }

    /**
     * Same as the six-argument constructor, plus maxTextLength. A value of 0 or less adds no
     * limit.
     */
    public EnterTextDialog(String title, String message, String initialText, int inputType, boolean required, String requiredMessage, int maxTextLength) {
        this.title = title;
        this.message = message;
        this.inputType = inputType;
        this.initialText = initialText;
        this.required = required;
        this.requiredMessage = requiredMessage;
        this.maxLength = maxTextLength;
    }

    /**
     * build dialog
     *
     * @param contentView content view
     * @return Dialog
     */
    private AlertDialog buildDialog(View contentView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogNoPad);
        builder.setTitle(title);
        builder.setView(contentView);
        // Kept in a variable so the show listener below can run the same check-and-confirm code
        // from its own click handler.
        DialogInterface.OnClickListener positiveListener = (dialog, which) -> {

            KeyboardUtils.hideKeyboard(inputField);

            // The positive button is rebound on show, so when required input is empty the toast
            // shows and the dialog stays open.
            if (required && TextUtils.isEmpty(inputField.getText().toString())) {
                ToastUtil.showToast(requiredMessage);
                return;
            }
            if (listener != null) {
                listener.onConfirm(inputField.getText().toString());
            }
        };
        builder.setPositiveButton(R.string.ok, positiveListener);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {

            KeyboardUtils.hideKeyboard(inputField);

            if (listener != null) {
                listener.onNegative();
            }
        });

        Dialog dialog = builder.create();
        // Setting an OnClickListener on the button replaces the AlertDialog's own handler, which
        // would close the dialog on every click. Here, dismiss runs only when the same emptiness
        // test as in positiveListener passes. The two tests must stay in step.
        dialog.setOnShowListener(d -> ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            positiveListener.onClick(d, DialogInterface.BUTTON_POSITIVE);
            if (!(required && TextUtils.isEmpty(inputField.getText().toString()))) {
                d.dismiss();
            }
        }));
        // An outside tap does nothing; back still cancels through onCancel.
        dialog.setCanceledOnTouchOutside(false);
        // AlertDialog.Builder.create returns an AlertDialog, so this cast always holds.
        return (AlertDialog) dialog;
    }

    public EnterTextDialog setListener(EnterTextListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The field is disabled and unfocused first, so nothing holds focus when the keyboard is
        // hidden.
        if (null != inputField) {
            inputField.setEnabled(false);
            inputField.setFocusable(false);
            inputField.setFocusableInTouchMode(false);
            inputField.clearFocus();

            // 就是要硬收啦
            KeyboardUtils.hideKeyboard(inputField);
        }
        if (null != listener) {
            listener.onCancel();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A copy that the system recreates has lost its texts and listener, so it closes.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = View.inflate(getContext(), R.layout.input_text_layout, null);
        inputField = contentView.findViewById(R.id.input_field);
        // A null or empty initialText leaves the field as the layout sets it.
        if (!TextUtils.isEmpty(this.initialText)) {
            inputField.setText(this.initialText);
        }
        messageView = contentView.findViewById(R.id.message);
        messageView.setText(this.message);

        // Example: 17186 gives TYPE_CLASS_NUMBER, a digits-only keyboard. 17185 combines the
        // password variation with the text class, which it needs to take effect.
        if (inputType == 17185) {
            inputField.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
        } else if (inputType == 17186) {
            inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (inputType == 17187) {
            inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // Focus is requested here, so the keyboard that onStart asks for opens on this field.
        inputField.setEnabled(true);
        inputField.setFocusable(true);
        inputField.setFocusableInTouchMode(true);
        inputField.requestFocus();
        // For example, maxLength 20 stops further typing or pasting once the field holds 20
        // characters.
        if (maxLength > 0) {
            inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        return buildDialog(contentView);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (null != dialog) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                if (dialog instanceof ProgressDialog) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } else if (dialog instanceof DatePickerDialog) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            }

            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.4f;
            // Four fifths of the screen width in integer math. For example, 1080 px gives 864 px.
            params.width = ScreenUtils.getScreenWidth(getContext()) * 4 / 5;
            window.setAttributes(params);
            // Shows the keyboard when the window takes focus. onStop switches it to hidden.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void onStop() {
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onStop();
    }

    /**
     * onConfirm gets the field's text, which is not empty when required is set. onNegative follows
     * the Cancel button, and onCancel follows back.
     */
    public interface EnterTextListener {
        void onConfirm(String textValue);

        void onNegative();

        void onCancel();
    }

}
