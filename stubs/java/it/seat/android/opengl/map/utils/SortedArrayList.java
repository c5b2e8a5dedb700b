/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): SortedArrayList, an
 * ArrayList kept in natural order on add and addAll. Equal elements keep their insertion order.
 */
package it.seat.android.opengl.map.utils;

import java.util.ArrayList;
import java.util.Collection;

public class SortedArrayList<T extends Comparable<? super T>> extends ArrayList<T> {

    public SortedArrayList() {
    }

    /**
     * Inserts after every element that is not greater.
     */
    @Override
    public boolean add(T item) {
        int low = 0;
        int high = size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (get(mid).compareTo(item) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        super.add(low, item);
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        for (T item : items) {
            add(item);
        }
        return !items.isEmpty();
    }
}
