/*
 * Abstract base for fragments shown in a ViewPagerBottomSheetDialog. onCreateDialog builds that
 * dialog, subclasses supply the layout through getLayoutRes, and onViewCreated calls onInitViews,
 * onBindData and onSetupListeners in that order. In onStart, once the dialog is showing, it finds
 * the sheet view and routes key releases to onDialogKey.
 */
package com.briribex.android.signhere.widget.bottomsheet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zendesk.sdk.R;

public abstract class ViewPagerBottomSheetDialogFragment extends BottomSheetDialogFragment {

	public FrameLayout bottomSheet;
	public View contentView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The context must be an Activity or this cast throws.
		Activity activity = (Activity) context;

	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A fixed non-zero theme id, so the dialog's fallback lookup of a default bottom sheet
		// theme never runs.
		return new ViewPagerBottomSheetDialog(getContext(), 2131886899);
	}

	protected abstract @LayoutRes
	int getLayoutRes();

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
	                         @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {

		// Inflated against the container without attaching, and kept in contentView for
		// subclasses.
		contentView = inflater.inflate(getLayoutRes(), container, false);

		return contentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Valid only while onCreateDialog returns a ViewPagerBottomSheetDialog; the sheet view can
		// be found here because the dialog's content has been wrapped by then.
		ViewPagerBottomSheetDialog dialog = (ViewPagerBottomSheetDialog) getDialog();
		bottomSheet = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
		ViewPagerBottomSheetBehavior.from(bottomSheet);

		DialogInterface.OnKeyListener onKeyListener = (dialog1, keyCode, event) -> {
			// Key-down events return false so they keep their default handling; only the release
			// goes to onDialogKey.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				return onDialogKey(dialog1, keyCode, event);
			}
			return false;
		};

		getDialog().setOnKeyListener(onKeyListener);
	}


	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		onInitViews();
		onBindData();
		onSetupListeners();
	}

	protected void onInitViews() {
	}

	protected void onBindData() {
	}

	protected void onSetupListeners() {
	}

	/**
	 * Return true to consume the released key; by default nothing is consumed.
	 */
	protected boolean onDialogKey(DialogInterface dialog1, int keyCode, KeyEvent event) {
		return false;
	}
}
