// Stand-in for com.amap.api.location.AMapLocationClient (AMap location SDK): GPS fixes from Android's LocationManager,
// converted to GCJ-02 and given the address Android's Geocoder finds, delivered on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Feeds Android GPS fixes, shifted to GCJ-02 and given a Geocoder address, to one listener on the
 * main thread.
 */
public class AMapLocationClient implements LocationListener {
	private static Geocoder geocoder;
	private static Context geocoderApp;
	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;

	public AMapLocationClient(Context context) {
		this.context = context;
	}

	/** The Geocoder the AMap stand-ins ask (one per application; a test feeds it through ShadowGeocoder). */
	public static synchronized Geocoder geocoder(Context context) {
		if (geocoderApp != context.getApplicationContext()) {
			geocoderApp = context.getApplicationContext();
			geocoder = new Geocoder(geocoderApp);
		}
		return geocoder;
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	/**
	 * The option is ignored, so the client always asks the GPS provider every 2000 ms, whereas the
	 * SDK applies the option's mode and settings.
	 */
	public void setLocationOption(AMapLocationClientOption option) {
	}

	public void startLocation() {
		locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this, Looper.getMainLooper());
	}

	public void stopLocation() {
		locationManager().removeUpdates(this);
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void onLocationChanged(Location gps) {
		final AMapLocation location = new AMapLocation(gps);
		DPoint p = CoordinateConverter.gcj(gps.getLatitude(), gps.getLongitude());
		location.setLatitude(p.getLatitude());
		location.setLongitude(p.getLongitude());
		if (!Geocoder.isPresent()) {
			deliver(location, "");
			return;
		}
		geocoder(context).getFromLocation(gps.getLatitude(), gps.getLongitude(), 1, new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> addresses) {
				String line = addresses.isEmpty() ? null : addresses.get(0).getAddressLine(0);
				deliver(location, line == null ? "" : line);
			}

			@Override
			public void onError(String message) {
				deliver(location, "");
			}
		});
	}

	private void deliver(final AMapLocation location, final String address) {
		main.post(() -> {
			location.setAddress(address);
			if (listener != null) {
				listener.onLocationChanged(location);
			}
		});
	}
}
