// Stand-in for com.amap.api.services.route.WalkPath (AMap search SDK): the straight path between two points, its
// great-circle length and the time to walk it at 1.2 m/s.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;
import java.util.List;

public class WalkPath {
	private final float distance;
	private final List<WalkStep> steps;

	WalkPath(LatLonPoint start, LatLonPoint end) {
		double lat1 = Math.toRadians(start.getLatitude()), lat2 = Math.toRadians(end.getLatitude());
		double dLat = lat2 - lat1, dLng = Math.toRadians(end.getLongitude() - start.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		distance = (float) (2 * 6371000 * Math.asin(Math.sqrt(h)));
		steps = Collections.singletonList(new WalkStep(start, end));
	}

	public float getDistance() {
		return distance;
	}

	public long getDuration() {
		return Math.round(distance / 1.2);
	}

	public List<WalkStep> getSteps() {
		return steps;
	}
}
