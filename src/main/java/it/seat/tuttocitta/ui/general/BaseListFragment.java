/*
 * Builds the view in code: a FrameLayout holding a centered ProgressBar and a full-size ListView,
 * which subclasses fill through getListView. setListShown swaps which of the two is visible; it
 * relies on onCreateView having run, as both fields are set only there.
 */
package it.seat.tuttocitta.ui.general;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * BaseFragment showing a list, with a progress spinner in its place while the list is hidden.
 */
public class BaseListFragment extends BaseFragment {
    private ListView mListView;
    private ProgressBar mProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        mProgress = new ProgressBar(getActivity());
        // Hidden at first, so the list shows until setListShown(false, ...) is called.
        mProgress.setVisibility(View.GONE);
        view.addView(mProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mListView = new ListView(getActivity());
        // Gives the list the standard android.R.id.list id, so findViewById with that id finds it.
        mListView.setId(android.R.id.list);
        view.addView(mListView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public ListView getListView() {
        return mListView;
    }

    /**
     * Shows the list, or the spinner in its place; with animate the two cross-fade.
     */
    public void setListShown(boolean shown, boolean animate) {
        // With shown true the spinner fades out and the list fades in; with false the reverse.
        if (animate) {
            mProgress.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    shown ? android.R.anim.fade_out : android.R.anim.fade_in));
            mListView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    shown ? android.R.anim.fade_in : android.R.anim.fade_out));
        }
        mProgress.setVisibility(shown ? View.GONE : View.VISIBLE);
        mListView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }
}
