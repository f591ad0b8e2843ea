/*
 * Shows a six-digit code typed one digit at a time, each digit in its own text view. The digits
 * array holds the values, with -1 for an empty slot, and digitCount is both how many digits are
 * entered and the index of the next slot. setNumber, deleteLast and clear keep the array and the
 * views in step, and getNumbers returns the code only once all six slots are filled.
 */
package com.briribex.android.signhere.widget.numberkeyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.briribex.android.signhere.R;

public class ConFirmNumber extends ConstraintLayout {

	private int[] digits = {-1, -1, -1, -1, -1, -1};
	private int digitCount = 0;
	private AppCompatTextView firstDigitView;
	private AppCompatTextView secondDigitView;
	private AppCompatTextView thirdDigitView;
	private AppCompatTextView fourthDigitView;
	private AppCompatTextView fifthDigitView;
	private AppCompatTextView sixthDigitView;

	public ConFirmNumber(Context context) {
		super(context);
		initViews(context);
	}

	public ConFirmNumber(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ConFirmNumber(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void initViews(Context context) {
		inflate(context, 2131493047, this);

		firstDigitView = findViewById(R.id.cnf_first);
		secondDigitView = findViewById(R.id.cnf_second);
		thirdDigitView = findViewById(R.id.cnf_third);
		fourthDigitView = findViewById(R.id.cnf_fourth);
		fifthDigitView = findViewById(R.id.cnf_fifth);
		sixthDigitView = findViewById(R.id.cnf_sixth);
	}

	/**
	 * Index 0 to 5 picks the matching view and any other index is ignored; a value of -1 blanks
	 * the view.
	 */
	private void updateDigitView(int index, int value) {
		TextView currentDigitView = null;

		switch (index) {
			case 0:
				currentDigitView = firstDigitView;
				break;
			case 1:
				currentDigitView = secondDigitView;
				break;
			case 2:
				currentDigitView = thirdDigitView;
				break;
			case 3:
				currentDigitView = fourthDigitView;
				break;
			case 4:
				currentDigitView = fifthDigitView;
				break;
			case 5:
				currentDigitView = sixthDigitView;
				break;
			default:
				break;
		}

		if (currentDigitView == null) {
			return;
		}

		if (value != -1) {
			currentDigitView.setText(String.valueOf(value));
		} else {
			currentDigitView.setText("");
		}
	}

	public void clear() {
		digitCount = 0;
		for (int i = 0; i < digits.length; i++) {
			digits[i] = -1;
			updateDigitView(i, -1);
		}
	}

	public synchronized void deleteLast() {
		// With 3 digits, slot 2 is emptied, its view blanked and digitCount left at 2. At 0, slot
		// 0 is cleared again, so deleting never goes below zero.
		if (digitCount > 0) {
			digits[--digitCount] = -1;
		} else if (digitCount == 0) {
			digits[digitCount] = -1;
		}
		updateDigitView(digitCount, -1);
	}

	public synchronized void setNumber(int number) {
		// Input past the sixth digit is dropped and negative numbers are ignored. For example,
		// with 2 digits, setNumber(7) shows 7 in the third view and leaves digitCount at 3.
		if (digitCount == 6) {
			return;
		}

		if (number >= 0) {
			updateDigitView(digitCount, number);
			digits[digitCount++] = number;
		}
	}

	public String getNumbers() {
		// Returns null until all six digits are entered; then they are joined in order, e.g.
		// 1,2,3,4,5,6 gives "123456".
		if (digitCount < 6) {
			return null;
		}

		String numbers = "";

		for (int i = 0; i < 6; i++) {
			numbers += digits[i];
		}

		return numbers;
	}
}
