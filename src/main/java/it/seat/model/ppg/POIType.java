/*
 * Names three point kinds, with NONE as the value that is neither of the others.
 */
package it.seat.model.ppg;

public enum POIType {
    INSERZIONISTA, INSERITO, NONE,
}
