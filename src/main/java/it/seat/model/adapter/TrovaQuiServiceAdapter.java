/*
 * Shows the TrovaQuiItem array that Constants.TQSECTION maps to mKey as a flat list of icon and
 * title rows. The row whose id equals mId gets the on icon, the selected text color and a darker
 * background. selectId and setKey change the selection or the section and rebind the rows through
 * notifyDataSetChanged. Rows are reused through a ViewHolder kept in the view tag.
 */
package it.seat.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.seat.Constants;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.tuttocitta.R;

public class TrovaQuiServiceAdapter extends BaseAdapter implements ITrovaQuiAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private String mKey, mId;

	public TrovaQuiServiceAdapter(Context ctx, String key, String id) {
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = ctx;
		mKey = key;
		mId = id;
	}
	
	@Override
	public int getCount() {
		// A key with no section yields an empty list rather than an error.
		return Constants.TQSECTION.get(mKey) != null ? Constants.TQSECTION.get(mKey).length : 0;
	}

	@Override
	public Object getItem(int position) {
		return Constants.TQSECTION.get(mKey) != null ? Constants.TQSECTION.get(mKey)[position] : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public void selectId(String id) {
		mId = id;
		notifyDataSetChanged();
	}

	@Override
	public void setKey(String key) {
		mKey = key;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View v = inflateView(convertView, viewGroup);
		ViewHolder holder = (ViewHolder) v.getTag();
		TrovaQuiItem item = (TrovaQuiItem) getItem(position);
		int icon = item.getIconOff();
		// The unselected look is applied first because a recycled row may still carry the selected
		// colors from an earlier item.
		holder.title.setTextColor(mContext.getResources().getColor(R.color.trovaqui_color_text_unselected));
		holder.background.setImageResource(R.color.trovaqui_color_background_whitelight);
		// item.getId() must not be null; a null mId simply selects nothing.
		if (item.getId().equals(mId)) {
			icon = item.getIconOn();
			holder.title.setTextColor(mContext.getResources().getColor(R.color.trovaqui_color_text_selected));
			holder.background.setImageResource(R.color.trovaqui_color_background_whitedark);
		}
		holder.title.setText(item.getText());
		holder.icon.setImageResource(icon);
		return v;
	}
	
	private View inflateView(View convertView, ViewGroup vg) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fragment_trovaqui_service_item, vg, false);
			holder.title = (TextView) convertView.findViewById(R.id.trovaqui_service_item_title);
			holder.background = (ImageView) convertView.findViewById(R.id.trovaqui_service_item_background);
			holder.icon = (ImageView) convertView.findViewById(R.id.trovaqui_service_item_image);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		// The tag is set on every call, so it is rewritten with the same holder for recycled rows.
		convertView.setTag(holder);
		return convertView;
	}
	
	static class ViewHolder {
        TextView title;
        ImageView icon, background;
    }

}
