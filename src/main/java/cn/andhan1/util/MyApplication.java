/*
 * Holds the process-wide application object, set in onCreate, and a BluetoothLeService reference
 * that other code stores and reads. Both are null until they are set.
 */
package cn.andhan1.util;

import android.app.Application;

import cn.andhan1.service.BluetoothLeService;

public class MyApplication extends Application {
	private static MyApplication instance;
	private BluetoothLeService bluetoothLeService;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public BluetoothLeService getBluetoothLeService() {
		return bluetoothLeService;
	}

	public void setBluetoothLeService(BluetoothLeService bluetoothLeService) {
		this.bluetoothLeService = bluetoothLeService;
	}
}
