package it.seat.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView that can show footer views below its items. Each footer fills a whole row and starts
 * on a new row. Footers can be added before or after setAdapter.
 * <p>
 * The given adapter is wrapped: its items keep their positions (the positions passed to the
 * item click listener and to setSelection are the adapter's own), the cells that pad the last
 * item row and the footer rows come after them and are not enabled, so they produce no item
 * clicks.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    private final List<View> mFooterViews = new ArrayList<View>();
    private FooterAdapter mFooterAdapter;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds a view shown below the items, across all the columns.
     */
    public void addFooterView(View v) {
        FullWidthLayout row = new FullWidthLayout(getContext());
        row.addView(v);
        mFooterViews.add(row);
        if (mFooterAdapter != null) {
            mFooterAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mFooterAdapter != null) {
            mFooterAdapter.release();
            mFooterAdapter = null;
        }
        if (adapter != null) {
            mFooterAdapter = new FooterAdapter(adapter);
        }
        super.setAdapter(mFooterAdapter);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // The padding and footer cells depend on the column count.
        if (mFooterAdapter != null) {
            mFooterAdapter.notifyDataSetChanged();
        }
    }

    private int getColumnCount() {
        // Before the first measure the grid has no column count yet.
        return Math.max(1, getNumColumns());
    }

    /**
     * Holds a footer view; it is as wide as the grid's content area, although the grid places it
     * in the first column's cell. The rest of its row holds empty cells.
     */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth() - GridViewWithHeaderAndFooter.this.getPaddingLeft()
                    - GridViewWithHeaderAndFooter.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Empty cell that fills the rest of a row. It takes the height of the first cell of its row:
     * the grid starts the next row below the last cell of a row, so the row keeps its height.
     */
    private static class EmptyCell extends View {

        private final View mRowStart;

        EmptyCell(Context context, View rowStart) {
            super(context);
            mRowStart = rowStart;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = mRowStart != null ? mRowStart.getMeasuredHeight() : 0;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }

        @Override
        public boolean isLayoutRequested() {
            // The grid only re-measures a reused cell when it asks for a layout: do so when the
            // first cell of the row changed height (e.g. a footer that got its content).
            if (mRowStart != null && mRowStart.getMeasuredHeight() != getMeasuredHeight()) {
                forceLayout();
                return true;
            }
            return super.isLayoutRequested();
        }
    }

    /**
     * The wrapped adapter's items, then the empty cells that complete the last item row, then one
     * row per footer (footer view first, empty cells after it).
     */
    private class FooterAdapter extends BaseAdapter {

        private final ListAdapter mAdapter;
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };
        /**
         * The view last returned for the first cell of a row; the grid builds each row from left
         * to right, so the empty cells of that row are created right after it.
         */
        private View mRowStart;

        FooterAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mObserver);
        }

        void release() {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        private int getPaddingCount() {
            if (mFooterViews.isEmpty()) {
                return 0;
            }
            int columns = getColumnCount();
            return (columns - mAdapter.getCount() % columns) % columns;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount() + getPaddingCount() + mFooterViews.size() * getColumnCount();
        }

        @Override
        public Object getItem(int position) {
            return position < mAdapter.getCount() ? mAdapter.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position < mAdapter.getCount() ? mAdapter.getItemId(position) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mFooterViews.isEmpty() && mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return position < mAdapter.getCount() && mAdapter.isEnabled(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Footer rows and empty cells are never recycled.
            return position < mAdapter.getCount() ? mAdapter.getItemViewType(position) : AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int count = mAdapter.getCount();
            int columns = getColumnCount();
            View view;
            if (position < count) {
                view = mAdapter.getView(position, convertView, parent);
            } else {
                int footerPosition = position - count - getPaddingCount();
                if (footerPosition >= 0 && footerPosition % columns == 0) {
                    view = mFooterViews.get(footerPosition / columns);
                } else {
                    view = new EmptyCell(parent.getContext(), mRowStart);
                }
            }
            if (position % columns == 0) {
                mRowStart = view;
            }
            return view;
        }
    }
}
