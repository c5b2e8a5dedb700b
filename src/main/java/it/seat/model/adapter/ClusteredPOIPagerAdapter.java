package it.seat.model.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.seat.android.opengl.map.SeatMap;
import it.seat.android.opengl.map.model.Marker;
import it.seat.model.ppg.POIResult;

/**
 * The Class ClusteredPOIPagerAdapter.
 */
public abstract class ClusteredPOIPagerAdapter extends PagerAdapter {
	
	/** The m on click listener. */
	protected SeatMap.OnInfoWindowClickListener mOnClickListener;
	
	/** The m marker. */
	protected Marker mMarker;
	
	/** The data. */
	protected final POIResult data;
	
	/** The m inflater. */
	protected final LayoutInflater mInflater;

	/**
	 * Instantiates a new clustered poi pager adapter.
	 *
	 * @param context the context
	 * @param data the data
	 * @param marker the marker
	 */
	public ClusteredPOIPagerAdapter(Context context, POIResult data, Marker marker) {
		super();
		this.mMarker = marker;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = data;
	}
	
	

	/* (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		// Returns 0 without data and 1 when there are no aggregated children. Otherwise it returns
		// getGroupsize. Page 0 is data itself and page n is child n-1, so getGroupsize must not
		// exceed the child count plus one.
		return data == null ? 0 : data.getAggregatedChildren() != null ? data.getGroupsize() : 1;
	}

	/**
	 * Gets the item.
	 *
	 * @param position the position
	 * @return the item
	 */
	protected POIResult getItem(int position) {
		return position == 0 ? data : data.getAggregatedChildren().get(position - 1);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Page keys are the page views themselves.
		return view == object;
	}

	/**
	 * Sets the on item click listener.
	 *
	 * @param mOnClickListener the new on item click listener
	 */
	public void setOnItemClickListener(SeatMap.OnInfoWindowClickListener mOnClickListener) {
		this.mOnClickListener = mOnClickListener;
	}
}
