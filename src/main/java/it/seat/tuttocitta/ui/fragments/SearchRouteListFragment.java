/*
 * Shows the steps of a computed route as a list under a header with the route type and mode, the
 * time and distance of the first alternative, and an optional zone icon. onCreateView binds the
 * views. onActivityCreated reads the arguments, fills the header, attaches the adapter and
 * restores the selected step; the route object itself comes from the application object, not from
 * the bundle. Tapping a row marks it selected and opens MainActivity with that step. Between
 * onStart and onStop the fragment observes the shared Watched notifier and finishes on ROUTE_HIDE.
 */
package it.seat.tuttocitta.ui.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.seat.Constants;
import it.seat.events.Watched;
import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.model.adapter.SearchRouteAdapter;
import it.seat.model.adapter.wrapper.Item;
import it.seat.model.route.RoutePlan;
import it.seat.model.route.RouteRoot;
import it.seat.model.route.RouteStep;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.TuttoCittaApp;
import it.seat.tuttocitta.ui.MainActivity;
import it.seat.utils.Route;
import it.seat.utils.Utility;

import java.util.Observable;
import java.util.Observer;

public class SearchRouteListFragment extends AMainActivityFragment implements Observer {
    private ListView mListView;
    private TextView txtTitle, txtTime, txtDistance, txtPt;
    private SearchRouteAdapter mRouteAdapter;
    private RouteRoot mRoute = null;
    /**
     * "c" and "f" are the defaults kept when the arguments carry no type or mode, and they select
     * the lookup table and entry used for the title.
     */
    private String mFrom=null, mTo= null, mRouteType = "c", mRouteMode= "f";
    /**
     * -1 means no step selected; it survives only when there are no arguments at all.
     */
    private int mPtZone = 0, mStepSelected = -1;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view     = (ViewGroup) inflater.inflate(R.layout.fragment_search_route_result, null);
        mListView = (ListView) view.findViewById(R.id.search_route_result_listview);
        txtTitle = (TextView) view.findViewById(R.id.search_route_result_title);
        txtTime = (TextView) view.findViewById(R.id.search_route_result_time);
        txtDistance = (TextView) view.findViewById(R.id.search_route_result_distance);
        txtPt = (TextView) view.findViewById(R.id.search_route_result_thankstopt);    
        
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Watched.getInstance().addObserver(this);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Any exception from removing the observer is ignored, so onStop always completes.
        try {
            Watched.getInstance().deleteObserver(this);
        } catch (Exception ignored) {}
    }    
    
    public ListView getListView() {
        return mListView;
    }

    /**
     * Needs onCreateView to have run first, because mListView is only assigned there.
     */
    public <T extends BaseAdapter>void setListAdapter(T adapter) {
        mListView.setAdapter(adapter);
    }   
    
    public ListAdapter getListAdapter() {
        return mListView.getAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRouteAdapter = new SearchRouteAdapter(getActivity());
        
        Bundle extra = getArguments(); 
        if (extra != null) {
        	if (extra.containsKey("extra_route_plan")) {
        		// The key only acts as a flag: its value is never read, and the route is fetched
        		// from TuttoCittaApp instead.
        		mRoute = ((TuttoCittaApp)getActivity().getApplicationContext()).getRouteRoot();
        	}
        
            if (extra.get("extra_route_from") != null) {
            	mFrom = extra.getString("extra_route_from");
            }
            
            if (extra.get("extra_route_to") != null) {
            	mTo = extra.getString("extra_route_to");
            }
            
            if (extra.getString("extra_route_type") != null) {
            	mRouteType = extra.getString("extra_route_type");
            }
            
            if (extra.getString("extra_route_mode") != null) {
            	mRouteMode = extra.getString("extra_route_mode");
            }
            
            // Bundle.getInt returns 0 for a missing key, so arguments without a step select the
            // first row rather than keeping -1.
            mPtZone = extra.getInt("extra_route_ptzone");
            mStepSelected = extra.getInt("extra_route_step_selected");
        }
        
        getListView().setCacheColorHint(Color.TRANSPARENT);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchRouteAdapter adapter = (SearchRouteAdapter) parent.getAdapter();
                displayResult(adapter, position);
            }    		
        });
        
        // Example: type "c" with mode "f" searches ROUTEMODECAR for the item whose id is "f" and
        // gives " - " plus its text; any type other than "c" or "pt" leaves the suffix empty.
        String modeStr = "";
        Item[] modeArray = null;
        if (mRouteType.equals("c")) {
        	modeArray = Constants.ROUTEMODECAR;
        } else if (mRouteType.equals("pt")) {
        	modeArray = Constants.ROUTEMODEPT;
        }
        
        if (modeArray != null) {
        	for (int i=0; i<modeArray.length; i++) {
        		if (modeArray[i].getId().equals(mRouteMode)) {
        			modeStr = " - "+modeArray[i].getText();
        			break;
        		}
        	}
        }
        
        // The header is filled only from the first alternative; with no route or no alternatives
        // it keeps whatever the layout shows.
        if (mRoute != null && mRoute.getAlternatives()!=null && mRoute.getAlternatives().size()>0) {
        	RoutePlan route = mRoute.getAlternatives().get(0);
        	if (route!=null) {
		    	//format title
		        txtTitle.setText(String.format("%s %s", Constants.ROUTETYPE.get(mRouteType), modeStr));
		        //format time and distance
		        txtTime.setText(Route.convertSec2HMS(route.getTime()));
		        txtDistance.setText(Route.convertMeter2Km(route.getDistance()));
		        //thanks to pt
		        if (Route.getPtZoneIcon(mPtZone) != 0) {
		        	// Only a nonzero resource id is applied, so txtPt stays at its layout
		        	// visibility when the zone has no icon.
		        	txtPt.setCompoundDrawablesWithIntrinsicBounds(0, 0, Route.getPtZoneIcon(mPtZone), 0);
		        	txtPt.setCompoundDrawablePadding(Utility.dpToPx(txtPt, 10));	 //margin
		        	txtPt.setVisibility(View.VISIBLE);
		        }
        	}	
        }
        
        // The adapter must be attached before setData, which casts getListAdapter() to
        // SearchRouteAdapter; the other order would leave that adapter null.
        setListAdapter(mRouteAdapter);
        setData(mRoute, mStepSelected);
    }
    
    /**
     * Publishes LOCCURPOS_OFF, records pos as the selected step in both the adapter and
     * mStepSelected, then starts MainActivity with the tapped RouteStep as "extra_route_point".
     */
    private void displayResult(final SearchRouteAdapter adapter, final int pos) {
		Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_OFF);  
		
    	RouteStep point = (RouteStep)adapter.getItem(pos); 
    	
        mRouteAdapter.setStepSelected(pos);
        mStepSelected = pos;

		Intent intent = new Intent(getActivity(), MainActivity.class);
		intent.putExtra("extra_route_point", point);
		startActivity(intent);	
	}
    
    /**
     * With null data nothing reaches the adapter and the list stays empty; otherwise the adapter
     * receives the route, the row is highlighted and the list scrolls to it.
     */
    private void setData(final RouteRoot data, int stepSelected) {
    	mRoute = data;
    	mStepSelected = stepSelected;
    	
        if (mRoute != null) {
            ((SearchRouteAdapter) getListAdapter()).setData(mRoute, mStepSelected);
            mRouteAdapter.setStepSelected(mStepSelected);
            mListView.setSelection(mStepSelected);
        }
    }
    
	@Override
	public void update(Observable observable, Object params) {
        // The cast is unchecked, so every notification must carry a WatchedWrapper.
        WatchedWrapper wrapper = (WatchedWrapper) params;
        WatchedStatus watchedStatus = wrapper.getStatus();
        
        switch (watchedStatus) {
		 case ROUTE_HIDE:
			 // Only ROUTE_HIDE is handled; every other status is ignored.
			 finish();
             break;
		default:
			break;
		}   		
	}	
}
