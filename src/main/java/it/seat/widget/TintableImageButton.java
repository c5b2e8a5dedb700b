package it.seat.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton whose image is tinted with a ColorStateList: the tint follows the button's drawable
 * state (pressed, focused, ...).
 */
public class TintableImageButton extends ImageButton {

    private ColorStateList mTint;

    public TintableImageButton(Context context) {
        super(context);
    }

    public TintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageButton(Context context, AttributeSet attrs, int defStyle) {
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
        if (mTint != null) {
            updateTintColor();
        }
    }

    private void updateTintColor() {
        int color = mTint.getColorForState(getDrawableState(), mTint.getDefaultColor());
        setColorFilter(color);
    }
}
