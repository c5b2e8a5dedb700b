/*
 * Pairs a WatchedStatus with an untyped data object, both set only in the constructor and exposed
 * only through getters.
 */
package it.seat.events.wrapper;

import it.seat.events.enums.WatchedStatus;

public class WatchedWrapper {
    private WatchedStatus mStatus;
    private Object mData;

    public WatchedWrapper(WatchedStatus status, Object data) {
        this.mStatus = status;
        this.mData = data;
    }

    public WatchedStatus getStatus() {
        return mStatus;
    }

    public Object getData() {
        return mData;
    }
}
