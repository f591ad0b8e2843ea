/*
 * Draws one bottom-menu entry with an icon, a label and a "pro" badge, and switches it between a
 * checked and an unchecked look. initViews inflates the layout and reads the label and both icon
 * resources from XML attributes. It then fixes the colors and backgrounds and starts in the
 * unchecked look. setChecked swaps the background, icon and text color together; setProVisible
 * toggles the badge.
 */
package com.briribex.android.signhere.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.briribex.android.signhere.R;

public class BottomMenuItem extends RelativeLayout {

    private View backgroundView;
    private ImageView iconView;
    private TextView titleView;
    private TextView proView;
    /**
     * Stays null when no attributes are given or the attribute is unset, so the title then shows
     * no text.
     */
    private String label;
    /**
     * Icon resources are read only when attributes exist; the second argument of getResourceId is
     * the fallback used when the XML leaves the attribute out.
     */
    private int uncheckedIconRes;
    private int checkedIconRes;
    private int uncheckedTextColor;
    private int checkedTextColor;
    private Drawable checkedBackground;
    private Drawable uncheckedBackground;

    /**
     * A view built in code has no AttributeSet, so the styled-attribute block is skipped.
     */
    public BottomMenuItem(Context context) {
        super(context);
        initViews(context, null);
    }

    public BottomMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public BottomMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);

    }

    private void initViews(Context context, AttributeSet attrs) {

        inflate(context, 2131493044, this);
        backgroundView = findViewById(R.id.ll_bg);
        iconView = findViewById(R.id.iv_icon);
        titleView = findViewById(R.id.tv_label);
        proView = findViewById(R.id.pro);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BottomMenuItem);
            // The indexes 0, 1 and 2 are positions in the BottomMenuItem styleable array.
            label = typedArray.getString(2);

            uncheckedIconRes = typedArray.getResourceId(0, 2131231171);
            checkedIconRes = typedArray.getResourceId(1, 2131231172);

            // The TypedArray must be recycled once read and is not used again afterwards.
            typedArray.recycle();
        }

        uncheckedTextColor = Color.BLACK;
        checkedTextColor = ContextCompat.getColor(context, 2131100006);
        checkedBackground = ContextCompat.getDrawable(context, 2131231049);
        uncheckedBackground = new ColorDrawable(Color.TRANSPARENT);

        titleView.setText(label);

        // Every new item starts in the unchecked look, until setChecked(true) is called.
        backgroundView.setBackground(uncheckedBackground);
        iconView.setImageResource(uncheckedIconRes);
        titleView.setTextColor(uncheckedTextColor);

    }

    /**
     * The checked state is not stored. Each call simply applies all three visuals, so repeating a
     * call is harmless.
     */
    public void setChecked(boolean isChecked) {
        if (isChecked) {
            backgroundView.setBackground(checkedBackground);
            iconView.setImageResource(checkedIconRes);
            titleView.setTextColor(checkedTextColor);
        } else {
            backgroundView.setBackground(uncheckedBackground);
            iconView.setImageResource(uncheckedIconRes);
            titleView.setTextColor(uncheckedTextColor);
        }
    }

    public void setProVisible(boolean isProVisible){
        if(isProVisible){
            proView.setVisibility(VISIBLE);
        }else{
            // GONE also removes the badge's space from the layout, unlike INVISIBLE.
            proView.setVisibility(GONE);
        }
    }

    public void setText(String text) {
        titleView.setText(text);
    }
}
