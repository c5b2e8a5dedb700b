/*
 * Loads the saved bookmarks in the background as a list of strings, by reading one stored
 * preference value and splitting it on '&'. The loader caches the last delivered list in
 * mBookmarkList, so onStartLoading can hand it straight back and force a fresh load only when
 * there is no cache or the content has changed. onReset cancels any running load and drops the
 * cache. onReleaseResources is the hook each path calls when a list is discarded, and it does
 * nothing here.
 */
package it.seat.model.loadermanager;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import it.seat.utils.SharedPreferenceManager;
import it.seat.utils.SortedArrayList;

import java.util.ArrayList;
import java.util.List;

public class BookmarkLoader extends AsyncTaskLoader<List<String>> {

    final Context mContext;
    List<String> mBookmarkList;

    /* Runs on a worker thread */
    @Override
    public List<String> loadInBackground() {
        String s = SharedPreferenceManager.get(getContext(), "bookmarks", true);
        int i = 0;
        List<String> postList = new SortedArrayList();
        // A null or empty stored value yields an empty list rather than a list with one blank
        // entry, which is what "".split("&") would return.
        if (s != null && !s.isEmpty()) {
            String sarray[] = s.split("&");
            for (String string : sarray) {
                // one bookmark per '&'-separated entry
                postList.add(i++, string);
            }
        }
        return postList;
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(List<String> bookmarkList) {
        if (isReset()) {
            // An async query came in while the loader is reset
            if (bookmarkList != null) {
                onReleaseResources(bookmarkList);
            }
        }
        // The previous list is held until the new one has been delivered, so it is released only
        // after the receiver already has its replacement.
        List<String> oldBookmarkList = mBookmarkList;
        mBookmarkList = bookmarkList;

        if (isStarted()) {
            super.deliverResult(bookmarkList);
        }

        if (oldBookmarkList != null) {
            onReleaseResources(oldBookmarkList);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mBookmarkList != null) {
            deliverResult(mBookmarkList);
        }
        // takeContentChanged also clears the pending change flag, so a change reported while the
        // loader was stopped triggers one reload.
        if (takeContentChanged() || mBookmarkList == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(List<String> bookmarkList) {
        super.onCanceled(bookmarkList);

        onReleaseResources(bookmarkList);
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (mBookmarkList != null) {
            onReleaseResources(mBookmarkList);
            mBookmarkList = null;
        }
    }

    protected void onReleaseResources(List<String> bookmarkList) {
        // Nothing to release
    }

    public BookmarkLoader(Context context) {
        super(context);
        this.mContext = this.getContext();
    }
}
