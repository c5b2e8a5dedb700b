/*
 * Pages through a business POI cluster: page 0 is the cluster's own result and later pages are its
 * aggregated children, as ClusteredPOIPagerAdapter.getItem orders them. Each page is a business
 * info window filled by PopupInfoWindowAdapter.setBusinessText.
 */
package it.seat.model.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.seat.android.opengl.map.model.Marker;
import it.seat.model.ppg.PPGPOIResult;
import it.seat.tuttocitta.R;

public class BusinessPOIClusterPagerAdapter extends ClusteredPOIPagerAdapter {

	public BusinessPOIClusterPagerAdapter(Context context, PPGPOIResult data, Marker marker) {
		super(context, data, marker);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		PPGPOIResult item = (PPGPOIResult) getItem(position);

		View itemView = mInflater.inflate(R.layout.info_window_business, null);

		View convertView = PopupInfoWindowAdapter.setBusinessText(mMarker, item, itemView);
		int verticalPadding = container.getContext().getResources().getDimensionPixelSize(R.dimen.tq_infowindow_paddingvertical);
		// Only the vertical padding is replaced by the dimension value; the horizontal padding
		// from the layout is kept.
		itemView.setPadding(itemView.getPaddingLeft(), verticalPadding, itemView.getPaddingRight(), verticalPadding);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every page reports the adapter's single marker, not the page's own item.
				if (mOnClickListener != null)
					mOnClickListener.onInfoWindowClick(mMarker);
			}
		});
		// The view returned here is the page key that isViewFromObject matches and destroyItem
		// removes.
		container.addView(convertView, 0);

		return convertView;
	}
}
