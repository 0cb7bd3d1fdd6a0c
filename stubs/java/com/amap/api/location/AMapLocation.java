// Stand-in for com.amap.api.location.AMapLocation (AMap location SDK): a fix at GCJ-02 coordinates with its address.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private String address = "";

	public AMapLocation(Location location) {
		super(location);
	}

	public int getErrorCode() {
		return 0;
	}

	public String getErrorInfo() {
		return "success";
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
