/*
 * Search form that takes a "what" text and a "where" location and opens
 * SearchWhatWhoResultActivity hosting SearchWhatWhoMainResultFragment. onCreateView binds the
 * views, onActivityCreated wires the listeners and prefills fields from the arguments, and
 * onResume switches the location field to current-position mode when it is empty or already shows
 * the current-position label. The submit button rejects a blank "what", turns on the GPS mode for
 * a blank "where", then submitForm packs the query, the position flag and the two caller extras
 * into the intent. mGpsActive is shared by the GPS button, onResume and the mode-change callback,
 * which resets it whenever the mode is turned off.
 */
package it.seat.tuttocitta.ui.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import it.seat.model.adapter.AutoCompleteAdapter;
import it.seat.model.adapter.wrapper.FragmentIntent;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.SearchWhatWhoResultActivity;
import it.seat.utils.Ln;
import it.seat.utils.Statistics;
import it.seat.utils.Utility;
import it.seat.widget.LocationAutoComplete;
import it.seat.widget.listener.OnCurrentLocationModeChange;

/**
 * Form di ricerca. L'Activity chiamata è SearchWhatWhoResultActivity, che visualizza i risultati in due tab.
 */
 public class SearchWhatWhoFragment extends AMainActivityFragment {
     private EditText editWhat;
     private LocationAutoComplete editWhere;
     private AutoCompleteAdapter mWhereAdapter;
     private Button btnSubmit;
     private ImageButton btnGps;
     /**
      * Tap counter whose parity picks the GPS button action: an even value means the next tap
      * enables current-position mode. It is set back to 0 when the mode is disabled and in
      * onResume.
      */
     private int mGpsActive = 0;
     /**
      * Caller class name and its location, read from the arguments and passed unchanged to the
      * result screen, where mPopulateWho is resolved with Class.forName.
      */
     private String mPopulateWho, mPopulateWhoWhere;

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // Inflated without a parent; the view is attached by the fragment machinery after it is
         // returned.
         ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_search_whatwho, null);
         editWhat = (EditText) view.findViewById(R.id.search_edittext_what);
         editWhere = (LocationAutoComplete) view.findViewById(R.id.search_autocomplete_where);
         btnSubmit = (Button) view.findViewById(R.id.search_submit);
         btnGps = (ImageButton) view.findViewById(R.id.search_gps);

         return view;
     }

     @Override
     public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         // Created here rather than in onCreateView because it needs the hosting activity.
         mWhereAdapter = new AutoCompleteAdapter(getActivity());

         editWhere.setAdapter(mWhereAdapter);
         editWhere.setOnEditorActionListener(editorListener);
         editWhat.setOnEditorActionListener(editorListener);
         editWhat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
             @Override
             public void onFocusChange(View view, boolean focus) {
                 // The keyboard opens only when "what" gains focus while empty: on a phone only in
                 // portrait, on a tablet in any orientation. A rotated phone fails the first test,
                 // and the else branch then fails isTablet, so no keyboard is shown.
                 if (focus && ((EditText) view).getText().toString().trim().length() == 0) {
                     if (!Utility.isRotated(getActivity()) && !Utility.isTablet(getActivity())) {
                         Utility.showKeyboard(view);
                     } else {
                         if (Utility.isTablet(getActivity())) {
                             Utility.showKeyboard(view);
                         }
                     }
                 }
             }
         });
         editWhere.enableClearButton();
         // Opening statistic with a null action; submitForm sends the same menu with "TROVA".
         Statistics.getInstance().sendStatMenuAddress("AZIENDA", null);

         // Gestisco il get extra per la query what e le rispettive locations
         Bundle extra = getArguments();
         // Each extra is optional; a missing key leaves the field as the layout defines it.
         if (extra != null && extra.getString("extra_query_what") != null) {
             editWhat.setText(extra.getString("extra_query_what"));
         }
         if (extra != null && extra.getString("extra_query_where") != null) {
             editWhere.setText(extra.getString("extra_query_where"));
         }

         if (extra != null && extra.getString("extra_autocomplete_who") != null) {
             mPopulateWho = extra.getString("extra_autocomplete_who");
             Ln.d("getExtras %s", mPopulateWho);
         }
         if (extra != null && extra.getString("extra_autocomplete_who_where") != null) {
             mPopulateWhoWhere = extra.getString("extra_autocomplete_who_where");
         }

         btnGps.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // The post-increment tests the old value: a tap at 0 enables and leaves 1, the
                 // next tap at 1 disables and leaves 2, and onModeChanged(false) then resets it to
                 // 0.
                 if(mGpsActive++ % 2 == 0) {
                     editWhere.enableCurrPositionMode();
                 } else {
                     editWhere.disableCurrPositionMode();
                 }
             }
         });

         btnSubmit.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 String what = editWhat.getText().toString();
                 // Reads the location through getTrueText, the same accessor onResume and
                 // submitForm use.
                 String where = editWhere.getTrueText().toString();
                 if (what == null || what.trim().equals("")) {
                     Toast.makeText(getActivity(), getString(R.string.common_error_blank_field), Toast.LENGTH_LONG).show();
                 } else {
                     // A blank location falls back to the current position by simulating a GPS
                     // tap, which enables the mode only if mGpsActive is even at that moment.
                     if (where == null || where.trim().equals("")) {
                         btnGps.performClick();
                     }
                     // The button view is passed only so submitForm can hide the keyboard from it.
                     submitForm(view);
                 }
             }
         });

         editWhere.setOnCurrentLocationModeChange(new OnCurrentLocationModeChange() {
             @Override
             public void onModeChanged(boolean enabled) {
                 // Runs whatever changed the mode (button, onResume or the widget), so the icon
                 // always reflects the widget state.
                 Drawable drawGpsMode = getResources().getDrawable((enabled ? R.drawable.gps_on : R.drawable.gps_off));
                 btnGps.setImageDrawable(drawGpsMode);
                 // Resetto il contatore nel caso in cui lo abbia disattivato
                 if (!enabled) {
                     mGpsActive = 0;
                 }
             }
         });
     }

     @Override
     public void onResume() {
         super.onResume();
         // On every resume, an empty field or one showing the current-position label is cleared
         // and the counter reset to 0, so the simulated tap always enables current-position mode.
         if (editWhere.getTrueText().trim().equals("") || editWhere.getTrueText().trim().equals(getString(R.string.common_currposition))) {
             editWhere.setText("");
             mGpsActive = 0;
             btnGps.performClick();
         }
         // Focusing "what" triggers the focus listener above, which may open the keyboard.
         editWhat.requestFocus();
     }

     private void submitForm(View view) {
         Utility.hideKeyboard(view);
         Statistics.getInstance().sendStatMenuAddress("AZIENDA", "TROVA");
         String where = editWhere.getTrueText();
         Intent intent = new Intent(getActivity(), SearchWhatWhoResultActivity.class);
         // Tells the result activity which fragment to host, wrapped in FragmentIntent.
         intent.putExtra("extra_fragment_class", new FragmentIntent(SearchWhatWhoMainResultFragment.class));
         intent.putExtra("extra_query_what", editWhat.getText().toString());
         intent.putExtra("extra_query_where", where);
         // The result screen keeps this flag and reports it with the search statistics.
         intent.putExtra("extra_query_wherecurrpos", editWhere.isCurrPositionEnabled());
         intent.putExtra("extra_autocomplete_who", mPopulateWho);
         intent.putExtra("extra_autocomplete_who_where", mPopulateWhoWhere);
         startActivity(intent);
     }

     /**
      * Shared by both fields, so both actions behave the same from either field.
      */
     private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
             boolean returnValue = false;
             // NEXT always moves focus from "what" to "where", whichever field raised it.
             if (actionId == EditorInfo.IME_ACTION_NEXT) {
                 editWhat.clearFocus();
                 editWhere.requestFocus();

                 returnValue = true;
             } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                 // Submits through the button's checks unless the device is a rotated phone, where
                 // the action only hides the keyboard.
                 if(!(Utility.isRotated(getActivity()) && !isTablet())) {
                     btnSubmit.performClick();
                 } else {
                     Utility.hideKeyboard(view);
                 }

                 returnValue = true;
             }

             // False leaves every other action to the default handling.
             return returnValue;
         }
     };
 }
