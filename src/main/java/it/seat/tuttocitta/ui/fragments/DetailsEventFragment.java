/*
 * Shows a place's name and address, two routing buttons and a list of its events, all from a
 * PPGPOIResult passed under extra_details_content. onCreateView only looks up the views, and
 * onActivityCreated fills them. So when the argument is missing, nothing is bound and no listeners
 * are set. Tapping an event opens DetailsActivity with that event and a FragmentIntent naming
 * DetailsMainFragment.
 */
package it.seat.tuttocitta.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import it.seat.model.adapter.DetailsEventAdapter;
import it.seat.model.adapter.wrapper.FragmentIntent;
import it.seat.model.geo.GeoUtils;
import it.seat.model.ppg.Event;
import it.seat.model.ppg.PPGPOIResult;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.DetailsActivity;
import it.seat.utils.Statistics;
import it.seat.utils.Utility;

public class DetailsEventFragment extends AMainActivityFragment {

    private PPGPOIResult mDetails;

    private TextView txtName;
    private TextView txtAddress;

    private TextView txtFromHere;
    private TextView txtToHere;
    private ListView listEvent;

    private DetailsEventAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_details_event, container, false);

        txtName = (TextView) root.findViewById(R.id.details_name_textview);
        txtAddress = (TextView) root.findViewById(R.id.details_address_textview);
        txtFromHere = (TextView) root.findViewById(R.id.details_linear_routing_fromhere);
        txtToHere = (TextView) root.findViewById(R.id.details_linear_routing_tohere);
        listEvent = (ListView) root.findViewById(R.id.details_event_listview);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read here instead of in onCreate. A null result leaves every view empty and without a
        // listener.
        mDetails = (PPGPOIResult) getArguments().get("extra_details_content");
        if (mDetails != null) {
            txtName.setText(mDetails.getName());
            txtAddress.setText(GeoUtils.getFullAddress(getActivity(), mDetails));
            txtFromHere.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Statistics.getInstance().sendStatPoiDetail(mDetails.getEngineType(), "PARTI", null);
                    // finish() is called before routing starts. The two buttons differ only in the
                    // statistic label and in the extra key, route_from here versus route_to, given
                    // to startRoutingActivity.
                    finish();
                    Utility.startRoutingActivity(getActivity(), mDetails, "extra_autocomplete_route_from");
                }
            });

            txtToHere.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Statistics.getInstance().sendStatPoiDetail(mDetails.getEngineType(),
                            "ARRIVA", null);
                    finish();
                    Utility.startRoutingActivity(getActivity(), mDetails, "extra_autocomplete_route_to");
                }
            });

            // The adapter is kept in a field so the item listener can fetch the tapped Event by
            // its position.
            adapter = new DetailsEventAdapter(getActivity(), mDetails.getEvents());
            listEvent.setAdapter(adapter);
            listEvent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Event event = adapter.getItem(position);
                    Intent intent = new Intent(getActivity(), DetailsActivity.class);
                    // The cast selects the Parcelable putExtra overload. The key is the same one
                    // DetailsEventContentFragment reads its event from in its arguments.
                    intent.putExtra("extra_details_event_content", (Parcelable) event);
                    intent.putExtra("extra_fragment_class", new FragmentIntent(DetailsMainFragment.class));
                    startActivity(intent);
                }
            });
        }
    }

}
