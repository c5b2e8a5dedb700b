/*
 * Lists the dates of a PGHolidays result, one row each, showing day of month, weekday name and
 * month name formatted in Italian. The selection is a string compared with the date's epoch
 * milliseconds written in decimal. selectId stores it and rebinds rows, marking the matching row's
 * three text views as selected. setKey has no effect here.
 */
package it.seat.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.seat.model.ppg.PGHolidays;
import it.seat.tuttocitta.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TrovaQuiHolidaysAdapter extends BaseAdapter implements ITrovaQuiAdapter {
	/**
	 * SimpleDateFormat is not thread-safe, so these shared formatters must only be used from one
	 * thread, as getView is on the UI thread.
	 */
	private static final SimpleDateFormat weekDayFormatter = new SimpleDateFormat("EEEE", Locale.ITALIAN);
	private static final SimpleDateFormat dayFormatter = new SimpleDateFormat("dd", Locale.ITALIAN);
	private static final SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM", Locale.ITALIAN);

	private final LayoutInflater mInflater;
	private final PGHolidays mPgHolidays;
	private String selection;

	public TrovaQuiHolidaysAdapter(Context ctx, PGHolidays holidays) {
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPgHolidays = holidays;
	}
	
	@Override
	public int getCount() {
		// The count comes from getResultCount rather than the size of the date list, so the two
		// must agree or getItem throws.
		return mPgHolidays.getResultCount();
	}
	
	@Override
	public PGHolidays.DateType getItem(int position) {
		return mPgHolidays.getDates().get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with a null parent drops the layout_ attributes of the row's root view.
			convertView = mInflater.inflate(R.layout.fragment_trovaqui_holiday_item, null, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PGHolidays.DateType item = getItem(position);
		long date = item.getDateFormatted().getTimeInMillis();
		holder.textDay.setText(dayFormatter.format(date));
		holder.textWeekDay.setText(weekDayFormatter.format(date));
		holder.textMonth.setText(monthFormatter.format(date));
		// For example, a date of 1700000000000 ms is marked only when the selection is exactly
		// "1700000000000".
		boolean pressed = selection == null ? false : selection.equals(date + "");
		holder.textDay.setSelected(pressed);
		holder.textWeekDay.setSelected(pressed);
		holder.textMonth.setSelected(pressed);
		return convertView;
	}
	
	@Override
	public void selectId(String id) {
		this.selection = id;
		notifyDataSetChanged();
	}

	@Override
	public void setKey(String key) {}

	static class ViewHolder {
		TextView textWeekDay;
		TextView textDay;
		TextView textMonth;

		public ViewHolder(View v) {
			textWeekDay = (TextView) v.findViewById(R.id.text_weekday);
			textDay = (TextView) v.findViewById(R.id.text_day);
			textMonth = (TextView) v.findViewById(R.id.text_month);
		}
	}
}
