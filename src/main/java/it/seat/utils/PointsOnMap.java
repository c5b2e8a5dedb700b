/*
 * Tracks the markers shown on the map in one shared enum instance, grouping them by PointGroupType
 * and keeping any attached data under each marker's id. A whole group can be removed at once, or
 * removal can happen in two steps. In that case markForRemoval snapshots a group, markForRetain
 * takes back markers still wanted, and removeMarkedPoints removes the rest from the lists, the
 * data map and the map itself.
 */
package it.seat.utils;

import it.seat.android.opengl.map.model.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum PointsOnMap {
	INSTANCE;

	/* points per group */
	public static enum PointGroupType {
		SEARCH, FIND_HERE, ROUTE_START, ROUTE_STEP, ROUTE_END, GPS, FORECAST
	}

	/* The whole set of marker/data equivalence */
	private final Map<PointGroupType, List<Marker>> pointsPerType = new HashMap<>();
	private final Map<String, Object> pointsObjects = new HashMap<>();
	private final List<Marker> pointsToRemove = new ArrayList<>();

	{
		// Every type gets an empty list up front, so the per-type lookups never return null.
		for (PointGroupType type : PointGroupType.values()) {
			this.pointsPerType.put(type, new ArrayList<Marker>());
		}
	}

	public void reset() {
		synchronized (this) {
			for (final List<Marker> points : pointsPerType.values()) {
				points.clear();
			}
			pointsObjects.clear();
			pointsToRemove.clear();
		}
	}

	public void addPoint(final PointGroupType pointType, final Marker marker,
			final Object markerData) {
		synchronized (this) {
			this.pointsPerType.get(pointType).add(marker);

			// With null data the marker is only listed, and getMarkerData returns null for it.
			if (markerData != null) {
				this.pointsObjects.put(marker.getId(), markerData);
			}
		}
	}

	public Object getMarkerData(final Marker marker) {
		return pointsObjects.get(marker.getId());
	}

	/**
	 * Returns the first group, in enum order, whose list contains the marker, or null when no list
	 * does.
	 */
	public PointGroupType getMarkerType(final Marker marker) {
		for (final PointGroupType pointType : PointGroupType.values()) {
			if (pointsPerType.get(pointType).contains(marker)) {
				return pointType;
			}
		}

		return null;
	}

	/**
	 * Hides the shown info windows of the markers of a specified point type
	 * 
	 * @param pointType
	 */
	public void closeInfoWindows(final PointGroupType pointType) {
		for (final Marker marker : pointsPerType.get(pointType)) {
			if (marker.isInfoWindowShown())
				marker.hideInfoWindow();
		}
	}

	public void removePoints(final PointGroupType pointType) {
		synchronized (this) {
			for (final Marker marker : pointsPerType.get(pointType)) {
				pointsObjects.remove(marker.getId());
				marker.remove();
			}

			pointsPerType.get(pointType).clear();
		}
	}

	public List<Marker> getPoints(final PointGroupType pointType) {
		synchronized (this) {
			// Returns a copy, so callers can iterate while markers are added or removed.
			return new ArrayList<Marker>(pointsPerType.get(pointType));
		}
	}

	public void markForRemoval(final PointGroupType pointType) {
		synchronized (this) {
			// Each call replaces the previous selection, so only one group's markers are pending
			// removal at a time.
			pointsToRemove.clear();
			for (final Marker marker : pointsPerType.get(pointType))
				pointsToRemove.add(marker);
		}
	}

	public void markForRetain(final Marker marker) {
		synchronized (this) {
			pointsToRemove.remove(marker);
		}
	}

	public void removeMarkedPoints() {
		synchronized (this) {
			for (final Marker marker : pointsToRemove) {
				for (final PointGroupType pointType : PointGroupType.values()) {
					// Stops at the first group that held the marker and only then drops its data
					// and its map object.
					if (pointsPerType.get(pointType).remove(marker)) {
						pointsObjects.remove(marker.getId());
						marker.remove();
						break;
					}
				}
			}

			pointsToRemove.clear();
		}
	}
}
