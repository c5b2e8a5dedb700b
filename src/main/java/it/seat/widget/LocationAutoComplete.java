/*
 * A location input field that can switch into a current position mode: the field shows a fixed
 * label, typing is blocked, and getTrueText returns the GPS reverse-geocoded string instead of the
 * shown text. A click, an editor action or setText with any other text leaves the mode, restores
 * input, empties the field and brings the clear button back when it is enabled. Each mode change
 * is reported to an OnCurrentLocationModeChange. The view is its own focus listener, forwards
 * focus events to an outside listener and may show or hide the soft keyboard; its flags survive
 * state saving through LocSavedState.
 */
package it.seat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import it.seat.model.adapter.AutoCompleteAdapter;
import it.seat.sensor.GpsManager;
import it.seat.tuttocitta.R;
import it.seat.utils.Ln;
import it.seat.utils.Utility;
import it.seat.widget.listener.OnCurrentLocationModeChange;

public class LocationAutoComplete extends ClearableAutoComplete 
	implements View.OnClickListener, View.OnFocusChangeListener {
	private static final String TAG = LocationAutoComplete.class.getSimpleName();
	
	/**
	 * Used by mImeVisibility's run, where this would be the Runnable.
	 */
	private LocationAutoComplete mView;
	private boolean mCurrPosMode = false;
	private boolean mKeyAutoOpen = false;
	private OnCurrentLocationModeChange mListener;
	/**
	 * Outside listener; the view's real focus listener slot holds this object itself.
	 */
	private OnFocusChangeListener mFocusChangeListener;

	
	// Constructor
	// ==========================================================================
	public LocationAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		init();
		mView = this;
    }
	

    public LocationAutoComplete(Context context, AttributeSet attrs) {
	    super(context, attrs);
		init();
		mView = this;
	}
	

	public LocationAutoComplete(Context context) {
		super(context);
		init();
		mView = this;
	}
	
	
	// Init
	// ==========================================================================
	private void init() {
		setSaveEnabled(true);
		setOnClickListener(this);
		// Calling super bypasses the override below, which would only store the listener in
		// mFocusChangeListener.
		super.setOnFocusChangeListener(this);
	}
	
	
	// Interface
	// ==========================================================================
	public void setKeyboardAutoOpen(boolean flag) {
		mKeyAutoOpen = flag;
	}

	
    public void setOnCurrentLocationModeChange(OnCurrentLocationModeChange listener) {
    	mListener = listener;
    }
	
    
    public void enableCurrPositionMode() {
		// The mode is entered only with a usable reverse-geocoded string; null, blank or the
		// not-found text leaves everything unchanged.
		String rev = GpsManager.getInstance(getContext()).getReverseString(true);
		if (rev == null ||               																				// NullPointerEx
			rev.trim().equals("") ||                                                                                    // Empty test 
			rev.equals(getContext().getString(R.string.common_data_notfound))) 															// No data found
			return;
		
    	mCurrPosMode = true;
    	// mCurrPosMode is set first and the text is the label, so setText does not leave the mode;
    	// true keeps the drop-down from opening.
    	setText(getContext().getString(R.string.common_currposition), true);
		clearFocus();
		// TYPE_NULL and no touch focus keep the label from being edited.
		setInputType(InputType.TYPE_NULL);
		setFocusableInTouchMode(false);
		
		if (mListener != null) mListener.onModeChanged(mCurrPosMode);
		// Only the icon goes; the enabled flag stays, so disableCurrPositionMode can bring it
		// back.
		if (isClearButtonEnabled()) removeClearButton();
    }
    
    
    public boolean isCurrPositionEnabled() {
    	return mCurrPosMode;
    }
    
    
    public String getTrueText() {
    	// The reverse string is read again at call time, not taken from the one checked when the
    	// mode was entered.
    	return isCurrPositionEnabled() ? GpsManager.getInstance(getContext()).getReverseString(true) : getText().toString();
    }
    
    
	/**
	 * Sets the text, optionally without triggering the drop-down filtering.
	 * Leaves the current position mode unless the text is its label.
	 */
	@SuppressLint("NewApi")
	public void setText(String text, boolean disableDropDown) {
		// Any other text, null included, leaves the mode before it is applied.
		if (isCurrPositionEnabled() && !getContext().getString(R.string.common_currposition).equals(text)) {
			disableCurrPositionMode();
		}

		if (Utility.hasJellyBeanMR1()) {
			// The framework's setText(text, filter) takes the opposite of disableDropDown.
			super.setText(text, !disableDropDown); // false = no filter
		} else {
			// Otherwise filtering is held back by locking the adapter around a plain setText and
			// unlocking right after, so later typing filters again.
			AutoCompleteAdapter adapter = (AutoCompleteAdapter) getAdapter();
			if (disableDropDown && adapter != null) {
				adapter.enableFilterLock();
				// One-argument setText is TextView's own, not this method, so there is no
				// recursion.
				setText(text);
				adapter.disableFilterLock();
			} else if (text != null) {
				// Reached also when disableDropDown is true but no adapter is set; a null text is
				// then not applied.
				setText(text);
			}
		}
	}
	
	
	// Override
	// ==========================================================================
	@Override
	public void onClick(View v) {
		// Tapping the field in current position mode switches it back to typing.
		disableCurrPositionMode();
	}

	
	@Override
	public void onEditorAction(int actionCode) {
		super.onEditorAction(actionCode);
		disableCurrPositionMode();
	}

	
	// Public 
	// ==========================================================================
	public void disableCurrPositionMode() {
		// Does nothing outside the mode.
		if (isCurrPositionEnabled()) {
			setInputType(InputType.TYPE_CLASS_TEXT);
			setFocusableInTouchMode(true);
			// Input type and touch focus are restored before the field is emptied and focused;
			// mCurrPosMode is cleared afterwards, so the listener receives false.
			setText("");
			requestFocus();
			mCurrPosMode = false;
			
			if (mListener != null) mListener.onModeChanged(mCurrPosMode);
			// Reattaches the touch listener and watcher; with the field now empty the icon stays
			// hidden until text is typed.
			if (isClearButtonEnabled()) enableClearButton();
		}
	}


	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		// Only stored; the listener registered in init stays this view.
		mFocusChangeListener = l;
	}


	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (mFocusChangeListener != null) {
			mFocusChangeListener.onFocusChange(v, hasFocus);
		}
		
		// Keyboard handling runs only when auto-open is set, focus was gained, the mode is off and
		// the field is blank; v is this view.
		if (mKeyAutoOpen && hasFocus && !isCurrPositionEnabled() && ((EditText) v).getText().toString().trim().length() == 0) {
			// With Utility.isRotated and Utility.isTablet both false the keyboard is shown; on a
			// tablet it is hidden; otherwise nothing is done.
			if (!Utility.isRotated(getContext()) && !Utility.isTablet(getContext())) {
				setImeVisibility(true, v);
			} else if (Utility.isTablet(getContext())) {
				setImeVisibility(false, v);
			}
		}
	}

	
	private Runnable mImeVisibility = new Runnable() {
		@Override
		public void run() {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) imm.showSoftInput(mView, 0);
		}
	};
	  
	
    private void setImeVisibility(boolean visible, View view) {
        if (visible) {
            // Posting runs showSoftInput later on the view's message queue rather than inside the
            // focus callback.
            post(mImeVisibility);
        } else {
            // A queued show is cancelled before hiding, so it cannot reopen the keyboard
            // afterwards.
            removeCallbacks(mImeVisibility);
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
    
    
    // On save/recovery state
    // ==========================================================================
    @Override
    public Parcelable onSaveInstanceState() {
	    // The super state carries the text, so the label comes back through the framework.
	    Parcelable superState = super.onSaveInstanceState();
	    LocSavedState ss = new LocSavedState(superState); 
	    ss.currPosMode = mCurrPosMode;
	    ss.keyAutoOpen = mKeyAutoOpen;
	    ss.clearButtonEnabled = isClearButtonEnabled();
	    ss.clearButtonVisible = isClearButtonVisible();

	    return ss;
	}
 
    
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		Ln.d("%s onRestoreInstanceState", TAG);
		// A state of another type goes to super unchanged.
		if (!(state instanceof LocSavedState)) {
			Ln.d("%s ...restoring super", TAG);
			super.onRestoreInstanceState(state);
		} else {	   
			LocSavedState ss = (LocSavedState)state; 
			super.onRestoreInstanceState(ss.getSuperState()); 
			mCurrPosMode = ss.currPosMode;
			// A restored current position mode blocks typing again, as enableCurrPositionMode does.
			if (mCurrPosMode) {
				setInputType(InputType.TYPE_NULL);
				setFocusableInTouchMode(false);
			}
			mKeyAutoOpen = ss.keyAutoOpen;
			if (ss.clearButtonEnabled) {
				enableClearButton();
			} else {
				disableClearButton();
			}
			// enableClearButton always shows the icon, so visibility is set again from the saved
			// flag. An icon it already shows is not added twice.
			if (ss.clearButtonVisible) {
				if (!isClearButtonVisible()) addClearButton();
			} else {
				removeClearButton();
			}
		}
	}

	
	public static class LocSavedState extends BaseSavedState {
		public boolean currPosMode; 
		public boolean keyAutoOpen;
		public boolean clearButtonEnabled;
		public boolean clearButtonVisible; 
		
		LocSavedState(Parcelable superState) {
			super(superState);
			Ln.d("%s SavedState(Parcelable superState) ", TAG);
		}


	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	        super.writeToParcel(out, flags);
	        // Booleans are written as 1 or 0; the Parcel constructor must read them in this same
	        // order.
	        out.writeInt(currPosMode ? 1 : 0);
	        out.writeInt(keyAutoOpen ? 1 : 0);
	        out.writeInt(clearButtonEnabled ? 1 : 0);
	        out.writeInt(clearButtonVisible ? 1 : 0);
	    }
	    
	    
	    private LocSavedState(Parcel in) {
	        super(in);
	        Ln.d("%s SavedState(Parcel in)", TAG);
	        // Any value other than 1 reads as false.
	        currPosMode = in.readInt() == 1;
	        keyAutoOpen = in.readInt() == 1;
	        clearButtonEnabled = in.readInt() == 1;
	        clearButtonVisible = in.readInt() == 1;
	    }


	    /**
	     * Parcelable needs this CREATOR field to rebuild the state from a Parcel.
	     */
	    public static final Parcelable.Creator<LocSavedState> CREATOR
	            = new Parcelable.Creator<LocSavedState>() {
	    	
	        @Override
	        public LocSavedState createFromParcel(Parcel in) {
	            return new LocSavedState(in);
	        }
	        
	
	        @Override
	        public LocSavedState[] newArray(int size) {
	            return new LocSavedState[size];
	        }
	    };  
	}
}
