// Stand-in for com.amap.api.maps.CameraUpdate (AMap SDK): a camera move for AMap.moveCamera.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
	final LatLng target; // null: keep
	final float zoom; // NaN: keep
	final LatLngBounds bounds; // non-null: fit these
	final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
