/*
 * Drives MainActivity's map through Robolectric shadows: a GPS fix, geocoder results, camera
 * moves, marker taps and the search screen. Markers are found as visible ImageView children of the
 * MapView tagged with their Marker. Positions are compared as text to six decimals, and expected
 * GPS points pass through the same CoordinateConverter the app uses.
 */
package cn.selbemex.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MapTest extends Hosted {
	private static final String HOME = "浙江省杭州市西湖区北山街1号";

	@Test
	public void fixShowsNearbyBikesAndCameraMoveReloadsThem() throws Exception {
		MainActivity m = start("13800000011");
		// After the fix the camera sits on the fix and three bikes are drawn. Moving the camera
		// elsewhere and waiting 1.5 s must reload them, leaving one bike.
		assertEquals(gcj(30.2741, 120.1551), camera(m));
		assertEquals(new HashSet<String>(Arrays.asList(gcj(30.2745, 120.1556), gcj(30.2756, 120.1538),
				gcj(30.2726, 120.1574))), bikes(m));
		assertEquals("周围共找到3辆车", ShadowToast.getTextOfLatestToast());
		aMap(m).moveCamera(CameraUpdateFactory.newLatLngZoom(point(30.32, 120.21), 17));
		host.run(1500);
		assertEquals(new HashSet<String>(Arrays.asList(gcj(30.32, 120.21))), bikes(m));
		assertEquals("周围共找到1辆车", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappedBikeShowsTheWalkRouteAndButtonsRecentreAndClear() throws Exception {
		MainActivity m = start("13800000012");
		bikeView(m, gcj(30.2756, 120.1538)).performClick();
		host.run(1500);
		assertTrue(shown(m, R.id.rl_my_address));
		assertEquals(HOME, text(m, R.id.tv_my_address));
		String me = gcj(30.2741, 120.1551), bike = gcj(30.2756, 120.1538);
		float[] d = new float[1];
		// The shown distance must be whole metres within 1% of the straight-line distance between
		// the two GPS points; d[0] / 100 is that tolerance.
		Location.distanceBetween(30.2741, 120.1551, 30.2756, 120.1538, d);
		String dist = text(m, R.id.tv_distance);
		assertTrue(dist, dist.matches("\\d+米"));
		int metres = Integer.parseInt(dist.replace("米", ""));
		assertEquals(d[0], metres, d[0] / 100);
		// Time assumes 1.2 m/s. For 200 m: 200 / 1.2 / 60 ≈ 2.78, which rounds to 3 minutes. Below
		// about 36 m the rounding gives 0, and max lifts it to 1.
		assertEquals(Math.max(1, Math.round(metres / 1.2f / 60)) + "分钟", text(m, R.id.tv_time));
		assertEquals(2, icons(m, R.drawable.amap_start) + icons(m, R.drawable.amap_end));
		// The camera must have left the user's position, so that the recentre on button1 below is
		// a real change.
		assertFalse(me.equals(camera(m)));

		click(m, R.id.button1);
		host.run(500);
		assertEquals(me, camera(m));
		assertFalse(shown(m, R.id.rl_my_address));

		bikeView(m, bike).performClick();
		host.run(1500);
		assertTrue(shown(m, R.id.rl_my_address));
		click(m, R.id.button2);
		host.run(500);
		assertFalse(shown(m, R.id.rl_my_address));
		// Clearing must remove both route markers and start a bike refresh, which the last toast
		// reports.
		assertEquals(0, icons(m, R.drawable.amap_start) + icons(m, R.drawable.amap_end));
		assertEquals("刷新车辆中..", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchedPlaceComesBackAsATitledMarker() throws Exception {
		signIn("13800000013");
		MainActivity m = host.launch(MainActivity.class);
		host.run(1500);
		geocode(30.2590, 120.1300, "西湖文化广场");
		click(m, R.id.iv_search);
		host.run(300);
		SearchActivity s = top(SearchActivity.class);
		assertGreenStatusBar(s);
		((EditText) s.findViewById(R.id.et_search)).setText("西湖");
		host.run(500);
		ListView list = (ListView) s.findViewById(R.id.lv_tip_list);
		// populateItems makes the ListView build its rows, so getChildAt(0) is not null.
		shadowOf(list).populateItems();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("西湖文化广场", ((TextView) list.getChildAt(0).findViewById(R.id.tv_tip)).getText().toString());
		shadowOf(list).performItemClick(0);
		host.run(1500);
		assertEquals(m, host.top());
		ImageView found = null;
		for (ImageView v : markerViews(m)) {
			// Keeps the last visible marker titled with the place; if none matches, found stays
			// null and the next line throws.
			found = "西湖文化广场".equals(((Marker) v.getTag()).getTitle()) ? v : found;
		}
		assertEquals("西湖文化广场", found.getContentDescription().toString());
		assertEquals(gcj(30.2590, 120.1300), at(((Marker) found.getTag()).getPosition()));
		assertEquals(gcj(30.2590, 120.1300), camera(m));
	}

	/** Logs in, opens the map and gives it a GPS fix at HOME. */
	private MainActivity start(String phone) throws Exception {
		signIn(phone);
		MainActivity m = host.launch(MainActivity.class);
		host.run(1500);
		geocode(30.2741, 120.1551, HOME);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.2741);
		fix.setLongitude(120.1551);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// The fix goes through the shadow LocationManager; the 2 s run gives the app time to
		// handle it before the test checks anything.
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		host.run(2000);
		return m;
	}

	private void geocode(double lat, double lng, String line) {
		Address a = new Address(Locale.CHINA);
		a.setLatitude(lat);
		a.setLongitude(lng);
		a.setFeatureName(line);
		a.setAddressLine(0, line);
		// Setting results on the geocoder from AMapLocationClient.geocoder decides the address the
		// app gets back for a position.
		shadowOf(AMapLocationClient.geocoder(host.app)).setFromLocation(Arrays.asList(a));
	}

	private AMap aMap(MainActivity m) {
		return ((MapView) m.findViewById(R.id.map)).getMap();
	}

	private List<ImageView> markerViews(MainActivity m) {
		MapView v = (MapView) m.findViewById(R.id.map);
		List<ImageView> out = new ArrayList<ImageView>();
		for (int i = 0; i < v.getChildCount(); i++) {
			if (v.getChildAt(i).getTag() instanceof Marker && v.getChildAt(i).getVisibility() == View.VISIBLE) {
				out.add((ImageView) v.getChildAt(i));
			}
		}
		return out;
	}

	private Set<String> bikes(MainActivity m) {
		Set<String> out = new HashSet<String>();
		for (ImageView v : markerViews(m)) {
			Marker k = (Marker) v.getTag();
			// A bike marker needs both "1000" as its object and the zxc_mark icon, so route,
			// search and other markers are left out.
			if ("1000".equals(k.getObject()) && shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.zxc_mark) {
				out.add(at(k.getPosition()));
			}
		}
		return out;
	}

	private View bikeView(MainActivity m, String p) {
		for (ImageView v : markerViews(m)) {
			if ("1000".equals(((Marker) v.getTag()).getObject()) && p.equals(at(((Marker) v.getTag()).getPosition()))) {
				return v;
			}
		}
		throw new AssertionError("no bike at " + p);
	}

	private int icons(MainActivity m, int res) {
		int n = 0;
		for (ImageView v : markerViews(m)) {
			n += shadowOf(v.getDrawable()).getCreatedFromResId() == res ? 1 : 0;
		}
		return n;
	}

	private LatLng point(double gpsLat, double gpsLng) throws Exception {
		DPoint p = new CoordinateConverter(host.app).from(CoordinateConverter.CoordType.GPS)
				.coord(new DPoint(gpsLat, gpsLng)).convert();
		return new LatLng(p.getLatitude(), p.getLongitude());
	}

	/** A GPS point converted to GCJ-02, as text to 6 places. */
	private String gcj(double gpsLat, double gpsLng) throws Exception {
		return at(point(gpsLat, gpsLng));
	}

	private static String at(LatLng p) {
		// Locale.US keeps the decimal separator a dot; 30.2741 formats as "30.274100", and string
		// equality ignores differences below the sixth place.
		return String.format(Locale.US, "%.6f,%.6f", p.latitude, p.longitude);
	}

	private String camera(MainActivity m) {
		return at(aMap(m).getCameraPosition().target);
	}
}
