package it.seat.utils;

import android.content.Context;

/**
 * Counts the app's started activities, to tell a return from the background from a move between
 * the app's own screens.
 */
public class ActivityHelper {

    private static ActivityHelper sInstance;

    private int mStarted = 0;

    private ActivityHelper() {
    }

    /**
     * Called by every activity; only the first call creates the helper.
     */
    public static synchronized void onCreate(Context context) {
        if (sInstance == null) {
            sInstance = new ActivityHelper();
        }
    }

    public static synchronized ActivityHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityHelper();
        }
        return sInstance;
    }

    public void onStart() {
        mStarted++;
    }

    public void onStop() {
        if (mStarted > 0) {
            mStarted--;
        }
    }

    /**
     * True when no activity of the app is started. Called from onRestart, before onStart: going
     * back inside the app restarts the previous activity while the next one is still started.
     */
    public boolean isComingFromBackground() {
        return mStarted == 0;
    }
}
