/*
 * Shows an array of Item values in a spinner, one text row per item, using each item's toString.
 */
package it.seat.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.seat.model.adapter.wrapper.Item;
import it.seat.tuttocitta.R;

public class SpinnerRouteAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Item[] mType;

    public SpinnerRouteAdapter(Context context,
            Item[] objects) {

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mType = objects;
    }

    @Override
    public int getCount() {
        // A null array counts as empty.
        return mType != null ? mType.length : 0;
    }

    @Override
    public Item getItem(int index) {
        return mType[index];
    }

    @Override
    public long getItemId(int index) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call; convertView is not reused.
        View view = mInflater.inflate(R.layout.autocomplete_list_item, null);
        // The text view is looked up by android.R.id.list inside the row layout.
        TextView text = (TextView) view.findViewById(android.R.id.list);

        // put selected modality in textview
        text.setText(getItem(position).toString());

        return view;

    }
}
