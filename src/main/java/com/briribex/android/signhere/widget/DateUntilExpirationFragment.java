/*
 * Shows a bottom-aligned dialog with four expiry choices: none, 7 days, 30 days, or a custom date.
 * Each choice is reported straight to a listener with an index, display text and expiry value,
 * with no confirm step. The fixed choices report as soon as they are tapped. The custom choice
 * opens a date picker as a child fragment and reports only when a date is picked. expiryMillis
 * holds seconds, as both its default and getDateStringFromSecond treat it. It seeds the custom
 * date label and the picker's starting day.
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
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.utils.DateUtils;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;

import java.util.Calendar;
import java.util.Date;

import kotlin.Unit;

public class DateUntilExpirationFragment extends AppCompatDialogFragment {
    private TextView dateText;
    private RadioButton noneButton;
    private RadioButton weekButton;
    private RadioButton monthButton;
    private RadioButton customButton;
    private ImageButton closeButton;
    private RelativeLayout customRow;
    private String selectedDate;
    /**
     * Holds seconds, not milliseconds. 0 means no expiry was given, and onCreateDialog then
     * replaces it with a default.
     */
    private long expiryMillis = 0;
    /**
     * Captured in onAttach, which runs before onCreateDialog. Both the layout inflation and the
     * AlertDialog builder use it.
     */
    private Context context;

    private DateExpirationListener listener;

    /**
     * The default constructor lets the system recreate this fragment after process death or a
     * configuration change.
     */
    public DateUntilExpirationFragment() {
    }

    /**
     * longExpiry is read as seconds; passing 0 gives the same default as the no-argument
     * constructor.
     */
    public DateUntilExpirationFragment(long longExpiry) {
        expiryMillis = longExpiry;
    }

    /**
     * The four buttons are checked by hand here, so each call checks the given button and clears
     * the other three. For example, selectOnly(weekButton) leaves only the week button checked.
     */
    private void selectOnly(RadioButton button) {
        if (button == noneButton) {
            noneButton.setChecked(true);
        } else {
            noneButton.setChecked(false);

        }
        if (button == weekButton) {
            weekButton.setChecked(true);
        } else {
            weekButton.setChecked(false);
        }
        if (button == monthButton) {
            monthButton.setChecked(true);
        } else {
            monthButton.setChecked(false);
        }
        if (button == customButton) {
            customButton.setChecked(true);
        } else {
            customButton.setChecked(false);
        }
    }
    /**
     * With no listener set, the result is dropped and the selection only changes on screen.
     */
    private void notifyResult (int index, String text, long expiry) {
        if (listener != null) {
            listener.onResult(index, text, expiry);
        }
    }

    public void setListener(DateExpirationListener listener) {
        this.listener = listener;
    }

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
        // Requested before the dialog is shown, so no title area is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // remove dialog title
        // An outside tap cancels the dialog, and the listener gets no result.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A copy that the system recreates has lost its expiry and listener, so it closes.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = View.inflate(context, R.layout.date_until_expiration_dialog, null);
        closeButton = contentView.findViewById(R.id.close_button);
        noneButton = contentView.findViewById(R.id.expiry_none_button);
        weekButton = contentView.findViewById(R.id.expiry_week_button);
        monthButton = contentView.findViewById(R.id.expiry_month_button);
        customButton = contentView.findViewById(R.id.custom_button);
        customRow = contentView.findViewById(R.id.custom_row);
        dateText = contentView.findViewById(R.id.custom_date_text);

        if (expiryMillis == 0) {
            // Example: a current time of 1,700,000,000 s gives 1,700,000,000 + 86,400 =
            // 1,700,086,400 s.
            expiryMillis = System.currentTimeMillis() / 1000 + 86400; // 明天
        }
        // The custom date label shows this date even before the custom choice is picked.
        selectedDate = DateUtils.INSTANCE.getDateStringFromSecond(expiryMillis, "yyyy-MM-dd");
        dateText.setText(selectedDate);
        // One handler serves all six views. The custom button and the whole custom row both open
        // the picker.
        ViewExtensionKt.setOnClickListeners(context, (View v) -> {
            switch (v.getId()) {
                case R.id.expiry_none_button:
                    selectOnly(noneButton);
                    // Index 0 always comes with an expiry of 0; indices 1 to 3 follow the order in
                    // DateExpirationListener.
                    notifyResult(0, getString(R.string.no_expiration_date), 0);
                    break;
                case R.id.expiry_week_button:
                    selectOnly(weekButton);
                    notifyResult(1, getString(R.string.in_7_days), DateUtils.INSTANCE.getDeadlineFromDays(7));
                    break;
                case R.id.expiry_month_button:
                    selectOnly(monthButton);
                    notifyResult(2, getString(R.string.in_30_days), DateUtils.INSTANCE.getDeadlineFromDays(30));
                    break;
                case R.id.custom_button:
                    selectOnly(customButton);
                    showDatePicker();
                    break;
                case R.id.custom_row:
                    selectOnly(customButton);
                    showDatePicker();
                    break;
                case R.id.close_button:
                    // Closing only dismisses the dialog; the listener is not called.
                    dismiss();
                    break;
            }
            return Unit.INSTANCE;
        }, closeButton, noneButton, weekButton, monthButton, customButton, customRow);
        return buildDialog(contentView);
    }
    private void showDatePicker() {
        CustomDatePickerDialogFragment datePickerDialogFragment = new CustomDatePickerDialogFragment(false, true, false, selectedDate);
        datePickerDialogFragment.setDateSelectedListener((year, month, day) -> {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);
            // selectedDate is updated first, so the label, the reported text and the next picker
            // all use the new day.
            selectedDate = DateUtils.INSTANCE.getFormatDateString(calendar.getTimeInMillis(), "yyyy-MM-dd");
            dateText.setText(selectedDate);

            // Joins the picked date with DateUtils.getCurrentTime() and parses the result as
            // yyyy-MM-dd HH:mm:ss, so that helper's text must match this pattern.
            String expiryDate = selectedDate + " " +DateUtils.INSTANCE.getCurrentTime();
            Calendar expiry = DateUtils.INSTANCE.getCalendar(expiryDate, "yyyy-MM-dd HH:mm:ss");
            notifyResult(3, selectedDate, DateUtils.INSTANCE.getDeadlineFromDate(expiry));
            return Unit.INSTANCE;
        });
        // The child fragment manager ties the picker to this dialog fragment.
        datePickerDialogFragment.showPicker(getChildFragmentManager());
    }
    public interface DateExpirationListener {
        /**
         *
         * @param index 0: None; 1: in 7 days; 2: in 30 days; 3: custom date
         * @param localDate readable text for display
         * @param longExpiry expiration timestamp
         */
        void onResult(int index, String localDate, long longExpiry);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // Places the window at the bottom on a transparent background, at full size, so the
            // layout draws its own background and spacing.
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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
