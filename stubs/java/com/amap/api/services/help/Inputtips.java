// Stand-in for com.amap.api.services.help.Inputtips (AMap search SDK): tips from Android's Geocoder (its listener
// form), points converted to GCJ-02, reported on the main thread (1000, or 1900 and no tips on error).
package com.amap.api.services.help;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {
	public interface InputtipsListener {
		void onGetInputtips(List<Tip> tips, int rCode);
	}

	private final Context context;
	private final InputtipsQuery query;
	private final Handler main = new Handler(Looper.getMainLooper());
	private InputtipsListener listener;

	public Inputtips(Context context, InputtipsQuery query) {
		this.context = context;
		this.query = query;
	}

	public void setInputtipsListener(InputtipsListener listener) {
		this.listener = listener;
	}

	public void requestInputtipsAsyn() {
		AMapLocationClient.geocoder(context).getFromLocationName(query.keyword, 10, new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> addresses) {
				List<Tip> tips = new ArrayList<Tip>();
				CoordinateConverter converter = new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS);
				try {
					for (Address a : addresses) {
						if (a.hasLatitude() && a.hasLongitude()) {
							DPoint p = converter.coord(new DPoint(a.getLatitude(), a.getLongitude())).convert();
							String name = a.getFeatureName() != null ? a.getFeatureName() : a.getAddressLine(0);
							String district = (a.getLocality() == null ? "" : a.getLocality())
									+ (a.getSubLocality() == null ? "" : a.getSubLocality());
							tips.add(new Tip(name, district, new LatLonPoint(p.getLatitude(), p.getLongitude())));
						}
					}
				} catch (Exception e) {
					onError(e.toString());
					return;
				}
				report(tips, 1000);
			}

			@Override
			public void onError(String message) {
				report(new ArrayList<Tip>(), 1900);
			}
		});
	}

	private void report(final List<Tip> tips, final int rCode) {
		main.post(() -> listener.onGetInputtips(tips, rCode));
	}
}
