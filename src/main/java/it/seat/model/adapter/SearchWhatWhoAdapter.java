/*
 * Lists point-of-interest results from a PPGRoot, one row per result showing its name, place and
 * optional category. setData keeps the first PPGRoot it receives and appends each later one's
 * results to that same list, so successive result pages accumulate. setPPG replaces the held root
 * without notifying. One row can be marked selected, which changes its background and icon. Rows
 * are recycled through inflateView, with a ViewHolder stored as the view tag.
 */
package it.seat.model.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.seat.model.ppg.PPGPOIResult;
import it.seat.model.ppg.PPGRoot;
import it.seat.tuttocitta.R;

/**
 * Custom listview adapter
 *
 */
public class SearchWhatWhoAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private PPGRoot mPPG;
    private Context mContext;

    /**
     * Position of the selected row; a negative value means none.
     */
    private int mItemSelected = -1;

    public SearchWhatWhoAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public int getCount() {

        // Zero when no root is set or its result list is null.
        return mPPG != null && mPPG.getResults() != null ? mPPG.getResults().size() : 0;
    }

    @Override
    public Object getItem(int index) {

        return mPPG.getResults().get(index) != null ? mPPG.getResults().get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    /**
     * The list is notified even when the same index is set again.
     */
    public void setItemSelected(int itemSelected) {
        mItemSelected = itemSelected;
        notifyDataSetChanged();
    }

    public int getItemSelected() {
        return mItemSelected;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // get view
        View v = inflateView(convertView);

        // get view holder
        final ViewHolder holder = (ViewHolder) v.getTag();

        // get item at position
        PPGPOIResult item = (PPGPOIResult) getItem(position);

        // A row whose result is null is returned without being filled.
        if (item != null) {

            // Both branches set background and icon explicitly, because a recycled row may have
            // been the selected one.
            if (mItemSelected < 0 || mItemSelected != position) {
                v.setBackgroundResource(android.R.color.transparent);
                holder.icon.setImageResource(R.drawable.aggiungi);
            } else {
                v.setBackgroundResource(R.color.Gray_Tc);
                holder.icon.setImageResource(R.drawable.aggiungi_on);
            }

            // build item where
            String where = String.format("%s (%s) %s", item.getCity(), item.getProvince(),
                    item.getToponym() != null ? String.format("- %s", item.getToponym()) : "");

            // put value
            holder.what.setText(item.getName());
            // The place text built above reads "City (PR) - toponym", or "City (PR) " with a
            // trailing space when the toponym is null.
            holder.where.setText(where);

            // A null or blank category hides the category view with GONE.
            if (item.getCategory() != null && !item.getCategory().trim().equals("")) {
                holder.category.setText(item.getCategory());
                holder.category.setVisibility(View.VISIBLE);
            } else {
                holder.category.setVisibility(View.GONE);
            }
        }
        return v;
    }

    static class ViewHolder {
        TextView what;
        TextView where;
        TextView category;
        ImageView icon;
    }

    /**
     * The first call keeps the given root itself. Later calls only append non-empty result lists
     * to the held root's list, so the other fields of later roots are not kept. The list is
     * notified in every case.
     */
    public void setData(PPGRoot ppg) {

        if (mPPG == null) {
            // first data
            setPPG(ppg);
        } else {
            // update model
            if (ppg.getResults() != null && ppg.getResults().size() > 0) {
                mPPG.getResults().addAll(ppg.getResults());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only swaps the held root; the list redraws on the next notification.
     */
    public void setPPG(PPGRoot ppg) {
        mPPG = ppg;
    }

    /**
     * Inflates a row and tags it with a ViewHolder only when no recycled view is given; otherwise
     * the recycled row is returned unchanged.
     */
    private View inflateView(View convertView) {

        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.activity_search_listview_item, null);
            holder.what = (TextView) convertView.findViewById(R.id.search_listview_item_what);
            holder.where = (TextView) convertView.findViewById(R.id.search_listview_item_where);
            holder.category = (TextView) convertView.findViewById(R.id.search_listview_item_category);
            holder.icon = (ImageView) convertView.findViewById(R.id.search_listview_item_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        return convertView;
    }

    /**
     * Returns the held root, including any results appended by setData.
     */
    public PPGRoot getData() {
        return mPPG;
    }

    public Context getContext() {
        return mContext;
    }
}
