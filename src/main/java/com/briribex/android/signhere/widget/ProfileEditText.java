/*
 * A RelativeLayout that wraps an EditText and a label view from the common_edit_text layout,
 * styled by the CommonEditText attributes. init runs in a fixed order. First come resource
 * defaults, then XML attributes that fall back to those defaults, then two rounded white
 * backgrounds built from the stroke colours, then the child views. Focus changes on the EditText
 * swap its background and fade the label in or out. While the layout is not focused it intercepts
 * every touch, so the text can be edited only after setFocused(true).
 */
package com.briribex.android.signhere.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.utils.KeyboardUtils;
import com.briribex.android.signhere.utils.ScreenUtils;
import com.briribex.android.signhere.utils.ViewAnimUtils;

public class ProfileEditText extends RelativeLayout {

    private Context context;

    private int strokeWidth;
    private GradientDrawable focusedBackground;
    private GradientDrawable unfocusedBackground;
    private int cornerRadius;

    private int defaultFocusedStrokeColor;

    /**
     * Holds the value of the last setFocused call and decides whether onInterceptTouchEvent lets
     * touches reach the EditText.
     */
    private boolean focused;
    private boolean focusedByDefault;
    private String hint;
    private String label;
    private int hintColor;
    private int textColor;
    private int defaultTextColor;
    private float textSize;
    private float labelTextSize;
    private int gravity;
    private int focusedStrokeColor;
    private int unfocusedStrokeColor;
    private int maxLines;
    private int minLines;

    private EditText editText;
    private TextView labelView;

    public ProfileEditText(Context context) {
        super(context);

        init(context, null);
    }

    public ProfileEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public ProfileEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    /**
     * The two drawables share fill, corner radius and stroke width and differ only in stroke
     * colour; they are built once during init.
     */
    private void createBackgrounds() {
        focusedBackground = new GradientDrawable();
        focusedBackground.setColor(Color.WHITE);
        focusedBackground.setCornerRadius(cornerRadius);
        focusedBackground.setStroke(strokeWidth, focusedStrokeColor);

        unfocusedBackground = new GradientDrawable();
        unfocusedBackground.setColor(Color.WHITE);
        unfocusedBackground.setCornerRadius(cornerRadius);
        unfocusedBackground.setStroke(strokeWidth, unfocusedStrokeColor);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CommonEditText);

        // The unfocused stroke falls back to the hint colour, and the focused stroke falls back to
        // the theme navy colour read in initDefaults.
        focusedStrokeColor = a.getColor(7, defaultFocusedStrokeColor);
        unfocusedStrokeColor = a.getColor(10, hintColor);
        textColor = a.getColor(8, defaultTextColor);
        hint = a.getString(9);
        label = a.getString(11);
        textSize = a.getDimension(3,
                ScreenUtils.dp2px(getContext(), 16.0F));
        labelTextSize = a.getDimension(6,
                ScreenUtils.dp2px(getContext(), 12.0F));
        // Zero means unset: setupViews applies maxLines and minLines only when they are non-zero.
        maxLines = a.getInt(1, 0);
        minLines = a.getInt(2, 0);
        gravity = a.getInt(0, Gravity.LEFT);
        focusedByDefault = a.getBoolean(4, false);

        a.recycle();
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        // initDefaults must run before readAttributes, whose fallbacks are its values.
        // createBackgrounds must run before setupViews, because setupViews calls updateFocusState,
        // which installs those backgrounds.
        initDefaults();
        readAttributes(attrs);
        createBackgrounds();
        setupViews();
    }

    private void initDefaults() {
        strokeWidth = (int) context.getResources().getDimension(R.dimen.edit_text_stroke_width);
        cornerRadius = (int) context.getResources().getDimension(R.dimen.edit_text_corner_radius);
        defaultFocusedStrokeColor = ContextCompat.getColor(context, R.color.theme_navy);
        hintColor = ContextCompat.getColor(context, R.color.edit_text_hint);
        defaultTextColor = Color.BLACK;
    }

    private void setupViews() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.common_edit_text, this, true);
        editText = rootView.findViewById(R.id.edit_text);
        labelView = rootView.findViewById(R.id.label_view);
        editText.setOnFocusChangeListener((view, hasFocus) -> updateFocusState(hasFocus));
        editText.setHint(hint);
        editText.setHintTextColor(hintColor);
        editText.setTextColor(textColor);

        // The label takes the focused stroke colour, the same colour as the border it appears
        // with.
        labelView.setTextColor(focusedStrokeColor);
        labelView.setText(label);

        RelativeLayout.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Pushes the EditText down by half the label's text size, so a 36-pixel label gives an
        // 18-pixel top margin.
        layoutParams.setMargins(0, (int) (labelTextSize / 2), 0, 0);
        editText.setLayoutParams(layoutParams);

        // setTextSize(float) expects scaled pixels, so the pixel sizes read from attributes are
        // first converted back to sp.
        editText.setTextSize(ScreenUtils.px2sp(getContext(), textSize));
        if (maxLines != 0) {
            editText.setMaxLines(maxLines);
        }
        if (minLines != 0) {
            // minLines is passed to setMinLines, so it sets the minimum height alongside any
            // maxLines applied just above.
            editText.setMinLines(minLines);
        }
        editText.setGravity(gravity);

        labelView.setTextSize(ScreenUtils.px2sp(getContext(), labelTextSize));

        // Applies the initial background and label visibility directly, because the focus listener
        // fires only when focus actually changes.
        updateFocusState(focusedByDefault);

        setFocused(focusedByDefault);
    }

    public void updateFocusState(boolean hasFocus) {
        if (hasFocus) {
            ViewAnimUtils.animateVisibility(labelView, true, 300L);
            editText.setBackground(focusedBackground);
        } else {
            ViewAnimUtils.animateVisibility(labelView, false, 300L);
            editText.setBackground(unfocusedBackground);
        }

        invalidate();
    }

    public String getContent() {
        return editText.getText().toString();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true while unfocused keeps touches from reaching the EditText and sends them
        // to this layout's own touch handling.
        return !focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        if (focused) {
            // Focusability is restored before requestFocus, which does nothing on a view that
            // cannot take focus.
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();

            // Puts the cursor after the last character.
            editText.setSelection(editText.getText().toString().length());

            KeyboardUtils.showKeyboard(editText);
        } else {
            // The keyboard is hidden first. Focusability is removed after clearFocus, so a touch
            // cannot focus the EditText again until setFocused(true).
            KeyboardUtils.hideKeyboard(editText);

            editText.clearFocus();
            editText.setFocusableInTouchMode(false);
            editText.setFocusable(false);
        }
    }

    public void setText(String text) {
        editText.setText(text);
    }
}
