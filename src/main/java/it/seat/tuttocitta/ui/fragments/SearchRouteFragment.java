package it.seat.tuttocitta.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.seat.Constants;
import it.seat.events.Watched;
import it.seat.events.enums.WatchedStatus;
import it.seat.model.adapter.AutoCompleteAdapter;
import it.seat.model.adapter.SpinnerRouteAdapter;
import it.seat.model.adapter.wrapper.Item;
import it.seat.model.geo.GeoLocation;
import it.seat.model.geo.GeoUtils;
import it.seat.model.lbs.LBSRoot;
import it.seat.model.ppg.PPGPOIResult;
import it.seat.model.route.Coord;
import it.seat.model.route.RouteRoot;
import it.seat.model.route.WayPoint;
import it.seat.sensor.GpsManager;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.TuttoCittaApp;
import it.seat.tuttocitta.model.RouteModelState;
import it.seat.tuttocitta.ui.MainActivity;
import it.seat.tuttocitta.ui.SearchRouteActivity;
import it.seat.tuttocitta.ui.general.BaseFragmentActivity;
import it.seat.utils.Ln;
import it.seat.utils.Route;
import it.seat.utils.SharedPreferenceManager;
import it.seat.utils.Statistics;
import it.seat.utils.Utility;
import it.seat.utils.ViewCreator;
import it.seat.widget.LocationAutoComplete;

/**
 * Screen for entering a route's start and end, travel type and mode. A search runs in a retained
 * child SearchRouteWorker, and ambiguous addresses are resolved through
 * DisambiguationDialogFragment before the search continues.
 */
public class SearchRouteFragment extends AMainActivityFragment implements
        DisambiguationDialogFragment.AmbiguitySolvedListener, SearchRouteWorker.SearchRouteWorkerListener {
    private ImageButton btnFromChoise;
    private ImageButton btnToChoise;
    private ImageButton btnRevert;
    private LocationAutoComplete txtFrom;
    private LocationAutoComplete txtTo;
    private Button btnSubmit;
    private RadioGroup radioTypeRoute;
    private RadioButton radioTypeRouteCar;
    private RadioButton radioTypeRouteWalk;
    private RadioButton radioTypeRoutePt;
    private Spinner spinnerModeRoute;
    private SpinnerRouteAdapter mRouteModeAdapterCar;
    private SpinnerRouteAdapter mRouteModeAdapterPt;
    private SpinnerRouteAdapter mRouteModeAdapterPd;
    private AutoCompleteAdapter mTextAdapter;
    private SearchRouteWorker mSearchRouteBridge;
    /**
     * Zone from Route.enablePublicTransport; 0 means public transport is unavailable for the
     * current pair of addresses.
     */
    private int mRoutePtZone = 0;
    /**
     * Route type code, always one of the radio tags "c", "p" or "pt".
     */
    private String mRouteType = "c";
    /**
     * Mode ids longer than one character go to mMdf, and this is reset to "f" (see the spinner
     * listener).
     */
    private String mRouteMode = "f";
    private String mMdf = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // We need to get the WorkerFragment across configuration changes
        setRetainInstance(true);

        // Initialize the search bridge
        mSearchRouteBridge = null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.fragment_search_route, container, false);
        fetchViews(view);
        setupViews();

        return view;
    }

    /**
     * Get the view references from the inflated layout
     * 
     * @param view
     *            The root view of the layout
     */
    private void fetchViews(ViewGroup view) {
        btnSubmit = (Button) view.findViewById(R.id.search_route_submit);
        btnFromChoise = (ImageButton) view
                .findViewById(R.id.search_route_from_choice);
        btnToChoise = (ImageButton) view
                .findViewById(R.id.search_route_to_choice);
        btnRevert = (ImageButton) view.findViewById(R.id.search_route_revert);
        txtFrom = (LocationAutoComplete) view
                .findViewById(R.id.search_route_from_input);
        txtTo = (LocationAutoComplete) view
                .findViewById(R.id.search_route_to_input);
        radioTypeRoute = (RadioGroup) view
                .findViewById(R.id.search_route_type_group);
        radioTypeRouteCar = (RadioButton) view
                .findViewById(R.id.search_route_type_car);
        radioTypeRouteWalk = (RadioButton) view
                .findViewById(R.id.search_route_type_walk);
        radioTypeRoutePt = (RadioButton) view
                .findViewById(R.id.search_route_type_subway);
        spinnerModeRoute = (Spinner) view
                .findViewById(R.id.search_route_mode_spinner);

        // These tags are the route type codes sent to the worker. compileFromIntent calls equals
        // on every child's tag, so each child of the group needs a tag.
        radioTypeRouteCar.setTag("c");
        radioTypeRouteWalk.setTag("p");
        radioTypeRoutePt.setTag("pt");
    }

    private void setupViews() {
        // Setup the adapter for different modes of transport
        mRouteModeAdapterCar = new SpinnerRouteAdapter(getActivity(),
                Constants.ROUTEMODECAR);
        mRouteModeAdapterPt = new SpinnerRouteAdapter(getActivity(),
                Constants.ROUTEMODEPT);
        mRouteModeAdapterPd = new SpinnerRouteAdapter(getActivity(),
                Constants.ROUTEMODEPD);

        // Setup the auto-complete adapter
        mTextAdapter = new AutoCompleteAdapter(getActivity());

        // Matches the default route type "c".
        spinnerModeRoute.setAdapter(mRouteModeAdapterCar);

        // Setup the autocomplete text box
        txtFrom.setKeyboardAutoOpen(true);
        txtFrom.enableClearButton();
        txtTo.setKeyboardAutoOpen(true);
        txtTo.enableClearButton();

        // Set the adapter for the two text boxes
        txtFrom.setAdapter(mTextAdapter);
        txtTo.setAdapter(mTextAdapter);

        // Add the event listener that checks whether public transport may be
        // used, depending on the inserted data
        txtFrom.addTextChangedListener(autocompleteWatcher);
        txtTo.addTextChangedListener(autocompleteWatcher);

        // On Action Done listener
        txtFrom.setOnEditorActionListener(txtButtonListener);
        txtTo.setOnEditorActionListener(txtButtonListener);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.hideKeyboard(v);
                performSearch(txtFrom.isCurrPositionEnabled(),
                        txtTo.isCurrPositionEnabled());
            }
        });

        btnFromChoise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewCreator.createDialogAlternativeChoice(getActivity(),
                        SearchRouteActivity.class, SearchRouteFragment.class,
                        "extra_autocomplete_route_from").show();
            }
        });

        btnToChoise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewCreator.createDialogAlternativeChoice(getActivity(),
                        SearchRouteActivity.class, SearchRouteFragment.class,
                        "extra_autocomplete_route_to").show();
            }
        });

        radioTypeRoute
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Walking has no mode choice, so the spinner is disabled.
                        // compileFromIntent then skips mode selection.
                        if (checkedId == R.id.search_route_type_car) {
                            mRouteType = (String) radioTypeRouteCar.getTag();
                            spinnerModeRoute.setAdapter(mRouteModeAdapterCar);
                            spinnerModeRoute.setEnabled(true);
                        } else if (checkedId == R.id.search_route_type_subway) {
                            mRouteType = (String) radioTypeRoutePt.getTag();
                            spinnerModeRoute.setAdapter(mRouteModeAdapterPt);
                            spinnerModeRoute.setEnabled(true);
                        } else if (checkedId == R.id.search_route_type_walk) {
                            mRouteType = (String) radioTypeRouteWalk.getTag();
                            spinnerModeRoute.setAdapter(mRouteModeAdapterPd);
                            spinnerModeRoute.setEnabled(false);
                        }
                    }
                });

        btnRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swap the two entries, also when the current position mode
                // is enabled
                if (txtFrom.isCurrPositionEnabled()) {
                    txtFrom.disableCurrPositionMode();
                    txtFrom.setText(txtTo.getText().toString(), true);
                    txtTo.enableCurrPositionMode();
                } else if (txtTo.isCurrPositionEnabled()) {
                    txtTo.disableCurrPositionMode();
                    txtTo.setText(txtFrom.getText().toString(), true);
                    txtFrom.enableCurrPositionMode();
                } else {
                    String tmp = txtFrom.getText().toString();
                    txtFrom.setText(txtTo.getText().toString(), true);
                    txtTo.setText(tmp, true);
                }
            }
        });

        spinnerModeRoute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                SpinnerRouteAdapter adapter = (SpinnerRouteAdapter) parent
                        .getAdapter();
                mRouteMode = adapter.getItem(position).getId();
                // Multi-character ids travel separately as mMdf with mode "f"; onRouteParsed sends
                // mMdf as the mode whenever it is non-empty, so a single-character id clears it.
                if (mRouteMode.length() > 1) {
                    mMdf = mRouteMode;
                    mRouteMode = "f";
                } else {
                    mMdf = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Ln.d("onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Populate the search box according to what the user has written for
        // the last search
        boolean autoSearch = false;

        Bundle extra = getArguments();
        if (extra != null) {
            // An auto-search fills the fields from the route plan, so the last typed text is not
            // restored.
            autoSearch = extra.getBoolean("extra_route_plan_autosearch",
                    false);
        }

        if (!autoSearch) {
            setOldText();
        }

        if (extra != null) {
            // A result from the alternative-choice dialog takes priority over a route plan in the
            // same arguments.
            if (extra.get("extra_autocomplete_who_where") != null) {
                // The result comes from the alternative choice dialog of the
                // from or to field
                String whoWhere = extra
                        .getString("extra_autocomplete_who_where");
                if (extra.containsKey("extra_autocomplete_who")) {
                    // If this parameter is here then call the other overloaded
                    // method for compilefromintent
                    if (PPGPOIResult.class
                            .isAssignableFrom(extra.get(
                                    "extra_autocomplete_who").getClass())) {
                        compileFromIntent(whoWhere,
                                (PPGPOIResult) extra
                                        .get("extra_autocomplete_who"));
                    } else {
                        compileFromIntent(whoWhere,
                                extra.getString("extra_autocomplete_who"));
                    }

                } else {
                    PPGPOIResult item = extra
                            .getParcelable("extra_point");
                    if (whoWhere != null) {
                        compileFromIntent(whoWhere, item);
                    }
                }
            } else if (extra.containsKey("extra_route_plan")) {
                RouteModelState routeModelState = extra
                        .getParcelable("extra_route_plan");

                compileFromIntent(routeModelState);

                if (routeModelState != null) {
                    // Search at once if both ends are given, or if one end is missing and location
                    // services are on. A missing end is searched as the current position.
                    if (autoSearch
                            && (routeModelState.getRouteFrom() != null
                                    && routeModelState.getRouteTo() != null || ((routeModelState
                                            .getRouteFrom() == null || routeModelState
                                            .getRouteTo() == null) && GpsManager
                                    .getInstance(getActivity())
                                    .checkLocationServiceOn()))) {
                        performSearch(routeModelState.getRouteFrom() == null,
                                routeModelState.getRouteTo() == null);
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set the target Fragment to the bridge to notify the result from the
        // worker
        if (mSearchRouteBridge != null) {
            // Re-links the worker to this fragment after onSaveInstanceState unlinked it.
            mSearchRouteBridge.setTargetFragment(this, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // For saving the state
        SharedPreferenceManager.set(getActivity(), "extra_route_from",
                txtFrom.getText().toString());
        SharedPreferenceManager.set(getActivity(), "extra_route_to",
                txtTo.getText().toString());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mSearchRouteBridge != null) {
            // Unlinks the worker so it does not deliver results while state is saved; onStart
            // links it again.
            mSearchRouteBridge.setTargetFragment(null, 0);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Leaves the progress dialog uncancelable so its cancel listener cannot act on a detached
        // fragment.
        detachProgress();
    }

    private TextView.OnEditorActionListener txtButtonListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // On a phone in landscape, Done only closes the keyboard. The event is consumed
                // either way.
                if (Utility.isRotated(getActivity()) && !isTablet()) {
                    Utility.hideKeyboard(txtFrom);
                } else {
                    performSearch(txtFrom.isCurrPositionEnabled(),
                            txtTo.isCurrPositionEnabled());
                }

                handled = true;
            }

            return handled;
        }
    };

    /**
     * Compile the fields from the restored Fragment bundle
     * 
     * @param routeState
     *            The state of the route from the restored Fragment bundle
     */
    private void compileFromIntent(RouteModelState routeState) {
        // No departure point: use the current position
        if (routeState.getRouteFrom() == null) {
            // Clear the text before switching to current-position mode.
            txtFrom.setText("", true);
            txtFrom.enableCurrPositionMode();
        } else {
            txtFrom.setText(routeState.getRouteFrom(), true);
        }

        // No arrival point: use the current position
        if (routeState.getRouteTo() == null) {
            txtTo.setText("", true);
            txtTo.enableCurrPositionMode();
            // With the arrival as current position, focus goes to the departure field instead.
            txtFrom.requestFocus(true);
        } else {
            txtTo.setText(routeState.getRouteTo(), true);
            txtTo.requestFocus(true);
        }

        // Set the proper checked radio button
        for (int i = 0; i < radioTypeRoute.getChildCount(); i++) {
            if (radioTypeRoute.getChildAt(i).getTag()
                    .equals(routeState.getRouteType())) {
                // check fires the group listener, which sets mRouteType and swaps the spinner
                // adapter before the mode is selected below.
                radioTypeRoute.check(radioTypeRoute.getChildAt(i).getId());
                break;
            }
        }

        // Select the proper route mode
        if (spinnerModeRoute.isEnabled()) {
            SpinnerRouteAdapter adapter = ((SpinnerRouteAdapter) spinnerModeRoute
                    .getAdapter());
            int count = adapter.getCount();

            for (int i = 0; i < count; i++) {
                // Stored modes are matched against item ids. A multi-character id selected here is
                // split into mMdf by the spinner listener.
                if (adapter.getItem(i).getId().equals(routeState.getRouteMode())) {
                    spinnerModeRoute.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Compile the fields from the Activity Intent
     * 
     * @param whoWhere
     *            The name of the string contained in the Bundle for
     *            understanding whether the return value is the from or to field
     * @param address
     *            The address string for setting the right EditText field
     */
    private void compileFromIntent(String whoWhere, String address) {
        if (whoWhere.equals("extra_autocomplete_route_from")) {
            txtFrom.setText(address, true);
            // Move focus to the field still to be filled.
            if (txtTo.getTrueText().length() == 0) {
                txtTo.requestFocus();
            }
        } else if (whoWhere.equals("extra_autocomplete_route_to")) {
            txtTo.setText(address, true);
            // A blank departure after choosing an arrival falls back to the current position.
            if (txtFrom.getTrueText().trim().equals("")) {
                txtFrom.enableCurrPositionMode();
            }
            if (txtFrom.getTrueText().length() == 0) {
                txtFrom.requestFocus();
            }

        }
    }

    /**
     * Compile the fields from the Activity Intent
     * 
     * @param whoWhere
     *            The name of the string contained in the Bundle for
     *            understanding whether the return value is the from or to field
     * @param item
     *            The <link>PPGPOIResult</link> object for compiling the
     *            address string
     */
    private void compileFromIntent(String whoWhere, PPGPOIResult item) {
        // A null item puts the chosen field in current-position mode and takes the other field out
        // of it.
        if (item != null) {
            String address = GeoUtils.getFullAddress(getActivity(), item);
            compileFromIntent(whoWhere, address);
        } else {
            if (whoWhere.equals("extra_autocomplete_route_from")) {
                txtFrom.enableCurrPositionMode();
                txtTo.disableCurrPositionMode();
                if (txtTo.getTrueText().length() == 0) {
                    txtTo.requestFocus();
                }
            } else if (whoWhere.equals("extra_autocomplete_route_to")) {
                txtFrom.disableCurrPositionMode();
                txtTo.enableCurrPositionMode();
                if (txtFrom.getTrueText().length() == 0) {
                    txtFrom.requestFocus();
                }
            }
        }
        // Re-evaluates public transport after any mode switch, which the text watcher does not
        // see.
        checkPublicTransport();
    }

    /**
     * Show the last used search route for the two text boxes
     */
    private void setOldText() {
        if (txtFrom != null && txtTo != null) {
            String from = SharedPreferenceManager.get(getActivity(),
                    "extra_route_from");
            String to = SharedPreferenceManager.get(getActivity(),
                    "extra_route_to");

            if (!from.trim().equals("")) {
                if (from.trim().equals(
                        getString(R.string.common_currposition))) {
                    txtFrom.enableCurrPositionMode();
                } else if (!from.trim().equals("")) {
                    txtFrom.setText(from);
                }
            }

            if (!to.trim().equals("")) {
                if (to.trim().equals(getString(R.string.common_currposition))) {
                    txtTo.enableCurrPositionMode();
                } else if (!to.trim().equals("")) {
                    txtTo.setText(to);
                }
            }

            // If neither a from nor a to address exists, set the from address
            // as current position
            if (txtFrom.getTrueText().equals("")
                    && txtTo.getTrueText().equals("")) {
                txtFrom.enableCurrPositionMode();
            }
        }
        checkPublicTransport();
    }

    /**
     * Setup the route search and check if the two addresses are correctly
     * entered
     * 
     * @param isFromCurrPos
     *            true if the departure point is the current location of the
     *            user
     * @param isToCurrPos
     *            true if the arrival point is the current location of the user
     */
    private void performSearch(boolean isFromCurrPos, boolean isToCurrPos) {
        Utility.hideKeyboard(txtFrom);

        // A non-null worker means a search is already running. Calls are ignored until
        // deleteWorker clears it.
        if (mSearchRouteBridge == null) {
            String from = txtFrom.getText().toString().trim();
            String to = txtTo.getText().toString().trim();

            // Validation uses getTrueText, while the values sent use getText. A field in
            // current-position mode passes even when empty.
            if (!isFromCurrPos && TextUtils.isEmpty(txtFrom.getTrueText())) {
                // Data has not been entered in the from field, nor has been
                // set as current position mode
                txtFrom.setError(getString(R.string.common_blank_field));
                txtFrom.requestFocus(true);
            } else if (!isToCurrPos && TextUtils.isEmpty(txtTo.getTrueText())) {
                // Data has not been entered in the to field, nor has been
                // set as current position mode
                txtTo.setError(getString(R.string.common_blank_field));
                txtTo.requestFocus(true);
            } else {
                // The progress dialog is cancelable, and canceling deletes the worker.
                startProgress();

                mSearchRouteBridge = new SearchRouteWorker();
                // Set before commit so results reach this fragment. commit only schedules the add,
                // so the worker's performSearch runs right after it.
                mSearchRouteBridge.setTargetFragment(this, 0);
                getChildFragmentManager()
                        .beginTransaction()
                        .add(mSearchRouteBridge,
                                "SearchRouteWorker")
                        .commit();

                mSearchRouteBridge.performSearch(isFromCurrPos, from,
                        isToCurrPos, to, mRoutePtZone, mRouteType, mRouteMode,
                        mMdf);
            }
        }
    }

    /**
     * Callback invoked when the POI entered is ambiguous
     * 
     * @param lbs
     *            The LBS structure containing the possible alternatives
     * @param field
     *            The requesting EditText field
     */
    public void onAmbiguity(LBSRoot lbs, int field) {
        LocationAutoComplete txtField = getLocationAutoComplete(field);

        // The worker is kept but unlinked; onAmbiguitySolved reuses it and links it again.
        detachWorker();
        ((BaseFragmentActivity) getActivity()).dismissProgress();

        // Field 0 is the departure; any other value is the arrival.
        txtField.requestFocus(true);

        showDisambiguationDialog(lbs, field, txtField.getTrueText());
    }

    private LocationAutoComplete getLocationAutoComplete(int field) {
        return field == 0 ? txtFrom : txtTo;
    }

    /**
     * Remove a previously instantiated
     * {@link it.seat.tuttocitta.ui.fragments.SearchRouteWorker}
     * instance
     */
    private void deleteWorker() {
        detachWorker();

        if (mSearchRouteBridge != null) {
            getChildFragmentManager().beginTransaction()
                    .remove(mSearchRouteBridge).commit();
        }

        mSearchRouteBridge = null;
    }

    /**
     * Dettach the <link>SearchRouteWorker</link> object from this instance of
     * the Fragment
     */
    private void detachWorker() {
        if (mSearchRouteBridge != null) {
            mSearchRouteBridge.setTargetFragment(null, -1);
        }
    }

    /**
     * Instantiate and show the DisambiguationDialogFragment dialog
     * 
     * @param lbs
     *            The LBS structure containing the possible alternatives
     * @param field
     *            The requesting EditText field
     * @param ambiguousAddress
     *            The ambiguous address
     */
    private void showDisambiguationDialog(LBSRoot lbs, int field,
            String ambiguousAddress) {
        String dialogName = "search_route_fragment.disambiguation";
        // Drops an earlier disambiguation dialog and its back stack entry, so at most one is
        // shown.
        getFragmentManager().popBackStackImmediate(dialogName,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Begin a transaction for the possible multiple dialog boxes
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(dialogName);
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(dialogName);
        DisambiguationDialogFragment newFragment = DisambiguationDialogFragment
                .newInstance(ambiguousAddress, lbs, field);
        newFragment.setTarget(this, field);
        newFragment.show(ft, dialogName);
    }

    /**
     * Convert the possible solution selected in the DisambiguationDialog and
     * make the search again. This avoids calling this twice for the from and to
     * text boxes
     * 
     * @param lbs
     *            The LBS structure containing the possible alternatives
     * @param topo
     *            The selected topology
     * @param field
     *            The requesting EditText field
     */
    public void onAmbiguitySolved(LBSRoot lbs, GeoLocation topo, int field) {
        // A null lbs ends the pending search and removes the worker.
        if (lbs == null) {
            deleteWorker();
            detachProgress();
        } else {
            startProgress();

            LocationAutoComplete txtField = getLocationAutoComplete(field);

            // Coord takes longitude first, then latitude.
            Coord coord = new Coord(topo.getLon(), topo.getLat());
            coord.setData(GeoUtils.getFullAddress(getActivity(), lbs, topo));

            if (txtField != null) {
                txtField.setText(coord.getData(), true);
            }

            // The worker continues with the chosen coordinates instead of geocoding the field
            // again.
            if (mSearchRouteBridge != null) {
                // Set the target Fragment to the bridge to notify the result
                // from the worker, also a second ambiguity of the other field
                mSearchRouteBridge.setTargetFragment(this, 0);

                // The coords for the ambiguous field are known, no new search
                // is necessary
                mSearchRouteBridge.onAmbiguitySolved(lbs, coord, field);
            }
        }
    }

    /**
     * Start the progress dialog during the search route process
     */
    private void startProgress() {
        BaseFragmentActivity activity = ((BaseFragmentActivity) getActivity());
        if (activity != null) {
            activity.startProgress(getString(R.string.search_route_calculate));
            BaseFragmentActivity.ProgressDialogFragment progress = activity.getProgress();
            if (progress != null) {
                progress.setCancelable(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clearing the worker lets the next performSearch start a new one.
                        deleteWorker();
                    }
                });
            }
        }
    }

    private void detachProgress() {
        BaseFragmentActivity activity = ((BaseFragmentActivity) getActivity());
        if (activity != null) {
            BaseFragmentActivity.ProgressDialogFragment progress = activity.getProgress();
            if (progress != null && progress.getDialog() != null) {
                // Made uncancelable and stripped of its listener so a later cancel cannot call
                // deleteWorker.
                progress.getDialog().setCancelable(false);
                progress.getDialog().setOnCancelListener(null);
            }
        }
    }

    @Override
    public void onRouteParsed(RouteRoot route, String from, String to) {
        // The worker is removed first whatever the outcome, so a new search can start.
        deleteWorker();
        detachProgress();

        if (route == null) {
            ((BaseFragmentActivity) getActivity()).dismissProgress();

            // A null from or to marks an address that could not be resolved; the departure is
            // reported first.
            if (from == null || to == null) {
                LocationAutoComplete txtField = (from == null) ? this.txtFrom
                        : this.txtTo;
                txtField.requestFocus(true);
                Toast.makeText(
                        getActivity(),
                        getString(R.string.common_error_unknwown_address,
                                txtField.getTrueText()), Toast.LENGTH_LONG)
                        .show();
            }
        } else if (route.getResult().getCode() != 0) {
            // An error occurred in the route calculation
            ((BaseFragmentActivity) getActivity()).dismissProgress();

            Toast.makeText(getActivity(), R.string.search_route_generic_error,
                    Toast.LENGTH_LONG).show();
        } else {
            // Setup the parameters for calling the Main Activity
            String normalizedFrom = normalizeTextField(route.getWayPoints()
                    .get(0), from, txtFrom);
            String normalizedTo = normalizeTextField(route.getWayPoints()
                    .get(1), to, txtTo);

            Statistics.getInstance().sendStatRouting(mRouteType,
                    ((Item) spinnerModeRoute.getSelectedItem()).getText());

            // Sent before the main screen opens with the route.
            Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_OFF);

            Intent intent = new Intent(getActivity(), MainActivity.class);
            ((TuttoCittaApp) getActivity().getApplicationContext())
                    .setRouteRoot(route);
            intent.putExtra("extra_route_plan", "");
            intent.putExtra("extra_route_from", normalizedFrom);
            intent.putExtra("extra_route_to", normalizedTo);
            intent.putExtra("extra_route_type", mRouteType);
            // mMdf, when set, replaces the single-character mode.
            intent.putExtra("extra_route_mode",
                    mMdf.equals("") ? mRouteMode : mMdf);
            // The zone is only meaningful for public transport routes.
            if (mRouteType.equals("pt")) {
                intent.putExtra("extra_route_ptzone", mRoutePtZone);
            }
            startActivity(intent);
            finish();
        }
    }

    private String normalizeTextField(WayPoint wayPoint, String address,
            LocationAutoComplete txtField) {
        // Builds a city and address label from the way point when no address string came back for
        // a field that is not in current-position mode.
        if (wayPoint != null && address == null
                && !txtField.isCurrPositionEnabled()) {
            return getString(R.string.address_provdesc_streetaddr,
                    wayPoint.getCity(), wayPoint.getAddress());
        } else {
            return address;
        }
    }

    /**
     * Method which checks whether the public transport route is enabled
     */
    private void checkPublicTransport() {
        int enabled = Route.enablePublicTransport(txtFrom.getTrueText(),
                txtTo.getTrueText());

        mRoutePtZone = enabled;

        // Zone 0 unchecks public transport and checks car, which fires the group listener and
        // restores the car modes.
        if (radioTypeRoutePt.isChecked() && enabled == 0) {
            radioTypeRoutePt.setChecked(false);
            radioTypeRouteCar.setChecked(true);
        }
        radioTypeRoutePt.setEnabled(enabled != 0);
    }

    private TextWatcher autocompleteWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Runs on every edit of either field, so the public transport choice tracks the typed
            // addresses.
            checkPublicTransport();
        }
    };
}
