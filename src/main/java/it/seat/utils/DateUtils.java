package it.seat.utils;

import android.content.Context;
import android.util.SparseArray;

import it.seat.Constants;
import it.seat.tuttocitta.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Utility for date operations.
 * 
 */
public class DateUtils {

	/**
	 * Get max value date
	 */
	public static Date MAX_DATE = new Date(Long.MAX_VALUE);

	/**
	 * <p>
	 * Checks if two dates are on the same day ignoring time.
	 * </p>
	 * 
	 * @param date1
	 *            the first date, not altered, not null
	 * @param date2
	 *            the second date, not altered, not null
	 * @return true if they represent the same day
	 * @throws IllegalArgumentException
	 *             if either date is <code>null</code>
	 */
	public static boolean isSameDay(final Date date1, final Date date2) {
		// Both dates are read in the default time zone, because each Calendar comes from
		// Calendar.getInstance().
		if (date1 == null || date2 == null) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		final Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		final Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return isSameDay(cal1, cal2);
	}

	/**
	 * <p>
	 * Checks if two calendars represent the same day ignoring time.
	 * </p>
	 * 
	 * @param cal1
	 *            the first calendar, not altered, not null
	 * @param cal2
	 *            the second calendar, not altered, not null
	 * @return true if they represent the same day
	 * @throws IllegalArgumentException
	 *             if either calendar is <code>null</code>
	 */
	public static boolean isSameDay(final Calendar cal1, final Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		// Matching era, year and day-of-year means the same calendar day. Time of day and week
		// fields are not compared.
		return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
				&& cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * <p>
	 * Checks if a date is today.
	 * </p>
	 * 
	 * @param cal
	 *            the date, not altered, not null.
	 * @return true if the date is today.
	 * @throws IllegalArgumentException
	 *             if the date is <code>null</code>
	 */
	public static boolean isToday(final Calendar cal) {
		// A null cal throws IllegalArgumentException through isSameDay.
		return isSameDay(cal, Calendar.getInstance());
	}

	/**
	 * <p>
	 * remove time from date.
	 * </p>
	 * 
	 * @param cal
	 *            the date, altered in place
	 * @return the same calendar, with time cleared
	 */
	public static Calendar removeTime(Calendar cal) {
		// No copy is made, so the caller's calendar loses its time fields. getFormattedPeriod
		// passes in the caller's whenFrom and whenTo.
		Calendar ret = cal;
		ret.set(Calendar.HOUR_OF_DAY, 0);
		ret.set(Calendar.MINUTE, 0);
		ret.set(Calendar.SECOND, 0);
		ret.set(Calendar.MILLISECOND, 0);

		return ret;
	}

	/**
	 * Builds the label table from resources and uses Utility.SHORT_DATE_FORMATTER as the date
	 * format.
	 */
	public static String getFormattedPeriod(final Context ctx,
			Calendar whenFrom, Calendar whenTo) {
		final SparseArray<String> localeStrings = new SparseArray<String>();
		localeStrings.put(R.string.trovaqui_bar_date_today,
				ctx.getString(R.string.trovaqui_bar_date_today));
		localeStrings.put(R.string.trovaqui_bar_date_day,
				ctx.getString(R.string.trovaqui_bar_date_day));
		localeStrings.put(R.string.trovaqui_bar_date_interval,
				ctx.getString(R.string.trovaqui_bar_date_interval));
		localeStrings.put(R.string.trovaqui_bar_datetime,
				ctx.getString(R.string.trovaqui_bar_datetime));

		return DateUtils.getFormattedPeriod(ctx, whenFrom, whenTo,
				Utility.SHORT_DATE_FORMATTER, localeStrings);
	}

	/**
	 * Prende in ingresso due date e ne formatta l'intervallo.
	 * 
	 * @param ctx
	 *            contesto d'esecuzione.
	 * @param whenFrom
	 *            data di inizio dell'evento
	 * @param whenTo
	 *            data di termine dell'evento
	 * @param formatter
	 *            formatter per la data
	 * @param localeStrings
	 *            Stringhe formattate per la visualizzazione.
	 *            {@code R.string.trovaqui_bar_date_interval},
	 *            {@code R.string.trovaqui_bar_date_day},
	 *            {@code R.string.trovaqui_bar_date_today},
	 *            {@code R.string.trovaqui_bar_datetime}.
	 * @return
	 */
	public static String getFormattedPeriod(final Context ctx,
			Calendar whenFrom, Calendar whenTo, final DateFormat formatter,
			final SparseArray<String> localeStrings) {
		// Stays "" when whenFrom is null, even if whenTo is set.
		String period = "";

		if (whenFrom != null && whenTo != null) {
			Calendar today = Calendar.getInstance();
			// Times are cleared, so compareTo matches on date alone. For example, 10:00 and 18:30
			// on the same day compare equal and get a single-day label.
			whenFrom = removeTime(whenFrom);
			whenTo = removeTime(whenTo);
			today = removeTime(today);

			// Different days give the interval label, filled with two formatted dates.
			if (whenFrom.compareTo(whenTo) != 0) {
				period = String
						.format(localeStrings
								.get(R.string.trovaqui_bar_date_interval),
								formatter.format(whenFrom.getTimeInMillis()),
								formatter.format(whenTo.getTimeInMillis()));
			} else {
				if (whenFrom.compareTo(today) != 0)
					period = String.format(localeStrings
							.get(R.string.trovaqui_bar_date_day), formatter
							.format(whenFrom.getTimeInMillis()));
				else
					period = localeStrings.get(R.string.trovaqui_bar_date_today);
			}
		} else if (whenFrom != null) {
			Calendar now = Calendar.getInstance();
			// A lone start date within PERIOD_IS_NOW of now, before or after, shows only the
			// "today" label.
			if (Math.abs(whenFrom.getTimeInMillis() - now.getTimeInMillis()) < Constants.PERIOD_IS_NOW) {
				period = localeStrings.get(R.string.trovaqui_bar_date_today);
			} else {
				// At this point period holds only the time. It is then wrapped with the datetime
				// label, alongside either "today" or the day label.
				period += Utility.TQ_TIMEFORMATTER.format(whenFrom
						.getTimeInMillis());
				if (isToday(whenFrom))
					period = String
							.format(localeStrings
									.get(R.string.trovaqui_bar_datetime),
									localeStrings
											.get(R.string.trovaqui_bar_date_today),
									period);
				else
					period = String
							.format(localeStrings
									.get(R.string.trovaqui_bar_datetime),
									String.format(localeStrings
											.get(R.string.trovaqui_bar_date_day), formatter
											.format(whenFrom.getTimeInMillis())),
									period);
			}
		}

		return period;
	}

	/**
	 * <p>
	 * converto date in calendar
	 * </p>
	 * 
	 * @param date
	 * @return
	 */
	public static Calendar dateToCalendar(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}
}
