// Stand-in for com.amap.api.location.AMapLocationClientOption (AMap location SDK): the client always uses GPS.
package com.amap.api.location;

public class AMapLocationClientOption {
	public enum AMapLocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		return this;
	}
}
