// Stand-in for com.amap.api.maps.model.BitmapDescriptor (AMap SDK): a drawable resource, or a pin colour.
package com.amap.api.maps.model;

public final class BitmapDescriptor {
	public final int resId; // 0: the default pin in colour hue
	public final float hue;

	BitmapDescriptor(int resId, float hue) {
		this.resId = resId;
		this.hue = hue;
	}
}
