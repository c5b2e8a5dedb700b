/*
 * Turns a route search into coordinates for both ends, requests the route, and parses the reply
 * off the main thread, reporting back to the target fragment through SearchRouteWorkerListener.
 * performSearch resets state, takes literal "lat,lon" text as coordinates, sends other text to
 * address lookups, and waits for a location fix when an end is the current position. Each of these
 * paths ends in getRoute, which sends one request once both coordinates exist. An ambiguous lookup
 * pauses the search until onAmbiguitySolved. setTargetFragment(null) unbinds pending listeners and
 * location observing, and setting a fragment again rebinds them.
 */
package it.seat.tuttocitta.ui.fragments;

import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import it.seat.events.Watched;
import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.model.geo.GeoUtils;
import it.seat.model.lbs.LBSRoot;
import it.seat.model.route.Coord;
import it.seat.model.route.RouteRoot;
import it.seat.model.route.RouteRootCoordConverter;
import it.seat.network.NetworkService;
import it.seat.network.RetainedHTTPListener;
import it.seat.sensor.GpsManager;
import it.seat.utils.Ln;
import it.seat.utils.SharedPreferenceManager;

import java.util.Observable;
import java.util.Observer;

public class SearchRouteWorker extends Fragment implements Observer {
    private RetainedHTTPListener<LBSRoot> mFromHttpListener;
    private RetainedHTTPListener<LBSRoot> mToHttpListener;
    /**
     * Non-null while a route request is in flight; getRoute checks it so no second request is
     * sent.
     */
    private RetainedHTTPListener<String> mRouteHttpListener;
    private Coord mFromCoord = null, mToCoord = null;
    private LBSRoot mFromLbs=null, mToLbs = null;
    private String mRouteType= "c", mRouteMode= "f", mMdf = "";
    private int mRoutePtZone = 0;
    private boolean mIsToCurrPos = false;
    private boolean mIsFromCurrPos = false;
    /**
     * True while registered with Watched to wait for a fix; doDetach and doActivityCreated read it
     * to drop and resume that registration.
     */
    private boolean mIsAwaitingCurrLoc = false;
    /**
     * Set while the listener is asked to choose between lookup results; it stops arriving lookups
     * from resolving on their own.
     */
    private boolean mIsAwaitingDisambiguation = false;

    public interface SearchRouteWorkerListener {
        void onRouteParsed(RouteRoot routeRoot, String from, String to);
        /**
         * field is 0 for the start and 1 for the end, the same codes that onAmbiguitySolved takes.
         */
        void onAmbiguity(LBSRoot lbsRoot, int field);
    }

    /**
     * Rebinds pending HTTP listeners to the current target fragment so their callbacks reach it,
     * and retries a pending location wait, listening again for the fixes that doDetach stopped.
     */
    private void doActivityCreated(){
        if (mFromHttpListener != null) mFromHttpListener.onActivityCreated(getTargetFragment());
        if (mToHttpListener != null) mToHttpListener.onActivityCreated(getTargetFragment());
        if (mRouteHttpListener != null) mRouteHttpListener.onActivityCreated(getTargetFragment());
        
        if(mIsAwaitingCurrLoc) {
        	Watched.getInstance().addObserver(this);
        	checkSetCurrLoc();
        }
    }

    /**
     * Unbinds the pending listeners and stops observing, but leaves mIsAwaitingCurrLoc set so
     * doActivityCreated can resume the wait.
     */
    private void doDetach() {
        if (mFromHttpListener != null) mFromHttpListener.onDetach();
        if (mToHttpListener != null) mToHttpListener.onDetach();
        if (mRouteHttpListener != null) mRouteHttpListener.onDetach();
        if ( mIsAwaitingCurrLoc )
        	Watched.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // The check passes when data's class is WatchedWrapper or one of its superclasses; data
        // must not be null.
        if (data.getClass().isAssignableFrom(WatchedWrapper.class)) {
            WatchedWrapper obj = (WatchedWrapper) data;
            WatchedStatus watchedStatus = obj.getStatus();
            
            switch (watchedStatus) {
                case LOCCURPOS_CHANGED:
                	// Each location change retries checkSetCurrLoc, which stops observing once a
                	// fix is available.
                	checkSetCurrLoc();
                	break;
                default:
                    break;
            }
        }
    }
    
    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        super.setTargetFragment(fragment, requestCode);

        // A non-null target rebinds the listeners and any location wait; null detaches them.
        if (fragment != null)
        	doActivityCreated();
        else
        	doDetach();
    }    
    
    /**
     * strFrom and strTo must be non-null when their end is not the current position, because
     * matches is called on them; mdf is passed unchanged to the route request.
     */
    public void performSearch(boolean isFromCurrPos, String strFrom, boolean isToCurrPos, String strTo, int routePtZone, String routeType, String routeMode, String mdf) {
    	mMdf = mdf;
    	mRoutePtZone = routePtZone;
    	mRouteType = routeType;
    	mRouteMode = routeMode;
    	// Clearing both coordinates keeps a previous search from satisfying getRoute early, and
    	// clearing the lookups and the pending choice keeps its results from this one.
    	mToCoord = null;
        mFromCoord = null;
        mFromLbs = null;
        mToLbs = null;
        mIsAwaitingDisambiguation = false;
    	mIsFromCurrPos = isFromCurrPos; 
    	mIsToCurrPos = isToCurrPos;
    	
    	//check from: plain "lat,lon" input skips the address lookup
        if (!mIsFromCurrPos) {
            // Example: "-12.5, 40" matches and becomes a coordinate directly, while a street name
            // fails the pattern and goes to the address lookup.
            if (strFrom.matches("([-+]?\\d+(\\.\\d+)?),\\s*([-+]?\\d+(\\.\\d+)?)")) {
            	mFromCoord = new Coord(strFrom);
            } else {
            	createFromLbsListener();
            	NetworkService.getInstance().addLBSKey(strFrom, mFromHttpListener);
            }
        }
        //check to
        if (!mIsToCurrPos) {
            if (strTo.matches("([-+]?\\d+(\\.\\d+)?),\\s*([-+]?\\d+(\\.\\d+)?)")) {
            	mToCoord = new Coord(strTo);
            } else {
            	createToLbsListener();
            	NetworkService.getInstance().addLBSKey(strTo, mToHttpListener);
            }
        }

        //ask for location
    	checkSetCurrLoc();
    	
        // Binds the new lookup listeners to the current target; Observable.addObserver skips an
        // observer that is already registered.
        doActivityCreated();
    }
    
    private void createToLbsListener() {
    	mToHttpListener = new RetainedHTTPListener<LBSRoot>() {
            @Override
            public void onRetainedSuccess(final LBSRoot data) {
            	// While a user choice is pending, the lookup is only kept, so it cannot overwrite
            	// that choice; onAmbiguitySolved resolves it afterwards.
            	mToLbs = data;
	            // Clearing the reference lets doDetach and doActivityCreated skip a lookup that
	            // has finished.
	            mToHttpListener = null;
            	if (!mIsAwaitingDisambiguation) {
		            mToCoord = checkDisambiguity(mToLbs,1);
		            
		            getRoute();
            	}
            }

            @Override
            public void onRetainedException(final Exception e) {
                mToHttpListener     = null;
                SearchRouteWorkerListener listener = (SearchRouteWorkerListener) getTargetFragment();
                // A failed end lookup reports (null, "", null); a failed start reports (null,
                // null, ""); a failed route request reports (null, "", ""). Only the position of
                // the null differs.
                if (listener != null) listener.onRouteParsed(null, "", null);
            }

            @Override
            public void onRetainedHttpError(final int errorCode) {
                mToHttpListener     = null;
                SearchRouteWorkerListener listener = (SearchRouteWorkerListener) getTargetFragment();
                if (listener != null) listener.onRouteParsed(null, "", null);
            }            	
    	};
    }
    
    private void createFromLbsListener() {
    	mFromHttpListener = new RetainedHTTPListener<LBSRoot>() {
            @Override
            public void onRetainedSuccess(final LBSRoot data) {
            	mFromLbs = data;
	            mFromHttpListener = null;
            	if (!mIsAwaitingDisambiguation) {    		
		            mFromCoord = checkDisambiguity(mFromLbs,0);
		
		            getRoute();
            	}
            }

            @Override
            public void onRetainedException(final Exception e) {
                mFromHttpListener = null;
                SearchRouteWorkerListener listener = (SearchRouteWorkerListener) getTargetFragment();
                if (listener != null) listener.onRouteParsed(null, null, "");
            }

            @Override
            public void onRetainedHttpError(final int errorCode) {
                mFromHttpListener = null;
                SearchRouteWorkerListener listener = (SearchRouteWorkerListener) getTargetFragment();
                if (listener != null) listener.onRouteParsed(null, null, "");
            }    
    	};    	
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // doDetach must run before the flag is cleared, because it reads mIsAwaitingCurrLoc to
        // decide whether to remove the observer.
        doDetach();
        mIsAwaitingCurrLoc  = false;
        mFromHttpListener   = null;
        mToHttpListener     = null;
        mRouteHttpListener  = null;
    }  
    
    private void checkSetCurrLoc() {
        //if must use current location
        if( mIsFromCurrPos || mIsToCurrPos){
        	// Needs an attached target fragment, since its activity is used to get the GpsManager.
        	GpsManager gpsManager = GpsManager.getInstance(getTargetFragment().getActivity());
        	Location loc = gpsManager.getLocation();
        	//if location is not available register to receive notices
            if (loc == null) {
                if (!mIsAwaitingCurrLoc) {
                    mIsAwaitingCurrLoc  = true;
                    Watched.getInstance().addObserver(this);
                }
                return;
            } 
            
            //if location is available and is registered to location notices, unregister it
            if (mIsAwaitingCurrLoc) {
                Watched.getInstance().deleteObserver(this);
                mIsAwaitingCurrLoc = false;
            }
            
            // Only one end takes the fix, and the start wins when both flags are set.
            if (mIsFromCurrPos) {
            	mFromCoord = new Coord();
            	// The coordinates are narrowed from double to float.
            	mFromCoord.setLon((float)loc.getLongitude());
                mFromCoord.setLat((float)loc.getLatitude());
            } else if (mIsToCurrPos) {
            	mToCoord = new Coord();
	        	mToCoord.setLon((float)loc.getLongitude());
                mToCoord.setLat((float)loc.getLatitude());
            } 
        }
        
        getRoute();
    }

    // Requests the route once both ends are known and no request is pending
    synchronized void getRoute() {
        // Shares the monitor with checkDisambiguity. Example: with a literal start and a looked-up
        // end, the call from performSearch does nothing because mToCoord is null; the lookup's
        // success sets it, calls again, and the request is sent.
        if (mFromCoord != null && mToCoord != null && mRouteHttpListener == null) {

            mRouteHttpListener = new RetainedHTTPListener<String>() {
                @Override
                public void onRetainedSuccess(final String routeRoot) {
                    mRouteHttpListener = null;
                    onRouteLoaded(routeRoot);
                }

                @Override
                public void onRetainedException(final Exception e) {
                    mRouteHttpListener = null;
                    SearchRouteWorkerListener listener = (SearchRouteWorkerListener) getTargetFragment();
                    if (listener != null) listener.onRouteParsed(null, "", "");
                }

                @Override
                public void onRetainedHttpError(final int errorCode) {
                    mRouteHttpListener = null;
                    SearchRouteWorkerListener listener = (SearchRouteWorkerListener) getTargetFragment();
                    if (listener != null) listener.onRouteParsed(null, "", "");
                }
            };
            // The listener is bound only to an attached target; otherwise doActivityCreated binds
            // it when a target is set.
            if (getTargetFragment() != null && getTargetFragment().getActivity() != null)
            	mRouteHttpListener.onActivityCreated(getTargetFragment());

            NetworkService.getInstance().addRoute(mFromCoord, mToCoord, mRouteType, mRouteMode, mMdf, mRouteHttpListener);
        }
    }
    
    // Returns null and asks the listener to choose when the lookup is ambiguous
    private synchronized Coord checkDisambiguity(LBSRoot lbsRoot, int field) {
    	Coord coord = null;

        if (lbsRoot.isAmbiguous()) {
            SearchRouteWorkerListener listener = (SearchRouteWorkerListener) getTargetFragment();
            if (listener != null){
            	// The flag is set only when a listener exists; without one the end stays null and
            	// no route is requested.
            	mIsAwaitingDisambiguation = true;
                listener.onAmbiguity(lbsRoot, field);
            }
        } else {
        	// The Coord constructor takes longitude first, then latitude.
        	coord = new Coord(lbsRoot.getAddressCenter().getLon(), lbsRoot.getAddressCenter().getLat());
        }
        
        return coord;
    }

    private void onRouteLoaded(String response) {
    	// The raw JSON is stored under "extra_route_plan" before parsing, on the main thread.
    	SharedPreferenceManager.set(getTargetFragment().getActivity(), "extra_route_plan", response, true); 
    	// Both addresses are worked out here on the main thread, and the task receives them as
    	// params[1] and params[2].
    	new ParseRouteRoot().execute(response, getAddress(mIsFromCurrPos, mFromLbs, mFromCoord), getAddress(mIsToCurrPos, mToLbs, mToCoord));
    }
    
    /**
     * For a looked-up end it prefers the coordinate's own data text and falls back to the full
     * address of the lookup center. For the current position it uses the reverse-geocoded string.
     * For literal coordinates it returns null. When lbs is set, coord must be non-null.
     */
    private String getAddress(final boolean isCurrPos, final LBSRoot lbs, final Coord coord) {
    	String address=null;
    	
    	if (lbs != null) {
    		if (!TextUtils.isEmpty(coord.getData())) {
    			address=coord.getData();
    		} else {
    			address=GeoUtils.getFullAddress(getActivity(), lbs.getAddressCenter());
    		}
    		
    	} else if (isCurrPos){
    		address=GpsManager.getInstance(getActivity()).getReverseString(true);
    	}
    	
    	return address;
    }
    
    /**
     * field 0 sets the start and 1 sets the end; other values change neither coordinate.
     */
    public void onAmbiguitySolved(final LBSRoot lbsRoot, final Coord coord, final int field) {
    	mIsAwaitingDisambiguation = false;
    	switch (field) {
			case 0:
				mFromCoord = coord;
				break;
			case 1:
				mToCoord = coord;
				break;
			default:
				break;
		}
    	// The other end's lookup may have arrived while this choice was pending.
    	if (mFromCoord == null && mFromLbs != null) {
    		mFromCoord = checkDisambiguity(mFromLbs, 0);
    	} else if (mToCoord == null && mToLbs != null) {
    		mToCoord = checkDisambiguity(mToLbs, 1);
    	}
    	getRoute();
	}
    
    /**
     * Parses off the main thread. from and to are kept with any result passed on; otherwise the
     * listener gets null and empty strings.
     */
    class ParseRouteRoot extends AsyncTask<String, Void, RouteRoot> {
    	/**
    	 * The defaults are empty strings, so a failed parse reaches the listener as (null, "",
    	 * "").
    	 */
    	private String mFrom="", mTo="";
		
        @Override
        protected RouteRoot doInBackground(String... params) {
        	RouteRoot response = null;
        	
        	try {
            	// Only fields annotated with @Expose are filled from the JSON.
            	GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
                Gson gson               = gsonBuilder.create();
                response = gson.fromJson(params[0], RouteRoot.class);
                // Converts Route coordinates to UTM
                response = RouteRootCoordConverter.llToUtm(response);
	        } catch (JsonSyntaxException e) {
	        	Ln.e(e);
	        }
        	
        	// Success needs result code 0 and at least one alternative. A nonzero code is passed on,
        	// so the listener shows the route error. A JSON syntax error or an empty list yield null.
        	if (response != null && (response.getResult().getCode()!=0 || response.getAlternatives()!=null && !response.getAlternatives().isEmpty())) {
	        	// Because && binds tighter than ||, a nonzero code alone is enough. Example: code
	        	// 0 with an empty alternatives list yields null, while code 5 with no alternatives
	        	// is passed on.
	        	mFrom = params[1];
	        	mTo = params[2];
	        } else {
	            response = null;
	        }
        	
            return response;
        }

        @Override
        protected void onPostExecute(RouteRoot routeRoot) {
            super.onPostExecute(routeRoot);
            
            SearchRouteWorkerListener listener = (SearchRouteWorkerListener) getTargetFragment();
	        // Runs on the main thread; if no target fragment is set by then, the result is
	        // dropped.
	        if (listener != null) listener.onRouteParsed(routeRoot, mFrom, mTo);
        }
    }	
}
