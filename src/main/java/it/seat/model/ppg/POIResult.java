/*
 * Declares the common view of a map point result: its name, titles and description, its position
 * as latitude, longitude and a UTM value, a point type, phones, and flags for translation and
 * events. Results can be grouped: a result has a parent and a group size, and a list of aggregated
 * children that addAggregatedPOI adds to.
 */
package it.seat.model.ppg;

import android.os.Parcelable;

import it.seat.android.opengl.map.model.Utm;
import it.seat.map.interfaces.enums.PointType;
import it.seat.model.geo.IStreetAdress;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Interface of a POIResult data model
 *
 */
public interface POIResult extends Parcelable, IStreetAdress {

    public abstract String getDescription();

    public abstract POIResult getParent();

    public abstract int getGroupsize();

    public abstract String getEngineType();

    public abstract float getLat();

    public abstract float getLon();

    public abstract Utm getUtmPosition();

    public abstract String getName();

    public abstract String getTitle1();

    public abstract String getTitle2();

    public abstract PointType getPointType();

    public abstract ArrayList<Phone> getPhones();

    public abstract boolean isTranslatable();

    public abstract boolean isEvent();

    public abstract List<POIResult> getAggregatedChildren();

    void addAggregatedPOI(POIResult result);

}
