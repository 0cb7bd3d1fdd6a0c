// Stand-in for com.amap.api.services.help.Tip (AMap search SDK): one input tip.
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

/**
 * Keeps only name, district and point; the SDK tip has more fields.
 */
public class Tip {
	private final String name;
	private final String district;
	private final LatLonPoint point;

	Tip(String name, String district, LatLonPoint point) {
		this.name = name;
		this.district = district;
		this.point = point;
	}

	public String getName() {
		return name;
	}

	public String getDistrict() {
		return district;
	}

	public LatLonPoint getPoint() {
		return point;
	}
}
