/*
 * Turns a tapped share-dialog row into a delegate. The row index becomes a provider id through an
 * integer resource array, and the id picks Facebook (0), Twitter (1) or the generic intent share
 * (2).
 */
package it.seat.utils.social;

import android.support.v4.app.Fragment;

import it.seat.tuttocitta.R;

class SocialFactory {
    static SocialDelegate getSocial(int shareProvider, final ShareManagerImpl shareManager) {
        SocialDelegate delegate;
        switch (shareProvider) {
            case 0 :
                delegate = new FacebookSocialDelegate(shareManager);
                break;
            case 1 :
                delegate = new TwitterSocialDelegate(shareManager);
                break;
            case 2 :
                delegate = new IntentSocialDelegate(shareManager);
                break;
            default:
                // Any other id, for example a wrong value in the resource array, throws when the
                // row is tapped.
                throw new RuntimeException(String.format("Usupported social type: %d", shareProvider));
        }
        return delegate;
    }

    static int getShareProviders() {
        return R.array.share_alternatives;
    }

    static int getShareProviderId(final Fragment fragment, int i) {
        final int[] indexArray = fragment.getResources().getIntArray(R.array.share_alternatives_to_constant);
        // An index past the end of the array throws ArrayIndexOutOfBoundsException.
        return indexArray[i];
    }
}
