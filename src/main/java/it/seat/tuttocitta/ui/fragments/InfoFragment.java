/*
 * Shows an information screen with the app version, the build month and year, and three rows that
 * each open a web page in an in-app web view. onCreateView only inflates the layout and looks up
 * the views. onActivityCreated then fills the text and attaches the click handlers, so it depends
 * on those lookups having run first.
 */
package it.seat.tuttocitta.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.seat.tuttocitta.BuildConfig;
import it.seat.tuttocitta.R;
import it.seat.utils.Strings;
import it.seat.utils.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class InfoFragment extends AMainActivityFragment {
    private TextView txtVersionDate;
    private ViewGroup linearLegalNote;
    private ViewGroup linearTrademark;
    private ViewGroup linearPrivacy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_info, container, false);
        txtVersionDate = (TextView) view.findViewById(R.id.fragment_info_version);
        linearLegalNote = (ViewGroup) view.findViewById(R.id.fragment_info_legalnote);
        linearTrademark = (ViewGroup) view.findViewById(R.id.fragment_info_trademark);
        linearPrivacy = (ViewGroup) view.findViewById(R.id.fragment_info_privacy);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Info fragment
        final String version = "2.3.8";

        //Calculate build date
        final Date buildDate = BuildConfig.BUILD_TIME;
        // The build timestamp is read through a Calendar in the default time zone. The month name
        // is always taken in Italian, whatever the device locale, and then capitalized; for
        // example, a March build shows "Marzo".
        final Calendar lastUpdate = Calendar.getInstance();
        lastUpdate.setTimeInMillis(buildDate.getTime());
        int year = lastUpdate.get(Calendar.YEAR);
        String month = Strings.capitalize(lastUpdate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ITALIAN));

        //Set Version layout
        txtVersionDate.setText(String.format(getString(R.string.info_version), version, month, year));

        linearLegalNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each row builds its intent with Utility.getWebViewIntent for its own page and
                // the same true flag, then starts it from this fragment.
                final Intent intent = Utility.getWebViewIntent(getActivity(),
                        "https://www.app.example/static/mobile/note-legali.html", true);
                startActivity(intent);
            }
        });

        linearTrademark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = Utility.getWebViewIntent(getActivity(),
                        "http://brand.example", true);
                startActivity(intent);
            }
        });

        linearPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = Utility.getWebViewIntent(getActivity(),
                        "https://www.app.example/static/mobile/privacy.html", true);
                startActivity(intent);
            }
        });
    }
}
