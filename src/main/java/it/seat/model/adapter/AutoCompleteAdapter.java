/*
 * Suggests up to ten places for typed text in a dropdown. The filter runs on a background thread:
 * once the location files are processed, it binary-searches locations and then towns for the
 * remaining slots, and can append up to two extra entries from a separate element list. Only when
 * nothing local matches does it query a remote service, whose parsed reply is cached per query
 * text. publishResults swaps the result array on the UI thread, and getView renders each entry
 * through getItem. A one-shot lock lets the caller skip the next filter pass.
 */
package it.seat.model.adapter;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import it.seat.map.search.LocationsReader;
import it.seat.map.search.LocationsReader.LocationStruct;
import it.seat.model.lbs.LBSResponseWrapper;
import it.seat.model.lbs.LBSRoot;
import it.seat.sensor.GpsManager;
import it.seat.tuttocitta.R;
import it.seat.utils.Ln;
import it.seat.utils.Strings;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * <p>
 * Adapter that suggests locations for the typed text, searching the local
 * location files first and falling back to a remote lookup.
 * </p>
 * 
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {


	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The location and town tables are loaded lazily on the first filter pass that finds the files
	 * processed, then kept for this adapter's life.
	 */
	private LocationStruct[] mLocation;
	private LocationStruct[] mTown;
	/**
	 * Starts as ten empty slots, so before any result is published getCount is 10 and getItem
	 * returns null for each of them.
	 */
	private LocationStruct[] mResult;
	private static int maxResult = 10;
	/**
	 * Starts true, so the first filter pass after construction or after enableFilterLock is
	 * swallowed; that pass clears the flag itself.
	 */
	private boolean filteringLock = true;
	/**
	 * When true, results with fewer than ten local hits get up to two extra entries from
	 * LocationsReader.getTQElement().
	 */
	private boolean searchTQ = false;
	/**
	 * Access-ordered map: each get moves a key to the newest end, and removeEldestEntry drops the
	 * least recently used query once a 21st is added, so at most 20 answers are kept. Only remote
	 * results are stored; local hits are recomputed on every pass.
	 */
	private LinkedHashMap<String, LocationsReader.LocationStruct[]> mCache = new LinkedHashMap<String, LocationStruct[]>(20, 0.75f, true) {// LRU
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, LocationStruct[]> eldest) {
				return size() > 20;
			};

			@Override
			public LocationStruct[] remove(Object key) {
				return super.remove(key);
			};

		};

	/**
	 * <p>
	 * Constructor of <code>AutoCompleteAdapter</code>.
	 * </p>
	 * 
	 * @param context
	 */
	public AutoCompleteAdapter(Context context) {
		this.mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResult = new LocationsReader.LocationStruct[maxResult];
	}

	public AutoCompleteAdapter(Context context, boolean active) {
		this.mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResult = new LocationsReader.LocationStruct[maxResult];
		searchTQ = active;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mResult != null ? mResult.length : 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public String getItem(int position) {
		// Entries with weight -1 show their plain text, lowercased and then passed to
		// Strings.capitalize; all others show their preformatted text.
		return getResult(position) != null ? getResult(position).weight == -1 ? Strings.capitalize(getResult(position).plain.toLowerCase()) : getResult(position).format
				: null;

	}

	public LocationStruct getResult(int position) {
		return mResult != null ? mResult[position] : null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = inflateView(convertView);

		ViewHolder holder = (ViewHolder) convertView.getTag();

		String item = getItem(position);
		// Empty slots leave the row's text as it was, which for a recycled row is the previous
		// item's text.
		if (item != null)
			holder.item.setText(item);

		return convertView;

	}

	// / HELPER
	private View inflateView(View convertView) {

		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.autocomplete_list_item, null);
			holder.item = (TextView) convertView.findViewById(android.R.id.list);
			convertView.setTag(holder);
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}

	// / VIEWHOLDER
	static class ViewHolder {
		TextView item;
	}

	/**
	 * Called by the filter itself when it consumes the lock; callers use enableFilterLock to skip
	 * the next pass.
	 */
	public void disableFilterLock() {
		filteringLock = false;
		Ln.d("%d filteringLock Setter %s", Calendar.getInstance().getTimeInMillis(), filteringLock);
	}

	public void enableFilterLock() {
		filteringLock = true;
		Ln.d("%d filteringLock Setter %s", Calendar.getInstance().getTimeInMillis(), filteringLock);
	}

	@Override
	public Filter getFilter() {
		return myFilter;
	}

	private Filter myFilter = new Filter() {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			Ln.d("%d filteringLock Filter %s", Calendar.getInstance().getTimeInMillis(), filteringLock);

			// A locked pass returns null, which publishResults treats as no results and so
			// invalidates the list. The same happens when the text equals the current-position
			// label, so choosing that entry triggers no search.
			if (filteringLock) {
				disableFilterLock();
				return null;
			} else if (constraint != null && constraint.toString().trim().equalsIgnoreCase(mContext.getString(R.string.common_currposition))) {
				return null;
			}

			LocationStruct[] result = null;
			FilterResults filterResults = new FilterResults();
			String comp = null;

			if (constraint != null) {
				comp = constraint.toString().trim();
			}

			LocationsReader.StatusReader status = LocationsReader.getStatusFileReader();
			Ln.d("file status: %s, comp = %s", status, comp);
			// Until LocationsReader reports PROCESSED, or when the constraint is null, result
			// stays null and zero results are published.
			if (status == LocationsReader.StatusReader.PROCESSED && comp != null) {

				if (mLocation == null) {
					mLocation = LocationsReader.getLocation();
				}

				if (mTown == null) {
					mTown = LocationsReader.getTown();
				}

				// A cache hit returns the stored remote answer without searching the local tables.
				if (!mCache.containsKey(comp)) {
					result = LocationsReader.searchDichotomic(mLocation, comp, maxResult);
					// Towns only fill the slots that locations left: with 6 location hits, towns
					// are searched for at most 4.
					if (result == null || result.length < maxResult) {
						int found = result == null ? 0 : result.length;
						LocationStruct[] resultTown = LocationsReader.searchDichotomic(mTown, comp, maxResult - found);
						if (resultTown != null) {
							result = LocationsReader.arrayAppend(result, resultTown);
						}
					}

					Ln.d("AutoCompleteAdapter counter result %d, %s", result != null ? result.length : 0, comp);

					// This needs at least one local hit, and it adds at most 2, so the total can
					// reach 11 when 9 local hits were found.
					if (searchTQ && result != null && result.length < maxResult) {
						LocationStruct[] resultTQ = LocationsReader.searchDichotomic(LocationsReader.getTQElement(), comp, 2);
						if (resultTQ != null) {
							result = LocationsReader.arrayAppend(result, resultTQ);
						}
					}
					try {
						// The remote lookup runs only when no local table matched and the text is
						// not blank; comp is already trimmed. Failures are logged and leave result
						// null.
						if (result == null && comp != null && !comp.trim().equals("")) {
							LBSRoot lbs = lbsRequest(comp, null, maxResult);
							result = LBSResponseWrapper.getLocationStruct(lbs, mContext);
							if (result != null)
								mCache.put(comp, result);
						}
					} catch (Exception e) {
						Ln.e(e);
					}

				} else {
					result = mCache.get(comp);
				}
			}

			filterResults.values = result;
			// A null result gives a count of 0, which makes publishResults keep the previous array
			// and invalidate the list instead of swapping it.
			filterResults.count = result != null ? result.length : 0;

			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence contraint, FilterResults results) {

			// This runs on the UI thread, so mResult is only replaced there, after a pass that
			// returned results.
			if (results != null && results.count > 0) {
				mResult = (LocationStruct[]) results.values;
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

		// Synchronous GET, called from the filter's worker thread. A null url builds the default
		// query; a non-null url is used as given, which is how a redirect re-enters.
		private LBSRoot lbsRequest(String key, String url, int size) {

			LBSRoot ret = null;
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			final OkHttpClient httpClient = builder.build();
			Location currLoc = GpsManager.getInstance(mContext).getLocation();

			if (url == null) {
				url = String.format("https://geo.lbs-service.example/lbs?st=it&dv=%s", Uri.encode(key));
				url += String.format("&topotipo=%d&nresout=%d&sito=appAndroid", 0, size);

				// Coordinates are appended only when GpsManager has a location, and they are
				// formatted with Locale.US so the decimal separator is a dot whatever the device
				// locale.
				if (currLoc != null) {
					url += String.format(Locale.US, "&loclon=%f&loclat=%f", (float) currLoc.getLongitude(), (float) currLoc.getLatitude());
				}

			}

			Ln.d("url = %s", url);
			final Request get = new Request.Builder().url(url).build();
			Response response;
			try {
				response = httpClient.newCall(get).execute();
				if (response.isSuccessful()) {
					Serializer serializer = new Persister();
					try {
						// Non-strict reading lets Simple XML skip elements and attributes that
						// LBSRoot does not map.
						ret = serializer.read(LBSRoot.class, response.body().charStream(), false);
					} catch (Exception e) {
						Ln.e(e);
					}
				} else {
					// retry
					List<String> redirectedUrls = response.headers("Location");
					// A failed status that carries Location headers is retried against the last
					// header's URL, recursively; without such a header the method returns null.
					if (redirectedUrls != null && redirectedUrls.size() > 0) {
						url = redirectedUrls.get(redirectedUrls.size() - 1);

						ret = lbsRequest(key, url, size);
					}
				}
				// Closing releases the connection; an exception thrown before this point skips the
				// close and is only logged.
				response.close();
			} catch (Exception e1) {

				Ln.e(e1);
			}

			return ret;
		}

	};

}
