/*
 * Provides an outlined text input with a label above it. The outline and label color follow three
 * states: focused, idle, and an error state for empty input. The constructor order matters.
 * loadDefaults must come before readAttributes, which uses those defaults as fallbacks.
 * initBackgrounds must come before initViews, because it needs the colors and initViews applies
 * its drawables. updateFocusState is the single place that picks the state, animates the label and
 * swaps the background.
 */
package com.briribex.android.signhere.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.utils.ViewAnimUtils;
import com.briribex.android.signhere.utils.ScreenUtils;

/**
 * CommonEditText EditText 自訂 UI。
 */
public class CommonEditText extends RelativeLayout {

    private final Context context;

    // 顯示 input label
    private TextView titleLabel;
    // 顯示 input hint
    private EditText inputField;
    // 框線寬度
    private int strokeWidth;
    // 框線角圓弧角度
    private int cornerRadius;
    // (focused) 框線顏色
    private int focusedStrokeColor;
    // (Idle) 框線顏色
    private int idleStrokeColor;
    // input hint 顏色
    private int hintColor;
    // input text 顏色
    private int textColor;
    // 錯誤時顯示的顏色, Label 的顏色也會被改變
    private int errorStrokeColor;
    // input 文字大小
    private float inputTextSize;
    // label 文字
    private String labelText;
    // hint 文字
    private String hintText;
    // label 文字大小
    private float labelTextSize;
    // (focused) 背景
    private GradientDrawable focusedBackground;
    // (Idle) 背景
    private GradientDrawable idleBackground;
    // 輸入有誤時的背景
    private GradientDrawable errorBackground;

    // 空字串時是否顯示錯誤
    private boolean nullErrorEnabled = false;
    /**
     * Used only as fallbacks in readAttributes, when the XML leaves the matching color unset.
     */
    private int defaultFocusedColor, defaultTextColor;

    private int gravity;

    private int maxLines;

    /**
     * Both line limits use 0 to mean unset. If both are set, this one wins because initViews
     * applies it second.
     */
    private int maxLinesOverride;

    /**
     * Only chooses the first look drawn by initViews; it does not request real focus.
     */
    private boolean initialFocus;

    /**
     * Both shorter constructors delegate here with defStyle 0, so every path runs the same setup
     * order.
     */
    public CommonEditText(Context context) {
        this(context, null);
    }

    public CommonEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        loadDefaults();
        inflate(context, 2131493046, this);
        readAttributes(attrs);
        initBackgrounds();
        initViews();
    }

    // 預設值初始化
    private void loadDefaults() {

        // Resource dimensions are read in pixels and truncated to int for setStroke and
        // setCornerRadius.
        strokeWidth = (int) context.getResources().getDimension(2131165626);
        cornerRadius = (int) context.getResources().getDimension(2131167631);
        defaultFocusedColor = ContextCompat.getColor(context, 2131099747);
        hintColor = ContextCompat.getColor(context, 2131099844);
        errorStrokeColor = ContextCompat.getColor(context, 2131099847);
        defaultTextColor = Color.BLACK;
    }

    // 初始化 UI
    private void initViews() {

        inputField = findViewById(R.id.input_field);
        inputField.setOnFocusChangeListener(((v, hasFocus) -> {
            updateFocusState(hasFocus);
        }));

        titleLabel = findViewById(R.id.title_label);

        // 預設值
        inputField.setHint(hintText);
        inputField.setHintTextColor(hintColor);
        inputField.setTextColor(textColor);
        titleLabel.setTextColor(focusedStrokeColor);
        titleLabel.setText(labelText);

        ViewGroup.MarginLayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Moves the field down by half the label's text size. For example, a 12 dp label at
        // density 2 is 24 px, which gives a 12 px top margin.
        layoutParams.setMargins(0, (int) (labelTextSize / 2), 0, 0);
        inputField.setLayoutParams(layoutParams);

        // The size is already in px and is passed to setTextSize as px.
        inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputTextSize);
        // A value of 0 leaves the EditText's own line limit as it is.
        if (maxLines != 0) {
            inputField.setMaxLines(maxLines);
        }
        if (maxLinesOverride != 0) {
            inputField.setMaxLines(maxLinesOverride);
        }
        // Vertical centering is always applied; only the horizontal part comes from the attribute,
        // which defaults to LEFT.
        inputField.setGravity(Gravity.CENTER_VERTICAL | gravity);

        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);

        // Applies the focused, error or idle look from initialFocus before the user interacts.
        updateFocusState(initialFocus);
        inputField.setOnFocusChangeListener(((v, hasFocus) -> {
            updateFocusState(hasFocus);
        }));
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        inputField.addTextChangedListener(textWatcher);
    }

    /**
     * The checks run in order: focus wins, then the empty-input error when it is enabled,
     * otherwise idle. For example, with the null error on, leaving an empty field shows the error
     * color with the label still raised. The idle branch leaves the label color as it was.
     */
    public void updateFocusState(boolean hasFocus) {
        if (hasFocus) {
            titleLabel.setTextColor(focusedStrokeColor);
            ViewAnimUtils.animateLabel(titleLabel, true, 300L);
            inputField.setBackground(focusedBackground);
        } else if (nullErrorEnabled && TextUtils.isEmpty(inputField.getText().toString())) { // input 不為空的錯誤監控
            titleLabel.setTextColor(errorStrokeColor);
            ViewAnimUtils.animateLabel(titleLabel, true, 300L);
            inputField.setBackground(errorBackground);
        } else {
            ViewAnimUtils.animateLabel(titleLabel, false, 300L);
            inputField.setBackground(idleBackground);
        }
        invalidate();
    }

    public String getText() {
        // Returns an empty string rather than null when there is no field or no text.
        return inputField != null && inputField.getText() != null ? inputField.getText().toString() : "";
    }

    public void setSingleLineMode(){
        inputField.setLines(1);
        inputField.setMaxLines(1);
        inputField.setSingleLine();
    }

    /**
     * Both flags are set together, so the field can be focused neither by keyboard nor by touch
     * when false.
     */
    public void setEditTextClickable(boolean isClickable) {
        this.inputField.setFocusable(isClickable);
        this.inputField.setFocusableInTouchMode(isClickable);
    }

    /**
     * The new setting is used on the next updateFocusState call; the current background is not
     * changed here.
     */
    public void setNullError(boolean nullError) {
        this.nullErrorEnabled = nullError;
        invalidate();
    }

    public void setText(String text){
        this.inputField.setText(text);
    }

    /**
     * The three drawables share the white fill, corner radius and stroke width, and differ only in
     * stroke color.
     */
    private void initBackgrounds() {

        focusedBackground = new GradientDrawable();
        focusedBackground.setColor(Color.WHITE);
        focusedBackground.setCornerRadius(cornerRadius);
        focusedBackground.setStroke(strokeWidth, focusedStrokeColor);

        idleBackground = new GradientDrawable();
        idleBackground.setColor(Color.WHITE);
        idleBackground.setCornerRadius(cornerRadius);
        idleBackground.setStroke(strokeWidth, idleStrokeColor);

        errorBackground = new GradientDrawable();
        errorBackground.setColor(Color.WHITE);
        errorBackground.setCornerRadius(cornerRadius);
        errorBackground.setStroke(strokeWidth, errorStrokeColor);
    }

    private void readAttributes(AttributeSet attrs) {

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CommonEditText);
        focusedStrokeColor = attributes.getColor(7, defaultFocusedColor);
        // When no idle color is set, the idle outline falls back to the hint color.
        idleStrokeColor = attributes.getColor(10, hintColor);
        textColor = attributes.getColor(8, defaultTextColor);
        hintText = attributes.getString(9);
        labelText = attributes.getString(11);
        // Sizes default to 16 dp for input and 12 dp for the label, converted to pixels so
        // initViews can apply them as px.
        inputTextSize = attributes.getDimension(3, ScreenUtils.dp2px(getContext(), 16.0F));
        labelTextSize = attributes.getDimension(6, ScreenUtils.dp2px(getContext(), 12.0F));
        maxLines = attributes.getInt(1, 0);
        maxLinesOverride = attributes.getInt(2, 0);
        gravity = attributes.getInt(0, Gravity.LEFT);
        initialFocus = attributes.getBoolean(4, false);
        nullErrorEnabled = attributes.getBoolean(5, false);
        attributes.recycle();
    }
}
