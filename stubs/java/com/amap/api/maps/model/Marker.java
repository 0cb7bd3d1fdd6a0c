// Stand-in for com.amap.api.maps.model.Marker (AMap SDK): a marker's data; the AMap stand-in subclasses it to show it.
package com.amap.api.maps.model;

public class Marker {
	private LatLng position;
	private final String title;
	private Object object;

	protected Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public void remove() {
	}

	public void showInfoWindow() {
	}
}
