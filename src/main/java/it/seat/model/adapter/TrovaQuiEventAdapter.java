/*
 * Backs a two-level animated expandable list built from the TrovaQuiItem array that
 * Constants.TQSECTION maps to the current key. Each array entry is a group, and the values of its
 * children map are that group's child rows. mId holds the selected item id, and selectId and
 * setKey call notifyDataSetChanged so visible rows are rebound. Group and child rows are reused
 * through inflateView and a GroupViewHolder tag. Rows are then colored with a ColorStateList that
 * shows the item's own color when checked and gray otherwise.
 */
package it.seat.model.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.seat.Constants;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.tuttocitta.R;
import it.seat.widget.AnimatedExpandableListView;
import it.seat.widget.TintableImageView;

public class TrovaQuiEventAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter
		implements ITrovaQuiAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private String mKey, mId;
	/**
	 * ColorStateList takes the first state set that matches, so the checked set must come first;
	 * the empty set then matches every other state.
	 */
	private final static int[][] COLOR_STATES = new int[][]{
		new int[]{ android.R.attr.state_checked },
		new int[]{}
	};
	
	public TrovaQuiEventAdapter(Context ctx, String key, String id) {
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = ctx;
		mKey = key;
		mId = id;
	}

	@Override
	public int getGroupCount() {
		// An unknown key gives zero groups instead of failing, so getGroup is not asked for a
		// missing section.
		return Constants.TQSECTION.get(mKey) != null ? Constants.TQSECTION.get(mKey).length : 0;
	}

	@Override
	public int getRealChildrenCount(int groupPosition) {
		TrovaQuiItem t = getGroup(groupPosition);
		// Assumes a valid position: getGroup returns null only when the section is missing, and
		// then the group count is zero.
		return t.hasChildren() ? t.getChildren().size() : 0;
	}

	@Override
	public TrovaQuiItem getGroup(int groupPosition) {
		return Constants.TQSECTION.get(mKey) != null ? Constants.TQSECTION.get(mKey)[groupPosition] : null;
	}

	@Override
	public TrovaQuiItem getChild(int groupPosition, int childPosition) {
		TrovaQuiItem t = getGroup(groupPosition);
		// The map values are copied into a new array on each call, so child order is the map's
		// iteration order; a position past the end throws.
		return t.hasChildren() ? (TrovaQuiItem)t.getChildren().values().toArray()[childPosition] : null;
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
	public long getGroupId(int groupPosition) {
		// Ids are just the positions.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
			final ViewGroup parent) {
		View v = inflateView(convertView, parent, false);
		final GroupViewHolder holder = (GroupViewHolder) v.getTag();
		TrovaQuiItem item = getGroup(groupPosition);
		ColorStateList colorStateList = getColorStateList(item);
		int icon = item.getIconOff();
		// A row is checked when the item id equals mId; a null mId leaves every row unchecked, but
		// the item id itself must not be null.
		boolean checked = item.getId().equals(mId);
		// Group titles are parsed as HTML, while child titles are set as plain text.
		holder.title.setText(Html.fromHtml(item.getText()));
		holder.title.setTextColor(colorStateList);
		holder.icon.setImageResource(icon);
		holder.icon.setColorFilter(colorStateList);
		// The underline always shows the item's color, whether or not the row is checked.
		holder.underline.setBackgroundColor(mContext.getResources().getColor(item.getOptionalColorRes()));
		holder.icon.setChecked(checked);
		((CheckedTextView) holder.title).setChecked(checked);
		if (item.hasChildren()) {
			holder.groupIndicatorWrapper.setVisibility(View.VISIBLE);
			// A new listener is set on every bind and captures this bind's isExpanded and
			// groupPosition; parent must be an AnimatedExpandableListView or the cast fails on
			// click.
			holder.groupIndicator.setOnClickListener(new View.OnClickListener() {
				@Override
				@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				public void onClick(View v) {
					if (isExpanded)
						((AnimatedExpandableListView) parent).collapseGroupWithAnimation(groupPosition);
					else
						((AnimatedExpandableListView) parent).expandGroupWithAnimation(groupPosition);
				}
			});
		} else {
			holder.groupIndicatorWrapper.setVisibility(View.GONE);
		}
		// The indicator is checked while the group is collapsed and unchecked while it is
		// expanded.
		holder.groupIndicator.setChecked(!isExpanded);
		return v;
	}
	
	private ColorStateList getColorStateList(TrovaQuiItem item) {
		int gray = mContext.getResources().getColor(R.color.GrayText_Tc);
		int colorRes = mContext.getResources().getColor(item.getOptionalColorRes());
		// For example, a checked title or icon takes the item's color (first state), and any
		// unchecked one falls through to the gray of the empty state set.
		return new ColorStateList(COLOR_STATES, new int[]{colorRes, gray});
	}

	@Override
	public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		View v = inflateView(convertView, parent, true);
		GroupViewHolder holder = (GroupViewHolder) v.getTag();
		TrovaQuiItem item = getChild(groupPosition, childPosition);
		boolean checked = item.getId().equals(mId);
		((CheckedTextView) holder.title).setChecked(checked);
		holder.title.setTextColor(getColorStateList(item));
		holder.title.setText(item.getText());
		holder.underline.setBackgroundColor(mContext.getResources().getColor(item.getOptionalColorRes()));
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * The child flag picks the layout and whether icon and indicator views are looked up. Child
	 * holders leave those fields null, so getRealChildView must only touch title and underline.
	 */
	private View inflateView(View convertView, ViewGroup vg, boolean child) {
		GroupViewHolder holder;
		if (convertView == null) {
			holder = new GroupViewHolder();
			convertView = mInflater.inflate(child ? R.layout.fragment_trovaqui_event_child_item :
												R.layout.fragment_trovaqui_event_item, vg, false);
			holder.title = (TextView) convertView.findViewById(R.id.trovaqui_event_item_text);
			holder.underline = convertView.findViewById(R.id.trovaqui_event_item_underline);
			if (!child) {
				holder.icon = (TintableImageView) convertView.findViewById(R.id.trovaqui_event_item_icon);
				holder.groupIndicatorWrapper = (ViewGroup) convertView.findViewById(R.id.group_indicator_wrapper);
				holder.groupIndicator = (ToggleButton) convertView.findViewById(R.id.group_indicator);
			}
			// The holder is stored as the tag so that recycled rows can skip findViewById.
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder)convertView.getTag();
		}
		return convertView;
	}
	
	static class GroupViewHolder {
        TextView title;
        TintableImageView icon;
        ToggleButton groupIndicator;
        ViewGroup groupIndicatorWrapper;
        View underline;
    }

}
