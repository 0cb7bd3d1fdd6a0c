// Stand-in for com.amap.api.maps.UiSettings (AMap SDK): the stand-in map draws no controls, so these only accept the setting.
package com.amap.api.maps;

public class UiSettings {
	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
