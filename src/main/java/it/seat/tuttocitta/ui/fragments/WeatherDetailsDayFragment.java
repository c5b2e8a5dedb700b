/*
 * Shows one forecast day: the town, an Italian date line, the status of the chosen day part, the
 * day's icon and a list of all the day's parts. It reads the same Location extra as
 * WeatherDetailFragment, plus the day index stored under "extra_weather_forecast_day", and uses
 * that index on the forecast list.
 */
package it.seat.tuttocitta.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.seat.model.adapter.ForecastDaysPartAdapter;
import it.seat.model.forecast.Day;
import it.seat.model.forecast.Location;
import it.seat.model.forecast.Part;
import it.seat.network.NetworkService;
import it.seat.network.task.listener.ImageListener;
import it.seat.tuttocitta.R;

import java.util.Calendar;
import java.util.Locale;

public class WeatherDetailsDayFragment extends AMainActivityFragment {
    private Location mForecast;
    private TextView txtTown;
    private TextView txtDate;
    private TextView txtStatus;
    private ImageView imgCondition;
    private ListView listPart;
    private ForecastDaysPartAdapter adapter;
    /**
     * Index into mForecast.getForecast(); it stays 0, the first day, unless the arguments carry
     * the day extra.
     */
    private int mDaySelected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_weather_details_day, null);
        txtTown = (TextView) view.findViewById(R.id.weather_day_town);
        txtDate = (TextView) view.findViewById(R.id.weather_day_date);
        txtStatus = (TextView) view.findViewById(R.id.weather_day_status);
        imgCondition = (ImageView) view.findViewById(R.id.weather_image);
        listPart = (ListView) view.findViewById(R.id.weather_part_list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle extra = getArguments();
        if (extra.getSerializable("extra_weather_forecast") != null) {
            mForecast = (Location) extra.getSerializable("extra_weather_forecast");
        }
        // The int extra is read back as a boxed Integer here, so this works as a presence check
        // before getInt.
        if (extra.getSerializable("extra_weather_forecast_day") != null) {
            mDaySelected = extra.getInt("extra_weather_forecast_day");
        }
        Day day = mForecast.getForecast().get(mDaySelected);

        // Locale.ITALIAN gives Italian names, e.g. a Monday in March yields "lunedì" and "marzo".
        String dayOfWeek = day.getDateFormatted().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ITALIAN);
        String month = day.getDateFormatted().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ITALIAN);

        txtTown.setText(mForecast.getDetails().getLongDetails());
        // The result is weekday name, day of month, month name and year, separated by single
        // spaces.
        txtDate.setText(String.format("%s %d %s %d", dayOfWeek, day.getDateFormatted().get(Calendar.DAY_OF_MONTH), month, day.getDateFormatted().get(Calendar.YEAR)));
        // The same day-part index as the current-conditions screen is used, but applied to the
        // selected day instead of the first one.
        txtStatus.setText(day.getParts().get(mForecast.getDayPart()).getText());

        // Here the icon number comes from the day's own value, not from one of its parts.
        String url = String.format("http://img.cityguide.example/tc/img/meteo/small/s%d@2x.png", day.getValue());
        NetworkService.getInstance().addImage(url, new ImageListener() {
            @Override
            public void onSuccess(Bitmap image, boolean isCached) {
                imgCondition.setImageBitmap(image);
            }
        });
        adapter = new ForecastDaysPartAdapter(getActivity(), day.getParts());
        listPart.setAdapter(adapter);
    }

}
