/*
 * Drives the shifts and openings page: a pharmacies-now button, a date and time picker for
 * pharmacies at a chosen moment, and a grid of holidays for the coming two weeks fetched through
 * NetworkService. Each control sets the time window on a TrovaQuiItem
 * (Constants.getItemPharmacies() or the "Turni e Aperture" section entries 0 and 1) and passes it
 * to triggerSearchIfNecessary. The holidays response can arrive while the fragment is not resumed;
 * it is then parked in mHolidayResponse and bound in onResume. Highlights are kept by key: the
 * button uses its selected state, and the grid uses the holiday's start time in milliseconds.
 */
package it.seat.tuttocitta.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdView;

import it.seat.Constants;
import it.seat.model.adapter.TrovaQuiHolidaysAdapter;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.ppg.PGHolidays;
import it.seat.network.NetworkService;
import it.seat.network.task.listener.HTTPListener;
import it.seat.tuttocitta.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Observable;

public class TrovaQuiOpeningFragment extends TrovaQuiObservableFragment {

    private ViewSwitcher mHolidaySwitcher;

    private GridView mHolidaysGridView;

    private Button mPharmaciesNow, mPharmaciesDatePickerBtn;

    private TextView mHolidaysInterval;

    private TrovaQuiHolidaysAdapter mHolidayAdapter;

    private PGHolidays mHolidayResponse;

    private Calendar mFrom, mTo;

    private View mEmptyGrid, mEmtpyNetworkError;

    /**
     * Formats the interval label in Italian day and month form; for example, 5 March becomes "05
     * marzo".
     */
    private SimpleDateFormat formatterInterval = new SimpleDateFormat("dd MMMM", Locale.ITALIAN);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_trovaqui_opening, container, false);

        //Setup Buttons
        mPharmaciesNow = (Button) view.findViewById(R.id.trovaqui_pharmacies_now_btn);
        mHolidaySwitcher = (ViewSwitcher) view.findViewById(R.id.holidays_switcher);
        mHolidaysGridView = (GridView) view.findViewById(R.id.holidays_gridview);
        mPharmaciesDatePickerBtn = (Button) view.findViewById(R.id.trovaqui_pharmacies_picker_btn);
        mHolidaysInterval = (TextView) view.findViewById(R.id.holidays_interval_label);
        mEmptyGrid = view.findViewById(R.id.holidays_gridview_empty);
        mEmtpyNetworkError = view.findViewById(R.id.holidays_gridview_networkerror);

        // Assigning the inherited field puts this banner under the base class's load, pause,
        // resume and destroy handling.
        mAdView = (AdView) view.findViewById(R.id.adsBanner);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is a response that showHolidaysGrid parked while the fragment was not resumed. It
        // is cleared after binding, so it is not rebound on the next resume.
        if (mHolidayResponse != null) {
            initAdapter(mHolidayResponse);
            mHolidayResponse = null;
        }
        checkSelectPharmacies();
    }

    private void checkSelectPharmacies() {
        if (mTQItem != null) {
            // The button is marked selected only when the current selection is the pharmacies item
            // and its period text equals today's label; any other selection leaves the button's
            // state unchanged.
            if (mTQItem.getId().equals(Constants.getItemPharmacies().getId())) {
                 mPharmaciesNow.setSelected(Constants.getItemPharmacies().getPeriod(getActivity()).equals(getString(R.string.trovaqui_bar_date_today)));
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // The activity is needed both for the period text and for getString, so notifications that
        // arrive while detached skip the button refresh.
        if (getActivity() != null) {
            checkSelectPharmacies();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshHolidays();

        mPharmaciesNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the start time and drops an end date that a pharmacies link left, so this
                // button always searches from the moment of the click.
                Constants.getItemPharmacies().setWhenFrom(Calendar.getInstance());
                Constants.getItemPharmacies().setWhenTo(null);
                // When the button is already selected, mTQItem is set to the same pharmacies
                // object. triggerSearchIfNecessary then sees a repeat, clears the selection and
                // returns false, which deselects the button; otherwise a search starts and the
                // button becomes selected.
                if (mPharmaciesNow.isSelected()) {
                    mTQItem = Constants.getItemPharmacies();
                }
                mPharmaciesNow.setSelected(triggerSearchIfNecessary(Constants.getItemPharmacies(), false, true));
            }
        });

        mPharmaciesDatePickerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker();
            }
        });
    }

    private void refreshHolidays() {
        // Child 1 stays visible while the request is pending; showHolidaysGrid switches to child 0
        // on success or error.
        mHolidaySwitcher.setDisplayedChild(1);
        mFrom = Calendar.getInstance();
        mTo = Calendar.getInstance();
        // The window spans today plus 13 days, i.e. 14 calendar days; for example, from 1 March to
        // 14 March.
        mTo.add(Calendar.DAY_OF_MONTH, 13);
        mHolidaysInterval.setText(getString(R.string.holidays_interval, formatterInterval.format(mFrom.getTimeInMillis()), formatterInterval.format(mTo.getTimeInMillis())));
        NetworkService.getInstance().addHolidays(mFrom, mTo, new HTTPListener<PGHolidays>() {
            @Override
            public void onSuccess(PGHolidays response) {
                super.onSuccess(response);
                // On success an empty result shows the "no holidays" view, while the error path
                // swaps in the network-error view instead.
                mHolidaysGridView.setEmptyView(mEmptyGrid);
                showHolidaysGrid(response);
            }

            @Override
            public void onHttpError(int statusCode) {
                super.onHttpError(statusCode);
                // The error UI is posted to the fragment's view and skipped entirely once the
                // fragment is detached or its view is gone.
                if (!isDetached() && getView() != null) {
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            setErrorMode();
                        }
                    });
                }

            }

            @Override
            public void onException(Exception e) {
                super.onException(e);
                // Exceptions are reported as an HTTP error with status code 0, so they share the
                // error display.
                onHttpError(0);
            }
        });

        mHolidaysGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Entry 1 of the section is the holiday item. Its start and end are set to the
                // tapped holiday, and the clone keeps the two Calendar objects independent.
                TrovaQuiItem item = Constants.TQSECTION.get("Turni e Aperture")[1];
                Calendar from = mHolidayAdapter.getItem(position).getDateFormatted();
                item.setWhenFrom(from);
                item.setWhenTo((Calendar) from.clone());
                if (triggerSearchIfNecessary(item, false, true) && mAdapter != null) {
                    // The highlight key is the start time in milliseconds, the same key
                    // initAdapter uses when it restores the selection.
                    mAdapter.selectId("" + mTQItem.getWhenFrom().getTimeInMillis());
                }
            }
        });
    }

    private void setErrorMode() {
        mHolidaysGridView.setEmptyView(mEmtpyNetworkError);
        // An empty response leaves the grid without items, so the network-error empty view is what
        // gets shown.
        showHolidaysGrid(new PGHolidays());
    }

    private void showHolidaysGrid(PGHolidays response) {
        mHolidaySwitcher.setDisplayedChild(0);
        // Binding is deferred until onResume when the response lands while the fragment is not
        // resumed.
        if (isResumed()) {
            initAdapter(response);
        } else {
            mHolidayResponse = response;
        }
    }

    private void initAdapter(PGHolidays response) {
        // The same adapter is stored in the inherited field, so the base class's notification
        // handling can clear this grid's highlight.
        mAdapter = mHolidayAdapter = new TrovaQuiHolidaysAdapter(getActivity(), response);
        if (mTQItem != null) {
            if (mTQItem.getId().equals(Constants.TQSECTION.get("Turni e Aperture")[1].getId())) {
                mAdapter.selectId("" + mTQItem.getWhenFrom().getTimeInMillis());
            }
        }
        mHolidaysGridView.setAdapter(mHolidayAdapter);
    }

    private void showDateTimePicker() {
        final View dateTimePickerView = LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_datetime_picker, (ViewGroup) getView(), false);

        final DatePicker dp = (DatePicker) dateTimePickerView.findViewById(R.id.datePicker1);
        final TimePicker tp = (TimePicker) dateTimePickerView.findViewById(R.id.timePicker1);

        final Calendar now = Calendar.getInstance();
        tp.setIs24HourView(true);
        // The pickers start at the current selection's start time. A start already in the past is
        // moved forward to now, which changes mTQItem itself; with no selection the pickers keep
        // their defaults.
        if (mTQItem != null && mTQItem.getWhenFrom() != null) {
            if (now.compareTo(mTQItem.getWhenFrom()) > 0) {
                mTQItem.setWhenFrom(now);
            }
            dp.updateDate(mTQItem.getWhenFrom().get(Calendar.YEAR),
                    mTQItem.getWhenFrom().get(Calendar.MONTH),
                    mTQItem.getWhenFrom().get(Calendar.DAY_OF_MONTH));
            tp.setCurrentHour(mTQItem.getWhenFrom().get(Calendar.HOUR_OF_DAY));
            tp.setCurrentMinute(mTQItem.getWhenFrom().get(Calendar.MINUTE));
        }

        new AlertDialog.Builder(getActivity())
                .setView(dateTimePickerView)
                .setTitle(getString(R.string.trovaqui_pharmacies_datetimepicker_title))
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TrovaQuiItem item = Constants.TQSECTION.get("Turni e Aperture")[0];
                                Calendar c = Calendar.getInstance();
                                // Seconds and milliseconds are kept from the moment the button was
                                // pressed; only the date, hour and minute come from the pickers.
                                c.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), tp.getCurrentHour(), tp.getCurrentMinute());
                                // The comparison uses the time the dialog was built. An earlier
                                // pick is replaced by that time and a warning toast is shown.
                                if (c.compareTo(now) < 0) {
                                    item.setWhenFrom(now);
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            R.string.trovaqui_event_olddates_warning,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    item.setWhenFrom(c);
                                }
                                // Clearing the end time leaves the pharmacies search open-ended
                                // from the chosen start.
                                item.setWhenTo(null);
                                // Finally triggers search too
                                triggerSearchIfNecessary(item, false, true);
                                dialogInterface.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                            }
                        }
                ).setCancelable(true)
                .create().show();
    }

}
