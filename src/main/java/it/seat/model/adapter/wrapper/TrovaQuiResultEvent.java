/*
 * Carries the selected category, the search outcome and an auto-open flag; the two-argument
 * constructor sets that flag to false.
 */
package it.seat.model.adapter.wrapper;

public class TrovaQuiResultEvent {
    private final TrovaQuiItem categorySelected;
    /**
     * Every constructor overwrites this default with the status it receives, so a null status
     * stays null.
     */
    private SearchResultType searchResultType = SearchResultType.OK;
    private final boolean isAutoOpenSearch;

    public TrovaQuiResultEvent(TrovaQuiItem categorySelected, SearchResultType status, boolean autoOpenSearch) {
        this.categorySelected = categorySelected;
        this.searchResultType = status;
        this.isAutoOpenSearch = autoOpenSearch;
    }

    /**
     * Delegates with autoOpenSearch false.
     */
    public TrovaQuiResultEvent(TrovaQuiItem categorySelected, SearchResultType status) {
        this(categorySelected, status, false);
    }

    public TrovaQuiItem getCategorySelected() {
        return categorySelected;
    }

    public SearchResultType getSearchResultType() {
        return searchResultType;
    }

    public boolean isAutoOpenSearch() {
        return isAutoOpenSearch;
    }
}
