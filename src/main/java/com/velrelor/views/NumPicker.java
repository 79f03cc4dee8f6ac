/*
 * Keeps an int inside an inclusive range and shows it in a text field between two buttons. A click
 * steps by one through changeCurrent, which wraps from one end to the other and tells the
 * listener. A long press posts mRepeater on a main-looper Handler, and it keeps stepping while the
 * button stays pressed. Typed text only counts once validateInput runs, which happens on focus
 * loss, on editor actions, on clicks and in getCurrent. A button press therefore first commits any
 * valid typed number and then steps from it.
 */
package com.velrelor.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrelor.wallpapers.hd.R;

/**
 * A number spinner: an increment button, the number (which may also be typed) and a decrement
 * button. Stepping past one end of the range goes on at the other end; holding a button repeats
 * the step every {@link #setSpeed(long)} milliseconds.
 */
public class NumPicker extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

	/**
	 * Told of each change of the current number.
	 */
	public interface OnChangedListener {
		void onChanged(NumPicker picker, int oldVal, int newVal);
	}

	private static final long DEFAULT_SPEED = 300;

	/**
	 * Uses the main looper so that repeated steps run on the UI thread and can update the text
	 * view.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private View mIncrementButton;

	private View mDecrementButton;

	private TextView mText;

	/**
	 * Both ends start at 0, so until setRange is called every number clamps or wraps to 0.
	 */
	private int mStart = 0;

	private int mEnd = 0;

	private int mCurrent = 0;

	private long mSpeed = DEFAULT_SPEED;

	/**
	 * Records which button the long press began on; the repeater clears both flags once that
	 * button is released.
	 */
	private boolean mIncrementing;

	private boolean mDecrementing;

	private OnChangedListener mListener;

	private final Runnable mRepeater = new Runnable() {
		public void run() {
			// The runnable posts itself again only while the flagged button is still pressed, so
			// the first run after release clears the flags and stops. On range 1..3 holding
			// increment from 3 shows 1 at once, then 2 and 3 at 300 ms intervals.
			if (mIncrementing && mIncrementButton.isPressed()) {
				changeCurrent(mCurrent + 1);
				mHandler.postDelayed(this, mSpeed);
			} else if (mDecrementing && mDecrementButton.isPressed()) {
				changeCurrent(mCurrent - 1);
				mHandler.postDelayed(this, mSpeed);
			} else {
				mIncrementing = false;
				mDecrementing = false;
			}
		}
	};

	public NumPicker(Context context) {
		this(context, null);
	}

	public NumPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Attaches the layout's children to this view, so the findViewById calls below depend on
		// it coming first.
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);

		mIncrementButton = findViewById(R.id.increment);
		mIncrementButton.setOnClickListener(this);
		mIncrementButton.setOnLongClickListener(this);

		mDecrementButton = findViewById(R.id.decrement);
		mDecrementButton.setOnClickListener(this);
		mDecrementButton.setOnLongClickListener(this);

		mText = (TextView) findViewById(R.id.timepicker_input);
		mText.setOnFocusChangeListener(this);
		mText.setOnEditorActionListener(this);
		updateView();
	}

	/**
	 * Sets the range of the numbers, both ends included; the current number is kept within it.
	 */
	public void setRange(int start, int end) {
		if (end < start) throw new IllegalArgumentException("end < start");
		mStart = start;
		mEnd = end;
		// Clamps rather than wraps, and the listener is not told: on range 1..10 a current of 15
		// becomes 10 and -3 becomes 1.
		mCurrent = Math.min(Math.max(mCurrent, start), end);
		updateView();
	}

	/**
	 * Sets the time between two steps while a button is held, in milliseconds.
	 */
	public void setSpeed(long speed) {
		// Zero or a negative value falls back to 300 ms, so the repeater never posts with no
		// delay.
		mSpeed = speed > 0 ? speed : DEFAULT_SPEED;
	}

	/**
	 * Sets the current number (kept within the range), without telling the listener.
	 */
	public void setCurrent(int current) {
		// Clamps like setRange. On range 0..59 a call with 75 shows 59, and before setRange any
		// value stores 0.
		mCurrent = Math.min(Math.max(current, mStart), mEnd);
		updateView();
	}

	/**
	 * Returns the current number, taking a valid typed number first.
	 */
	public int getCurrent() {
		// Reading the value can fire the listener, because a pending typed number is committed
		// through changeCurrent.
		validateInput();
		return mCurrent;
	}

	public void setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mIncrementButton.setEnabled(enabled);
		mDecrementButton.setEnabled(enabled);
		mText.setEnabled(enabled);
	}

	/**
	 * Moves to the given number, going on at the other end past either end, and tells the
	 * listener.
	 */
	private void changeCurrent(int current) {
		// Any value past an end jumps to the opposite end, whatever the overshoot. On range 0..59,
		// 60 becomes 0 and -1 becomes 59.
		if (current > mEnd) {
			current = mStart;
		} else if (current < mStart) {
			current = mEnd;
		}
		final int old = mCurrent;
		mCurrent = current;
		updateView();
		// No event fires when the number did not change, for example when stepping on a
		// single-value range.
		if (old != current && mListener != null) {
			mListener.onChanged(this, old, current);
		}
	}

	private void updateView() {
		mText.setText(String.valueOf(mCurrent));
	}

	/**
	 * Takes the typed number when it is within the range; otherwise shows the current one again.
	 */
	private void validateInput() {
		final String text = mText.getText().toString().trim();
		try {
			final int value = Integer.parseInt(text);
			// An unparsable or out-of-range entry falls through to updateView, which puts mCurrent
			// back in the field.
			if (value >= mStart && value <= mEnd) {
				if (value != mCurrent) changeCurrent(value);
				return;
			}
		} catch (NumberFormatException e) {
		}
		updateView();
	}

	public void onClick(View v) {
		// Commits the typed number first, so a typed 7 followed by increment gives 8.
		validateInput();
		if (v == mIncrementButton) {
			changeCurrent(mCurrent + 1);
		} else if (v == mDecrementButton) {
			changeCurrent(mCurrent - 1);
		}
	}

	public boolean onLongClick(View v) {
		// Clearing focus may already run validateInput through onFocusChange; the explicit call
		// also covers a field that had no focus.
		mText.clearFocus();
		validateInput();
		mIncrementing = v == mIncrementButton;
		mDecrementing = v == mDecrementButton;
		// Removing the callback first keeps a second long press from running two repeaters at
		// once.
		mHandler.removeCallbacks(mRepeater);
		mHandler.post(mRepeater);
		return true;
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) validateInput();
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
				|| actionId == EditorInfo.IME_NULL) {
			validateInput();
		}
		// Returning false leaves the action to the text view's default handling.
		return false;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops a held-button repeat that would otherwise go on posting after the view has left
		// the window.
		mHandler.removeCallbacks(mRepeater);
		super.onDetachedFromWindow();
	}
}
