/*
 * Callback through which a compass source reports each new heading angle.
 */
package it.seat.sensor.listener;

public interface CompassManagerListener {

    void onOrientationChange(float headingAngle);
}
