package com.briribex.android.signhere.widget.bottomsheet;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ScrollingView;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A bottom sheet behaviour for sheets that hold a ViewPager: the list that drags the sheet is the
 * one on the page shown, not the first one found in the pager. When a page is selected, nested
 * scrolling stays on only for the scrolling views of the pages on screen, and the sheet is laid
 * out again so that it picks that page's list.
 */
public class ViewPagerBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private ViewPager watchedPager;
    private V sheet;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                onPageShown();
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Runs once the pager has laid out the selected page.
            if (watchedPager != null) {
                watchedPager.post(ViewPagerBottomSheetBehavior.this::onPageShown);
            }
        }
    };

    public ViewPagerBottomSheetBehavior() {
        super();
    }

    public ViewPagerBottomSheetBehavior(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The ViewPagerBottomSheetBehavior of a child of a CoordinatorLayout.
     *
     * @throws IllegalArgumentException if the view is not such a child or has another behaviour
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public static <V extends View> ViewPagerBottomSheetBehavior<V> from(@NonNull V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof ViewPagerBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with ViewPagerBottomSheetBehavior");
        }
        return (ViewPagerBottomSheetBehavior<V>) behavior;
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        sheet = child;
        watchPager(findPager(child));
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    private void watchPager(ViewPager pager) {
        if (pager == watchedPager) {
            return;
        }
        if (watchedPager != null) {
            watchedPager.removeOnPageChangeListener(pageListener);
        }
        watchedPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            pager.post(this::onPageShown);
        }
    }

    /** Keeps nested scrolling only for the pages on screen, then lets the sheet find the list again. */
    private void onPageShown() {
        ViewPager pager = watchedPager;
        if (pager == null) {
            return;
        }
        Rect visible = new Rect();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            boolean onScreen = page.getLocalVisibleRect(visible) && visible.width() > 0;
            setNestedScrolling(page, onScreen);
        }
        if (sheet != null) {
            sheet.requestLayout();
        }
    }

    private static void setNestedScrolling(View view, boolean enabled) {
        if (view instanceof ScrollingView || view instanceof androidx.core.view.NestedScrollingChild) {
            ViewCompat.setNestedScrollingEnabled(view, enabled);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setNestedScrolling(group.getChildAt(i), enabled);
            }
        }
    }

    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewPager pager = findPager(group.getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }
}
