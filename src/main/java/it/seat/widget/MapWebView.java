/*
 * A WebView that passes each new width and height to one optional listener after the framework has
 * handled the size change. The one- and two-argument constructors chain down to the three-argument
 * form, with the platform webViewStyle as the default style.
 */
package it.seat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MapWebView extends WebView {

	/**
	 * Holds at most one listener; setting another replaces it, and null turns off the reports.
	 */
	public OnSizeChange mOnSizeChangeListener;


	// Constructors
	// ==========================================================================
	public MapWebView(Context context) {
		this(context, null);
	}

	
	public MapWebView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.webViewStyle);
	}

	
	public MapWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	// Public interface
	// ==========================================================================
    public void setOnSizeChangeListener(OnSizeChange listener) {
		mOnSizeChangeListener = listener;
	}
    
    
    public interface OnSizeChange {
    	public void onSizeChange(int width, int height);
    }
    
    
    // Override & Protected
    // ==========================================================================
	@Override   
    protected void onSizeChanged(int w, int h, int ow, int oh) {
    	super.onSizeChanged(w, h, ow, oh);
    	if (mOnSizeChangeListener != null) {
    		// Only the new size is passed on; the old width and height are dropped.
    		mOnSizeChangeListener.onSizeChange(w, h);
    	}
    }
}
