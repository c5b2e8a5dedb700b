package it.seat.model.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.seat.model.forecast.Day;
import it.seat.network.NetworkService;
import it.seat.network.task.listener.ImageListener;
import it.seat.tuttocitta.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * One row per forecast day: the date, the minimum and maximum temperature and the sky icon. The
 * row position is the day's index in the list.
 */
public class ForecastDaysAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final Context mContext;
    private final ArrayList<Day> mDays;

    public ForecastDaysAdapter(Context context, ArrayList<Day> days) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mDays = days;
    }

    @Override
    public int getCount() {
        return mDays != null ? mDays.size() : 0;
    }

    @Override
    public Day getItem(int position) {
        return mDays.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.forecast_day_item, parent, false);
            holder = new ViewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.forecast_day_date);
            holder.temperature = (TextView) convertView.findViewById(R.id.forecast_day_temperature);
            holder.icon = (ImageView) convertView.findViewById(R.id.forecast_day_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Day day = getItem(position);

        // Day names are Italian whatever the device locale, as in the day detail screen.
        Calendar date = day.getDateFormatted();
        holder.date.setText(String.format("%s %d %s",
                date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ITALIAN),
                date.get(Calendar.DAY_OF_MONTH),
                date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ITALIAN)));
        holder.temperature.setText(mContext.getString(R.string.widgets_forecast_tmin_tmax, day.getTmin(), day.getTmax()));
        loadIcon(holder.icon, day.getValue());
        return convertView;
    }

    /**
     * Loads the sky icon into a recycled row: the image is set only if the row still shows the
     * same icon when it arrives.
     */
    static void loadIcon(final ImageView icon, int value) {
        final String url = String.format("http://img.cityguide.example/tc/img/meteo/small/s%d@2x.png", value);
        icon.setImageDrawable(null);
        icon.setTag(url);
        NetworkService.getInstance().addImage(url, new ImageListener() {
            @Override
            public void onSuccess(Bitmap image, boolean isCached) {
                if (url.equals(icon.getTag())) {
                    icon.setImageBitmap(image);
                }
            }
        });
    }

    static class ViewHolder {
        TextView date;
        TextView temperature;
        ImageView icon;
    }
}
