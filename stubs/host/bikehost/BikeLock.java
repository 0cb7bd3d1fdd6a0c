// Stands in for the bike's Bluetooth LE lock, on Robolectric's Bluetooth shadows.
package bikehost;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * One lock: answers LE scans with its advertisement, accepts GATT connections (service fee7, write
 * 36f5, notify 36f6) and replies to the app's AES-encrypted 16-byte frames. Call pump() between
 * main-looper idles: it answers whatever the app did since the last pump.
 */
public class BikeLock {
	static final UUID SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
	static final UUID WRITE = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
	static final UUID NOTIFY = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
	static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	static final byte[] ADVERTISEMENT = { 2, 1, 6, 3, 3, (byte) 0xe7, (byte) 0xfe };

	public final String mac;
	private final byte[] key, password;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice device;
	private final Set<BluetoothAdapter.LeScanCallback> answered = new HashSet<BluetoothAdapter.LeScanCallback>();
	private final List<Link> links = new ArrayList<Link>();
	private int gattsSeen;
	private byte[] token = new byte[4];
	private boolean locked = true;

	public BikeLock(String mac, byte[] key16, byte[] password6) {
		this.mac = mac;
		this.key = key16;
		this.password = password6;
		device = adapter.getRemoteDevice(mac);
	}

	/** The lock as the server hands it out: key and password as "1,2,..." lists. */
	public static BikeLock of(String mac, String key, String password) {
		return new BikeLock(mac, bytes(key), bytes(password));
	}

	static byte[] bytes(String list) {
		String[] s = list.split(",");
		byte[] b = new byte[s.length];
		for (int i = 0; i < s.length; i++) {
			b[i] = (byte) Integer.parseInt(s[i].trim());
		}
		return b;
	}

	public boolean isLocked() {
		return locked;
	}

	/** The rider closes the lock: it reports 0508 on a live connection. */
	public void closeByHand() {
		locked = true;
		for (Link link : links) {
			if (shadowOf(link.gatt).isConnected()) {
				link.reply(new byte[] { 5, 8, 1, 0 });
			}
		}
	}

	/** Answers new scans, new connections and the frames written since the last call. */
	public void pump() {
		List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter).getLeScanCallbacks());
		answered.retainAll(scans);
		for (BluetoothAdapter.LeScanCallback cb : scans) {
			if (answered.add(cb)) {
				cb.onLeScan(device, -60, ADVERTISEMENT);
			}
		}
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		for (; gattsSeen < gatts.size(); gattsSeen++) {
			links.add(new Link(gatts.get(gattsSeen)));
		}
		for (Link link : new ArrayList<Link>(links)) {
			if (shadowOf(link.gatt).isClosed()) {
				links.remove(link);
			} else {
				link.answerWrites();
			}
		}
	}

	private byte[] answer(byte[] f) {
		if (f[0] == 6 && f[1] == 1) {
			new Random().nextBytes(token);
			return new byte[] { 6, 2, 7, token[0], token[1], token[2], token[3], 1, 0, 0, 1 };
		}
		if (f[0] == 5 && f[1] == 1) {
			if (Arrays.equals(Arrays.copyOfRange(f, 3, 9), password) && Arrays.equals(Arrays.copyOfRange(f, 9, 13), token)) {
				locked = false;
				return new byte[] { 5, 2, 1, 0 };
			}
			return new byte[] { 5, 2, 1, 1 };
		}
		if (f[0] == 2 && f[1] == 1) {
			return new byte[] { 2, 2, 1, 80 };
		}
		if (f[0] == 5 && f[1] == 14) {
			return new byte[] { 5, 15, 1, (byte) (locked ? 1 : 0) };
		}
		return null;
	}

	private byte[] crypt(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** One GATT connection; its callback sits in front of the app's to see every write. */
	private class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		final List<byte[]> written = new ArrayList<byte[]>();

		Link(BluetoothGatt gatt) {
			this.gatt = gatt;
			ShadowBluetoothGatt shadow = shadowOf(gatt);
			app = shadow.getGattCallback();
			shadow.setGattCallback(this);
			BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
			notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(notify);
			shadow.addDiscoverableService(service);
			shadow.allowCharacteristicNotification(notify);
			shadow.notifyConnection(mac);
		}

		void answerWrites() {
			while (!written.isEmpty()) {
				byte[] reply = answer(crypt(Cipher.DECRYPT_MODE, written.remove(0)));
				if (reply != null) {
					reply(reply);
				}
			}
		}

		void reply(byte[] frame) {
			byte[] value = crypt(Cipher.ENCRYPT_MODE, Arrays.copyOf(frame, 16));
			notify.setValue(value);
			app.onCharacteristicChanged(gatt, notify, value);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			written.add(c.getValue().clone());
			app.onCharacteristicWrite(g, c, status);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
			app.onCharacteristicChanged(g, c, value);
		}
	}
}
