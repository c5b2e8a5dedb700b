/*
 * An AutoCompleteTextView that can show a clear icon at its right end while it holds non-blank
 * text; tapping that area empties the field. enableClearButton sets the enabled flag and installs
 * a touch listener and a shared text watcher, and the watcher shows or hides the icon again after
 * each edit. removeClearButton detaches both and drops only the right drawable. The enabled and
 * visible flags are kept apart, so a subclass can hide the icon while the feature stays enabled.
 */
package it.seat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import it.seat.tuttocitta.R;

public class ClearableAutoComplete extends AutoCompleteTextView {
	private static final String TAG = ClearableAutoComplete.class.getSimpleName();

	/**
	 * Changed only by enableClearButton and disableClearButton.
	 */
	private boolean mClearButtonEnabled = false;
	/**
	 * True from addClearButton until removeClearButton, even while the icon itself is hidden
	 * because the text is blank.
	 */
	private boolean mClearButtonVisible = false;
	private Drawable mClearIcon;
	
	// Constructor
	// ==========================================================================
	public ClearableAutoComplete(Context context) {
		super(context);
		mClearIcon = getResources().getDrawable(R.drawable.ic_close_gray_24dp);
		setSaveEnabled(true);
	}
	

	public ClearableAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		mClearIcon = getResources().getDrawable(R.drawable.ic_close_gray_24dp);
		setSaveEnabled(true);
	}
	

	public ClearableAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mClearIcon = getResources().getDrawable(R.drawable.ic_close_gray_24dp);
		setSaveEnabled(true);
	}
	
	
	// Interface
	// ==========================================================================
	public void enableClearButton() {
		mClearButtonEnabled = true;
		addClearButton();
	}
	

	public void disableClearButton() {
		mClearButtonEnabled = false;
		removeClearButton();
	}
	
	
	public boolean isClearButtonEnabled() {
		return mClearButtonEnabled;
	}
	

	public boolean isClearButtonVisible() {
		return mClearButtonVisible;
	}
	
	
	public void removeClearButton() {
		mClearButtonVisible = false;
		setOnTouchListener(null);
		removeTextChangedListener(mTextWatcher);
		// Index 2 of getCompoundDrawables is the right drawable; the other three are passed back
		// unchanged, so only the clear icon goes.
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
	}
	
	
	protected void addClearButton() {
		mClearButtonVisible = true;
		
		// setCompoundDrawables draws a drawable at its own bounds, so the icon needs bounds set to
		// its intrinsic size before it is shown.
		mClearIcon.setBounds(0, 0, mClearIcon.getIntrinsicWidth(), mClearIcon.getIntrinsicHeight());
		// Brings the icon in line with the current text now, before any edit reaches the watcher.
		manageButton();
		
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// No right drawable means the text is blank, so the touch is left to normal
				// handling.
				if (ClearableAutoComplete.this.getCompoundDrawables()[2] == null)
					return false;

				if (event.getAction() != MotionEvent.ACTION_UP)
					return false;

				// The hit area starts at width minus right padding minus icon width: width 400,
				// padding 16 and icon 48 give x > 336. Returning false below keeps normal touch
				// handling (focus, caret) going.
				if ( event.getX() > ClearableAutoComplete.this.getWidth()  // x touch
				  		  - ClearableAutoComplete.this.getPaddingRight()   // X_max touch padding
				  		  - mClearIcon.getIntrinsicWidth() ) {             // X_min touch
						
					ClearableAutoComplete.this.setText("");
					manageButton();
				}
				return false;
			}
		});
		
		addTextChangedListener(mTextWatcher);
	}
	
	
	private void manageButton() {
		// Text of only spaces counts as blank, so "   " hides the icon.
		if (getText().toString().trim().length() == 0) {
			setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
		} else {
			setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], mClearIcon, getCompoundDrawables()[3]);
		}
	}
	
	
	/**
	 * One shared instance, so removeTextChangedListener can detach the same object that
	 * addClearButton attached.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			manageButton();
		}
	};
	
	
    /**
     * Requests focus; with appendCaret true the caret also moves to the end.
     */
    public void requestFocus(boolean appendCaret) {
    	super.requestFocus();
    	if (appendCaret) {
    		// The caret goes after the last character: for "Roma" the selection is 4.
    		setSelection(getText().length());
    	}
    }
}
