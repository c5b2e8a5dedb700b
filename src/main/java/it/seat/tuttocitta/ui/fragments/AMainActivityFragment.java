/*
 * Base for fragments that call initNavigationActionBar with false each time they start, after
 * BaseFragment's own onStart.
 */
package it.seat.tuttocitta.ui.fragments;

import it.seat.tuttocitta.ui.general.BaseFragment;

public abstract class AMainActivityFragment extends BaseFragment
{

    @Override
    public void onStart()
    {
        super.onStart();
        initNavigationActionBar(false);
    }



}
