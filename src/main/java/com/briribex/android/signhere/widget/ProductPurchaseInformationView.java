/*
 * A ConstraintLayout that shows one purchased plan: its name, its start and end dates, a progress
 * bar of days used out of total days, and a remaining-days sentence with the day count coloured.
 * bind is the entry point. It derives every day count from the receipt's start, end and current
 * timestamps in seconds, dividing each difference by 86400 with integer truncation. It reformats
 * the date strings by character position.
 */
package com.briribex.android.signhere.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.net.responses.UserBuyInfoBean;

/**
 * 購買流程中時，各方案資訊的 View
 */
public class ProductPurchaseInformationView extends ConstraintLayout {
    private TextView nameView, remainingView, endDateView, startDateView;
    private ProgressBar progressBar;

    public ProductPurchaseInformationView(Context context) {
        super(context);

        initViews(context);
    }

    public ProductPurchaseInformationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public ProductPurchaseInformationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    /**
     * Each constructor calls this to inflate the layout into the view and cache its children, so
     * bind works on any instance.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.product_purchase_information_layout, this);

        nameView = findViewById(R.id.name_view);
        remainingView = findViewById(R.id.remaining_view);
        progressBar = findViewById(R.id.progress_bar);
        startDateView = findViewById(R.id.start_date_view);
        endDateView = findViewById(R.id.end_date_view);
    }

    /**
     * Looks for remainingDay without regard to case and colours that range; if it is not found,
     * remainingView keeps its previous text. The indexes come from the trimmed lower-case text and
     * the span is applied to the trimmed original, so "12 days left" with "12" colours characters
     * 0 to 2.
     */
    private void highlightText(String originalText, String remainingDay) {
        if (originalText.toLowerCase().contains(remainingDay.toLowerCase())) {
            int remainingDayStartIndex = originalText.toLowerCase().trim().indexOf(remainingDay.toLowerCase().trim());
            int remainingDayEndIndex = remainingDayStartIndex + remainingDay.trim().length();
            SpannableString spannableString = new SpannableString(originalText.trim());
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(),
                            R.color.text_highlight_yellow)), remainingDayStartIndex, remainingDayEndIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            remainingView.setText(spannableString);
        }
    }

    /**
     * 利用會員起始日期和截止日期來計算「總共」有幾天
     *
     * @param receipt API 取得的訂單資訊
     * @return 目前會員資格是「總共」有幾天
     */
    public int getTotalDays(UserBuyInfoBean.ReceiptsBean receipt) {
        // Integer division drops a partial day: an end 30.5 days after the start counts as 30.
        long endDay = receipt.getEnd_of_date_s();
        long startDay = receipt.getStart_from_date_s();

        // 兩者皆為 Unix time 秒數，相減後除以一天的秒數即為會員資格總天數
        return (int) ((endDay - startDay) / 86400);
    }

    /**
     * 把會員的截止日期轉換成好閱讀的格式（2022-01-01）
     *
     * @param receipt API 取得的訂單資訊
     * @return 好閱讀的截止日期
     */
    public String formatEndDate(UserBuyInfoBean.ReceiptsBean receipt) {
        String endDay = receipt.getEnd_of_date();

        // Takes characters 0-4, 5-7 and 8-10 and joins them with hyphens, so whatever sits at
        // indexes 4 and 7 becomes '-'. For example, "2022/01/01 10:00" gives "2022-01-01". A
        // string shorter than 10 characters throws.
        return endDay.substring(0, 4) + "-" + endDay.substring(5, 7) + "-" + endDay.substring(8, 10);
    }

    /**
     * 取得目前會員資格還有幾天
     *
     * @param receipt API 取得的訂單資訊
     * @return 會員資格還有幾天
     */
    public int getRemainingDays(UserBuyInfoBean.ReceiptsBean receipt) {
        long endDay = receipt.getEnd_of_date_s();
        long currentDay = receipt.getCurrent_date_s();

        // 兩者皆為 Unix time 秒數，相減後除以一天的秒數即為會員資格剩餘天數
        return (int) ((endDay - currentDay) / 86400);
    }

    /**
     * 把會員的起始日期轉換成好閱讀的格式（2022-01-01）
     *
     * @param receipt API 取得的訂單資訊
     * @return 好閱讀的起始日期
     */
    public String formatStartDate(UserBuyInfoBean.ReceiptsBean receipt) {
        String startDay = receipt.getStart_from_date();

        // Uses the same slicing as formatEndDate, applied to the start date string.
        return startDay.substring(0, 4) + "-" + startDay.substring(5, 7) + "-" + startDay.substring(8, 10);
    }

    /**
     * 取得目前已使用會員資格各幾天
     *
     * @param receipt API 取得的訂單資訊
     * @return 已使用會員資格各幾天
     */
    public int getElapsedDays(UserBuyInfoBean.ReceiptsBean receipt) {
        long currentDay = receipt.getCurrent_date_s();
        long startDay = receipt.getStart_from_date_s();

        // Truncates toward zero, so a current time 2.9 days after the start counts as 2 days used.
        return (int) ((currentDay - startDay) / 86400);
    }

    /**
     * The bar's max and progress are both whole days, so a 30-day plan that is 10 days in shows
     * one third full.
     */
    public void bind(String name, UserBuyInfoBean.ReceiptsBean receipt) {
        nameView.setText(name);

        // 目前購買的會員資格一共有幾天
        progressBar.setMax(getTotalDays(receipt));
        // 目前購買的會員資格已過幾天
        progressBar.setProgress(getElapsedDays(receipt));

        // 會員資格起始日期
        startDateView.setText(formatStartDate(receipt));
        endDateView.setText(formatEndDate(receipt));

        // 剩餘天數
        String originalText = getContext().getString(R.string.membership_data_remaining_format,
                String.valueOf(getRemainingDays(receipt)));
        // The count is computed again from the same receipt, so the highlighted substring is the
        // number that was inserted into the sentence.
        highlightText(originalText, String.valueOf(getRemainingDays(receipt)));
    }
}
