/*
 * Shows a date, starting with today as yyyy-MM-dd, and opens a date picker dialog when tapped,
 * then shows the date that was picked. selectedDate is both the picker's starting value and what
 * getSetDate returns. The tap handler and the picker callback both read and write it. The view's
 * context must be a BaseActivity, because the picker is shown on its fragment manager.
 */
package com.briribex.android.signhere.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.base.BaseActivity;
import com.briribex.android.signhere.utils.DateUtils;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;

import java.util.Calendar;

import kotlin.Unit;

public class DatePickerView extends ConstraintLayout {

    private AppCompatTextView dateText;
    private String selectedDate = "";

    public DatePickerView(Context context) {
        super(context);
        initView(context);
    }

    public DatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    public DatePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.date_picker_view, this);
        dateText = findViewById(R.id.date_text);
        // Seeded with today, so getSetDate returns a date even if the user never opens the picker.
        selectedDate = DateUtils.INSTANCE.getCurrentDateString("yyyy-MM-dd");
        dateText.setText(selectedDate);
        ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(dateText, 600L), it -> {
            // The picker opens on selectedDate, so reopening it starts on the last date picked.
            CustomDatePickerDialogFragment dialogFragment = new CustomDatePickerDialogFragment(true, false, true, selectedDate);
            dialogFragment.setDateSelectedListener((year, month, day) -> {
                Calendar calendar = Calendar.getInstance();
                // The month goes straight to Calendar.set, which counts January as 0. The time of
                // day stays at the current time.
                calendar.set(year, month, day);
                dateText.setText(DateUtils.INSTANCE.getFormatDateString(calendar.getTimeInMillis(), "yyyy-MM-dd"));
                // The label and the stored value come from two different DateUtils helpers, both
                // with the yyyy-MM-dd pattern.
                selectedDate = DateUtils.INSTANCE.getTimeLineDateString(calendar.getTime(), "yyyy-MM-dd");
                return Unit.INSTANCE;
            });
            dialogFragment.showPicker(((BaseActivity) context).getSupportFragmentManager());
            return Unit.INSTANCE;
        });
    }

    /**
     * Before any pick this returns today's date from initView.
     */
    public String getSetDate() {
        return selectedDate;
    }

}
