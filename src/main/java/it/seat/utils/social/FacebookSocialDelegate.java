/*
 * Shares the app or a point of interest through the Facebook SDK's link-sharing dialog, building a
 * ShareLinkContent from a title, description and link. Every share path ends in
 * shareLinkOnFacebook. Only the app share registers this object as the dialog callback. The
 * callback methods and onActivityResult report back to the owning ShareManagerImpl with request
 * code 0, where success becomes RESULT_OK and cancel or error becomes RESULT_CANCELED.
 */
package it.seat.utils.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import it.seat.model.js.Location;
import it.seat.model.ppg.IEvent;
import it.seat.model.ppg.POIResult;
import it.seat.model.ppg.PPGPOIResult;
import it.seat.tuttocitta.R;
import it.seat.utils.MsiteUtils;
import it.seat.utils.Utility;

class FacebookSocialDelegate implements FacebookCallback<Object>, SocialDelegate {
    private final ShareManagerImpl shareManager;
    private final CallbackManager fbCallbackManager;

    //region constructor
    FacebookSocialDelegate(final ShareManagerImpl shareManager) {
        // One callback manager per delegate instance, used only when shareLinkOnFacebook registers
        // the dialog callback.
        this.fbCallbackManager = CallbackManager.Factory.create();
        this.shareManager = shareManager;
    }
    //endregion

    //region SocialDelegate impl
    @Override
    public void shareApp() {
        String title = shareManager.getString(R.string.share_application_subject);
        String link = Utility.getStoreLink(shareManager.getContext());
        // The text is share_application_text with the same store link substituted that is also
        // passed as the content URL.
        String text = String.format(shareManager.getFragment().getString(R.string.share_application_text), Utility.getStoreLink(shareManager.getContext()));
        this.shareLinkOnFacebook(title, text, Uri.parse(link), true);
    }

    @Override
    public void sharePoi(POIResult item) {
        // Items of neither type are ignored; an item implementing both is shared as an event
        // because that check runs first.
        if(item instanceof IEvent)
            this.sharePoi((IEvent) item);
        else if(item instanceof PPGPOIResult)
            this.sharePoi((PPGPOIResult) item);
    }

    @Override
    public void sharePoi(Location item) {
        Uri link = MsiteUtils.getDetailUrl(item);
        // Location shares carry only the detail URL, with no title or description, and register no
        // result callback.
        this.shareLinkOnFacebook(null, null, link, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reports RESULT_OK with request code 0 whatever codes and data come in.
        shareManager.onActivityResult(0, Activity.RESULT_OK, null);
    }
    //endregion

    //region FacebookCallback impl
    @Override
    public void onSuccess(Object result) {
        shareManager.onActivityResult(0, Activity.RESULT_OK, null);
    }

    @Override
    public void onCancel() {
        shareManager.onActivityResult(0, Activity.RESULT_CANCELED, null);
    }

    @Override
    public void onError(FacebookException error) {
        // An error is counted the same as a cancel.
        shareManager.onActivityResult(0, Activity.RESULT_CANCELED, null);
    }
    //endregion

    //region private methods
    private void sharePoi(PPGPOIResult ppgpoiResult) {
        Uri link = Uri.parse(ppgpoiResult.getUrlDetail());
        this.shareLinkOnFacebook(ppgpoiResult.getName(), ppgpoiResult.getDescription(), link, false);
    }

    private void sharePoi(IEvent iEvent) {
        Uri link = MsiteUtils.getDetailUrl(iEvent);
        this.shareLinkOnFacebook(iEvent.getName(), iEvent.getDescription(), link, false);
    }

    private void shareLinkOnFacebook(String title, String descr, final Uri link, boolean listenToResult) {
        // When the SDK says link content can't be shown, nothing happens and no result is
        // reported.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            final ShareDialog shareDialog = new ShareDialog(shareManager.getFragment());
            // Only with listenToResult does the outcome reach onSuccess, onCancel or onError; POI
            // and location shares pass false, so they report nothing.
            if(listenToResult) {
                shareDialog.registerCallback(fbCallbackManager, this);
            }

            final ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(descr)
                    .setContentUrl(link)
                    .build();
            shareDialog.show(linkContent);
        }
    }
    //endregion
}
