/*
 * Bound service that owns one GATT connection to a lock. connect closes any earlier connection and
 * opens a new one. Once connected, the callback starts service discovery, stores the write
 * characteristic in a static field, enables notifications on the read characteristic and
 * broadcasts each step. writeCharacteristic AES-encrypts a frame with SampleGattAttributes.key
 * before writing it. Each notified value is broadcast as lower-case hex under
 * ACTION_BLE_REAL_DATA, so a client registers for those actions and waits for services-discovered
 * before writing.
 */
package cn.andhan1.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.andhan1.util.HexUtils;
import cn.andhan1.util.SampleGattAttributes;

/** Talks to the bike's Bluetooth LE lock: connect, encrypted writes, replies broadcast as hex. */
@SuppressWarnings("deprecation")
public class BluetoothLeService extends Service {
	/**
	 * Set only after a successful service discovery and cleared by close; writes are dropped while
	 * it is null.
	 */
	public static BluetoothGattCharacteristic write_characteristic;

	private final IBinder binder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Must succeed before connect, which returns false while the adapter is null.
	 */
	public boolean initBluetooth() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null) {
			mBluetoothAdapter = manager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	public BluetoothAdapter getmBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	/**
	 * With autoConnect false this is a direct connection attempt; true only means the request was
	 * made, and the connected state arrives later through the callback.
	 */
	public boolean connect(String mac) {
		if (mBluetoothAdapter == null || mac == null) {
			return false;
		}
		// Drops any earlier client and characteristic first, so only one GATT client is open.
		close();
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(mac).connectGatt(this, false, gattCallback);
		return mBluetoothGatt != null;
	}

	/**
	 * Only asks the link to drop; the GATT object stays until close, and the state change comes
	 * through the callback.
	 */
	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		write_characteristic = null;
	}

	/** Encrypts the 16-byte frame with the lock's key and writes it. */
	public void writeCharacteristic(byte[] value) {
		// With AES/ECB/NoPadding the frame length must be a multiple of 16, or crypt returns null.
		if (mBluetoothGatt == null || write_characteristic == null) {
			return;
		}
		write_characteristic.setValue(crypt(Cipher.ENCRYPT_MODE, value, SampleGattAttributes.key));
		mBluetoothGatt.writeCharacteristic(write_characteristic);
	}

	public static byte[] Decrypt(byte[] data, byte[] key) {
		return crypt(Cipher.DECRYPT_MODE, data, key);
	}

	/**
	 * Shared by both directions. Any exception, such as a key that is not 16, 24 or 32 bytes or
	 * data whose length is not a multiple of 16, gives null instead of throwing.
	 */
	private static byte[] crypt(int mode, byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The data extra is set only when given, so the connect and discovery broadcasts carry none.
	 */
	private void broadcastUpdate(String action, String data) {
		Intent intent = new Intent(action);
		if (data != null) {
			intent.putExtra("data", data);
		}
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(SampleGattAttributes.ACTION_GATT_CONNECTED, null);
				// Discovery starts here because the characteristics can only be reached after it
				// finishes.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(SampleGattAttributes.ACTION_GATT_DISCONNECTED, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SampleGattAttributes.bltServerUUID);
			// A failed discovery, or a device without the lock service, leaves
			// write_characteristic null, so writes stay no-ops.
			if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
				return;
			}
			write_characteristic = service.getCharacteristic(SampleGattAttributes.writeDataUUID);
			BluetoothGattCharacteristic notify = service.getCharacteristic(SampleGattAttributes.readDataUUID);
			// Notifications need both the local flag and the descriptor written on the device. The
			// services-discovered broadcast goes out once the descriptor write is queued, not when
			// it completes.
			gatt.setCharacteristicNotification(notify, true);
			BluetoothGattDescriptor descriptor = notify.getDescriptor(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
			broadcastUpdate(SampleGattAttributes.ACTION_GATT_SERVICES_DISCOVERED, null);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Older Android calls this two-argument form; it passes the current value to the
			// three-argument form so both paths broadcast the same way.
			onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
		}

		// API 33+ delivers the value itself
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			// For example, bytes 0x0A and 0xFF are sent as "0aff".
			broadcastUpdate(SampleGattAttributes.ACTION_BLE_REAL_DATA, HexUtils.bytesToHexString(value));
		}
	};
}
