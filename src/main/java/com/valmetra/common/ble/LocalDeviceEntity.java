/*
 * An immutable record of a scanned device; only the address is read back, by BluetoothLeService
 * when it connects.
 */
package com.valmetra.common.ble;

/**
 * a device found by the scan
 */
public class LocalDeviceEntity {
	private final String mName;
	private final String mAddress;
	private final int mRssi;

	public LocalDeviceEntity(String name, String address, int rssi) {
		mName = name;
		mAddress = address;
		mRssi = rssi;
	}

	public String getAddress() {
		return mAddress;
	}
}
