/*
 * Lets the converter read and overwrite a position through x/y accessors.
 */
package it.seat.model.route;

interface CoordConvertible {
    void setX(float x);
    void setY(float y);
    float getX();
    float getY();
}
