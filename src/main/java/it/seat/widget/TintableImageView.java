/*
 * Tints the image from a ColorStateList using the view's drawable state, and adds state_checked to
 * that state while checked so the tint can switch on it. setChecked refreshes the drawable state,
 * which rebuilds it through onCreateDrawableState and then reapplies the tint in
 * drawableStateChanged.
 */
package it.seat.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * ImageView tinted with a ColorStateList that also carries a checked state, so the tint can
 * follow state_checked.
 */
public class TintableImageView extends ImageView implements Checkable {

    /**
     * Merged into the drawable state only while mChecked is true.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private ColorStateList mTint;
    private boolean mChecked;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Tints the image with the colour of tint for the current state, and again on each state
     * change.
     */
    public void setColorFilter(ColorStateList tint) {
        mTint = tint;
        updateTintColor();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The superclass may call this before any list is set, for example during construction, so
        // the null check keeps updateTintColor from reading a null mTint.
        if (mTint != null) {
            updateTintColor();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks the superclass for one spare slot so that mergeDrawableStates has room for
        // state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // A repeated value returns early without refreshing the drawable state or the tint.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    private void updateTintColor() {
        // Falls back to the list's default colour when none of its state sets matches the current
        // drawable state.
        int color = mTint.getColorForState(getDrawableState(), mTint.getDefaultColor());
        // This is ImageView's int overload, not setColorFilter(ColorStateList), so the call does
        // not recurse.
        setColorFilter(color);
    }
}
