/*
 * Backs an expandable drawer list from a list of groups, each a list of NavigationMenuItem. Group
 * and child positions index straight into the nested lists. Group rows come from navigation_group
 * and carry no data, so every group draws the same. Child rows are reused through a ViewHolder and
 * rebound from their item on each call, so a change to an item's text or on state appears the next
 * time its row is drawn.
 */
package it.seat.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.seat.model.adapter.wrapper.NavigationMenuItem;
import it.seat.tuttocitta.R;

import java.util.List;

/**
 * Drawer menu: groups of NavigationMenuItem. A group shows no title, only a thin divider row; an
 * item shows its text and its on icon while it is on, its normal icon otherwise.
 */
public class NavigationAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater mInflater;
    /**
     * Must not be null, and neither may any inner list: the counts and lookups read them directly.
     */
    private final List<List<NavigationMenuItem>> mGroups;

    public NavigationAdapter(Context context, List<List<NavigationMenuItem>> groups) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mGroups = groups;
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mGroups.get(groupPosition).size();
    }

    @Override
    public List<NavigationMenuItem> getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public NavigationMenuItem getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are plain positions, so they stay stable only while groups are not reordered.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids come from each item's own id, not its position. hasStableIds reports them as
        // stable, so the list can keep per-row state such as expansion or selection by id across
        // data changes.
        return getChild(groupPosition, childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // No data is bound to a group row, so a reused view is returned unchanged.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.navigation_group, parent, false);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.navigation_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.navigation_item_icon);
            holder.text = (TextView) convertView.findViewById(R.id.navigation_item_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NavigationMenuItem item = getChild(groupPosition, childPosition);
        holder.text.setText(item.getText());
        // The icon is chosen again on every bind, so a reused row never keeps the previous item's
        // icon.
        holder.icon.setImageResource(item.isOn() ? item.getIconOn() : item.getIcon());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row accepts clicks.
        return true;
    }

    static class ViewHolder {
        ImageView icon;
        TextView text;
    }
}
