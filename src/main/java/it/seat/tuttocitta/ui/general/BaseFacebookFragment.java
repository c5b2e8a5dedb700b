package it.seat.tuttocitta.ui.general;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import it.seat.model.js.Location;
import it.seat.model.ppg.POIResult;
import it.seat.utils.social.ShareContract;
import it.seat.utils.social.ShareManagerFactory;

/**
 * Base fragment for screens with share actions. Sharing goes through the share module; its
 * progress is shown with the hosting BaseFragmentActivity's progress dialog.
 */
public class BaseFacebookFragment extends BaseFragment implements ShareContract.FragmentWithProgress {

    private final ShareContract.ShareManager mShareManager = ShareManagerFactory.create(this);

    public void shareApp() {
        mShareManager.shareApp();
    }

    public void sharePoi(POIResult item) {
        mShareManager.sharePoi(item);
    }

    public void sharePoi(Location item) {
        mShareManager.sharePoi(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Share intents are started with request code 0; the share module records their outcome.
        mShareManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void startProgress(String message) {
        ((BaseFragmentActivity) getActivity()).startProgress(message);
    }

    @Override
    public void dismissProgress() {
        // A failed download reports on its worker thread, possibly before the dialog's show has
        // run on the main thread: the dialog is closed there, after it. A fragment already
        // detached from its activity has none to close it in.
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) activity.dismissProgress();
            }
        });
    }
}
