package it.seat.tuttocitta.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import it.seat.tuttocitta.ui.general.BaseFragment;
import it.seat.widget.MapWebView;

/**
 * In-app web page. The URL comes from the arguments under EXTRA_URL (see
 * Utility.getWebViewIntent); links opened from the page load in the same view.
 */
public class ExternalSiteFragment extends BaseFragment {
    public static final String EXTRA_URL = "extra_url";

    private MapWebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new MapWebView(getActivity());
        // With a WebViewClient set, followed links load in this view instead of a browser.
        mWebView.setWebViewClient(new WebViewClient());
        return mWebView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are the activity's extras and may be null; without a URL the page stays blank.
        Bundle extra = getArguments();
        if (extra != null && extra.getString(EXTRA_URL) != null) {
            mWebView.loadUrl(extra.getString(EXTRA_URL));
        }
    }
}
