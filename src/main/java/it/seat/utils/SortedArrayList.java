/*
 * Keeps strings in case-insensitive order when they are added through add(String), which refuses
 * case-insensitive duplicates.
 */
package it.seat.utils;

import java.util.ArrayList;

/**
 * Keeps strings sorted case-insensitively, rejecting duplicates.
 */
public class SortedArrayList extends ArrayList<String> {
    @Override
    public boolean add(String item) {
        int i = 0;
        // The linear scan stops at the first element not less than item, so adding "rome" when
        // "Rome" is present returns false.
        while (i < this.size()) {
            if (this.get(i).compareToIgnoreCase(item) < 0)
                i++;
            else if (this.get(i).compareToIgnoreCase(item) == 0)
                return false;
            else
                break;
        }
        if (i < this.size())
            this.add(i, item);
        else
            super.add(item);
        return true;
    }

}
