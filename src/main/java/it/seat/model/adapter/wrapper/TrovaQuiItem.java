/*
 * A search category that keeps its id and name through Item, plus icons, a colour, a point type,
 * statistics info, an optional parent and children kept in insertion order. Children are made by
 * addChild through the parent constructor, which copies the parent's icons and point type and
 * reuses its statistics tab with the child's own tag. The search period is a pair of Calendars,
 * set by the setters or reset by resetDates and resetDatesToInterval. Equality compares id, text
 * and the two dates.
 */
package it.seat.model.adapter.wrapper;

import android.content.Context;
import android.text.TextUtils;

import it.seat.map.interfaces.enums.PointType;
import it.seat.utils.DateUtils;
import it.seat.utils.Statistics;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class TrovaQuiItem extends Item {


	private static final long serialVersionUID = -7753859498667782674L;

	/**
	 * Null until the first addChild; hasChildren checks for this.
	 */
	private Map<String, TrovaQuiItem> children;

	private int mIconOn, mIconOff;

	private TrovaQuiItem mParent;

	private int mOptionalColor;
	private PointType mPointType;

	private boolean mIsEvent = false;

	private Statistics.TqStatInfo mStatInfo;

	/**
	 * Point type defaults to POI_TQ, mIsEvent stays false and both dates stay null.
	 */
	public TrovaQuiItem(String id, String name, int resOn, int resOff, Statistics.TqStatInfo statInfo) {
		super(id, name);
		this.mPointType = PointType.POI_TQ;
		this.mIconOn = resOn;
		this.mIconOff = resOff;
		this.mStatInfo = statInfo;
	}

	/**
	 * The parent and its statistics info must be non-null. Because this chains to the
	 * seven-argument constructor, every child is marked as an event and gets today as both dates.
	 */
	public TrovaQuiItem(TrovaQuiItem parent, String id, String name, int optionalColor, String statTag) {
		this(id, name, parent.getIconOn(), parent.getIconOff(), optionalColor, parent.getPointType(), new Statistics.TqStatInfo(parent.getStatInfo().getTqStatTab(), statTag));
		this.mParent = parent;

	}

	/**
	 * Sets mIsEvent to true and both dates to the current time through resetDates.
	 */
	public TrovaQuiItem(String id, String name, int iconOn, int iconOff, int optionalColor, PointType pt, Statistics.TqStatInfo statInfo) {
		this(id, name, iconOn, iconOff, statInfo);
		this.mIconOn = iconOn;
		this.mIconOff = iconOff;
		this.mOptionalColor = optionalColor;
		this.mPointType = pt;
		this.mIsEvent = true;
		resetDates();
	}

	public int getIconOn() {
		return mIconOn;
	}

	public int getIconOff() {
		return mIconOff;
	}

	public int getOptionalColorRes() {
		return mOptionalColor;
	}

	public PointType getPointType() {
		return mPointType;
	}

	public void setIsEvent(boolean isEvent) {
		this.mIsEvent = isEvent;
	}

	public boolean isEvent() {
		return mIsEvent;
	}

	// Date range of the search period
	private Calendar mWhenFrom;
	private Calendar mWhenTo;



	/**
	 * Stores the caller's Calendar itself, so later changes to it by the caller show here too.
	 */
	public void setWhenFrom(Calendar from){
		mWhenFrom = from;
	}

	public void setWhenTo(Calendar to){
		mWhenTo = to;
	}

	public Calendar getWhenFrom(){
		return mWhenFrom;
	}

	public Calendar getWhenTo(){
		return mWhenTo;
	}

	/**
	 * A null date on the other item matches any date here. For example, two items with equal id
	 * and text match whenever c's whenTo is null, whatever this item's whenTo is.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o){
			return true;
		}
		else if(!(o instanceof TrovaQuiItem)){
			return false;
		}
		else {
			TrovaQuiItem c = (TrovaQuiItem)o;
			if(this.getId().equals(c.getId()) && TextUtils.equals(c.getText(),this.getText()) 
					&& ((this.getWhenTo() != null && this.getWhenTo().equals(c.getWhenTo())) ||  c.getWhenTo() == null) 
					&& ((this.getWhenFrom() != null && this.getWhenFrom().equals(c.getWhenFrom())) ||  c.getWhenFrom() == null)		
			){

				return true;
			}
			else {
				return false;
			}
		}
	}

	public Map<String, TrovaQuiItem> getChildren() {
		return children;
	}

	public boolean hasChildren(){
		return children != null && !children.isEmpty();
	}

	public void addChild(String childId, String text, String statTag) {
		addChild(childId, text, getOptionalColorRes(), statTag);
	}

	/**
	 * Keys are lower-cased, so ids "Bar" and "bar" share one entry and the later put replaces the
	 * earlier child.
	 */
	public void addChild(String childId, String text, int optionalColor, String statTag) {
		if (children == null) {
			children = new LinkedHashMap<String, TrovaQuiItem>();
		}
		children.put(childId.toLowerCase(), new TrovaQuiItem(TrovaQuiItem.this, childId, text, optionalColor, statTag));
	}

	public String getPeriod(Context c) {
		return DateUtils.getFormattedPeriod(c, getWhenFrom(), getWhenTo());
	}

	public TrovaQuiItem getParent() {
		return mParent;
	}

	public void setOptionalColor(int optionalColor) {
		this.mOptionalColor = optionalColor;
	}

	public Statistics.TqStatInfo getStatInfo() {
		return mStatInfo;
	}

	/**
	 * Adding 13 days to today makes a 14-day span that counts today.
	 */
	public void resetDatesToInterval() {
		resetDates();
		// two-week period, today included
		mWhenTo.add(Calendar.DAY_OF_MONTH, 13);
	}
	
	/**
	 * Two separate instances, so adding days to mWhenTo leaves mWhenFrom unchanged.
	 */
	public void resetDates(){
		mWhenFrom = Calendar.getInstance();
		mWhenTo = Calendar.getInstance();
	}


}
