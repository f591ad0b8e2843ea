/*
 * Hosts content in a bottom sheet inside a full-window dialog, with ViewPagerBottomSheetBehavior
 * driving the sheet. Every setContentView overload routes through wrapInBottomSheet. That method
 * inflates a container holding a coordinator, sizes the sheet to the screen minus the status bar,
 * attaches the behavior and callback, and wires outside-touch and accessibility dismissal. The
 * cancelable field is shared state: it decides whether the sheet can be hidden, and it gates
 * outside-touch cancel and the dismiss action. Sheet movement goes to the SlideListener and
 * StateCallback when they are set, and onStart collapses a built sheet to its half-screen peek
 * height.
 */
package com.briribex.android.signhere.widget.bottomsheet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AppCompatDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.briribex.android.signhere.utils.extension.ViewExtensionKt;
import com.briribex.android.signhere.utils.ScreenUtils;
import com.zendesk.sdk.R;

import kotlin.Unit;

public class ViewPagerBottomSheetDialog extends AppCompatDialog {

	private StateCallback stateCallback;
	private SlideListener slideListener;

	public interface StateCallback {
		void onExpanded();

		void onCollapsed();

		void onDragging();
	}

	public interface SlideListener {
		void onSlide(View bottomSheet, float slideOffset);
	}

	/**
	 * Null until a content view is set, which is why onStart and setCancelable check it before
	 * use.
	 */
	private ViewPagerBottomSheetBehavior<FrameLayout> bottomSheetBehavior;

	/**
	 * Package-private, and copied into the behavior's hideable flag, so changing it through
	 * setCancelable keeps the two in step.
	 */
	boolean cancelable = true;
	private boolean canceledOnTouchOutside = true;
	/**
	 * False until the outside-touch rule is set explicitly or read from the theme; once true,
	 * canceledOnTouchOutside is used as it stands.
	 */
	private boolean closeOnTouchOutsideResolved;

	public ViewPagerBottomSheetDialog(@NonNull Context context, @StyleRes int theme) {
		super(context, getThemeResId(context, theme));

		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	private int getScreenHeight() {
		return ScreenUtils.getScreenHeight(getContext());
	}

	/**
	 * Half the screen height, truncated: a 1921-pixel screen gives 960. This is the collapsed
	 * height that onStart brings the sheet to.
	 */
	private int getPeekHeight() {
		return (int) (ScreenUtils.getScreenHeight(getContext()) * 0.5);
	}

	/**
	 * STATE_HIDDEN cancels the dialog whether or not a StateCallback is set; other states are
	 * reported only when a StateCallback is set.
	 */
	private ViewPagerBottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new ViewPagerBottomSheetBehavior.BottomSheetCallback() {
		@Override
		public void onSlide(@NonNull View view, float v) {
			if (slideListener != null) {
				slideListener.onSlide(view, v);
			}
		}

		@Override
		public void onStateChanged(@NonNull View view, int i) {
			// With a null callback only the STATE_HIDDEN branch below can be reached, so the
			// callback calls in the other branches are never made on null.
			if (stateCallback == null && i != BottomSheetBehavior.STATE_HIDDEN) {
				return;
			}

			switch (i) {
				case BottomSheetBehavior.STATE_EXPANDED:
					stateCallback.onExpanded();
					break;
				case BottomSheetBehavior.STATE_COLLAPSED:
					stateCallback.onCollapsed();
					break;
				case BottomSheetBehavior.STATE_HIDDEN:
					cancel();
					break;
				case BottomSheetBehavior.STATE_DRAGGING:
					stateCallback.onDragging();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * A theme id of 0 means none was given. In that case the context theme's
	 * bottomSheetDialogTheme attribute is used if it resolves, else the library's light bottom
	 * sheet dialog style; any non-zero id is returned unchanged.
	 */
	private static int getThemeResId(Context context, int themeId) {
		if (themeId == 0) {
			// first check for an attribute
			TypedValue outValue = new TypedValue();
			if (context.getTheme().resolveAttribute(R.attr.bottomSheetDialogTheme, outValue, true)) {
				themeId = outValue.resourceId;
			} else {
				// fallback to the default bottom sheet dialog style
				themeId = R.style.Theme_Design_Light_BottomSheetDialog;
			}
		}

		return themeId;
	}


	@SuppressLint("WrongConstant")
	private View wrapInBottomSheet(int layoutResId, View view, ViewGroup.LayoutParams params) {
		final FrameLayout container = (FrameLayout) View.inflate(getContext(), 2131492985, null);
		final CoordinatorLayout coordinator = container.findViewById(R.id.coordinator);
		if (layoutResId != 0 && view == null) {
			// Inflating against the coordinator without attaching gives the content layout params
			// generated by the coordinator, while placement is left to the addView below.
			view = getLayoutInflater().inflate(layoutResId, coordinator, false);
		}

		final FrameLayout bottomSheet = coordinator.findViewById(R.id.design_bottom_sheet);

		CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
		// The sheet fills the screen less the status bar, e.g. 1920 - 72 = 1848 pixels, so when
		// expanded it stops just below the status bar.
		layoutParams.height = getScreenHeight() - ScreenUtils.getStatusBarHeight(getContext());
		bottomSheet.setLayoutParams(layoutParams);

		bottomSheetBehavior = ViewPagerBottomSheetBehavior.from(bottomSheet);
		bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);
		// A non-cancelable dialog cannot be swiped to STATE_HIDDEN, which is the state that
		// cancels it.
		bottomSheetBehavior.setHideable(cancelable);

		// Starts expanded; onStart then collapses the sheet to the peek height set on the next
		// line.
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

		bottomSheetBehavior.setPeekHeight(getPeekHeight());

		if (params == null) {
			bottomSheet.addView(view);
		} else {
			bottomSheet.addView(view, params);
		}
		// We treat the CoordinatorLayout as outside the dialog though it is technically inside
		final View touchOutside = coordinator.findViewById(R.id.touch_outside);

		// A tap outside the sheet cancels only if the dialog is cancelable, showing and allowed to
		// close on outside touch. The handler goes through the clickWithTrigger extension with a
		// trigger of 200.
		ViewExtensionKt.clickWithTrigger(ViewExtensionKt.withTrigger(touchOutside, 200L), view1 -> {
			if (cancelable && isShowing() && shouldWindowCloseOnTouchOutside()) {
				cancel();
			}
			return Unit.INSTANCE;
		});
		// Expose a dismiss accessibility action while the dialog is cancelable
		ViewCompat.setAccessibilityDelegate(bottomSheet, new AccessibilityDelegateCompat() {
			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				if (cancelable) {
					info.addAction(AccessibilityNodeInfoCompat.ACTION_DISMISS);
					info.setDismissable(true);
				} else {
					info.setDismissable(false);
				}
			}

			@Override
			public boolean performAccessibilityAction(View host, int action, Bundle args) {
				if (action == AccessibilityNodeInfoCompat.ACTION_DISMISS && cancelable) {
					cancel();
					return true;
				}
				return super.performAccessibilityAction(host, action, args);
			}
		});

		// Consuming every touch on the sheet keeps it from reaching the views beneath it, such as
		// touch_outside, so taps on the sheet itself do not cancel.
		bottomSheet.setOnTouchListener((v, event) -> true);
		return container;
	}

	public void setSlideListener(SlideListener slideListener) {
		this.slideListener = slideListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Window window = getWindow();
		// From Lollipop on, the status bar is made non-translucent and the window draws system bar
		// backgrounds. The window is then stretched to match its parent on both axes so the
		// coordinator can lay the sheet out against the full height.
		if (window != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			}
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Null when no content view was set before the dialog started; otherwise every start
		// collapses the sheet to the half-screen peek height.
		if (bottomSheetBehavior != null) {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}
	}

	@Override
	public void setCancelable(boolean cancelable) {
		super.setCancelable(cancelable);
		// The behavior is updated only on a real change and only once it exists; if it is built
		// later, wrapInBottomSheet reads cancelable at that point.
		if (this.cancelable != cancelable) {
			this.cancelable = cancelable;
			if (bottomSheetBehavior != null) {
				bottomSheetBehavior.setHideable(cancelable);
			}
		}
	}

	@Override
	public void setCanceledOnTouchOutside(boolean cancel) {
		super.setCanceledOnTouchOutside(cancel);
		// Turning outside-touch cancel on also makes the dialog cancelable, since the
		// outside-touch handler checks cancelable first.
		if (cancel && !cancelable) {
			cancelable = true;
		}
		canceledOnTouchOutside = cancel;
		// Marks the rule as resolved so shouldWindowCloseOnTouchOutside no longer reads the theme.
		closeOnTouchOutsideResolved = true;
	}

	@Override
	public void setContentView(@LayoutRes int layoutResId) {
		super.setContentView(wrapInBottomSheet(layoutResId, null, null));
	}

	/**
	 * Reads windowCloseOnTouchOutside from the theme once, defaulting to true when it is absent,
	 * and always true below API 11. The result is then cached through closeOnTouchOutsideResolved.
	 */
	boolean shouldWindowCloseOnTouchOutside() {
		if (!closeOnTouchOutsideResolved) {
			if (Build.VERSION.SDK_INT < 11) {
				canceledOnTouchOutside = true;
			} else {
				TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.windowCloseOnTouchOutside});
				canceledOnTouchOutside = a.getBoolean(0, true);
				a.recycle();
			}
			closeOnTouchOutsideResolved = true;
		}
		return canceledOnTouchOutside;
	}

	@Override
	public void setContentView(View view) {
		// The passed view is wrapped; the container, not the view, becomes the dialog content.
		super.setContentView(wrapInBottomSheet(0, view, null));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(wrapInBottomSheet(0, view, params));
	}
}
