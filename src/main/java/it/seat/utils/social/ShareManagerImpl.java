/*
 * Coordinates sharing for one fragment. Each share call shows an alert dialog listing the share
 * alternatives, maps the tapped row to a provider id through SocialFactory, and hands the item to
 * a newly built delegate. Delegates call back here for strings, context, fragment and progress.
 * They report results through onActivityResult, which logs an OK or KO share statistic for request
 * code 0. Progress calls go to the fragment when it implements FragmentWithProgress, otherwise to
 * a no-op.
 */
package it.seat.utils.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;

import it.seat.model.js.Location;
import it.seat.model.ppg.POIResult;
import it.seat.tuttocitta.R;
import it.seat.utils.Statistics;

class ShareManagerImpl implements ShareContract.FragmentWithProgress, ShareContract.ShareManager {
    protected final Fragment fragment;
    /**
     * Chosen once in the constructor and never null, so progress calls need no checks.
     */
    private final ShareContract.FragmentWithProgress fragmentWithProgress;

    //region constructor
    ShareManagerImpl(final Fragment fragment) {
        this.fragment = fragment;
        if(fragment instanceof ShareContract.FragmentWithProgress) {
            fragmentWithProgress = (ShareContract.FragmentWithProgress) fragment;
        } else {
            fragmentWithProgress = new SimpleFragmentWithProgress();
        }
    }
    //endregion

    //region ShareManager impl
    @Override
    public void shareApp() {
        // Lists R.array.share_alternatives directly, the same array that getShareProviders returns
        // for the POI dialogs.
        new AlertDialog.Builder(fragment.getContext())
            .setTitle(R.string.share_title)
            .setItems(R.array.share_alternatives, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The row index is translated through share_alternatives_to_constant, so both
                    // arrays must keep the same length and order.
                    int shareProvider = SocialFactory.getShareProviderId(fragment, i);

                    // A fresh delegate for each tap; passing this manager lets it call back for
                    // strings, progress and results.
                    SocialDelegate s = SocialFactory.getSocial(shareProvider, ShareManagerImpl.this);
                    s.shareApp();
                }
            })
            .show();
    }

    @Override
    public void sharePoi(final Location item) {
        new AlertDialog.Builder(fragment.getContext())
            .setTitle(R.string.share_title)
            .setItems(SocialFactory.getShareProviders(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    int shareProvider = SocialFactory.getShareProviderId(fragment, i);

                    SocialDelegate s = SocialFactory.getSocial(shareProvider, ShareManagerImpl.this);
                    s.sharePoi(item);
                }
            })
            .show();
    }

    @Override
    public void sharePoi(final POIResult item) {
        new AlertDialog.Builder(fragment.getContext())
            .setTitle(R.string.share_title)
            .setItems(SocialFactory.getShareProviders(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    int shareProvider = SocialFactory.getShareProviderId(fragment, i);

                    SocialDelegate s = SocialFactory.getSocial(shareProvider, ShareManagerImpl.this);
                    s.sharePoi(item);
                }
            })
            .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other request code is ignored.
        switch (requestCode) {
            //from app share intent
            case 0 : {
                // Anything other than RESULT_OK, such as the RESULT_CANCELED sent for a Facebook
                // cancel or error, is logged as KO.
                if(resultCode == Activity.RESULT_OK) {
                    Statistics.getInstance().sendStatCondividi("OK");
                } else {
                    Statistics.getInstance().sendStatCondividi("KO");
                }
                break;
            }
        }
    }

    @Override
    public void startProgress(String message) {
        fragmentWithProgress.startProgress(message);
    }

    @Override
    public void dismissProgress() {
        fragmentWithProgress.dismissProgress();
    }

    /**
     * Resolves through the fragment, so it needs the fragment to be attached when called.
     */
    String getString(int stringRes) {
        return fragment.getString(stringRes);
    }
    //endregion

    //region package methods
    Context getContext() {
        return fragment.getContext();
    }

    Fragment getFragment() {
        return fragment;
    }
    //endregion
}
