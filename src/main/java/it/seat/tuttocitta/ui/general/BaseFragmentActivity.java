/*
 * Base activity that on tablets hosts fragments in a detail panel and otherwise acts as a plain
 * ActionBarActivity. It creates the GPS and compass managers, turns GPS updates on in onResume and
 * off in onPause, and forwards lifecycle events to ActivityHelper and Statistics. On tablets,
 * startActivity intercepts intents carrying a fragment class and shows that fragment in the panel,
 * either stacked over the current one or replacing it; removeFragmentDetail hides the panel and
 * empties it. A single ProgressDialogFragment tagged "progressdialog" is shared by startProgress,
 * dismissProgress and getProgress, and the tag lets it be found again after re-creation.
 */
package it.seat.tuttocitta.ui.general;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import it.seat.model.adapter.wrapper.FragmentIntent;
import it.seat.sensor.CompassManager;
import it.seat.sensor.GpsManager;
import it.seat.tuttocitta.R;
import it.seat.utils.ActivityHelper;
import it.seat.utils.Ln;
import it.seat.utils.Statistics;
import it.seat.utils.Utility;

public class BaseFragmentActivity extends ActionBarActivity {
    private static final String TAG = BaseFragmentActivity.class.getSimpleName();
    /**
     * Cached progress dialog; it may be null, and getProgress fills it from the fragment manager
     * when it is.
     */
    private ProgressDialogFragment mDialog;
    /**
     * True from onResume until onPause.
     */
    private boolean isVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.onCreate(this.getApplicationContext());

        GpsManager.getInstance(this);
        CompassManager.getInstance(this);
        // Picks up a progress dialog the fragment manager restored under its tag after
        // re-creation.
        getProgress();

    }

    @Override
    public void setContentView(int layoutResID) {
        // A window feature must be requested before content is set, so it is done here before
        // super. It is what lets BaseFragment show the indeterminate spinner on phones.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.setContentView(layoutResID);
        setupDefaultActionBar();
    }

    public void setupDefaultActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setIcon(it.seat.tuttocitta.R.mipmap.ic_launcher);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The spinner starts hidden once creation finishes.
        setSupportProgressBarIndeterminateVisibility(false);
    }

    /**
     * When a dialog is already visible nothing changes. Otherwise any stale dialog is removed and
     * a new one is shown in the same transaction.
     */
    public void startProgress(String message) {
        mDialog = getProgress();
        if (mDialog == null || !mDialog.isVisible()) {
            Ln.d("startProgress");

            if (mDialog != null && mDialog.isVisible()) {
                ((ProgressDialog) mDialog.getDialog()).setMessage(message);
            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (mDialog != null) {
                    ft.remove(mDialog);
                }
                mDialog = ProgressDialogFragment.newInstance(message);
                mDialog.show(ft, "progressdialog");
            }
        }
    }
    /**
     * dismissAllowingStateLoss still dismisses after state has been saved. Clearing mDialog makes
     * the next getProgress look the dialog up by tag again.
     */
    public void dismissProgress() {
        mDialog = getProgress();
        if (mDialog != null && !mDialog.isDetached()) {
            mDialog.dismissAllowingStateLoss();
        }
        mDialog = null;
    }

    @Override
    public void finish() {
        // Hides the soft keyboard from the focused view before the activity closes.
        if (getCurrentFocus() != null) {
            Utility.hideKeyboard(getCurrentFocus());
        }
        super.finish();
    }

    /**
     * Returns true only when a panel existed and was not GONE. In that case it hides the panel,
     * pops each back stack entry and removes the fragment shown in it.
     */
    public boolean removeFragmentDetail() {
        RelativeLayout panel = (RelativeLayout) findViewById(it.seat.tuttocitta.R.id.fragment_linear_panel);
        if (panel != null && panel.getVisibility() != View.GONE) {
            panel.setVisibility(View.GONE);

            Fragment frag = getSupportFragmentManager().findFragmentById(it.seat.tuttocitta.R.id.fragment_panel);
            if (frag != null) {
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

                // popBackStack is asynchronous, so the count does not drop inside the loop and one
                // pop is queued per entry, e.g. 3 entries queue 3 pops.
                for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                    getSupportFragmentManager().popBackStack();

                }

                // The panel fragment is detached and removed in a single transaction.
                trans.detach(frag).remove(frag).commit();
            }

            return true;
        }

        return false;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        Ln.d(TAG, "onRestart");
        // A start event is sent only when ActivityHelper reports the app is returning from the
        // background.
        if (ActivityHelper.getInstance().isComingFromBackground()) {
            Statistics.getInstance().sendStatStart("0",getIntent());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityHelper.getInstance().onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHelper.getInstance().onStart();
    }
    @Override
    protected void onResume() {
        super.onResume();
        this.isVisible = true;
        // GPS updates run only while the activity is in the foreground.
        GpsManager.getInstance(this).requestUpdate();
        Statistics.getInstance().sendResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        this.isVisible = false;
        GpsManager.getInstance(this).removeUpdate();
        Statistics.getInstance().sendPause(this);

    }
    @Override
    public void startActivity(final Intent intent) {
        // Same gate as BaseFragment.startActivity. If the layout has no panel, nothing is shown
        // and no activity is started.
        if (Utility.isTablet(this) && intent != null && intent.getExtras() != null && intent.getExtras().getSerializable("extra_fragment_class") != null) {
            // runOnUiThread runs the block at once on the UI thread and otherwise posts it there.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (intent.getExtras() != null) {

                        Bundle extra = intent.getExtras();
                        RelativeLayout panel = (RelativeLayout) findViewById(it.seat.tuttocitta.R.id.fragment_linear_panel);

                        if (panel != null && extra.getSerializable("extra_fragment_class") != null) {

                            try {
                                // The default, false, clears the back stack and replaces the panel
                                // content. With true and a visible panel, the new fragment is
                                // added over the hidden current one, so Back restores it. With
                                // true and a hidden panel, it takes the replace path.
                                boolean addToBackStack = extra.getBoolean("extra_fragment_addtobackstack", false);
                                if (!addToBackStack) {
                                    for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                                        getSupportFragmentManager().popBackStack();

                                    }

                                }

                                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                                FragmentIntent fragIntent = (FragmentIntent) extra.getSerializable("extra_fragment_class");
                                BaseFragment fragment = fragIntent.getFragment().newInstance();
                                fragment.setArguments(extra);
                                String uId = String.valueOf(Math.random()).replace("0.","");
                                // fragment currently shown in the detail panel
                                BaseFragment removeFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(it.seat.tuttocitta.R.id.fragment_panel);
                                if (addToBackStack && panel.getVisibility() == RelativeLayout.VISIBLE) {
                                    if (removeFragment != null) {
                                        t.hide(removeFragment);
                                    }
                                    t.add(it.seat.tuttocitta.R.id.fragment_panel, fragment, uId);
                                    t.addToBackStack(uId);
                                } else {
                                    // remove others object
                                    if (removeFragment != null) {

                                        t.remove(removeFragment);
                                    }
                                    t.replace(it.seat.tuttocitta.R.id.fragment_panel, fragment, uId);
                                }
                                t.commit();
                                // Running the transaction now puts the new fragment in place
                                // before the panel becomes visible.
                                getSupportFragmentManager().executePendingTransactions();
                                panel.setVisibility(View.VISIBLE);

                            } catch (java.lang.InstantiationException e) {
                                Ln.e(e);
                            } catch (IllegalAccessException e) {
                                Ln.e(e);
                            }

                        }
                    }
                    // getAction() may be null for intents that name their target class.
                    Ln.d("startActivity slidingActivity %s", intent.getAction());
                }
            });
        } else {
            super.startActivity(intent);
        }
    }
    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Spinner dialog that cannot be cancelled. Its message lives in the arguments, so it survives
     * re-creation.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        private String mMessage;

        private DialogInterface.OnCancelListener mOnCancelListener;

        public ProgressDialogFragment() {
            // Not cancelable, so Back and outside taps do not dismiss it.
            setCancelable(false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mMessage = getArguments().getString("message");
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
            dialog.setMessage(mMessage);
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return dialog;
        }

        /**
         * The message goes into arguments rather than a field, because the framework re-creates
         * the fragment through the no-arg constructor.
         */
        public static ProgressDialogFragment newInstance(String message) {
            ProgressDialogFragment f = new ProgressDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            f.setArguments(args);
            return f;
        }

        public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            mOnCancelListener = onCancelListener;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // The cancel listener is optional and is held only in a field, so it is not kept
            // across re-creation.
            if (mOnCancelListener != null) {
                mOnCancelListener.onCancel(dialog);
            }
        }


    }

    /**
     * When mDialog is null, it is refilled from the fragment manager under the shared tag.
     */
    public ProgressDialogFragment getProgress() {
        if (mDialog == null) {
            mDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progressdialog");
        }

        return mDialog;
    }
}
