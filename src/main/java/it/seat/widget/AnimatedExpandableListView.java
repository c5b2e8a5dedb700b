package it.seat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose groups are opened and closed through expandGroupWithAnimation and
 * collapseGroupWithAnimation. Here the change is applied at once, without an animation. Its
 * adapter must be an AnimatedExpandableListAdapter.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Expands the group. Returns false when it was already expanded.
     */
    public boolean expandGroupWithAnimation(int groupPos) {
        return expandGroup(groupPos);
    }

    /**
     * Collapses the group. A negative position (no group) does nothing and returns false.
     */
    public boolean collapseGroupWithAnimation(int groupPos) {
        if (groupPos < 0) {
            return false;
        }
        return collapseGroup(groupPos);
    }

    /**
     * Adapter for an AnimatedExpandableListView: subclasses give their children through
     * getRealChildView and getRealChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
