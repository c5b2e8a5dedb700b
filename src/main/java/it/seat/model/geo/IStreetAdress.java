/*
 * Address parts that GeoUtils reads to build display strings.
 */
package it.seat.model.geo;

public interface IStreetAdress {
    String getProvince();

    String getCity();

    String getHamlet();

    String getToponym();

    String getStreetN();
}
