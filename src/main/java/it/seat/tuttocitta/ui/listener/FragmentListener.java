package it.seat.tuttocitta.ui.listener;

/**
 * Observer listener for fragment.
 */
public interface FragmentListener {
	
	/**
	 * Notify the activity creation.
	 */
	public void onActivityCreated();

}
