package it.seat.tuttocitta.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import it.seat.events.Watched;
import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.model.adapter.NavigationAdapter;
import it.seat.model.adapter.wrapper.FragmentIntent;
import it.seat.model.adapter.wrapper.NavigationMenuItem;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.InfoActivity;
import it.seat.tuttocitta.ui.fragments.InfoFragment;
import it.seat.tuttocitta.ui.fragments.NavigationFragment;
import it.seat.utils.Ln;
import it.seat.utils.Statistics;
import it.seat.utils.Utility;

import java.util.Observable;
import java.util.Observer;

/**
 * On click listener wrapper. The listener it's more complicated, have a traffic service strictly tied with map.<br>
 * To decouple communication an observer is utilised to make the communication.<br>
 * <ul>
 * <li>DrawerLayout</li>
 * <li>ExpandableListView.OnChildClickListener</li>
 * <li>MenuItem.OnMenuItemClickListener</li>
 * <li>Observer</li>
 * </ul>
 * 
 * 
 * @see Observer
 */
public class OnClickListenerWithObserver implements
														MenuItem.OnMenuItemClickListener,
														ExpandableListView.OnChildClickListener,
														Observer {
	
	/**
	 * Main drawer layout. Closed after every child click.
	 */
	private DrawerLayout mSliding;

	/**
	 * app context. Utilised everywhere.
	 */
	private Context mContext;


	/**
	 * Navigation fragment holding the expandable list and the share action.
	 */
	private NavigationFragment mNavigationFragment;

	/**
	 * Navigation adapter. Used for checking status.
	 */
	private NavigationAdapter adapter;

	/**
	 * Menu adapted for settings.
	 */
	private Menu mMenu;

	/**
	 * Constructor.
	 * 
	 * @param ctx
	 *            Application context.
	 * @param sliding
	 *            Main slide layout.
	 * @param fragmentParent
	 *            Fragment.
	 */
	public OnClickListenerWithObserver(final Context ctx, final DrawerLayout sliding, final NavigationFragment fragmentParent) {
		mSliding = sliding;
		mContext = ctx;
		mNavigationFragment = fragmentParent;
	} // OnClickListenerWithObserver

	/*
	 * (non-Javadoc)
	 * @see android.widget.ExpandableListView.OnChildClickListener#onChildClick(android.widget.ExpandableListView, android.view.View, int, int, long)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {
		// The adapter is cached from the clicked list. update and onSaveInstanceState use it, and
		// it stays null until the first click or setmMenu.
		adapter = ((NavigationAdapter) (parent).getExpandableListAdapter());

		final NavigationMenuItem item = adapter.getChild(groupPosition, childPosition);

		// Children are identified by their string resource id, not by position.
		switch (item.getId()) {
			case R.string.navigation_app_info:
				final Intent intent = new Intent(mContext, InfoActivity.class);
				FragmentIntent fi = new FragmentIntent(InfoFragment.class);
				intent.putExtra("extra_fragment_class", fi);
				mContext.startActivity(intent);
				break;

			case R.string.navigation_review:
				Statistics.getInstance().sendStatRecensione();
				Utility.startPlayStoreIntent(mContext);
				break;

			case R.string.navigation_send_comment:
				final String emailBodyCommentSend = "";
				final String emailSubject = mContext.getString(R.string.email_review_subject) + " " + Utility.getDeviceType(mContext);
				Utility.startEmailIntent(mContext, mContext.getString(R.string.email_review_to), emailSubject, emailBodyCommentSend, "");
				break;

			case R.string.navigation_share_app:
				mNavigationFragment.shareApp();
				break;
			case R.string.navigation_weather:
				toggleWeather(item);
				break;
			case R.string.main_livelli_satellite:
			case R.string.main_livelli_traffico:
				toggleLayer(item);
				break;
			default:
				break;
		} // switch

		// The drawer closes after every call, including the ones replayed from the menu and from
		// restored state. Returning false leaves the click unconsumed.
		mSliding.closeDrawers();
		return false;
	} // onChildClick

	/**
	 * Toggle the weather layer.
	 * 
	 * @param item
	 */
	private void toggleWeather(NavigationMenuItem item) {
		// The on state is held by the adapter's item itself and is flipped in place.
		item.setOn(!item.isOn());

		WatchedStatus stat;
		if (item.isOn()) {
			Statistics.getInstance().sendStatLayer("METEO");
			stat = WatchedStatus.WEATHER_ON;
		} else {
			stat = WatchedStatus.WEATHER_OFF;
		}
		adapter.notifyDataSetChanged();

		Watched.getInstance().notifyChange(stat);

		syncMenu(item, R.id.menu_livelli_meteo);
	} // toggleWeather

	/**
	 * Enable or Disable a map layer.
	 * 
	 * @param item
	 */
	private void toggleLayer(NavigationMenuItem item) {
		item.setOn(!item.isOn());
		adapter.notifyDataSetChanged();
		WatchedWrapper statWrapper = new WatchedWrapper(WatchedStatus.MAP_LAYER_CHANGED, item);
		Watched.getInstance().notifyChange(statWrapper);
		// Any item other than traffic is synced to the satellite menu entry.
		syncMenu(item, (item.getId() == R.string.main_livelli_traffico) ? R.id.menu_livelli_traffico : R.id.menu_livelli_satellite);
	} // toggleLayer

	/**
	 * Notify change to menu.
	 * 
	 * @param navItem
	 *            Navigation item clicked.
	 * @param menuId
	 *            Menu element id.
	 */
	private void syncMenu(final NavigationMenuItem navItem, final int menuId) {
		if (mMenu != null) {
			// mMenu must contain menuId, because findItem gives null for an id it does not hold.
			mMenu.findItem(menuId).setChecked(navItem.isOn());
		}
	} // syncMenu

	/*
	 * (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Only payloads whose class accepts WatchedWrapper are handled. data must not be null.
		if (data.getClass().isAssignableFrom(WatchedWrapper.class)) {
			WatchedWrapper obj = (WatchedWrapper) data;
			WatchedStatus status = obj.getStatus();
			if (status.equals(WatchedStatus.WEATHER_OFF) && (adapter != null)) {
				// Child (0, 0) is taken to be the weather item, the same position onMenuItemClick
				// uses.
				adapter.getChild(0, 0).setOn(false);
				adapter.notifyDataSetInvalidated();
				syncMenu(adapter.getChild(0, 0), R.id.menu_livelli_meteo);
			}
		}
	} // update

	/*
	 * (non-Javadoc)
	 * @see android.view.MenuItem.OnMenuItemClickListener#onMenuItemClick(android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {

		// Positions are fixed: group 0, child 0 weather, 1 satellite, 2 traffic. Routing through
		// onChildClick gives the same stats, notifications and menu sync as a drawer click. The
		// null view is never read there.
		switch (item.getItemId()) {
			case R.id.menu_livelli_meteo:
				onChildClick(mNavigationFragment.getExpandableListView(), null, 0, 0, 0);
				break;
			case R.id.menu_livelli_satellite:
				onChildClick(mNavigationFragment.getExpandableListView(), null, 0, 1, 1);
				break;
			case R.id.menu_livelli_traffico:
				onChildClick(mNavigationFragment.getExpandableListView(), null, 0, 2, 2);
			default:
				break;
		} // switch

		// Returning false lets normal menu handling go on.
		return false;

	} // onMenuItemClick

	/**
	 * Set the reference to the menu.
	 * 
	 * @param menu
	 */
	@SuppressWarnings("unchecked")
	public void setmMenu(Menu menu) {
		mMenu = menu;
		// The fragment's list must already have its adapter, and children 0 to 2 of group 0 must
		// exist.
		adapter = ((NavigationAdapter) (mNavigationFragment.getExpandableListView()).getExpandableListAdapter());

		syncMenu(adapter.getChild(0, 0), R.id.menu_livelli_meteo);
		syncMenu(adapter.getChild(0, 1), R.id.menu_livelli_satellite);
		syncMenu(adapter.getChild(0, 2), R.id.menu_livelli_traffico);
	} // setmMenu

	/**
	 * Restore status.
	 * 
	 * @param savedInstanceState
	 */
	@SuppressWarnings("deprecation")
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			boolean[] checkArray = savedInstanceState.getBooleanArray("extra_traffic_service");
			if (checkArray != null) {
				Ln.d("onRestoreInstanceState");
				// Only entries saved as on are replayed. Each replay toggles the item, so it has
				// to be off here. Every replay also sends stats and notifications and closes the
				// drawer.
				for (int i = 0; i < checkArray.length; i++) {
					if (checkArray[i]) {
						// Index i is the child position in group 0, matching the order written in
						// onSaveInstanceState.
						onChildClick(mNavigationFragment.getExpandableListView(), null, 0, i, i);
					}
				}
			}
		}
	} // onRestoreInstanceState

	/**
	 * Save status.
	 * 
	 * @return
	 */
	public Parcelable onSaveInstanceState() {
		// Stays null until the adapter is cached, meaning there has been no click and no setmMenu.
		Parcelable p = null;

		if (adapter != null) {
			p = new Bundle();
			Ln.d("onSaveInstanceState");
			// Only group 0 is saved, one entry per child.
			boolean[] checkArray = new boolean[adapter.getChildrenCount(0)];
			for (int i = 0; i < adapter.getChildrenCount(0); i++) {
				checkArray[i] = adapter.getChild(0, i).isOn();
			}
			((Bundle) p).putBooleanArray("extra_traffic_service", checkArray);
		}
		return p;
	} // onSaveInstanceState

}
