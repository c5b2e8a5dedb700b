package it.seat.model.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.seat.android.opengl.map.MapView;
import it.seat.android.opengl.map.Projection;
import it.seat.android.opengl.map.SeatMap;
import it.seat.android.opengl.map.model.Marker;
import it.seat.events.Watched;
import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.map.MarkerSelected;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.geo.GeoUtils;
import it.seat.model.ppg.POIResult;
import it.seat.model.ppg.PPGPOIResult;
import it.seat.model.ppg.TcSeekPOIResult;
import it.seat.tuttocitta.R;
import it.seat.utils.PointsOnMap;

/**
 * Info windows of the map markers. A marker holding search results (PointsOnMap data) gets a
 * pager with one page per result grouped in it: events (TcSeek) through TCSeekEventPagerAdapter,
 * companies (PPG) through BusinessPOIClusterPagerAdapter. Other markers (current position, route
 * steps, weather) get the map's own title and snippet window.
 * <p>
 * A tap on a page is the info window click of the marker: on the marker's own result it is sent
 * as the Marker, on another result of the group as a MarkerSelected with that result.
 */
public class PopupInfoWindowAdapter implements SeatMap.InfoWindowAdapter {

    private final MapView mMapView;
    private final LayoutInflater mInflater;
    /**
     * Category of the current TrovaQui search; event pages show their dates against its date
     * range.
     */
    private TrovaQuiItem mSearchCategory;

    /**
     * The projection is not needed: the map itself places the window above its marker.
     */
    public PopupInfoWindowAdapter(MapView mapView, Projection projection, LayoutInflater inflater) {
        mMapView = mapView;
        mInflater = inflater;
    }

    /**
     * Null when no TrovaQui search is on.
     */
    public void setSearchCategory(TrovaQuiItem searchCategory) {
        mSearchCategory = searchCategory;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        final Object data = PointsOnMap.INSTANCE.getMarkerData(marker);
        final ClusteredPOIPagerAdapter adapter;
        Context context = mInflater.getContext();
        if (data instanceof TcSeekPOIResult) {
            adapter = new TCSeekEventPagerAdapter(context, (TcSeekPOIResult) data, marker, mSearchCategory);
        } else if (data instanceof PPGPOIResult) {
            adapter = new BusinessPOIClusterPagerAdapter(context, (PPGPOIResult) data, marker);
        } else {
            // The map shows the marker's title and snippet.
            return null;
        }

        final ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.info_window_pager, null);
        final TextView index = (TextView) root.findViewById(R.id.info_window_pager_index);
        final ViewPager pager = new InfoWindowPager(context);
        int width = context.getResources().getDimensionPixelSize(R.dimen.widgets_infowindow_width);
        if (mMapView.getWidth() > 0) {
            width = Math.min(width, mMapView.getWidth());
        }
        root.addView(pager, 0, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        pager.setAdapter(adapter);

        final int count = adapter.getCount();
        if (count > 1) {
            index.setVisibility(View.VISIBLE);
            index.setText(context.getString(R.string.widgets_infowindow_page, 1, count));
            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    index.setText(root.getContext().getString(R.string.widgets_infowindow_page, position + 1, count));
                }
            });
        }

        adapter.setOnItemClickListener(new SeatMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker clicked) {
                POIResult selected = adapter.getItem(pager.getCurrentItem());
                Object clickData = selected == data ? clicked : new MarkerSelected(clicked, selected);
                Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.INFO_WINDOW_CLICKED, clickData));
            }
        });
        return root;
    }

    /**
     * Fills an info_window_business view with the company's name, category and address, and
     * returns the view that takes the clicks (the given view itself).
     */
    public static View setBusinessText(Marker marker, PPGPOIResult item, View itemView) {
        TextView name = (TextView) itemView.findViewById(R.id.info_window_business_name);
        TextView category = (TextView) itemView.findViewById(R.id.info_window_business_category);
        TextView address = (TextView) itemView.findViewById(R.id.info_window_business_address);

        name.setText(item.getName());
        if (TextUtils.isEmpty(item.getCategory())) {
            category.setVisibility(View.GONE);
        } else {
            category.setText(item.getCategory());
            category.setVisibility(View.VISIBLE);
        }
        address.setText(GeoUtils.getFullAddress(itemView.getContext(), item));
        return itemView;
    }

    /**
     * ViewPager as tall as its tallest page (a plain ViewPager takes all the height it is
     * offered).
     */
    private static class InfoWindowPager extends ViewPager {

        InfoWindowPager(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The first pass creates the pages.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                    MeasureSpec.EXACTLY);
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
        }
    }
}
