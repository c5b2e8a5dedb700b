/*
 * Lists eight POI variants, a marker, three route points and weather.
 */
package it.seat.map.interfaces.enums;

public enum PointType  {

    POI,
    POI_TQ,
    POI_CONCERTI,
    POI_ARTECULTURA,
    POI_EVENTILOCALI,
    POI_TEATRI,
    POI_SPORT,
    POI_ALTRO,
    MARKER,
    ROUTE_START,
    ROUTE_END,
    ROUTE_STEP,
    WEATHER;
}
