/*
 * Pairs a map Marker with the POIResult selected through it. Both are fixed at construction and
 * only read afterwards.
 */
package it.seat.map;

import it.seat.android.opengl.map.model.Marker;
import it.seat.model.ppg.POIResult;

public class MarkerSelected {

    private Marker marker;
    private POIResult selection;

    public MarkerSelected(Marker marker, POIResult selection) {
        this.marker = marker;
        this.selection = selection;
    }

    public Marker getMarker() {
        return marker;
    }

    public POIResult getSelection() {
        return selection;
    }
}
