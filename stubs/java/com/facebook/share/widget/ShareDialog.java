// Stand-in for the Facebook SDK (com.facebook.share.widget.ShareDialog): shows nothing and keeps the last content handed over.
package com.facebook.share.widget;

import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    /** The content of the last show call, so a test can see what was handed over. */
    public static ShareLinkContent lastShown;

    public ShareDialog(Fragment fragment) {
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<?> callback) {
    }

    public void show(ShareLinkContent content) {
        lastShown = content;
    }
}
