/*
 * Base fragment that behaves differently on phones and tablets; it decides once in onCreate which
 * kind of device it is on. The activity's back button is shown only while the fragment manager has
 * back stack entries, and it is rechecked on every back stack change. On a tablet, startActivity
 * with a fragment class extra swaps the activity's fragment panel content instead of launching an
 * activity, and adds that swap to the back stack. finish and startProgress cast the host to
 * BaseFragmentActivity, so fragments must live in one.
 */
package it.seat.tuttocitta.ui.general;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import it.seat.model.adapter.wrapper.FragmentIntent;
import it.seat.tuttocitta.R;
import it.seat.utils.Ln;
import it.seat.utils.Utility;
import it.seat.widget.TintableImageButton;

public class BaseFragment extends Fragment {

    /**
     * Set in onCreate from Utility.isTablet, and false before that.
     */
    private boolean isTablet = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getActivity() is already attached when onCreate runs, so the device check can be made
        // here.
        this.isTablet = Utility.isTablet(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs once now for the current state; the listener below reruns it on each back stack
        // change, and another listener is registered every time onActivityCreated runs.
        checkSetBackButtonVisibilty();
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                checkSetBackButtonVisibilty();

            }
        });
    }

    private void checkSetBackButtonVisibilty() {
        // The listener can fire when this fragment has no activity, and getActivity() then returns
        // null.
        if (getActivity() != null) {
            ImageButton btn = (ImageButton) getActivity().findViewById(it.seat.tuttocitta.R.id.fragment_back);
            if (btn != null) {
                // Zero entries hide the button (GONE); one or more show it.
                btn.setVisibility(getFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);
            }

        }
    }

    /**
     * isTrovaQui selects one of two resource sets for the panel background and close button.
     * Nothing changes if the layout has no panel, but if the panel exists the exit button is
     * expected too.
     */
    public void initNavigationActionBar(boolean isTrovaQui) {
        RelativeLayout linearPanel = (RelativeLayout) getActivity().findViewById(it.seat.tuttocitta.R.id.fragment_linear_panel);
        if (linearPanel != null) {
            TintableImageButton fragmentCancel = (TintableImageButton) getActivity().findViewById(it.seat.tuttocitta.R.id.fragment_exit);
            if (isTrovaQui) {
                linearPanel.setBackgroundResource(it.seat.tuttocitta.R.drawable.ab_bottom_solid_trovaqui);

                fragmentCancel.setImageResource(it.seat.tuttocitta.R.drawable.cancel);
                fragmentCancel.setBackgroundResource(it.seat.tuttocitta.R.drawable.ab_bottom_selectable_bg_trovaqui);
                fragmentCancel.setColorFilter(getActivity().getResources().getColorStateList(it.seat.tuttocitta.R.color.btn_close_color_selector_trovaqui));


            } else {
                linearPanel.setBackgroundResource(it.seat.tuttocitta.R.color.Gray_Tc);
                fragmentCancel.setImageResource(it.seat.tuttocitta.R.drawable.cancel_gray);
                fragmentCancel.setBackgroundResource(it.seat.tuttocitta.R.drawable.tc_list_selector_holo_light);
                fragmentCancel.setColorFilter(getActivity().getResources().getColorStateList(it.seat.tuttocitta.R.color.btn_close_color_selector));
            }
        }
    }
    public boolean isTablet() {
        return isTablet;
    }
    /**
     * On tablets, closing means clearing the host's detail panel rather than finishing the whole
     * activity.
     */
    public void finish() {
        if (isTablet()) {
            ((BaseFragmentActivity) getActivity()).removeFragmentDetail();
        } else {
            getActivity().finish();
            Ln.d("finish");
        }

    }
    /**
     * Tablets get a modal progress dialog with the common loading text; phones toggle the action
     * bar's indeterminate spinner.
     */
    public void startProgress(boolean isActive) {
        if (isTablet()) {
            if (isActive && getActivity() != null) {
                ((BaseFragmentActivity) getActivity()).startProgress(getString(it.seat.tuttocitta.R.string.common_loading));
            } else if (getActivity() != null) {
                ((BaseFragmentActivity) getActivity()).dismissProgress();
            }

        } else {
            if (getActivity() != null) {
                ((BaseFragmentActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(isActive);
            }
        }
    }
    @Override
    public void startActivity(Intent intent) {

        // The panel route is used only on tablets and only for intents carrying a fragment class;
        // every other intent is started normally. This check calls Utility.isTablet again instead
        // of using the cached field.
        if (Utility.isTablet(getActivity()) && intent != null && intent.getExtras() != null && intent.getExtras().getSerializable("extra_fragment_class") != null) {

            if (intent != null && intent.getExtras() != null) {
                Bundle extra = intent.getExtras();
                if (extra.getSerializable("extra_fragment_class") != null) {
                    try {
                        FragmentManager manager = getActivity().getSupportFragmentManager();
                        FragmentTransaction t = manager.beginTransaction();
                        FragmentIntent fragIntent = (FragmentIntent) extra.getSerializable("extra_fragment_class");
                        // newInstance needs an accessible no-arg constructor. If it fails, the
                        // catches below handle the exception, and neither a fragment nor an
                        // activity is shown.
                        BaseFragment fragment = fragIntent.getFragment().newInstance();
                        // The whole extras bundle becomes the new fragment's arguments, so it
                        // reads the same keys the caller set, e.g. extra_weather_forecast.
                        fragment.setArguments(extra);
                        // The random number's digits serve as both tag and back stack name, e.g.
                        // 0.73125 becomes "73125".
                        String uId = String.valueOf(Math.random()).replace("0.","");
                        // Replacing and adding to the back stack lets Back restore the previous
                        // panel fragment.
                        t.replace(it.seat.tuttocitta.R.id.fragment_panel, fragment, uId);
                        t.addToBackStack(uId);
                        t.commit();
                        // Runs the transaction now so the new fragment is in place when this
                        // returns, then shows the panel in case it was hidden.
                        getFragmentManager().executePendingTransactions();
                        // Looked up after the transaction has run; a layout without this panel is
                        // left as it is.
                        RelativeLayout panel = (RelativeLayout) getActivity().findViewById(it.seat.tuttocitta.R.id.fragment_linear_panel);
                        if (panel != null) {
                            panel.setVisibility(View.VISIBLE);
                        }

                    } catch (java.lang.InstantiationException e) {
                        Ln.e(e);
                    } catch (IllegalAccessException e) {
                        Ln.e(e);
                    }

                }
            }
            Ln.d("startActivity baseFragment");
        } else {
            super.startActivity(intent);
        }
    }
}
