/*
 * Makes a LinearLayout act as a Checkable item whose drawable state carries state_checked while
 * checked. Each setChecked call pushes the value down to the nested Checkable views and then
 * refreshes the drawable state, which rebuilds it through onCreateDrawableState.
 */
package it.seat.widget.checkables;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * LinearLayout row for lists in a choice mode: the list checks the row, the row shows
 * state_checked and passes the checked state on to the Checkable views it contains (e.g. its
 * android.R.id.checkbox).
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked;

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slot leaves room for state_checked, which is merged only when mChecked is
        // true.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // There is no equality check, so every call reaches the children and refreshes the state
        // even when the value has not changed.
        mChecked = checked;
        setChildrenChecked(this, checked);
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    /**
     * The walk is depth-first and stops at the first Checkable on each branch. For example, a
     * CheckBox inside a plain FrameLayout is reached, but views nested inside a Checkable
     * ViewGroup are left to that group's own setChecked.
     */
    private static void setChildrenChecked(ViewGroup group, boolean checked) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Checkable is tested before ViewGroup, so a view that is both gets setChecked and is
            // not descended into.
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            } else if (child instanceof ViewGroup) {
                setChildrenChecked((ViewGroup) child, checked);
            }
        }
    }
}
