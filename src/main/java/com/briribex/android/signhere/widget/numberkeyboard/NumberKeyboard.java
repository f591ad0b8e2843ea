/*
 * Custom view holding the number pad: it inflates its layout, builds the twelve key labels and
 * shows them in a three-column grid through a KeyboardAdapter. show plays a slide-in animation and
 * makes the view visible. The other public methods pass the confirm state and the click listener
 * on to the adapter.
 */
package com.briribex.android.signhere.widget.numberkeyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briribex.android.signhere.R;

import java.util.ArrayList;
import java.util.List;

public class NumberKeyboard extends RelativeLayout {

	private KeyboardAdapter adapter;
	private RecyclerView keyList;
	private List<String> labels;

	private Animation showAnimation;

	public NumberKeyboard(Context context) {
		super(context);
		initView(context);
	}

	public NumberKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}


	public NumberKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		inflate(context, 2131493073, this);

		showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
		AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);

		keyList = findViewById(R.id.rv_keylist);

		// Twelve labels in three columns give four rows: 1 to 9, then an empty cell at position 9
		// for delete, "0" at 10, and an empty cell at 11 for confirm. These match the positions
		// the adapter treats as special.
		labels = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			if (i < 9) {
				labels.add(String.valueOf(i + 1));
			} else if (i == 9) {
				labels.add("");
			} else if (i == 10) {
				labels.add("0");
			} else {
				labels.add("");
			}
		}

		keyList.setLayoutManager(new GridLayoutManager(getContext(), 3));
		adapter = new KeyboardAdapter(getContext(), labels);
		keyList.setAdapter(adapter);
	}

	public void show() {
		startAnimation(showAnimation);
		setVisibility(VISIBLE);
	}

	public void setConfirmKeyStatus(boolean enabled) {
		if (adapter != null) {
			adapter.setConfirmKeyEnabled(enabled);
		}
	}

	/**
	 * No null check is needed, because initView, which every constructor calls, always creates the
	 * adapter.
	 */
	public void setOnKeyBoardClickListener(KeyboardAdapter.OnKeyClickListener listener) {
		adapter.setOnKeyClickListener(listener);
	}
}
