package it.seat.model.adapter.wrapper;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.seat.model.ppg.IEvent;
import it.seat.model.ppg.POIResult;
import it.seat.model.ppg.TcSeekPOIResultBase;
import it.seat.tuttocitta.R;
import it.seat.utils.DateUtils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class PopupWindowEvent {

	/**
	 * Throws ClassCastException before inflating when data is not an event, so the cast below
	 * never fails.
	 */
	public static View bindData(LayoutInflater inflater, POIResult data, TrovaQuiItem searchCategory){
		View v;
		if(!data.isEvent()){
			throw new ClassCastException("data is not an IEvent");
		}
		else{
			v = inflater.inflate(R.layout.info_window_event, null);

			updateViewFromData(v,(IEvent)data,searchCategory);
		}
		return v;

	}

	/**
	 * searchCategory must have non-null whenFrom and whenTo; the period label is worked out
	 * against that search range.
	 */
	private static void updateViewFromData(View v,IEvent data, TrovaQuiItem searchCategory) {
		TextView tv = (TextView) v.findViewById(R.id.info_window_title);
		int pos = 0;
		pos = getSetTitleOrSubtitle(data, tv, pos);
		//set period string for event
		getSetPeriod(v,getPeriodString(v.getContext(), data, searchCategory.getWhenFrom().getTime(), searchCategory.getWhenTo().getTime()));
	}

	/**
	 * Shows the first non-empty of name, title1, title2 and description as HTML. Returns that
	 * field's index, or 4 with the view hidden when all are empty.
	 */
	private static int getSetTitleOrSubtitle(IEvent data, TextView tv, int pos) {
		String[] titleOrSubtitleSubset = {data.getName(),data.getTitle1(),data.getTitle2(),data.getDescription()};
		// set title or eventually subtitle
		for(int i=pos; i< titleOrSubtitleSubset.length; i++){
			if(!TextUtils.isEmpty(titleOrSubtitleSubset[i])){
				tv.setText(Html.fromHtml(titleOrSubtitleSubset[i]));
				break;
			}
			else{
				pos++;
			}
		}
		if(pos>=titleOrSubtitleSubset.length){
			tv.setVisibility(View.GONE);
		}
		return pos;
	}

	private static void getSetWhere(View v,String where) {
		TextView tv = (TextView) v.findViewById(R.id.info_window_snippet);
		hideOrShowText(where, tv, tv);
	}

	private static void getSetPeriod(View v,String when) {
		TextView tv = (TextView) v.findViewById(R.id.info_window_when);
		hideOrShowText(when, tv, tv);
	}

	/**
	 * Uses the default-locale LONG date format and the three date labels, keyed by their own
	 * resource ids.
	 */
	public static String getPeriodString(Context c, IEvent data,Date from, Date to) {
        SparseArray<String> states = new SparseArray<String>();
        states.put(R.string.trovaqui_bar_date_today,c.getString(R.string.trovaqui_bar_date_today));
        states.put(R.string.trovaqui_bar_date_day,c.getString(R.string.trovaqui_bar_date_day));
        states.put(R.string.trovaqui_bar_date_interval,c.getString(R.string.trovaqui_bar_date_interval));
        return getPeriodString(c, data, from, to, DateFormat.getDateInstance(DateFormat.LONG), states );
	}
	
	/**
	 * If the overall start and finish fall on the same day, only that day is shown. If the overall
	 * start is on or before from and the overall finish reaches from, the event's own start and
	 * finish are shown. Otherwise the overall range is shown. Example: overall 1–10 March with a
	 * search of 5–18 March shows the own dates; overall 8–20 March with the same search shows the
	 * overall range.
	 */
	public static String getPeriodString(Context c, IEvent data,Date from, Date to,DateFormat df,SparseArray<String> states) {
		String howLong = null;

		boolean isSingleDay = DateUtils.isSameDay(data.getDtOverStart(),data.getDtOverFinish());

		if (isSingleDay) { // STANDARD EVENT and SINGLE DAY
			howLong = DateUtils.getFormattedPeriod(c,
					DateUtils.dateToCalendar(data.getDtOverFinish()),
					DateUtils.dateToCalendar(data.getDtOverFinish()),df,states);

		} else if ((data.getDtOverStart().compareTo(from) <= 0)
				&& ((data.getDtOverFinish().compareTo(to) >= 0)
						|| (data.getDtOverStart().compareTo(to) >= 0) || (data
						.getDtOverFinish().compareTo(from) >= 0))) {// STANDARD
																	// EVENT and
																	// MULTIDAY
			howLong = DateUtils.getFormattedPeriod(c,
					DateUtils.dateToCalendar(data.getDtStart()),
					DateUtils.dateToCalendar(data.getDtFinish()),df,states);

		} else { // STANDING EVENT and MISSING A BOUNDARY
			howLong = DateUtils.getFormattedPeriod(c,
					DateUtils.dateToCalendar(data.getDtOverStart()),
					DateUtils.dateToCalendar(data.getDtOverFinish()),df,states);
		}

		return howLong;
	}

	/**
	 * Returns the string with the min price and/or max price of the event. The final string may be one of the following:
	 *  - x-y |> min price x and max price y differ
	 *  - x |> min and max price are equal and greater than 0
	 *  - "free admission" |> min and max price are equal and not greater than 0
	 *  - from x |> only the min price is known (max price is -1)
	 *  - "price unknown" |> the min price is -1
	 */
	public static String getPriceString(Context c,IEvent data, SparseArray<String> states) {
		// -1 marks an unknown price and is tested with exact equality. Prices use the Italian
		// currency format whatever the device locale. states must hold every key read below, since
		// a missing key gives a null format string.
		String formattedMinPrice = null, formattedMaxPrice = null;
		String toReturn = null;
		// if the min Price value is -1 then the priceString = unavailable
		if (data.getMinPrice() != TcSeekPOIResultBase.INVALID_PRICE) {
			formattedMinPrice = NumberFormat.getCurrencyInstance(Locale.ITALY).format(
					data.getMinPrice());
			if (data.getMaxPrice() != TcSeekPOIResultBase.INVALID_PRICE) { //if the max Price value is -1 then the price value is not present. Otherwise it is.
				formattedMaxPrice = NumberFormat.getCurrencyInstance(Locale.ITALY).format(
						data.getMaxPrice());
			}
			if (!TextUtils.isEmpty(formattedMinPrice)  //for min != -1 and max != -1
					&& !TextUtils.isEmpty(formattedMaxPrice)) {

				if (data.getMinPrice() == data.getMaxPrice()) { //for min == max
					// min == max == -1 never reaches this point, so a shared price of 0 or less
					// means free admission.
					if (data.getMaxPrice() > 0) {
						toReturn = String.format(states.get(R.string.tq_event_price_unique),
								formattedMinPrice);
					} else {
						toReturn = states.get(R.string.tq_event_no_price);
					}
				} else { //for min != max
					toReturn = String.format(states.get(R.string.tq_event_price_from_to),
							formattedMinPrice, formattedMaxPrice);
				}
			} else if (!TextUtils.isEmpty(formattedMinPrice)) { //for min != -1 and max == -1
				toReturn = String.format(states.get(R.string.tq_event_price_from),
						formattedMinPrice);
			} else if (!TextUtils.isEmpty(formattedMaxPrice)) { //for max price only
				toReturn = String.format(states.get(R.string.tq_event_price_to),
						formattedMaxPrice);
			}
		} else {  //for min == -1
			toReturn = states.get(R.string.tq_event_price_unaivalable);
		}
		return toReturn;
	}
	
	/**
	 * Reads the six price labels from resources, keyed by their own ids, as the overload above
	 * expects.
	 */
	public static String getPriceString(Context c,IEvent data) {
		SparseArray<String> priceStrings = new SparseArray<String>();
		priceStrings.put(R.string.tq_event_price_from_to, c.getString(R.string.tq_event_price_from_to));
		priceStrings.put(R.string.tq_event_price_from,c.getString(R.string.tq_event_price_from));
		priceStrings.put(R.string.tq_event_price_to,c.getString(R.string.tq_event_price_to));
		priceStrings.put(R.string.tq_event_price_unique,c.getString(R.string.tq_event_price_unique));
		priceStrings.put(R.string.tq_event_price_unaivalable,c.getString(R.string.tq_event_price_unaivalable));
		priceStrings.put(R.string.tq_event_no_price,c.getString(R.string.tq_event_no_price));
		return getPriceString(c, data, priceStrings);		
	}

	/**
	 * wrapperText is the view that is hidden or shown, and textView is the one that gets the text.
	 * Callers here pass the same view for both.
	 */
	private static void hideOrShowText(String data, View wrapperText,TextView textView) {
		if (TextUtils.isEmpty(data)) {
			wrapperText.setVisibility(View.GONE);
		} else {
			wrapperText.setVisibility(View.VISIBLE);
			textView.setText(data);
		}
	}

}
