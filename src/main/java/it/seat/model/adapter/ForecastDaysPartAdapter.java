/*
 * Feeds a list with the parts of one forecast day. getCount and getItem read the list given at
 * construction. getView inflates a forecast_part_item row only when there is no row to reuse,
 * keeps its six views in a ViewHolder stored as the row's tag, and refills all of them from the
 * Part at that position on every call. The sky icon goes through ForecastDaysAdapter.loadIcon, so
 * rows that are reused for other parts do not keep a stale image.
 */
package it.seat.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.seat.model.forecast.Part;
import it.seat.tuttocitta.R;

import java.util.ArrayList;

/**
 * One row per part of a forecast day: the time slot, the sky text and icon, the temperature, the
 * wind and the rain.
 */
public class ForecastDaysPartAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final Context mContext;
    /**
     * May be null; getCount then reports zero rows.
     */
    private final ArrayList<Part> mParts;

    public ForecastDaysPartAdapter(Context context, ArrayList<Part> parts) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mParts = parts;
    }

    @Override
    public int getCount() {
        return mParts != null ? mParts.size() : 0;
    }

    @Override
    public Part getItem(int position) {
        return mParts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different part whenever the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // No row to reuse: inflate one and cache its views in the tag, so later binds skip the
        // findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.forecast_part_item, parent, false);
            holder = new ViewHolder();
            holder.desc = (TextView) convertView.findViewById(R.id.forecast_part_desc);
            holder.text = (TextView) convertView.findViewById(R.id.forecast_part_text);
            holder.temperature = (TextView) convertView.findViewById(R.id.forecast_part_temperature);
            holder.wind = (TextView) convertView.findViewById(R.id.forecast_part_wind);
            holder.rain = (TextView) convertView.findViewById(R.id.forecast_part_rain);
            holder.icon = (ImageView) convertView.findViewById(R.id.forecast_part_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Part part = getItem(position);
        holder.desc.setText(part.getDesc());
        holder.text.setText(part.getText());
        holder.temperature.setText(mContext.getString(R.string.widgets_forecast_temperature, part.getTemp()));
        // Same formats as the current conditions of the forecast screen.
        holder.wind.setText(String.format("%.2f %s km/h", part.getWvel(), part.getWdir()));
        // The cast drops the fraction rather than rounding, e.g. a value of 2.7 shows as "2 mm".
        holder.rain.setText((int) part.getPrec() + " mm");
        // The icon is keyed by the part's numeric sky value, the same way as in the day rows.
        ForecastDaysAdapter.loadIcon(holder.icon, part.getValue());
        return convertView;
    }

    static class ViewHolder {
        TextView desc;
        TextView text;
        TextView temperature;
        TextView wind;
        TextView rain;
        ImageView icon;
    }
}
