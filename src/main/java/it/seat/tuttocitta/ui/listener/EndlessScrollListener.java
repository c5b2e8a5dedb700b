package it.seat.tuttocitta.ui.listener;

import android.widget.AbsListView;

/**
 * Calls onNearScrollEnd once the list is within 5 items of its end. It then waits for the item
 * count to grow before it can fire again.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

	protected boolean	loading;

	protected int		previousTotal;

	protected int		currentPage;

	protected int		totalItem;

	/**
	 * Constructor.
	 * 
	 * @param page
	 *            Starting page.
	 */
	public EndlessScrollListener(final int page) {
		// reset sets page 0, then the given page replaces it. A negative page becomes 0.
		reset();
		setCurrentPage(page);

	} // EndlessScrollListener

	/**
	 * Reset variables value to default values.
	 */
	public void reset() {
		setCurrentPage(0);
		setTotalItem(0);
		previousTotal = 0;
		loading = true;

	} // reset

	/*
	 * (non-Javadoc)
	 * @see
	 * android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

		if (loading) {
			// The count grew past the last one seen, so the requested page has arrived and the
			// next one can be requested.
			if (totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
				currentPage++;
			}

			// Once a nonzero total is known and reached, loading stays true and no more pages are
			// requested. A total of 0 means no limit.
			if (totalItemCount >= totalItem && totalItem != 0) {
				loading = true;
			}
		}

		// Example: 100 items, 10 visible, first visible 85 gives 90 <= 90, so it fires. Starting
		// from page 0, the first data arriving makes the first call onNearScrollEnd(1).
		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 5)) {
			loading = true;
			onNearScrollEnd(currentPage);
		}

	} // onScroll

	/**
	 * Called when is near the end of the list.
	 * 
	 * @param nextPage
	 */
	public abstract void onNearScrollEnd(int nextPage);

	/*
	 * (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	} // onScrollStateChanged

	/**
	 * Set the total item in the list. If < 0 count is reset.
	 * 
	 * @param totalItem
	 *            Total item.
	 */
	public void setTotalItem(final int totalItem) {
		if (totalItem >= 0) {
			this.totalItem = totalItem;
		} else {
			this.totalItem = 0;
		}
	} // setTotalItem

	/**
	 * Set the current page. If < 0, page is set to 0.
	 * 
	 * @param page
	 */
	public void setCurrentPage(final int page) {
		if (page >= 0) {
			this.currentPage = page;
		} else {
			this.currentPage = 0;
		}
	} // setCurrentPage

} // EndlessScrollListener
