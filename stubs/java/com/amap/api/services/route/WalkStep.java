// Stand-in for com.amap.api.services.route.WalkStep (AMap search SDK): one straight step.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.Arrays;
import java.util.List;

public class WalkStep {
	private final List<LatLonPoint> polyline;

	WalkStep(LatLonPoint start, LatLonPoint end) {
		polyline = Arrays.asList(start, end);
	}

	public List<LatLonPoint> getPolyline() {
		return polyline;
	}
}
