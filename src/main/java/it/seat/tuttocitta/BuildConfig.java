package it.seat.tuttocitta;

import java.util.Date;

/**
 * Automatically generated file. 
 * 
 * This file will be overwritten when making project.
 * 
 */
public final class BuildConfig {
    public static final Date BUILD_TIME = new Date(1531489722653l);
}
