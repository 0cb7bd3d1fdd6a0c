// Stand-in for com.amap.api.maps.model.MyLocationStyle (AMap SDK): only the icon is drawn (no accuracy circle).
package com.amap.api.maps.model;

public class MyLocationStyle {
	private BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(210);

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MyLocationStyle strokeColor(int color) {
		return this;
	}

	public MyLocationStyle radiusFillColor(int color) {
		return this;
	}

	public MyLocationStyle strokeWidth(float width) {
		return this;
	}

	public BitmapDescriptor getMyLocationIcon() {
		return icon;
	}
}
