/*
 * Gates Facebook SDK setup behind the has_facebook boolean resource: both static methods read that
 * flag from the application's resources and only then initialize the SDK or log app activation.
 */
package it.seat.utils.social;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import it.seat.tuttocitta.R;

public class FacebookDelegate {
    public static void sdkInitialize(Application appContext) {
        if(appContext.getResources().getBoolean(R.bool.has_facebook)) {
            FacebookSdk.sdkInitialize(appContext);
        }
    }

    public static void activateApp(Application appContext) {
        if(appContext.getResources().getBoolean(R.bool.has_facebook)) {
            AppEventsLogger.activateApp(appContext);
        }
    }
}
