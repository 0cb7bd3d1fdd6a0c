// Stand-in for com.amap.api.maps.AMap (AMap SDK): keeps markers, polylines and the camera; shows each marker as a
// clickable ImageView child of its MapView (tag = the Marker), placed by a Web-Mercator projection around the camera.
package com.amap.api.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, polylines and the camera on the main thread, showing markers as ImageViews and
 * lines on the canvas, with no map tiles.
 */
public class AMap {
	public static final int LOCATION_TYPE_LOCATE = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	private final MapView view;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	// the state below is touched on the main thread only
	private final List<MapMarker> markers = new ArrayList<MapMarker>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private LatLng target = new LatLng(39.90923, 116.397428); // AMap's default camera
	private float zoom = 10;
	private OnMarkerClickListener markerClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private MyLocationStyle myLocationStyle = new MyLocationStyle();
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private int myLocationType;
	private MapMarker myLocation;

	AMap(MapView view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
	}

	public void setMyLocationType(int type) {
		myLocationType = type;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		// Disabling never calls the source's deactivate, which the SDK does when the layer is
		// turned off.
		resume();
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(target, zoom);
	}

	/**
	 * Returns every added marker, not only those on screen as the SDK does.
	 */
	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** Any thread: applied on the main thread, then reported to the OnCameraChangeListener. */
	public void moveCamera(final CameraUpdate update) {
		onMain(() -> {
			if (update.bounds != null) {
				fit(update.bounds, update.padding);
			}
			if (update.target != null) {
				target = update.target;
			}
			if (!Float.isNaN(update.zoom)) {
				zoom = update.zoom;
			}
			placeAll();
			if (cameraChangeListener != null) {
				// Only the finish callback fires, while the SDK also calls onCameraChange as the
				// camera moves.
				cameraChangeListener.onCameraChangeFinish(getCameraPosition());
			}
		});
	}

	/** Any thread: the marker's view is added on the main thread. */
	public Marker addMarker(MarkerOptions options) {
		final MapMarker marker = new MapMarker(options);
		onMain(() -> {
			if (!marker.removed) {
				markers.add(marker);
				marker.show(true);
			}
		});
		return marker;
	}

	public Polyline addPolyline(final PolylineOptions options) {
		onMain(() -> {
			polylines.add(options);
			view.invalidate();
		});
		return new Polyline() {
			@Override
			public void remove() {
				onMain(() -> {
					polylines.remove(options);
					view.invalidate();
				});
			}
		};
	}

	void resume() {
		if (myLocationEnabled && locationSource != null) {
			locationSource.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					showMyLocation(new LatLng(location.getLatitude(), location.getLongitude()));
				}
			});
		}
	}

	private void showMyLocation(final LatLng p) {
		onMain(() -> {
			if (myLocation != null) {
				myLocation.setPosition(p);
				place(myLocation);
				return;
			}
			// Only the style's icon is used, and the SDK's accuracy circle is not drawn.
			myLocation = new MapMarker(new MarkerOptions().position(p).icon(myLocationStyle.getMyLocationIcon()));
			myLocation.show(false);
			if (myLocationType == LOCATION_TYPE_LOCATE) {
				moveCamera(CameraUpdateFactory.newLatLngZoom(p, zoom));
			}
		});
	}

	private void fit(LatLngBounds b, int padding) {
		target = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
				(b.southwest.longitude + b.northeast.longitude) / 2);
		double w = (view.getWidth() - 2 * padding) / (256 * (x(b.northeast.longitude) - x(b.southwest.longitude)));
		double h = (view.getHeight() - 2 * padding) / (256 * (y(b.southwest.latitude) - y(b.northeast.latitude)));
		if (w > 0 && h > 0) { // else the view is not laid out yet: keep the zoom
			zoom = (float) Math.min(19, Math.log(Math.min(w, h)) / Math.log(2));
		}
	}

	void placeAll() {
		for (MapMarker m : markers) {
			place(m);
		}
		if (myLocation != null) {
			place(myLocation);
		}
		view.invalidate();
	}

	/** Pin anchored at its bottom centre. */
	private void place(MapMarker m) {
		PointF s = toScreen(m.getPosition());
		Drawable d = m.icon.getDrawable();
		m.icon.setTranslationX(s.x - d.getIntrinsicWidth() / 2f);
		m.icon.setTranslationY(s.y - d.getIntrinsicHeight());
	}

	void draw(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeCap(Paint.Cap.ROUND);
		for (PolylineOptions line : polylines) {
			paint.setColor(line.getColor());
			paint.setStrokeWidth(line.getWidth());
			PointF prev = null;
			for (LatLng p : line.getPoints()) {
				PointF s = toScreen(p);
				if (prev != null) {
					canvas.drawLine(prev.x, prev.y, s.x, s.y, paint);
				}
				prev = s;
			}
		}
	}

	private PointF toScreen(LatLng p) {
		double scale = 256 * Math.pow(2, zoom);
		return new PointF((float) (view.getWidth() / 2 + (x(p.longitude) - x(target.longitude)) * scale),
				(float) (view.getHeight() / 2 + (y(p.latitude) - y(target.latitude)) * scale));
	}

	private static double x(double lng) {
		return (lng + 180) / 360;
	}

	private static double y(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			main.post(r);
		}
	}

	private class MapMarker extends Marker {
		private final MarkerOptions options;
		ImageView icon;
		boolean removed;

		MapMarker(MarkerOptions options) {
			super(options);
			this.options = options;
		}

		void show(boolean clickable) {
			icon = new ImageView(view.getContext());
			BitmapDescriptor d = options.getIcon();
			if (d.resId != 0) {
				icon.setImageResource(d.resId);
			} else {
				GradientDrawable pin = new GradientDrawable();
				pin.setShape(GradientDrawable.OVAL);
				pin.setColor(Color.HSVToColor(new float[] { d.hue, 1, 1 }));
				pin.setSize(40, 40);
				icon.setImageDrawable(pin);
			}
			icon.setTag(this);
			icon.setVisibility(options.isVisible() ? View.VISIBLE : View.GONE);
			if (clickable) {
				icon.setOnClickListener(v -> {
					if (markerClickListener != null) {
						// The returned boolean is ignored, while in the SDK a false return also
						// lets the default click behaviour run.
						markerClickListener.onMarkerClick(this);
					}
				});
			}
			view.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			place(this);
		}

		@Override
		public void remove() {
			onMain(() -> {
				removed = true;
				markers.remove(this);
				if (icon != null) {
					view.removeView(icon);
				}
			});
		}

		/** The info window is the view's content description: the title. */
		@Override
		public void showInfoWindow() {
			onMain(() -> {
				if (icon != null) {
					icon.setContentDescription(getTitle());
				}
			});
		}
	}
}
