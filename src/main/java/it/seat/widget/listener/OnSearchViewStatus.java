/*
 * Callbacks that SearchView fires after its action view expands or collapses.
 */
package it.seat.widget.listener;

public interface OnSearchViewStatus {
    public void onExpandSearchView();
    public void onCollapseSearchView();
}
