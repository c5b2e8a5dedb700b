/*
 * Shows the steps of a route one per page in a ViewPager. setData stores the route and notifies
 * the pager. getCount reads the step count from the first alternative's first leg and records
 * whether that leg is public transport. instantiateItem later passes that flag to the Route
 * helpers for manoeuvre text and step icons. Each page is inflated fresh, filled with a numbered
 * HTML description, a distance and an icon loaded through NetworkService, and then added to the
 * container. destroyItem removes the page, and isViewFromObject uses the page view itself as the
 * key object.
 */
package it.seat.model.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.seat.model.route.RouteLeg;
import it.seat.model.route.RoutePlan;
import it.seat.model.route.RouteRoot;
import it.seat.model.route.RouteStep;
import it.seat.network.NetworkService;
import it.seat.network.task.listener.ImageListener;
import it.seat.tuttocitta.R;
import it.seat.utils.Ln;
import it.seat.utils.Route;
import it.seat.utils.Utility;

public class RoutePlayPagerAdapter extends PagerAdapter {
    private LayoutInflater mInflater;
    private RouteRoot mRoute;
    /**
     * Refreshed only inside getCount, so instantiateItem sees the mode of the route from the
     * latest count.
     */
    private boolean isPublicTransport = false;
    private AssetManager assetManager;

    public RoutePlayPagerAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assetManager = context.getAssets();
    }

    @Override
    public int getCount() {

        int itemPerPage = 0;

        if (mRoute != null && mRoute.getAlternatives() != null && mRoute.getAlternatives().size() > 0) {
            // get leg 0
            RoutePlan rp = mRoute.getAlternatives().get(0);
            RouteLeg rl = rp.getLegs().get(0);

            // Only the steps of alternative 0, leg 0 are counted; other alternatives and legs are
            // never shown.
            itemPerPage = rl.getSteps().size();
            isPublicTransport = rl.isPublicTransport();
        }

        return itemPerPage;
    }

    /**
     * Walks the same path as getCount with a null or size check at each level, and returns null
     * when any level is missing or the index is out of range; for example, index 5 of a 5-step leg
     * gives null.
     */
    public Object getItem(int index) {

        return mRoute != null && mRoute.getAlternatives() != null
                && mRoute.getAlternatives().size() > 0 && mRoute.getAlternatives().get(0).getLegs() != null
                && mRoute.getAlternatives().get(0).getLegs().size() > 0
                && mRoute.getAlternatives().get(0).getLegs().get(0).getSteps() != null
                && mRoute.getAlternatives().get(0).getLegs().get(0).getSteps().size() > index
                ? mRoute.getAlternatives().get(0).getLegs().get(0).getSteps().get(index) : null;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View convertView = mInflater.inflate(R.layout.activity_search_route_listview_item, null);

        final ImageView imgStep = (ImageView) convertView.findViewById(R.id.search_route_listview_item_image);
        final TextView txtDescription = (TextView) convertView.findViewById(R.id.search_route_listview_item_description);
        final TextView txtWhere = (TextView) convertView.findViewById(R.id.search_route_listview_item_where);

        // get item at position
        RouteStep item = (RouteStep) getItem(position);
        // Route.getImageUrl gets both the previous and the current step; the first page has no
        // predecessor and passes null.
        RouteStep prevItem = (position > 0) ? ((RouteStep) getItem(position - 1)) : null;

        txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        txtWhere.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        txtWhere.setTextColor(0xFFA2A2A2);

        // Position 2 becomes "<b>3</b> . " followed by the manoeuvre text; a step with no
        // description gets nothing after the dot, and getManoeuvre is not called.
        String descr = String.format("<b>%d</b> . %s", position + 1, item.getDescription() != null ? Route.getManoeuvre(mInflater.getContext(),
                item, isPublicTransport) : "");

        txtDescription.setText(Html.fromHtml(descr));

        String meter = Route.convertMeter2Km(item.getDistance());
        // A blank distance string hides the distance view with GONE, so it takes no space.
        if (!meter.trim().equals("")) {
            txtWhere.setText(meter);
            txtWhere.setVisibility(View.VISIBLE);
        } else {
            // Nessun dato da visualizzare
            txtWhere.setVisibility(View.GONE);
        }

        int margLeftRight = imgStep.getLayoutParams().width;
        Utility.dpToPx(txtWhere, margLeftRight);

        String imgPath = Route.getImageUrl(prevItem, item, isPublicTransport);
        // The icon stays transparent until the listener supplies a bitmap or URI.
        imgStep.setImageResource(android.R.color.transparent);

        // A path containing "invisible" means this step has no icon, so the image is hidden and no
        // load is started.
        if (imgPath.contains("invisible")) {
            imgStep.setVisibility(View.GONE);

        } else {
            imgStep.setVisibility(View.VISIBLE);

            // add image to cache system
            NetworkService.getInstance().addImage(imgPath, new ImageListener() {

                @Override
                public void onSuccess(Bitmap image, boolean isCached) {
                    imgStep.setImageBitmap(image);
                    // Notifies the pager after every bitmap, whether it came from the cache or
                    // not.
                    notifyDataSetChanged();
                }

                @Override
                public void onSuccess(Uri imageUri) {
                    // If setting the URI fails, the icon is cleared and the exception is logged
                    // rather than thrown.
                    try {
                        imgStep.setImageURI(imageUri);
                    } catch (Exception e) {
                        imgStep.setImageDrawable(null);
                        Ln.e(e);
                    }
                }
            });

        }
        ((ViewPager) container).addView(convertView, 0);

        return convertView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * The step count and transport flag are recomputed on the next getCount that follows this
     * notification.
     */
    public void setData(RouteRoot route) {
        mRoute = route;
        notifyDataSetChanged();
    }
}
