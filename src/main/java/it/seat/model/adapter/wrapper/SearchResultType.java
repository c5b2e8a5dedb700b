/*
 * Outcome of a search: exception, nothing found, or success.
 */
package it.seat.model.adapter.wrapper;

public enum SearchResultType {EXCEPTION, NO_DATA_FOUND, OK};
