/*
 * Supplies the pages of a tabbed pager whose entries, kept by the base class, give each page a
 * title, an off and on icon and a fragment class. getItem creates a fresh fragment by reflection
 * and hands it a Bundle with the title. For the page chosen through select, the Bundle also
 * carries the searched item and its index. destroyItem removes the page's fragment from the
 * Watched observers before the base class destroys it.
 */
package it.seat.model.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import it.seat.events.Watched;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.tuttocitta.ui.general.BaseObservableFragment;
import it.seat.widget.PagerSlidingTabStrip;

public class TrovaQuiPagerAdapter extends BaseFragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
	/**
	 * -1 matches no page, so until select is called getItem adds no Selection extras.
	 */
	private int mSelectedPosition = -1;
	private int mItemPosition = -1;
	private TrovaQuiItem mSearchedCategory;
	
	public TrovaQuiPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getPageIconResId(int position) {
		return getFragments().get(position).getIconOff();
	}

	@Override
	public int getPageIconSelectedResId(int position) {
		return getFragments().get(position).getIconOn();
	}
	
	/**
	 * Only read in getItem, so it affects pages created after this call. itemPosition is the
	 * item's index in the page's section.
	 */
	public void select(int position, int itemPosition, TrovaQuiItem item) {
		mSelectedPosition = position;
		mItemPosition = itemPosition;
		mSearchedCategory = item;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The stored fragment must be a BaseObservableFragment, or this cast throws.
		Watched.getInstance().deleteObserver((BaseObservableFragment)mFragments.get(position).getFragment());
		super.destroyItem(container, position, object);
	}
	
	@Override
	public Fragment getItem(int position) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("Title", getPageTitle(position).toString());
			// Selection and Position (the item's index in the section) are passed only to the
			// page at the selected position.
			if (position == mSelectedPosition && mSearchedCategory != null) {
				bundle.putSerializable("Selection", mSearchedCategory);
				bundle.putInt("Position", mItemPosition);
			}
			// The fragment class needs an accessible no-argument constructor; if instantiation
			// fails, the stack trace is printed and null is returned.
			BaseObservableFragment fragment = (BaseObservableFragment) mFragments.get(position).getFragmentClass().newInstance();
			fragment.setArguments(bundle);
			return fragment;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
}
