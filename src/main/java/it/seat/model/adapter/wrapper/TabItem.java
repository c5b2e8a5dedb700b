/*
 * Describes a tab by its label, its off, on and landscape icon resources, and either a fragment
 * class or a ready fragment instance.
 */
package it.seat.model.adapter.wrapper;

import it.seat.tuttocitta.ui.general.BaseFragment;

public class TabItem {

	String mText;
	int mResourceOff;
	int mResourceOn;
	int mResourceLand;
	private Class mFragmentClass;
	BaseFragment mFragment;

	/**
	 * Sets the icons and the fragment class but leaves mFragment null, so getFragment returns
	 * null.
	 */
	public TabItem(String name, int res_off, int res_on, int res_land,
			Class fragmentClass) {
		this.mText = name;
		this.mResourceOff = res_off;
		this.mResourceOn = res_on;
		this.mResourceLand = res_land;
		this.mFragmentClass = fragmentClass;
	}

	/**
	 * Sets only the text and the instance: the icons are 0 and getFragmentClass returns null.
	 */
	public TabItem(String name, BaseFragment fragment) {
		mText = name;
		mFragment = fragment;
	}

	public BaseFragment getFragment() {
		return mFragment;
	}

	public void setText(String name) {
		this.mText = name;
	}

	public String getText() {
		return mText;
	}

	public int getIconOff() {
		return mResourceOff;
	}

	public int getIconOn() {
		return mResourceOn;
	}

	public int getIconLand() {
		return mResourceLand;
	}

	@Override
	public String toString() {
		return getText();
	}

	public Class getFragmentClass() {
		return mFragmentClass;
	}

}
