/*
 * Builds a floating action menu. A main button toggles between a collapsed and an expanded state.
 * Two action pairs, each a labelled button plus a small button, report to a callback. A tap on the
 * backdrop collapses the menu. The mode field records the state; expand and collapse are the only
 * methods that change it, and each one also animates the backdrop, the main button and both side
 * layouts. Every action collapses the menu after notifying the callback.
 */
package com.briribex.android.signhere.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.briribex.android.signhere.R;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;
import com.briribex.android.signhere.utils.ViewAnimUtils;

import kotlin.Unit;

/**
 * FloatingActionButton 浮動按鈕與擴展收合選單。
 */
public class CameraEditFabMenu extends FrameLayout {

    // 選單狀態
    public enum FabMode {
        Normal, Expand;
    }

    // 外部事件監聽介面
    public interface FabMenuCallback {

        void onSecondaryAction();

        void onPrimaryAction();
    }

    private FloatingActionButton mainFab;
    private FloatingActionButton subFab1;
    private FloatingActionButton subFab2;
    private LinearLayout leftLayout;
    private LinearLayout rightLayout;
    private MaterialButton leftButton;
    private MaterialButton rightButton;
    private View rootView;

    /**
     * Normal until expand runs; isExpanded and the main-button click both read it.
     */
    private FabMode mode;
    /**
     * May be null; every call site checks for null first, so actions still collapse the menu
     * without a listener.
     */
    private FabMenuCallback callback;

    public CameraEditFabMenu(@NonNull Context context) {
        super(context);
        setUp(context);
    }

    public CameraEditFabMenu(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public CameraEditFabMenu(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp(context);
    }

    // 初始化
    private void setUp(Context context) {

        mode = FabMode.Normal;

        // The view is inflated without a parent and then added with addView, so it gets
        // FrameLayout's default match-parent layout params.
        View contentView = LayoutInflater.from(context).inflate(2131493074, null);
        rootView = contentView.findViewById(R.id.root_menu);
        mainFab = contentView.findViewById(R.id.fab_main);
        subFab1 = contentView.findViewById(R.id.fab_sub_1);
        subFab2 = contentView.findViewById(R.id.fab_sub_2);
        leftLayout = contentView.findViewById(R.id.ll_button_left);
        rightLayout = contentView.findViewById(R.id.ll_button_right);
        leftButton = contentView.findViewById(R.id.ll_button_sub_1);
        rightButton = contentView.findViewById(R.id.ll_button_sub_2);

        // The hidden state is applied before the view is attached, so the menu first appears
        // collapsed, which matches mode Normal.
        ViewAnimUtils.animateAlpha(rootView, false, 700L);
        ViewAnimUtils.animateSlide(leftLayout, false, 700L);
        ViewAnimUtils.animateSlide(rightLayout, false, 700L);

        addView(contentView);

        // Tapping the backdrop collapses the menu. withTrigger wraps the backdrop with a 600 value
        // before the click handler is attached.
        ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(rootView, 600L), view -> {
            collapse();
            return Unit.INSTANCE;
        });
        // One listener serves the five views listed after it and tells them apart by id. The right
        // button and subFab2 send onPrimaryAction, the left button sends onSecondaryAction, and
        // the final branch is reached only by subFab1, which also sends onSecondaryAction.
        ViewExtensionKt.setOnClickListeners(context, view -> {
            if (view.getId() == mainFab.getId()) {
                // The main button toggles the menu: it collapses when expanded and expands
                // otherwise.
                if (mode == FabMode.Expand) {
                    collapse();
                } else {
                    expand();
                }
            } else if (view.getId() == rightButton.getId()) {
                if (callback != null) {
                    callback.onPrimaryAction();
                }
                collapse();
            } else if (view.getId() == subFab2.getId()) {
                if (callback != null) {
                    callback.onPrimaryAction();
                }
                collapse();
            } else if (view.getId() == leftButton.getId()) {
                if (callback != null) {
                    callback.onSecondaryAction();
                }
                collapse();
            } else {
                if (callback != null) {
                    callback.onSecondaryAction();
                }
                collapse();
            }
            return Unit.INSTANCE;
        }, mainFab, rightButton, subFab2, leftButton, subFab1);

    }

    // 選單是否為擴展狀態
    public boolean isExpanded() {
        return mode == FabMode.Expand;
    }

    // 收合選單
    public void collapse() {
        mode = FabMode.Normal;
        // Collapse fades the backdrop out, while expand scales it in with a 0.3f argument, so the
        // two directions use different animations.
        ViewAnimUtils.animateAlpha(rootView, false, 700L);
        ViewAnimUtils.animateFab(mainFab, false, 700L);
        ViewAnimUtils.animateSlide(rightLayout, false, 700L);
        ViewAnimUtils.animateSlide(leftLayout, false, 700L);
    }

    // 展開選單
    public void expand() {
        mode = FabMode.Expand;
        ViewAnimUtils.animateScale(rootView, true, 700L, 0.3f);
        ViewAnimUtils.animateFab(mainFab, true, 700L);
        ViewAnimUtils.animateSlide(rightLayout, true, 700L);
        ViewAnimUtils.animateSlide(leftLayout, true, 700L);
    }

    // 設定事件監聽
    public void setCallback(FabMenuCallback callback) {
        // Passing null removes the listener; later actions then only collapse the menu.
        this.callback = callback;
    }


}
