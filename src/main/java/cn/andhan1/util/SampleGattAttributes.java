/*
 * Constants shared by BluetoothLeService and its receivers: the broadcast action names, the lock's
 * service and characteristic UUIDs, and the mutable key and password arrays.
 * makeGattUpdateIntentFilter gives a receiver all four service actions plus adapter state changes.
 */
package cn.andhan1.util;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;

import java.util.UUID;

/** The bike lock's GATT layout, its AES key and password, and the broadcasts of BluetoothLeService. */
public class SampleGattAttributes {
	public static final String ACTION_GATT_CONNECTED = "cn.selbemex..ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "cn.selbemex..ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "cn.selbemex..ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_BLE_REAL_DATA = "cn.selbemex..ACTION_BLE_REAL_DATA";

	/**
	 * The lock's service. Frames are written to writeDataUUID, and notifications arrive on
	 * readDataUUID.
	 */
	public static UUID bltServerUUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
	public static UUID writeDataUUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
	public static UUID readDataUUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard client characteristic configuration descriptor, written to turn notifications
	 * on.
	 */
	public static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// filled from the server's "1,2,..." lists before connecting
	public static byte[] key = new byte[16];
	public static byte[] password = new byte[6];

	public static IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_GATT_CONNECTED);
		filter.addAction(ACTION_GATT_DISCONNECTED);
		filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(ACTION_BLE_REAL_DATA);
		// Adapter on/off changes come from the system, not from BluetoothLeService, but the same
		// receiver hears them.
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return filter;
	}
}
