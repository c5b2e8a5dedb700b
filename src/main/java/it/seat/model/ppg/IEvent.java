/*
 * Declares the read-only view of an event point result: name, category, price range, several
 * dates, a link, a code, a directory, two image paths and a ticketing flag.
 */
package it.seat.model.ppg;

import java.util.Date;

/**
 * Interface of a Event data model
 *
 */
public interface IEvent extends POIResult {
    String getCategory();
    Date getOrario();
    String getName();
    float getMaxPrice();
    float getMinPrice();
    Date getDtEvent();
    String getLink();
    Date getDtFinish();
    Date getDtOverStart();
    Date getDtOverFinish();
    boolean isTicketOne();
    Date getDtStart();
    String getCod();
    String getDirectory();
    String getPctLarge();
    String getPctMedium();
}
