/*
 * Shares the app, a point of interest or a location through generic Android ACTION_SEND intents
 * shown in a custom chooser. POI and location shares build a message from string resources (name,
 * period, address, first phone, description, detail link), append the store link, and go through
 * shareMap. When coordinates are present, shareMap downloads a static map image, writes it as a
 * PNG to the external cache dir and attaches it before starting the chooser, showing progress
 * while the image loads. Without coordinates it sends plain text. Subclasses override the
 * package-private hooks, such as the typed sharePoi overloads and getIntentChooser, to change text
 * and target apps.
 */
package it.seat.utils.social;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import it.seat.model.adapter.wrapper.PopupWindowEvent;
import it.seat.model.geo.GeoUtils;
import it.seat.model.js.Location;
import it.seat.model.ppg.IEvent;
import it.seat.model.ppg.POIResult;
import it.seat.model.ppg.PPGPOIResult;
import it.seat.model.route.Coord;
import it.seat.network.NetworkService;
import it.seat.network.task.listener.ImageListener;
import it.seat.pusho.R;
import it.seat.utils.MsiteUtils;
import it.seat.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

class IntentSocialDelegate implements SocialDelegate {
    /**
     * Package-visible so subclasses reach strings, context, fragment and progress through the
     * owning manager.
     */
    final ShareManagerImpl shareManager;

    //region constructor
    IntentSocialDelegate(final ShareManagerImpl shareManager) {
        this.shareManager = shareManager;
    }
    //endregion

    //region SocialDelegate impl
    @Override
    public void shareApp() {
        String subject = shareManager.getString(R.string.app_name);
        // The subject comes from the pusho resource set, while the text is the tuttocitta
        // share_application_text with the store link substituted.
        String text = String.format(shareManager.getFragment().getString(it.seat.tuttocitta.R.string.share_application_text), Utility.getStoreLink(shareManager.getContext()));
        Intent intent = getShareAppIntent(subject, text);
        startActivityForResult(intent);
    }

    @Override
    public final void sharePoi(POIResult item) {
        if(item instanceof IEvent)
            this.sharePoi((IEvent) item);
        else if(item instanceof PPGPOIResult)
            this.sharePoi((PPGPOIResult) item);
    }

    void sharePoi(IEvent event) {
        // The period text is built from the event's start and end dates, and the detail link comes
        // from MsiteUtils rather than from the item.
        String period = PopupWindowEvent.getPeriodString(shareManager.getContext(), event, event.getDtStart(), event.getDtFinish());
        sharePoi(event, MsiteUtils.getDetailUrl(event).toString(),
                period,
                event.getDescription());
    }

    void sharePoi(PPGPOIResult poi) {
        // Plain POIs have no period, so an empty string fills that slot, and the category fills
        // the description slot.
        sharePoi(poi, poi.getUrlDetail(),
                "",
                poi.getCategory());
    }

    private void sharePoi(POIResult poi, String poilink, String period, String descr) {
        String address= GeoUtils.getFullAddress(shareManager.getContext(), poi);
        // Only the first phone is used; with a null or empty list the empty string goes into
        // detail_tel_formatted.
        String phone = "";
        if(poi.getPhones() != null && poi.getPhones().size() > 0) {
            phone = poi.getPhones().get(0).getNumber();
        }

        // Argument order must match the placeholders in share_poi_formatted: name, period,
        // address, phone line, description, link.
        String message = String.format(
                shareManager.getString(it.seat.tuttocitta.R.string.share_poi_formatted),
                poi.getName(),
                period,
                address,
                shareManager.getFragment().getString(it.seat.tuttocitta.R.string.detail_tel_formatted, phone),
                descr,
                poilink
        );

        String spottone = Utility.getStoreLink(shareManager.getContext());
        // Coord takes longitude first, then latitude; because a Coord is always built here, POI
        // shares always request a map image.
        shareMap(poi.getName(), message + "\n\n" + spottone, new Coord(poi.getLon(), poi.getLat()));
    }

    @Override
    public void sharePoi(Location item) {
        String comune = item.getCity();
        String toponimo = item.getAddress();
        String address= GeoUtils.getFullAddress(shareManager.getContext(), comune, toponimo);

        // The location text uses the same format resource as the Twitter delegate, and the full
        // address also serves as the subject.
        String message = shareManager.getFragment().getString(it.seat.tuttocitta.R.string.share_twitter_location_hash,
                address,
                MsiteUtils.getDetailUrl(item));

        String spottone = Utility.getStoreLink(shareManager.getContext());
        shareMap(address, message + "\n\n" + spottone, item.getPosition());

    }

    /**
     * Left empty: this delegate forwards no result to the manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
    //endregion

    //region protected methods
    void startActivityForResult(Intent intent) {
        // Request code 0 is the code ShareManagerImpl.onActivityResult counts as a share.
        shareManager.getFragment().startActivityForResult(getIntentChooser(intent), 0);
    }

    void shareMap(final String title, final String message, final Coord coord) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        // A null coordinate skips the image download and sends text only.
        if(coord != null) {
            shareManager.startProgress(shareManager.getString(it.seat.tuttocitta.R.string.share_message_loading));

            // Locale.US keeps a dot as decimal separator; under an Italian locale 12.5 would print
            // as 12,500000 and break the query. The same lon/lat pair fills both cx/cy and cs.
            String linkMap = String.format(Locale.US,
                    "http://staticmap.example/staticmap.php?cx=%f&cy=%f&xpix=550&ypix=450&cs=%f+%f+61&zmin=0.6&sito=android",
                    coord.getLon(), coord.getLat(), coord.getLon(), coord.getLat()
            );

            // The listener runs after the download, and each of its outcomes dismisses the
            // progress started above.
            NetworkService.getInstance().addImage(linkMap, new ImageListener() {
                @Override
                public void onSuccess(Bitmap image, boolean isCached) {
                    // The image type is set only once the bitmap has arrived; the failure paths
                    // start no share.
                    intent.setType("image/png");
                    File image_file = null;
                    try {
                        // getContext() returns null once the fragment is detached, so the check
                        // avoids a crash after the user has left.
                        File externalCacheDir = shareManager.getContext() == null ? null : shareManager.getContext().getExternalCacheDir();
                        // Without a usable external cache dir, or once the fragment has been left,
                        // no share starts, but the progress is still dismissed in finally.
                        if (externalCacheDir != null && externalCacheDir.exists()) {
                            image_file = getImageFile(image, externalCacheDir);
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image_file));
                            startActivityForResult(intent);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        shareManager.dismissProgress();
                    }
                }

                @Override
                public void onException(Exception e) {
                    // On failure no share starts; only the progress is dismissed.
                    super.onException(e);
                    shareManager.dismissProgress();
                }

                @Override
                public void onHttpError(int statusCode) {
                    super.onHttpError(statusCode);
                    shareManager.dismissProgress();
                }
            });
        } else {
            intent.setType("text/plain");
            startActivityForResult(intent);
        }
    }

    private File getImageFile(Bitmap image, File externalCacheDir) throws IOException {
        // One fixed file name is reused, so each share overwrites the previous image.
        File f = new File(externalCacheDir.getPath() + "/sharedImage.png");
        if (f.exists()) {
            f.delete();
        }

        f.createNewFile();
        // Marks the file for deletion only when the VM exits normally.
        f.deleteOnExit();
        FileOutputStream fo = new FileOutputStream(f);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The whole PNG is first buffered in memory; the quality value of 100 is ignored for the
        // lossless PNG format.
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // The stream is closed also when the write fails.
        try {
            fo.write(stream.toByteArray());
        } finally {
            fo.close();
        }
        return f;
    }

    Intent getShareAppIntent(String subject, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }

    protected Intent getIntentChooser(Intent intent) {
        // Builds the chooser through Utility with the Facebook and Twitter package names and a
        // false flag; TwitterSocialDelegate passes only Twitter with true.
        return Utility.generateCustomChooserIntent(shareManager.getContext(), intent, new String[] {"com.facebook.katana", "com.twitter.android"}, false);
    }
    //endregion
}
