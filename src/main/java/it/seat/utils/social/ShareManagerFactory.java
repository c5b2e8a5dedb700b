/*
 * Public entry point that wraps a fragment in the package-private share manager.
 */
package it.seat.utils.social;

import android.support.v4.app.Fragment;

public class ShareManagerFactory {
    public static ShareContract.ShareManager create(Fragment ctx) {
        return new ShareManagerImpl(ctx);
    }
}
