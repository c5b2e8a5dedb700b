/*
 * Lists the kinds of route step: paired in/out manoeuvre guide points, turns, then waypoints.
 */
package it.seat.model.route.enums;

public enum RouteStepState {

	//guide points
	CONTROLLED_ACCESS_IN,
	CONTROLLED_ACCESS_CONTINUE,
	CONTROLLED_ACCESS_OUT,
	ROUNDABOUT_IN,
	ROUNDABOUT_OUT,
	FERRY_BOAT_IN,
	FERRY_BOAT_OUT,
	FRONTAGE_IN,
	FRONTAGE_OUT,
	TURN,
	
	//waypoints
	START,
	STOP,
	END;
}
