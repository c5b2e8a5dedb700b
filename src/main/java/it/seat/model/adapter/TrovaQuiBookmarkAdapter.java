/*
 * Lists bookmark strings with prefix filtering, a highlighted selection and optional check boxes.
 * It keeps the full list given at construction plus a current list. The current list starts as
 * that same list and is swapped for filter results. Counts, items and ids read the current list,
 * while filtering always scans the full list. Row text is the URI-decoded bookmark, and selectId
 * marks the row whose decoded text matches, ignoring case.
 */
package it.seat.model.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.seat.tuttocitta.R;

import java.util.ArrayList;
import java.util.List;

public class TrovaQuiBookmarkAdapter extends BaseAdapter implements Filterable, ITrovaQuiAdapter {

    private final LayoutInflater mInflater;
    /**
     * The full list, never replaced; filtering reads it and getBookmarkList returns it.
     */
    private final List<String> mOrigBookmarkList;
    /**
     * Rows shown now; the same object as the full list until a filter publishes results.
     */
    private List<String> mBookmarkList;

    private View.OnClickListener mCheckListener;

    /**
     * Compared, ignoring case, with the decoded row text.
     */
    private String mSelectedId;

    public TrovaQuiBookmarkAdapter(Context ctx, List<String> bookmarkList,
            View.OnClickListener onCheckedChangeListener) {
        super();
        this.mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mOrigBookmarkList = bookmarkList;
        this.mBookmarkList = bookmarkList;
        this.mCheckListener = onCheckedChangeListener;
    }

    public List<String> getBookmarkList() {
        return mOrigBookmarkList;
    }

    @Override
    public int getCount() {
        return mBookmarkList.size();
    }

    @Override
    public String getItem(int position) {
        // Stored values are URI-encoded and rows show the decoded form; for example, "a%20b" shows
        // as "a b".
        return Uri.decode(mBookmarkList.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the bookmark itself, so it stays with it when a filter moves its row.
        return mBookmarkList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String item = getItem(position);

        // The selection is compared with the decoded text, so mSelectedId has to be in decoded
        // form to match.
        boolean isSelected = (mSelectedId != null && mSelectedId.equalsIgnoreCase(item));

        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_trovaqui_bookmark_item, null, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(item);
        holder.text.setSelected(isSelected);
        holder.icon.setSelected(isSelected);
        // Check boxes appear only when the parent ListView has a choice mode other than none; the
        // cast needs parent to be a ListView.
        holder.check.setVisibility(((ListView) parent).getChoiceMode() == ListView.CHOICE_MODE_NONE ? View.GONE
                : View.VISIBLE);
        // The row position goes into the check box tag so the shared listener can tell which row
        // was clicked. The position indexes the current, possibly filtered, list.
        if (mCheckListener != null) {
            holder.check.setOnClickListener(mCheckListener);
            holder.check.setTag(position);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView text;
        ImageView icon;
        CheckBox check;

        public ViewHolder(View convertView) {
            this.text = (TextView) convertView.findViewById(android.R.id.text1);
            this.check = (CheckBox) convertView.findViewById(android.R.id.checkbox);
            this.icon = (ImageView) convertView.findViewById(android.R.id.icon);
        }
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // An empty result keeps the current list and invalidates the data set; any other
                // result becomes the shown list.
                if (results.count == 0) {
                    notifyDataSetInvalidated();
                } else {
                    mBookmarkList = (List<String>) results.values;
                    notifyDataSetChanged();
                }

            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<String> FilteredArrayNames = new ArrayList<String>();

                // Matching is a case-insensitive prefix test on the stored, still encoded string;
                // for example, "ho" keeps "Home" and "hotel" but not "shop".
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < mOrigBookmarkList.size(); i++) {
                    String dataNames = mOrigBookmarkList.get(i);
                    if (dataNames.toLowerCase().startsWith(constraint.toString()))  {
                        FilteredArrayNames.add(dataNames);
                    }
                }

                results.count = FilteredArrayNames.size();
                results.values = FilteredArrayNames;
                return results;
            }
        };

        return filter;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are string hashes, so two equal bookmarks share an id.
        return true;
    }

    @Override
    public void selectId(String selection) {
        mSelectedId = selection;
        this.notifyDataSetChanged();
    }

    @Override
    public void setKey(String key) {
        // not implemented
    }
}
