// Stand-in for com.amap.api.maps.model.MarkerOptions (AMap SDK).
package com.amap.api.maps.model;

public final class MarkerOptions {
	LatLng position;
	String title;
	private BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(0);
	private boolean visible = true;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		return this; // the stand-in map has no dragging
	}

	public MarkerOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public boolean isVisible() {
		return visible;
	}
}
