// Stand-in for the Crashlytics NDK kit (com.crashlytics.android.ndk.CrashlyticsNdk): does nothing.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
