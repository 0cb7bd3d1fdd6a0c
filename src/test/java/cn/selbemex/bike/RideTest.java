/*
 * Tests a ride against the locks in host.locks. It scans a QR code, unlocks over Bluetooth and
 * ends the ride by hand, by the end button, or by confirming when no lock answers. It also covers
 * a bike the server refuses and reconnecting to a ride already open at start. State is checked in
 * the views and in the server's getriding record, where Status goes from 0 to 1.
 */
package cn.selbemex.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.widget.TextView;

import bikehost.BikeLock;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RideTest extends Hosted {

	/** The user scans the code and the scan screen hands it back to MainActivity. */
	private void scan(MainActivity m, String code) throws Exception {
		click(m, R.id.ll_saoma_button);
		host.run(100);
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 400, 400);
		// The buffer is 640×480 YUV 4:2:0, which needs 640*480 luma bytes plus half as many chroma
		// bytes, all first set to 128. Only the luma plane is rewritten: white, with the 400×400
		// code in black at (120, 40), centred both ways.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				boolean dark = x >= 120 && x < 520 && y >= 40 && y < 440 && qr.get(x - 120, y - 40);
				frame[y * 640 + x] = (byte) (dark ? 0 : 255);
			}
		}
		shadowOf(top(MipcaActivityCapture.class).camera).invokePreviewCallback(frame);
		host.run(500);
	}

	/** A logged-in user unlocks bike 1001 and the app settles on the ride. */
	private MainActivity ride() throws Exception {
		signIn("13900000001");
		MainActivity m = host.launch(MainActivity.class);
		scan(m, "http://bike.example/?id=1001");
		// The 6 s run lets the unlock finish before callers check the ride.
		host.run(6000);
		return m;
	}

	private JSONObject riding() throws Exception {
		return get("cmd=getriding").getJSONObject("riding");
	}

	private BluetoothGatt link(BikeLock lock) {
		// The newest GATT connection to the lock's address is taken as the app's current link.
		List<BluetoothGatt> g = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.mac)).getBluetoothGatts();
		return g.get(g.size() - 1);
	}

	@Test
	public void scannedBikeUnlocksOverBluetoothAndStartsTheRide() throws Exception {
		MainActivity m = ride();
		assertTrue(ShadowToast.showedToast("开锁成功"));
		assertTrue(shown(m, R.id.yuxiaofei));
		assertEquals("1001", text(m, R.id.alert_bh));
		assertFalse(host.locks.get(0).isLocked());
		assertEquals("1001", riding().getString("DeviceId"));
		assertEquals("0", riding().getString("Status"));
	}

	@Test
	public void bikeTheServerRefusesShowsItsMessage() throws Exception {
		signIn("13900000002");
		MainActivity m = host.launch(MainActivity.class);
		scan(m, "http://bike.example/?id=9999");
		assertEquals("车辆不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(shown(m, R.id.yuxiaofei));
		m.finish(); // its ride poll stops only when it is destroyed
		host.run(1100);
	}

	@Test
	public void lockClosedByHandEndsTheRideWithItsSummary() throws Exception {
		MainActivity m = ride();
		// While the link is up the app hears the lock close, and within 2.5 s the ride must end
		// and its summary appear without any button.
		host.locks.get(0).closeByHand();
		host.run(2500);
		Dialog summary = latestDialog();
		assertEquals("1.00元", ((TextView) summary.findViewById(R.id.tv_m)).getText().toString());
		assertEquals("1分钟", ((TextView) summary.findViewById(R.id.tv_t)).getText().toString());
		assertFalse(shown(m, R.id.yuxiaofei));
		assertEquals("1", riding().getString("Status"));
		assertEquals("1", riding().getString("IsShow"));
	}

	@Test
	public void endButtonAsksTheLockItsStateAndEndsTheRide() throws Exception {
		MainActivity m = ride();
		BikeLock lock = host.locks.get(0);
		shadowOf(link(lock)).notifyDisconnection(lock.mac); // the link drops, so the lock closes unheard
		lock.closeByHand();
		host.run(100);
		// With the link gone the ride is still open on the server, so only the end button's check
		// with the lock can close it, and this must not fall back to OverOrderActivity.
		assertEquals("0", riding().getString("Status"));
		click(m, R.id.btn_over);
		host.run(4000);
		assertEquals("1", riding().getString("Status"));
		assertFalse(shown(m, R.id.yuxiaofei));
		assertFalse(host.opened.contains("OverOrderActivity"));
	}

	@Test
	public void lockNotFoundLetsTheRiderConfirmTheEnd() throws Exception {
		MainActivity m = ride();
		// With the lock removed it cannot be found. After 7.5 s OverOrderActivity opens with the
		// bike id, and the ride ends only when the rider confirms there.
		host.locks.remove(0);
		click(m, R.id.btn_over);
		host.run(7500);
		OverOrderActivity o = top(OverOrderActivity.class);
		assertEquals("1001", o.getIntent().getStringExtra("decid"));
		assertEquals("0", riding().getString("Status"));
		click(o, R.id.bt_ok);
		host.run(2500);
		assertEquals("1", riding().getString("Status"));
		assertFalse(shown(m, R.id.yuxiaofei));
	}

	@Test
	public void rideOpenAtStartReconnectsToItsLock() throws Exception {
		signIn("13900000003");
		get("cmd=macopenlock&deviceid=1001&lat=30.2745&lng=120.1556");
		MainActivity m = host.launch(MainActivity.class);
		host.run(1000);
		assertTrue(shown(m, R.id.yuxiaofei));
		assertEquals("1001", text(m, R.id.alert_bh));
		assertTrue(shadowOf(link(host.locks.get(0))).isConnected());
	}
}
