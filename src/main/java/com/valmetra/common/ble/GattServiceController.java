/*
 * Collects the fixed UUIDs a client needs to find the beacon's configuration service, its
 * characteristics and the standard battery service, and hands out one shared controller object.
 * Each constant comes from a four-character short form passed through
 * FormatUtils.convert16to128UUID and parsed by UUID.fromString during class initialization. A
 * conversion that UUID.fromString rejects therefore surfaces as an ExceptionInInitializerError on
 * first use of the class.
 */
package com.valmetra.common.ble;

import com.valmetra.common.util.FormatUtils;

import java.util.UUID;

/**
 * holds the UUIDs of the beacon's GATT services and characteristics
 */
public class GattServiceController {

	/**
	 * The FFF0 service is followed by characteristics FFF1 to FFFD, each short form used exactly
	 * once, so no two constants here compare equal.
	 */
	public static final UUID BLE_TARGET_SERVICE = UUID.fromString(FormatUtils
			.convert16to128UUID("FFF0"));
	public static final UUID BLE_CHARACTERISTIC_UUID1 = UUID
			.fromString(FormatUtils.convert16to128UUID("FFF1"));
	public static final UUID BLE_CHARACTERISTIC_UUID1_MAJOR = UUID
			.fromString(FormatUtils.convert16to128UUID("FFF2"));
	public static final UUID BLE_CHARACTERISTIC_UUID1_MINOR = UUID
			.fromString(FormatUtils.convert16to128UUID("FFF3"));
	public static final UUID BLE_CHARACTERISTIC_MPOWER = UUID
			.fromString(FormatUtils.convert16to128UUID("FFF4"));

	public static final UUID BLE_CHARACTERISTIC_DEVICENAME = UUID
			.fromString(FormatUtils.convert16to128UUID("FFF5"));
	public static final UUID BLE_CHARACTERISTIC_SEND_POWER = UUID
			.fromString(FormatUtils.convert16to128UUID("FFF6"));
	public static final UUID BLE_CHARACTERISTIC_DEVICE_PWD = UUID
			.fromString(FormatUtils.convert16to128UUID("FFF7"));
	public static final UUID BLE_CHARACTERISTIC_RATE = UUID
			.fromString(FormatUtils.convert16to128UUID("FFF8"));
	public static final UUID BLE_CHARACTERISTIC_RESET = UUID
			.fromString(FormatUtils.convert16to128UUID("FFF9"));

	public static final UUID BLE_CHARACTERISTIC_UUID2 = UUID
			.fromString(FormatUtils.convert16to128UUID("FFFA"));
	public static final UUID BLE_CHARACTERISTIC_ADVERST_DURATION = UUID
			.fromString(FormatUtils.convert16to128UUID("FFFB"));
	public static final UUID BLE_CHARACTERISTIC_UUID_INTERVAL = UUID
			.fromString(FormatUtils.convert16to128UUID("FFFC"));
	public static final UUID BLE_CHARACTERISTIC_UUID2_MAJOR_MINOR = UUID
			.fromString(FormatUtils.convert16to128UUID("FFFD"));

	/**
	 * 180F and 2A19 are the Bluetooth SIG short forms for Battery Service and its Battery Level
	 * characteristic.
	 */
	public static final UUID BLE_BATTERY_SERVICE = UUID
			.fromString(FormatUtils.convert16to128UUID("180F"));
	public static final UUID BLE_CHARACTERISTIC_BATTERY = UUID
			.fromString(FormatUtils.convert16to128UUID("2A19"));

	private static GattServiceController sInstance;

	/**
	 * Creates the single instance on the first call under the class lock and runs resetController
	 * on it before any caller receives it; every later call returns that same object.
	 */
	public synchronized static GattServiceController getInstance() {
		if (sInstance == null) {
			sInstance = new GattServiceController();
			sInstance.resetController();
		}
		return sInstance;
	}

	public void resetController() {
	}

}
