/*
 * Lists the steps of a route in a ListView and highlights one selected step. getCount reads the
 * steps of the first alternative's first leg and stores that leg's public-transport flag. getView
 * passes the flag to Route for manoeuvre text and icon URLs. getView reuses rows through
 * inflateView and a ViewHolder tag, fills in the number, description and distance, then asks
 * NetworkService for the icon with a listener bound to that row's holder. setData and
 * setStepSelected change the route and the highlighted index, then notify the list.
 */
package it.seat.model.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class SearchRouteAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private RouteRoot mRoute;
    private boolean isPublicTransport = false;
    /**
     * Index of the highlighted step; -1 or any other negative value means no highlight.
     */
    private int mStepSelected = -1;
    private AssetManager assetManager;

    public SearchRouteAdapter(Context context) {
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

            itemPerPage = rl.getSteps().size();
            // The transport flag is refreshed only here, so getView uses the value from the latest
            // count.
            isPublicTransport = rl.isPublicTransport();
        }

        return itemPerPage;
    }

    @Override
    public Object getItem(int index) {
        // Each level is checked for null and size; an index past the step list, such as 4 in a
        // 4-step leg, yields null.
        return mRoute != null && mRoute.getAlternatives() != null && mRoute.getAlternatives().size() > 0
                && mRoute.getAlternatives().get(0).getLegs() != null && mRoute.getAlternatives().get(0).getLegs().size() > 0
                && mRoute.getAlternatives().get(0).getLegs().get(0).getSteps() != null
                && mRoute.getAlternatives().get(0).getLegs().get(0).getSteps().size() > index
                ? mRoute.getAlternatives().get(0).getLegs().get(0).getSteps().get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // get view
        View v = inflateView(convertView);

        // get view holder
        final ViewHolder holder = (ViewHolder) v.getTag();

        // get item at position
        RouteStep item = (RouteStep) getItem(position);

        // Null for the first row; the Route helper receives both neighbouring steps to choose the
        // step icon.
        RouteStep prevItem = (position > 0) ? ((RouteStep) getItem(position - 1)) : null;

        // Only the row whose position equals mStepSelected gets the orange background. Every other
        // row is reset to transparent, because a recycled view keeps its previous background.
        if (mStepSelected < 0 || mStepSelected != position) {
            v.setBackgroundResource(android.R.color.transparent);
        } else {
            v.setBackgroundResource(R.color.OrangeAlpha_Tc);
        }

        // Position 0 becomes "<b>1</b> . " followed by the manoeuvre; a step without a description
        // shows only the number and dot.
        String descr = String.format("<b>%d</b> . %s", position + 1, item.getDescription() != null ? Route.getManoeuvre(mInflater.getContext(),
                item, isPublicTransport) : "");

        holder.description.setText(Html.fromHtml(descr));
        // A recycled row may still show an earlier step's icon, so the icon is cleared before the
        // new load.
        holder.imgStep.setImageResource(android.R.color.transparent);

        String meter = Route.convertMeter2Km(item.getDistance());

        // A blank distance string hides the distance view with GONE.
        if (!meter.trim().equals("")) {
            holder.where.setText(meter);
            holder.where.setVisibility(View.VISIBLE);
        } else {
            // Nessun dato da visualizzare
            holder.where.setVisibility(View.GONE);
        }

        int margLeftRight = holder.imgStep.getLayoutParams().width;
        Utility.dpToPx(holder.where, margLeftRight);

        String imgUrl = Route.getImageUrl(prevItem, item, isPublicTransport);

        // add image to cache system
        NetworkService.getInstance().addImage(imgUrl, new ImageListener() {

            @Override
            public void onSuccess(Bitmap image, boolean isCached) {
                holder.imgStep.setImageBitmap(image);

                // Refresh ListView after first download
                if (!isCached) {
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onSuccess(Uri imageUri) {
                // If setting the URI fails, the icon is cleared and the error is logged.
                try {
                    holder.imgStep.setImageURI(imageUri);
                } catch (Exception e) {
                    holder.imgStep.setImageDrawable(null);
                    Ln.e(e);
                }
            }
        });

        return v;
    }

    /**
     * Moves the highlight to another row without touching the route.
     */
    public void setStepSelected(int step) {
        mStepSelected = step;
        notifyDataSetChanged();
    }

    /**
     * Replaces the route and the highlight with a single notification.
     */
    public void setData(RouteRoot route, int step) {
        mRoute = route;
        mStepSelected = step;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        ImageView imgStep;
        TextView description;
        TextView where;
    }

    /**
     * Inflates a new row and tags it with a ViewHolder holding its three views only when no
     * recycled view is given; otherwise the recycled row and its tag are returned as they are.
     */
    private View inflateView(View convertView) {

        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.activity_search_route_listview_item, null);
            holder.imgStep = (ImageView) convertView.findViewById(R.id.search_route_listview_item_image);
            holder.description = (TextView) convertView.findViewById(R.id.search_route_listview_item_description);
            holder.where = (TextView) convertView.findViewById(R.id.search_route_listview_item_where);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        return convertView;
    }
}
