/*
 * Converts a parsed RouteRoot in place from latitude/longitude to UTM zone 32, walking each
 * alternative's legs and regions, each leg's coordinate arrays and steps, and the way points.
 * Every point is read as x = longitude and y = latitude, then x and y are overwritten with easting
 * and northing. A second pass would therefore treat metres as degrees, so it should run once per
 * root. One LatLng.Builder is reused for every point.
 */
package it.seat.model.route;

import it.seat.android.opengl.map.model.LatLng;
import it.seat.android.opengl.map.model.Utm;
import it.seat.android.opengl.map.utils.ProjectionConversion;

public class RouteRootCoordConverter {

    /**
     * Returns the same instance it was given, or null for null input. Null lists are skipped at
     * every level.
     */
    public static RouteRoot llToUtm(RouteRoot root) {
        if (root == null) return null;
        LatLng.Builder builder = new LatLng.Builder();
        if (root.getAlternatives() != null) {
            for (RoutePlan plan : root.getAlternatives()) {
                llToUtm(plan, builder);
            }
        }
        if (root.getWayPoints() != null) {
            for (WayPoint point : root.getWayPoints()) {
                llToUtm(point, builder);
            }
        }

        return root;
    }

    private static void llToUtm(RoutePlan plan, LatLng.Builder builder) {
        if (plan == null) return;
        if (plan.getLegs() != null) {
            for (RouteLeg planLeg : plan.getLegs()) {
                llToUtm(planLeg, builder);
            }
        }
        if (plan.getRegions() != null) {
            for (RouteRegion region : plan.getRegions()) {
                llToUtm(region, builder);
            }
        }

    }


    /**
     * Both the leg path coordinates and the per-step start coordinates are converted, so they stay
     * in the same projection.
     */
    private static void llToUtm(RouteLeg leg, LatLng.Builder builder) {
        if (leg == null) return;
        if (leg.getCoords() != null) {
            for (Coord coord : leg.getCoords()) {
                llToUtm(coord, builder);
            }
        }
        if (leg.getStepLatLons() != null) {
            for (Coord coord : leg.getStepLatLons()) {
                llToUtm(coord, builder);
            }
        }

        if (leg.getSteps() != null) {
            for (RouteStep step : leg.getSteps()) {
                llToUtm(step, builder);
            }
        }
    }

    // Converts both the min and the max corner of the region to UTM zone 32
    private static void llToUtm(RouteRegion region, LatLng.Builder builder) {
        // The minimum corner is converted first. setY and setX write only the minimum fields, so
        // the maximum values read next are still the original latitude and longitude.
        builder.latitude(region.getY());
        builder.longitude(region.getX());
        Utm utm = ProjectionConversion.LLtoUTM(builder.build(), 32);
        region.setY((float) utm.northing);
        region.setX((float) utm.easting);

        builder.latitude(region.getMaxY());
        builder.longitude(region.getMaxX());
        utm = ProjectionConversion.LLtoUTM(builder.build(), 32);
        region.setMaxY((float) utm.northing);
        region.setMaxX((float) utm.easting);
    }

    /**
     * Both values go into the builder before anything is written back. For a Coord, setY and setX
     * also overwrite lat and lon, so getLat and getLon return UTM values afterwards.
     */
    private static void llToUtm(CoordConvertible point, LatLng.Builder builder) {
        builder.latitude(point.getY());
        builder.longitude(point.getX());
        Utm utm = ProjectionConversion.LLtoUTM(builder.build(), 32);
        point.setY((float) utm.northing);
        point.setX((float) utm.easting);
    }
}
