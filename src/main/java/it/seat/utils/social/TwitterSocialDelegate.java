/*
 * Twitter variant of intent sharing: it reuses shareMap and the chooser plumbing but builds
 * shorter Twitter texts and limits the chooser to the Twitter package. Event and POI shares both
 * use share_twitter_poi_hash with name, city and detail link, the app name as subject and the
 * item's coordinates, so a map image is always fetched. No store link is appended to POI or
 * location texts here.
 */
package it.seat.utils.social;

import android.content.Intent;

import it.seat.model.geo.GeoUtils;
import it.seat.model.js.Location;
import it.seat.model.ppg.IEvent;
import it.seat.model.ppg.PPGPOIResult;
import it.seat.model.route.Coord;
import it.seat.tuttocitta.R;
import it.seat.utils.MsiteUtils;
import it.seat.utils.Utility;

class TwitterSocialDelegate extends IntentSocialDelegate {
    TwitterSocialDelegate(ShareManagerImpl shareManager) {
        super(shareManager);
    }

    //region SocialDelegate impl
    @Override
    public void shareApp() {
        String text = String.format(shareManager.getFragment().getString(R.string.share_application_text), Utility.getStoreLink(shareManager.getContext()));

        String title = shareManager.getString(R.string.share_application_subject);
        String subject = shareManager.getString(it.seat.pusho.R.string.app_name);
        // The tweet joins the subject title and the app text, which already holds the store link,
        // through share_twitter_app.
        String message = shareManager.getFragment().getString(R.string.share_twitter_app, title, text);
        Intent intent = getShareAppIntent(subject, message);
        startActivityForResult(intent);
    }

    @Override
    void sharePoi(IEvent event) {
        String textTwitter = String.format(shareManager.getString(R.string.share_twitter_poi_hash), event.getName(), event.getCity(), MsiteUtils.getDetailUrl(event));
        // Coord is built longitude first, matching the base class.
        shareMap(shareManager.getString(it.seat.pusho.R.string.app_name), textTwitter, new Coord(event.getLon(), event.getLat()));
    }

    @Override
    void sharePoi(PPGPOIResult poi) {
        String textTwitter = String.format(shareManager.getString(R.string.share_twitter_poi_hash), poi.getName(), poi.getCity(), poi.getUrlDetail());
        shareMap(shareManager.getString(it.seat.pusho.R.string.app_name), textTwitter, new Coord(poi.getLon(), poi.getLat()));
    }

    @Override
    public void sharePoi(Location item) {
        String title = shareManager.getString(it.seat.pusho.R.string.app_name);

        String comune = item.getCity();
        String toponimo = item.getAddress();
        String address= GeoUtils.getFullAddress(shareManager.getContext(), comune, toponimo);

        String textTwitter = shareManager.getFragment().getString(R.string.share_twitter_location_hash, address, MsiteUtils.getDetailUrl(item));
        // A null position makes shareMap fall back to a plain-text share.
        shareMap(title, textTwitter, item.getPosition());
    }
    //endregion

    //region protected methods
    @Override
    public Intent getIntentChooser(Intent intent) {
        // Passes only the Twitter package, with true where the base class passes false.
        return Utility.generateCustomChooserIntent(shareManager.getContext(), intent, new String[] {"com.twitter.android"}, true);
    }
    //endregion
}
