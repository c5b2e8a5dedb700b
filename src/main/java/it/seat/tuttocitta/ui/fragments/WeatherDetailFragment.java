/*
 * Shows current weather for one forecast location plus a tappable list of its days, all taken from
 * a serialized Location in the fragment arguments. onCreateView inflates the layout and keeps
 * references to its views. onActivityCreated then picks the first day's part at the location's
 * day-part index, fills the texts, and requests the condition icon from NetworkService, setting it
 * when the listener fires. Tapping a day starts WeatherDetailsDayActivity with the same Location
 * and the tapped position, under the extra keys that WeatherDetailsDayFragment reads.
 */
package it.seat.tuttocitta.ui.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.seat.model.adapter.ForecastDaysAdapter;
import it.seat.model.adapter.wrapper.FragmentIntent;
import it.seat.model.forecast.Day;
import it.seat.model.forecast.Location;
import it.seat.model.forecast.Part;
import it.seat.network.NetworkService;
import it.seat.network.task.listener.ImageListener;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.WeatherDetailsDayActivity;

public class WeatherDetailFragment extends AMainActivityFragment {
    private Location mForecast;
    private TextView txtTown;
    private TextView txtTemp;
    private TextView txtWind;
    private TextView txtRain;
    private TextView txtCredits;
    private TextView txtCondition;
    private ImageView imgCondition;
    private ListView listDays;
    private ForecastDaysAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null root, the layout_ attributes on the XML root are not turned into layout
        // params for the returned view.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_weather_detail, null);
        txtTown = (TextView) view.findViewById(R.id.weather_town);
        txtTemp = (TextView) view.findViewById(R.id.weather_temp);
        txtWind = (TextView) view.findViewById(R.id.weather_wind);
        txtRain = (TextView) view.findViewById(R.id.weather_rain);
        txtCredits = (TextView) view.findViewById(R.id.weather_credits);
        txtCondition = (TextView) view.findViewById(R.id.weather_status);
        imgCondition = (ImageView) view.findViewById(R.id.weather_image);
        listDays = (ListView) view.findViewById(R.id.weather_days_list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle extra = getArguments();
        // Callers must put a Location under this key, because the lines below use mForecast
        // without a null check.
        if (extra.getSerializable("extra_weather_forecast") != null) {
            mForecast = (Location) extra.getSerializable("extra_weather_forecast");
        }
        // Index 0 is the first forecast day, and getDayPart() chooses which of its parts counts as
        // the current conditions, so it must be a valid index into that day's parts.
        Part part = mForecast.getForecast().get(0).getParts().get(mForecast.getDayPart());

        // LinkMovementMethod makes the links in the credits text respond to taps.
        txtCredits.setMovementMethod(LinkMovementMethod.getInstance());
        txtTown.setText(mForecast.getDetails().getLongDetails());
        txtCondition.setText(part.getText());
        txtTemp.setText(part.getTemp() + "°C");
        // %.2f rounds the speed to two decimals using the default locale's separator, e.g. speed
        // 12.345 and direction NE give "12.35 NE km/h".
        txtWind.setText(String.format("%.2f %s km/h", part.getWvel(), part.getWdir()));
        // The int cast truncates toward zero, so a precipitation of 2.9 shows as "2 mm".
        txtRain.setText((int) part.getPrec() + " mm");

        // The icon's file number is the part's value, inserted through %d.
        String url = String.format("http://img.cityguide.example/tc/img/meteo/small/s%d@2x.png", part.getValue());
        // The bitmap is delivered later through the listener, and the image view is only set when
        // onSuccess is called.
        NetworkService.getInstance().addImage(url, new ImageListener() {
            @Override
            public void onSuccess(Bitmap image, boolean isCached) {
                imgCondition.setImageBitmap(image);
            }
        });
        adapter = new ForecastDaysAdapter(getActivity(), mForecast.getForecast());
        listDays.setAdapter(adapter);
        // The clicked position is passed as the day index; WeatherDetailsDayFragment uses it with
        // getForecast().get(...).
        listDays.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), WeatherDetailsDayActivity.class);
                // The startActivity overrides in BaseFragment and BaseFragmentActivity look for
                // this key to show the fragment in the tablet detail panel instead of launching
                // the activity.
                intent.putExtra("extra_fragment_class", new FragmentIntent(WeatherDetailsDayFragment.class));
                intent.putExtra("extra_weather_forecast", mForecast);
                intent.putExtra("extra_weather_forecast_day", position);
                startActivity(intent);
            }
        });

    }
}
