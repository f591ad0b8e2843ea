/*
 * Shows a dialog with four date-format radio buttons and a switch that adds hours and minutes, and
 * reports the chosen pattern string to a listener. Each button is labelled with today's date in
 * its format. onCreateDialog preselects a button and the switch from the format passed to the
 * constructor, then seeds pattern and withTime from those views. The radio-group and switch
 * listeners keep both fields current, and the OK handler built in buildDialog reads them. The
 * confirmed result is a pattern string, not a SimpleDateFormat. OK, the Cancel button, and back or
 * an outside tap each reach a different listener method.
 */
package com.briribex.android.signhere.widget;

import android.annotation.SuppressLint;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.utils.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatChooseDialog extends AppCompatDialogFragment {
    /**
     * Locale.US keeps the digits and separators the same on any device locale. These objects are
     * static, so every dialog and any other caller formats through the same instances.
     */
    public static final SimpleDateFormat formatSlashYmd = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    public static final SimpleDateFormat formatSlashDmy = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    public static final SimpleDateFormat formatDashYmd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat formatDashMdy = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
    /**
     * In the *Time patterns, uppercase "MM" is month and lowercase "mm" is minutes.
     */
    public static final SimpleDateFormat formatSlashYmdTime = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
    public static final SimpleDateFormat formatSlashDmyTime = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
    public static final SimpleDateFormat formatDashYmdTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    public static final SimpleDateFormat formatDashDmyTime = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);

    /**
     * This may be null; every callback checks it before use, so a dialog with no listener just
     * closes.
     */
    private DateFormatChooseListener listener;
    private Switch timeSwitch;
    private RadioButton slashYmdButton;
    private RadioButton slashDmyButton;
    private RadioButton dashYmdButton;
    private RadioButton dashMdyButton;
    private RadioGroup formatGroup;

    private String slashYmdText;
    private String slashDmyText;
    private String dashYmdText;
    private String dashMdyText;

    /**
     * Read only in onCreateDialog to choose what starts checked. It is compared with equals, which
     * for SimpleDateFormat compares the pattern and formatting settings, so an equal format made
     * elsewhere also matches.
     */
    private SimpleDateFormat selectedFormat = formatSlashYmd;
    /**
     * This must match the initially checked button. If selectedFormat preselects another button,
     * onCreateDialog updates it from the checked button.
     */
    private String pattern = "yyyy/MM/dd";
    /**
     * True when the time switch is on when OK is pressed. It is seeded from the switch in
     * onCreateDialog and updated by the switch's listener.
     */
    private boolean withTime = false;

    public DateFormatChooseDialog() {
    }

    /**
     * Lint warns about fragment constructors with arguments because the system recreates fragments
     * through the no-argument one. onCreate closes such recreated copies.
     */
    @SuppressLint("ValidFragment")
    public DateFormatChooseDialog(SimpleDateFormat selectedFormat) {
        this.selectedFormat = selectedFormat;
    }

    private AlertDialog buildDialog(View contentView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogNoPad);
        builder.setTitle(R.string.choose_format);
        builder.setView(contentView);
        // Example: with "dd/MM/yyyy" checked and the switch on, the listener receives "dd/MM/yyyy
        // HH:mm". With the switch off it receives the bare date pattern.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (listener != null) {
                // With the time switch on, the time fields are appended to the date pattern.
                if (withTime) {
                    listener.onConfirm(pattern + " HH:mm");
                } else {
                    listener.onConfirm(pattern);
                }

            }
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            if (listener != null) {
                listener.onNegative();
            }
        });

        AlertDialog dialog = builder.create();
        // An outside tap cancels the dialog, which goes through onCancel to listener.onCancel, not
        // onNegative.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Returns this so the call can be chained onto the constructor. The listener is read at click
     * time, so it only has to be set before the user acts.
     */
    public DateFormatChooseDialog setListener(DateFormatChooseListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (null != listener) {
            listener.onCancel();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A copy that the system recreates has lost its format and listener, so it closes.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // All four labels are formatted from one instant, so they always show the same day.
        Date date = new Date(System.currentTimeMillis());
        slashYmdText = formatSlashYmd.format(date);
        slashDmyText = formatSlashDmy.format(date);
        dashYmdText = formatDashYmd.format(date);
        dashMdyText = formatDashMdy.format(date);

        View contentView = View.inflate(getContext(), R.layout.choose_date_format_layout, null);
        timeSwitch = contentView.findViewById(R.id.with_time_switch);
        formatGroup = contentView.findViewById(R.id.format_group);
        slashYmdButton = contentView.findViewById(R.id.slash_ymd_radio);
        slashDmyButton = contentView.findViewById(R.id.slash_dmy_radio);
        dashYmdButton = contentView.findViewById(R.id.dash_ymd_radio);
        dashMdyButton = contentView.findViewById(R.id.dash_mdy_radio);

        slashYmdButton.setText(slashYmdText);
        slashDmyButton.setText(slashDmyText);
        dashYmdButton.setText(dashYmdText);
        dashMdyButton.setText(dashMdyText);

        // These checks are independent. If selectedFormat matches none of them, no button is
        // checked here and the layout's own checked state applies.
        if (formatSlashYmd.equals(this.selectedFormat) || formatSlashYmdTime.equals(this.selectedFormat)) {
            slashYmdButton.setChecked(true);
        }
        if (formatSlashDmy.equals(this.selectedFormat) || formatSlashDmyTime.equals(this.selectedFormat)) {
            slashDmyButton.setChecked(true);
        }
        if (formatDashYmd.equals(this.selectedFormat) || formatDashYmdTime.equals(this.selectedFormat)) {
            dashYmdButton.setChecked(true);
        }
        if (formatDashMdy.equals(this.selectedFormat) || formatDashDmyTime.equals(this.selectedFormat)) {
            dashMdyButton.setChecked(true);
        }
        // The switch starts on only when selectedFormat equals one of the four formats that
        // include the time.
        if (formatSlashYmdTime.equals(this.selectedFormat) || formatSlashDmyTime.equals(this.selectedFormat) ||
            formatDashYmdTime.equals(this.selectedFormat) || formatDashDmyTime.equals(this.selectedFormat)) {
            timeSwitch.setChecked(true);
        }

        // withTime and pattern are read from the preselected views, then kept in step by the
        // listeners on user changes.
        timeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> withTime = isChecked);
        formatGroup.setOnCheckedChangeListener(formatChangeListener);
        // The setChecked calls above ran before the listeners were attached, so both fields must
        // be read back from the views here.
        withTime = timeSwitch.isChecked();
        // The listener is called by hand with the current checked id. If nothing is checked, the
        // id is -1, no case matches, and pattern keeps its field default.
        formatChangeListener.onCheckedChanged(formatGroup, formatGroup.getCheckedRadioButtonId());

        return buildDialog(contentView);
    }

    /**
     * Reads the group's checked id, not the checkedId argument. This lets the manual call in
     * onCreateDialog and real check changes share one path.
     */
    private RadioGroup.OnCheckedChangeListener formatChangeListener = (group, checkedId) -> {
        switch (group.getCheckedRadioButtonId()) {
            case R.id.slash_ymd_radio:
                pattern = "yyyy/MM/dd";
                break;
            case R.id.slash_dmy_radio:
                pattern = "dd/MM/yyyy";
                break;
            case R.id.dash_ymd_radio:
                pattern = "yyyy-MM-dd";
                break;
            case R.id.dash_mdy_radio:
                pattern = "MM-dd-yyyy";
                break;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                if (dialog instanceof ProgressDialog) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } else if (dialog instanceof DatePickerDialog) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            }

            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Dims what is behind the dialog to 40 percent.
            params.dimAmount = 0.4f;
            // Integer math gives four fifths of the screen width. For example, 1080 px gives 1080
            // * 4 / 5 = 864 px.
            params.width = ScreenUtils.getScreenWidth(getContext()) * 4 / 5;
            window.setAttributes(params);
            // Asks for the soft keyboard when the window takes focus. onStop switches it back to
            // hidden.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

    }

    @Override
    public void onStop() {
        // Keeps the keyboard hidden when the dialog window comes back, undoing the request made in
        // onStart.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onStop();
    }

    /**
     * onConfirm gets the pattern, with " HH:mm" appended when the time switch is on. onNegative
     * follows the Cancel button, and onCancel follows back or an outside tap.
     */
    public interface DateFormatChooseListener {
        void onConfirm(String patternValue);

        void onNegative();

        void onCancel();
    }

}
