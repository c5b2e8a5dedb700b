/*
 * Builds and places UI pieces for routing and search: a from/to title bar, a route playback bar
 * with a pager and prev/next arrows, a time/distance summary bar, a dialog offering other search
 * paths, and a star-rating row. Bars are inflated without a parent and handed to addOnContent.
 * addOnContent first removes any view already holding the given id, then adds the new one to a
 * container layout if the activity has one, or on top of the activity content. The placement
 * helpers cast the context to MainActivity, so they only work with that activity.
 */
package it.seat.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.seat.model.adapter.wrapper.FragmentIntent;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.MainActivity;
import it.seat.tuttocitta.ui.SearchWhatWhoActivity;
import it.seat.tuttocitta.ui.fragments.SearchWhatWhoFragment;
import it.seat.tuttocitta.ui.general.BaseFragment;

public class ViewCreator {

    /**
     * Inflates without a parent, so the caller must attach the returned view (e.g. as an action
     * bar custom view).
     */
    public static View fromToActionBarView(Context ctx, String from, String to) {
        View routeTitle = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar_routeview, null);
        TextView fromView = (TextView) routeTitle.findViewById(R.id.actionbar_route_from_text);
        TextView toView = (TextView) routeTitle.findViewById(R.id.actionbar_route_to_text);
        fromView.setText(from);
        toView.setText(to);
        return routeTitle;
    }

    /**
     * Wires the page listener before choosing the start page and gives it the arrow views so it
     * can update them. onPageSelected is called directly so the listener sets up the starting
     * page's state. The time and distance arguments are not shown here; the returned pager lets
     * the caller drive pages.
     */
    public static <T extends PagerAdapter> ViewPager routePlayView(Context ctx, T adapter, int numPage, int ptMode, int time, int distance, MainActivity.PrevNextPageListener pageListener) {
        View routePlay = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_route_play_bar, null);
        final ViewPager pager = (ViewPager) routePlay.findViewById(R.id.search_route_play_pager);
        final ImageView prev = (ImageView) routePlay.findViewById(R.id.search_route_play_prev);
        final ImageView next = (ImageView) routePlay.findViewById(R.id.search_route_play_next);
        LinearLayout timeLin = (LinearLayout) routePlay.findViewById(R.id.search_route_play_linear_timedistance);
        TextView pt = (TextView) routePlay.findViewById(R.id.search_route_play_thankstopt);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(pageListener);
        pageListener.setPrevNext(prev, next);
        pager.setCurrentItem(numPage);
        pageListener.onPageSelected(numPage);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager clamps setCurrentItem to the adapter range, so stepping below 0 or
                // past the last page stays on the end page.
                if(pager.getCurrentItem()>=0)
                    pager.setCurrentItem(pager.getCurrentItem()-1, true);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pager.getCurrentItem()<adapter.getCount())
                    pager.setCurrentItem(pager.getCurrentItem()+1, true);
            }
        });
        // A positive public-transport icon shows the credit label with that icon at its right.
        // Otherwise both the label and the time/distance row are hidden.
        if(Route.getPtZoneIcon(ptMode)>0) {
            pt.setCompoundDrawablesWithIntrinsicBounds(0, 0, Route.getPtZoneIcon(ptMode), 0);
            pt.setCompoundDrawablePadding(Utility.dpToPx(pt, 10));
            pt.setVisibility(View.VISIBLE);
        } else {
            pt.setVisibility(View.GONE);
            timeLin.setVisibility(View.GONE);
        }
        // Placed under the id search_route_play_linear, so any bar already shown with that id is
        // removed first.
        ViewCreator.addOnContent(ctx, R.id.search_route_play_linear, routePlay);
        return pager;
    }
    /**
     * Reuses the play bar layout only as a summary: the pager and arrows are hidden. Duration and
     * distance are formatted by Route and rendered as HTML from string resources.
     */
    public static void addThanksToPt(Context ctx, int ptMode, int time, int distance) {
        View routePlay = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_route_play_bar, null);
        ViewPager pager = (ViewPager) routePlay.findViewById(R.id.search_route_play_pager);
        ImageView prev = (ImageView) routePlay.findViewById(R.id.search_route_play_prev);
        ImageView next = (ImageView) routePlay.findViewById(R.id.search_route_play_next);
        LinearLayout timeLin = (LinearLayout) routePlay.findViewById(R.id.search_route_play_linear_timedistance);
        TextView pt = (TextView) routePlay.findViewById(R.id.search_route_play_thankstopt);
        TextView txtDist = (TextView) routePlay.findViewById(R.id.search_route_play_distance);
        TextView txtTime = (TextView) routePlay.findViewById(R.id.search_route_play_time);
        pager.setVisibility(View.GONE);
        prev.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        if(Route.getPtZoneIcon(ptMode)!=0) {
            pt.setCompoundDrawablesWithIntrinsicBounds(0, 0, Route.getPtZoneIcon(ptMode), 0);
            pt.setCompoundDrawablePadding(Utility.dpToPx(pt, 10));
            pt.setPadding(0, 0, 0, Utility.dpToPx(pt, 8));
            pt.setVisibility(View.VISIBLE);
        } else {
            pt.setVisibility(View.GONE);
            timeLin.setVisibility(View.GONE);
        }
        timeLin.setVisibility(View.VISIBLE);
        txtTime.setText(Html.fromHtml(ctx.getString(R.string.navigation_durata, Route.convertSec2HMS(time))));
        txtDist.setText(Html.fromHtml(ctx.getString(R.string.navigation_distanza, Route.convertMeter2Km(distance))));
        ViewCreator.addOnContent(ctx, R.id.search_route_play_linear, routePlay);
    }
    /**
     * Defaults to no target fragment and the label "extra_autocomplete_main".
     */
    public static Dialog createDialogAlternativeChoice(final Activity ctx, final Class<?> where) {
        return createDialogAlternativeChoice(ctx, where, null, "extra_autocomplete_main");
    }
    /**
     * The dialog lists the alternative-search strings by position. 0 reopens the where activity
     * with CLEAR_TOP, adding the fragment class when given. 1 opens the company search with
     * where's class name. 2 starts a pick of postal addresses from contacts.
     */
    public static Dialog createDialogAlternativeChoice(final Activity ctx, final Class<?> where, final Class<? extends BaseFragment> whereFrag, final String label) {
        String[] choose = ctx.getResources().getStringArray(R.array.search_autocomplete_alternative);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        final Intent intent = new Intent(ctx, where);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        builder.setTitle(ctx.getString(R.string.search_autocomplete_alternative_title))
                .setItems(choose, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case 0:
                                if(whereFrag!=null)
                                    intent.putExtra("extra_fragment_class", new FragmentIntent(whereFrag));
                                intent.putExtra("extra_autocomplete_who_where", label);
                                ctx.startActivity(intent);
                                break;
                            case 1:
                                Intent intentCompany = new Intent(ctx, SearchWhatWhoActivity.class);
                                intentCompany.putExtra("extra_fragment_class", new FragmentIntent(SearchWhatWhoFragment.class));
                                intentCompany.putExtra("extra_autocomplete_who", where.getName());
                                intentCompany.putExtra("extra_autocomplete_who_where", label);
                                ctx.startActivity(intentCompany);
                                break;
                            case 2:
                                Intent intent = new Intent(Intent.ACTION_PICK);
                                intent.setType(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE);
                                // The pick starts only if some app can handle it. The result comes
                                // back to ctx's onActivityResult with request code 2.
                                if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                                    ctx.startActivityForResult(intent, 2);
                                }
                                break;
                        }
                    }
                });
        return builder.create();
    }
    /**
     * Appends five star images and then a review-count label to linearStar without clearing it, so
     * calling it twice on the same layout doubles the row.
     */
    public static void addStarToLinear(Context ctx, float star, int reviewTot, LinearLayout linearStar) {
        for(int i=1; i<6; i++) {
            ImageView image = new ImageView(ctx);
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Star i is full when i <= star, half only when exactly 0.5 above star, else empty.
            // Example: 3.5 gives full, full, full, half, empty, while 3.2 gives three full and two
            // empty.
            if(i<= star) {
                image.setImageDrawable(ctx.getResources().getDrawable(R.drawable.stella_full));
            } else{
                if((i-star) == 0.5f){
                    image.setImageDrawable(ctx.getResources().getDrawable(R.drawable.stella_half));
                } else{
                    image.setImageDrawable(ctx.getResources().getDrawable(R.drawable.stella_empty));
                }

            }
            linearStar.addView(image);
        }
        // For non-negative counts, only a count of exactly 1 takes the "e" ending.
        TextView text = new TextView(ctx);
        text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setPadding(Utility.dpToPx(text, 10), 0, 0, 0);
        // "e" / "i": singular or plural word ending
        text.setText(ctx.getString(R.string.detail_review_from_pg, reviewTot, reviewTot != 0 && reviewTot <= 1 ? "e" : "i"));
        linearStar.addView(text);
    }

    /**
     * ctx must be a MainActivity or the cast throws. The old view with containerId is removed
     * before the new one is added, so at most one view with that id is attached through here.
     */
    public static void addOnContent(Context ctx, int containerId, View view) {
        MainActivity activity = (MainActivity) ctx;
        removeViewOnContent(ctx, containerId);
        LinearLayout container = ((LinearLayout) activity.findViewById(R.id.search_route_play_linear_container));
        // Without the container layout, the view is laid over the activity's content, full width
        // and wrap height.
        if(container==null) {
            ViewGroup.LayoutParams param;
            param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            activity.addContentView(view, param);
        } else {
            container.addView(view);
        }

    }

    /**
     * Finds the view by id and detaches it from its parent; does nothing when no such view exists.
     */
    public static void removeViewOnContent(Context ctx, int containerId) {
        MainActivity activity = (MainActivity) ctx;
        View checkView = activity.findViewById(containerId);
        if(checkView!=null) {

            ViewGroup vg = (ViewGroup) checkView.getParent();
            vg.removeView(checkView);
        }
    }

}
