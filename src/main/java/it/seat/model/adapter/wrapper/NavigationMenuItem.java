/*
 * Holds one navigation menu entry: id, text, off and on icon resources, and a mutable on flag that
 * starts false; toString returns the text.
 */
package it.seat.model.adapter.wrapper;

public class NavigationMenuItem {

	String mText;
	int mResource;
	int mId;
	int mResourceOn;
	private boolean on = false; 

	/**
	 * With this constructor mResourceOn stays 0, so getIconOn returns 0.
	 */
	public NavigationMenuItem(int id, String text, int res) {
		mText = text;
		mResource = res;
		mId = id;
	}

	/**
	 * The on icon comes before the off icon here, while mResource holds the off icon that getIcon
	 * returns.
	 */
	public NavigationMenuItem(int id, String name, int resOn, int resOff) {
		mText = name;
		mResource = resOff;
		mResourceOn = resOn;
		mId = id;
	}

	public String getText() {
		return mText;
	}

	public int getIcon() {
		return mResource;
	}

	public int getIconOn() {
		return mResourceOn;
	}

	@Override
	public String toString() {
		return getText();
	}

	public int getId() {
		return mId;
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		this.on = on;
	}
}
