// Stand-in for com.amap.api.maps.model.Polyline (AMap SDK): the AMap stand-in subclasses it to remove its line.
package com.amap.api.maps.model;

public class Polyline {
	public void remove() {
	}
}
