/*
 * Lists event categories in an animated expandable list and lets the user choose a from/to date
 * range with date-picker dialogs. Clicking a group or child stamps the range onto that item, marks
 * it as an event and passes it to the inherited triggerSearchIfNecessary. The range starts at
 * today through 13 days later, or is restored from mTQItem. checkSetDates moves past dates up to
 * today, keeps from no later than to, and refreshes the labels. Changing a date sends
 * SEARCHEVENT_OFF through Watched and clears the adapter's selection.
 */
package it.seat.tuttocitta.ui.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import it.seat.events.Watched;
import it.seat.events.enums.WatchedStatus;
import it.seat.model.adapter.TrovaQuiEventAdapter;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.tuttocitta.R;
import it.seat.utils.DateUtils;
import it.seat.utils.Utility;
import it.seat.widget.AnimatedExpandableListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * TrovaQui Eventi (NON bookmarks) fragment.
 */
public class TrovaQuiEventFragment extends TrovaQuiObservableFragment {

	private LinearLayout linearPicker;
	private TextView txtDatePickerChangeDate;
	private TextView txtDatePickerToday;
	private Button btnDatePickerFrom;
	private Button btnDatePickerTo;
	/**
	 * A short date in the default locale, appended after the weekday on the picker buttons.
	 */
	private DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
	/**
	 * The abbreviated weekday name, shown before the short date.
	 */
	private SimpleDateFormat formatterWithDay = new SimpleDateFormat("EEE");

	private AnimatedExpandableListView mListView;
	private TrovaQuiEventAdapter mEventAdapter;

	private Calendar mFrom;
	private Calendar mTo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_trovaqui_event, container, false);
		mListView = (AnimatedExpandableListView) root.findViewById(R.id.trovaqui_event_listview);
		addAdagioFooter(inflater);
		txtDatePickerChangeDate = (TextView) root.findViewById(R.id.trovaqui_event_pickerchange);
		txtDatePickerToday = (TextView) root.findViewById(R.id.trovaqui_event_picker_today);
		btnDatePickerFrom = (Button) root.findViewById(R.id.trovaqui_event_pickerfrom);
		btnDatePickerTo = (Button) root.findViewById(R.id.trovaqui_event_pickerto);
		linearPicker = (LinearLayout) root.findViewById(R.id.trovaqui_event_picker_linear);
		mFrom = Calendar.getInstance();
		mTo = Calendar.getInstance();
		// A default window of 14 days: today plus 13 more.
		mTo.add(Calendar.DATE, 13);

		return root;
	}

	private void addAdagioFooter(LayoutInflater inflater) {
		if (!Utility.isTablet(mListView.getContext())) {
			// The footer is added here, before setAdapter runs in onActivityCreated, and only on
			// phones.
			View v = inflater.inflate(R.layout.include_adagio_banner_tq, mListView, false);
			mAdView = (AdView) v.findViewById(R.id.adsBanner);
			mListView.addFooterView(v);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		/* Set dates */
		if (mTQItem != null) {
			if (mTQItem.getWhenFrom() != null) {
				mFrom.setTimeInMillis(mTQItem.getWhenFrom().getTimeInMillis());
			}
			if (mTQItem.getWhenTo() != null) {
				mTo.setTimeInMillis(mTQItem.getWhenTo().getTimeInMillis());
			}
		}
		btnDatePickerFrom.setText(formatterWithDay.format(mFrom.getTimeInMillis()));
		btnDatePickerTo.setText(formatterWithDay.format(mTo.getTimeInMillis()));
		// Passing true means that a restored from date later than the to date moves the to date
		// forward.
		checkSetDates(true);
		/* Adapter for the listview */

		String itemId = (mTQItem == null || TextUtils.isEmpty(mTQItem.getId())) ? "" : mTQItem.getId();

		mEventAdapter = new TrovaQuiEventAdapter(getActivity(), mKey, itemId);
		mAdapter = mEventAdapter;
		mListView.setAdapter(mEventAdapter);

		/* Listener for the expangable listview */

		mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			// Remembers the last expanded group so that expanding another one collapses it,
			// keeping at most one open.
			int previousItem = -1;

			@Override
			public void onGroupExpand(int groupPosition) {
				if (groupPosition != previousItem) {
					mListView.collapseGroupWithAnimation(previousItem);
				}

				previousItem = groupPosition;
			}
		});

		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

				TrovaQuiItem item = mEventAdapter.getGroup(groupPosition);

				// Returning true consumes the click and the group does not expand; false, for a
				// null item or a reversed range, lets it expand normally.
				return onEventCategoryClick(item);
			}
		});

		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				TrovaQuiItem item = mEventAdapter.getChild(groupPosition, childPosition);

				return onEventCategoryClick(item);
			}
		});

		txtDatePickerChangeDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows or hides the row with the two date buttons.
				linearPicker.setVisibility(linearPicker.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			}
		});

		btnDatePickerFrom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatePickerDialog date = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Stores the chosen day with hour, minute and second set to zero.
						mFrom.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
						checkSetDates(true);
						// The old result no longer matches the new range, so observers are told
						// event search is off and the selected row is cleared.
						Watched.getInstance().notifyChange(WatchedStatus.SEARCHEVENT_OFF);
						mAdapter.selectId("");
					}
				}, mFrom.get(Calendar.YEAR), mFrom.get(Calendar.MONTH), mFrom.get(Calendar.DAY_OF_MONTH));
				date.show();
			}
		});

		btnDatePickerTo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatePickerDialog date = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						mTo.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
						// Passing false means that on a conflict the from date moves back to the
						// new to date.
						checkSetDates(false);
						Watched.getInstance().notifyChange(WatchedStatus.SEARCHEVENT_OFF);
						mAdapter.selectId("");
					}
				}, mTo.get(Calendar.YEAR), mTo.get(Calendar.MONTH), mTo.get(Calendar.DAY_OF_MONTH));
				date.show();
			}
		});

		/* Open the events group the main screen selected */

		Bundle args = getArguments();
		if (args != null && mTQItem != null) {
			// Opens and scrolls to the group passed under "Position", group 0 by default, only
			// when there is a current item.
			int position = args.getInt("Position", 0);
			mListView.expandGroup(position);
			mListView.setSelection(position);
		}

	}

	/**
	 * Callback method per il click sulle categorie di eventi
	 * 
	 * @param item
	 * @return true per segnalare che l'evento è stato consumato
	 */
	private boolean onEventCategoryClick(TrovaQuiItem item) {
		boolean handled = false;
		if (item != null) {
			// A reversed range shows an error and leaves handled false, so no search is triggered.
			if (mFrom.compareTo(mTo) > 0) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.trovaqui_period_error), Toast.LENGTH_LONG).show();
			} else {
				item.setWhenFrom(mFrom);
				item.setWhenTo(mTo);
				item.setIsEvent(true);
				handled = triggerSearchIfNecessary(item, false, true);
			}
		}
		return handled;
	}

	/**
	 * Helper method which set the dates of events in ui
	 * 
	 * @param from
	 *          if we are setting mFrom
	 */

	private void checkSetDates(boolean from) {

		// A past date is replaced by a new Calendar for today from DateUtils.removeTime, with a
		// short warning; each bound is checked on its own.
		if (mFrom.compareTo(DateUtils.removeTime(Calendar.getInstance())) < 0) {
			mFrom = DateUtils.removeTime(Calendar.getInstance());
			Toast.makeText(getActivity().getApplicationContext(), R.string.trovaqui_event_olddates_warning, Toast.LENGTH_SHORT).show();
		}

		if (mTo.compareTo(DateUtils.removeTime(Calendar.getInstance())) < 0) {
			mTo = DateUtils.removeTime(Calendar.getInstance());
			Toast.makeText(getActivity().getApplicationContext(), R.string.trovaqui_event_olddates_warning, Toast.LENGTH_SHORT).show();
		}

		// For example, from day 10 and to day 5 with from true move the to date to day 10; with
		// from false the from date goes back to day 5.
		if (mFrom.compareTo(mTo) > 0) {
			if (from) {
				mTo.setTimeInMillis(mFrom.getTimeInMillis());
			} else {
				mFrom.setTimeInMillis(mTo.getTimeInMillis());
			}
		}

		btnDatePickerFrom.setText(formatterWithDay.format(mFrom.getTimeInMillis()) + " " + formatter.format(mFrom.getTimeInMillis()));
		btnDatePickerTo.setText(formatterWithDay.format(mTo.getTimeInMillis()) + " " + formatter.format(mTo.getTimeInMillis()));

		// When both bounds are today the label shows today's date; otherwise it shows the interval
		// in upper case.
		if (DateUtils.isToday(mFrom) && DateUtils.isToday(mTo)) {
			txtDatePickerToday.setText(getString(R.string.trovaqui_datepick_today, formatter.format(Calendar.getInstance().getTimeInMillis())));
		} else {
			txtDatePickerToday.setText(getString(R.string.trovaqui_events_interval, (formatter.format(mFrom.getTimeInMillis())),
					formatter.format(mTo.getTimeInMillis())).toUpperCase());
		}

	}

}
