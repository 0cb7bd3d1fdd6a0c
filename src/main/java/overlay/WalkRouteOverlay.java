/*
 * Turns a walking route result into map objects. The constructor converts both endpoints and joins
 * every step's polyline into one PolylineOptions. addToMap places two icon markers and the line,
 * and removeFromMap takes them off again. zoomToSpan fits the camera around the stored points, so
 * it does not need addToMap first.
 */
package overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

import cn.selbemex.bike.R;

/**
 * Draws a walking route on the map: start and end markers and the path's line.
 */
public class WalkRouteOverlay {
	private AMap aMap;
	private LatLng startPoint;
	private LatLng endPoint;
	private PolylineOptions lineOptions;
	private Marker startMarker;
	private Marker endMarker;
	private Polyline line;

	public WalkRouteOverlay(Context context, AMap amap, WalkPath path,
			LatLonPoint start, LatLonPoint end) {
		this.aMap = amap;
		startPoint = toLatLng(start);
		endPoint = toLatLng(end);
		lineOptions = new PolylineOptions().width(18)
				.color(context.getResources().getColor(R.color.green));
		// Points from every step go into one list in step order, so the whole route is drawn as a
		// single polyline rather than one per step.
		for (WalkStep step : path.getSteps()) {
			for (LatLonPoint p : step.getPolyline()) {
				lineOptions.add(toLatLng(p));
			}
		}
	}

	public void addToMap() {
		startMarker = aMap.addMarker(new MarkerOptions().position(startPoint)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.amap_start)));
		endMarker = aMap.addMarker(new MarkerOptions().position(endPoint)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.amap_end)));
		line = aMap.addPolyline(lineOptions);
	}

	public void removeFromMap() {
		// startMarker serves as the flag: before addToMap, or after a removal, it is null and the
		// call does nothing, so a second removal is harmless.
		if (startMarker != null) {
			startMarker.remove();
			endMarker.remove();
			line.remove();
			startMarker = null;
		}
	}

	public void zoomToSpan() {
		LatLngBounds.Builder b = new LatLngBounds.Builder().include(startPoint).include(endPoint);
		for (LatLng p : lineOptions.getPoints()) {
			b.include(p);
		}
		// The bounds cover both endpoints and every line point; 100 is the padding in pixels left
		// around that box.
		aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 100));
	}

	private static LatLng toLatLng(LatLonPoint p) {
		return new LatLng(p.getLatitude(), p.getLongitude());
	}
}
