/*
 * Keeps an ordered list of titled fragment tabs for a ViewPager. Tabs are added or cleared through
 * this adapter, and each change calls notifyDataSetChanged. Because getItemPosition always answers
 * POSITION_NONE, the pager rebuilds every page from the current list on each change.
 */
package it.seat.model.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;

import it.seat.events.Watched;
import it.seat.model.adapter.wrapper.TabItem;
import it.seat.tuttocitta.ui.general.BaseFragment;
import it.seat.tuttocitta.ui.general.BaseObservableFragment;

import java.util.ArrayList;
import java.util.List;

public class BaseFragmentPagerAdapter extends FragmentStatePagerAdapter {

	protected List<TabItem> mFragments = new ArrayList<TabItem>();
	private FragmentManager mFragmentManager;

	public BaseFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
		mFragmentManager = fm;
	}

	public List<TabItem> getFragments() {
		return mFragments;
	}

	public boolean addTab(TabItem tab) {
		boolean ret = false;
		// Duplicates are judged by TabItem.equals; a rejected tab returns false and triggers no
		// refresh.
		if (mFragments != null && !mFragments.contains(tab)) {
			mFragments.add(tab);
			this.notifyDataSetChanged();
			ret = true;
		}
		return ret;
	}

	public void resetTab() {
		// All fragments are removed in one transaction, and those that are BaseObservableFragment
		// are also unregistered from Watched so they stop receiving events. Committing with state
		// loss allowed lets this run even after the host's state was saved.
		FragmentTransaction t = mFragmentManager.beginTransaction();
		for (TabItem frag : mFragments) {
			t.remove(frag.getFragment());
			if (frag.getFragment() instanceof BaseObservableFragment) {
				Watched.getInstance().deleteObserver((BaseObservableFragment) frag.getFragment());
			}
		}
		mFragments.clear();
		notifyDataSetChanged();
		t.commitAllowingStateLoss();
	}

	public void addTab(BaseFragment frag, String title) {
		addTab(new TabItem(title, frag));
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public void setPageTitle(String title, int position) {
		mFragments.get(position).setText(title);
	}

	// Returns the page title for the top indicator
	@Override
	public CharSequence getPageTitle(int position) {
		return mFragments.get(position).getText();
	}

	// Returns the fragment shown at the given page
	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position).getFragment();
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

}
