/*
 * Builds the pages of a clustered point-of-interest popup for event results, on top of
 * ClusteredPOIPagerAdapter, which holds the result and the marker. Each page is themed by its
 * item's point type and bound by PopupWindowEvent with the search category. Each page forwards
 * clicks, with the marker, to the inherited info-window listener. When the cluster holds more than
 * one item, the page padding is made more compact.
 */
package it.seat.model.adapter;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import it.seat.Constants;
import it.seat.android.opengl.map.model.Marker;
import it.seat.model.adapter.wrapper.PopupWindowEvent;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.ppg.TcSeekPOIResult;
import it.seat.model.ppg.TcSeekPOIResultBase;
import it.seat.tuttocitta.R;

public class TCSeekEventPagerAdapter extends ClusteredPOIPagerAdapter {

    public TCSeekEventPagerAdapter(Context context, TcSeekPOIResult result, Marker marker, TrovaQuiItem seachCategory) {
        super(context, result, marker);
        // The category is passed to PopupWindowEvent each time a page is bound.
        this.searchCategory = seachCategory;
    }

    private final TrovaQuiItem searchCategory;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        TcSeekPOIResultBase item = (TcSeekPOIResultBase) getItem(position);

        Context ctx = null;
        // A point type with a mapped theme inflates through a ContextThemeWrapper using that
        // theme; an unmapped type uses the inflater's own context.
        if (Constants.pointType2Theme.get(item.getPointType()) != null) {
            ctx = new ContextThemeWrapper(mInflater.getContext(), Constants.pointType2Theme.get(item.getPointType()));
        } else {
            ctx = mInflater.getContext();
        }

        // cloneInContext gives an inflater bound to the chosen context, so the page's styles
        // follow the point type.
        View convertView = PopupWindowEvent.bindData(mInflater.cloneInContext(ctx), item, searchCategory);

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Attiva il click sull'InfoWindow, se specificato
                if (mOnClickListener != null)
                    mOnClickListener.onInfoWindowClick(mMarker);
            }
        });
        // With a single item the layout's own padding is kept; from two items on, top and bottom
        // padding come from the dimension resource while left and right stay as they were.
        if (getCount() > 1) {
            // Ridimensiona il padding tra header e info-window, in modo da renderle più schiacciate
            int vPadding = container.getContext().getResources().getDimensionPixelSize(R.dimen.tq_infowindow_paddingvertical);
            convertView.setPadding(convertView.getPaddingLeft(), vPadding, convertView.getPaddingRight(), vPadding);
        }

        // Inserted at index 0 and returned as the page's key object.
        container.addView(convertView, 0);
        return convertView;
    }

}
