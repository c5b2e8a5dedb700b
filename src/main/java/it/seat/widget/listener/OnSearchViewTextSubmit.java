/*
 * Callback that SearchView invokes with the trimmed, non-empty query on search.
 */
package it.seat.widget.listener;

public interface OnSearchViewTextSubmit {
    public void onSearchSubmit(String query);
}
