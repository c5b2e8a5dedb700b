/*
 * Declares the share entry points with result handling, and the progress hooks a fragment may
 * implement so shares that load an image can show progress.
 */
package it.seat.utils.social;

import android.content.Intent;

import it.seat.model.js.Location;
import it.seat.model.ppg.POIResult;

public interface ShareContract {
    public interface ShareManager {
        void shareApp();
        void sharePoi(Location item);
        void sharePoi(POIResult item);
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
    public interface FragmentWithProgress {
        void startProgress(String message);
        void dismissProgress();
    }
}
