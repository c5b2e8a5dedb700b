/*
 * Shows a list of Event items, one row each with name, category, period and optional info text.
 * Each row's text views are cached in a ViewHolder tag, so recycled rows skip findViewById.
 */
package it.seat.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.seat.model.ppg.Event;
import it.seat.tuttocitta.R;

import java.util.ArrayList;

public class DetailsEventAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private ArrayList<Event> mData;
	
	public DetailsEventAdapter(Context ctx, ArrayList<Event> data) {
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so getView is never asked for an item from it.
		return mData != null ? mData.size() : 0;
	}

	@Override
	public Event getItem(int position) {
		return mData != null ? mData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		convertView = inflateView(convertView);

        ViewHolder holder = (ViewHolder) convertView.getTag();
        
        Event event = getItem(position);
        
        holder.title.setText(event.getName());
		holder.category.setText(event.getCategory());
		holder.date.setText(event.getPeriod());
		
		// Visibility is set in both branches because a recycled row may still show the previous
		// event's info.
		if (event.getInfo() != null) {
			holder.info.setText(event.getInfo());
			holder.info.setVisibility(View.VISIBLE);
		} else 
			holder.info.setVisibility(View.GONE);

        return convertView;
	}
	
	// /  HELPER
	private View inflateView(View convertView) {

		// A new row is inflated only when the list has none to recycle; recycled rows already
		// carry their holder.
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fragment_details_event_list_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.fragment_details_event_item_title);
			holder.category = (TextView) convertView.findViewById(R.id.fragment_details_event_item_category);
			holder.date = (TextView) convertView.findViewById(R.id.fragment_details_event_item_date);
			holder.info = (TextView) convertView.findViewById(R.id.fragment_details_event_item_info);
			
			convertView.setTag(holder);
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}
	
	// /  VIEWHOLDER
	static class ViewHolder {
		TextView title;
		TextView category, date, info;
	}

}
