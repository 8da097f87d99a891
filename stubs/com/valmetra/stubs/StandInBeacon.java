// Stand-in for the iBeacon hardware (not the real device), used by the tests and the example.
package com.valmetra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.valmetra.common.ble.GattServiceController;
import com.valmetra.common.util.FormatUtils;

import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A plain stand-in for the iBeacon hardware, not the device itself: under Robolectric it
 * advertises to the running LE scans, accepts GATT connections, offers service FFF0 (FFF1 to FFFD)
 * and the Battery service, and keeps the values written to it behind its password. Tests and the
 * example read back what it holds.
 */
public class StandInBeacon {

	public static final String FACTORY_PASSWORD = "140611";
	private static final long ADVERTISING_INTERVAL_MS = 100;
	private static final UUID[] CONFIG_CHARACTERISTICS = {
			GattServiceController.BLE_CHARACTERISTIC_UUID1,
			GattServiceController.BLE_CHARACTERISTIC_UUID1_MAJOR,
			GattServiceController.BLE_CHARACTERISTIC_UUID1_MINOR,
			GattServiceController.BLE_CHARACTERISTIC_MPOWER,
			GattServiceController.BLE_CHARACTERISTIC_DEVICENAME,
			GattServiceController.BLE_CHARACTERISTIC_SEND_POWER,
			GattServiceController.BLE_CHARACTERISTIC_DEVICE_PWD,
			GattServiceController.BLE_CHARACTERISTIC_RATE,
			GattServiceController.BLE_CHARACTERISTIC_RESET,
			GattServiceController.BLE_CHARACTERISTIC_UUID2,
			GattServiceController.BLE_CHARACTERISTIC_ADVERST_DURATION,
			GattServiceController.BLE_CHARACTERISTIC_UUID_INTERVAL,
			GattServiceController.BLE_CHARACTERISTIC_UUID2_MAJOR_MINOR };

	private final BluetoothDevice mDevice;
	private final int mRssi;
	private final byte[] mScanRecord;
	private final Map<UUID, byte[]> mFactoryValues = new HashMap<UUID, byte[]>();
	private final Map<UUID, byte[]> mValues = new HashMap<UUID, byte[]>();
	private String mPassword = FACTORY_PASSWORD;
	private boolean mUnlocked;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mAdvertising = new Runnable() {
		@Override
		public void run() {
			for (BluetoothAdapter.LeScanCallback callback : shadowOf(
					BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
				callback.onLeScan(mDevice, mRssi, mScanRecord);
			}
			mHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
		}
	};

	/**
	 * scanRecord is what the beacon advertises, e.g. a record holding "SQC".
	 */
	public StandInBeacon(String address, int rssi, String scanRecord) {
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		mRssi = rssi;
		// The advertised bytes are just the characters of scanRecord, sent unchanged on every
		// interval and never rebuilt from the stored UUID, major, minor or measured-power values,
		// unlike an iBeacon advertisement, whose manufacturer data carries those fields in a fixed
		// layout.
		mScanRecord = scanRecord.getBytes();
		byte[] uuid = FormatUtils.hexString2ByteArray("e2c56db5dffb48d2b060d0f5a71096e0");
		mFactoryValues.put(GattServiceController.BLE_CHARACTERISTIC_UUID1, uuid);
		mFactoryValues.put(GattServiceController.BLE_CHARACTERISTIC_UUID1_MAJOR, new byte[2]);
		mFactoryValues.put(GattServiceController.BLE_CHARACTERISTIC_UUID1_MINOR, new byte[2]);
		mFactoryValues.put(GattServiceController.BLE_CHARACTERISTIC_UUID2, uuid);
		mFactoryValues.put(GattServiceController.BLE_CHARACTERISTIC_UUID2_MAJOR_MINOR, new byte[4]);
		mFactoryValues.put(GattServiceController.BLE_CHARACTERISTIC_MPOWER, new byte[] { (byte) 0xc5 });
		mFactoryValues.put(GattServiceController.BLE_CHARACTERISTIC_DEVICENAME, "WGX iBEACON".getBytes());
		mFactoryValues.put(GattServiceController.BLE_CHARACTERISTIC_SEND_POWER, new byte[] { 2 });
		mFactoryValues.put(GattServiceController.BLE_CHARACTERISTIC_RATE, new byte[] { 10 });
		mFactoryValues.put(GattServiceController.BLE_CHARACTERISTIC_ADVERST_DURATION, new byte[] { 2 });
		mFactoryValues.put(GattServiceController.BLE_CHARACTERISTIC_UUID_INTERVAL, new byte[] { 18 });
		mFactoryValues.put(GattServiceController.BLE_CHARACTERISTIC_BATTERY, new byte[] { 87 });
		mValues.putAll(mFactoryValues);
	}

	/**
	 * Comes into range: advertises every 100 ms on the main looper and takes GATT connections.
	 */
	public void powerOn() {
		shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
		mHandler.post(mAdvertising);
	}

	public void powerOff() {
		mHandler.removeCallbacks(mAdvertising);
		shadowOf(mDevice).setGattConnectionInterceptor(null);
	}

	public synchronized byte[] value(UUID characteristic) {
		return mValues.get(characteristic).clone();
	}

	public synchronized String password() {
		return mPassword;
	}

	/**
	 * Each connection starts locked; the radio answers once connectGatt has returned.
	 */
	private void onNewGattConnection(final BluetoothGatt gatt) {
		synchronized (this) {
			mUnlocked = false;
		}
		final ShadowStandInGatt shadow = Shadow.extract(gatt);
		shadow.beacon = this;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BluetoothGattService config = new BluetoothGattService(
						GattServiceController.BLE_TARGET_SERVICE,
						BluetoothGattService.SERVICE_TYPE_PRIMARY);
				for (UUID uuid : CONFIG_CHARACTERISTICS) {
					config.addCharacteristic(readWrite(uuid));
				}
				BluetoothGattService battery = new BluetoothGattService(
						GattServiceController.BLE_BATTERY_SERVICE,
						BluetoothGattService.SERVICE_TYPE_PRIMARY);
				battery.addCharacteristic(readWrite(GattServiceController.BLE_CHARACTERISTIC_BATTERY));
				shadow.addDiscoverableService(config);
				shadow.addDiscoverableService(battery);
				shadow.notifyConnection(mDevice.getAddress());
			}
		});
	}

	private static BluetoothGattCharacteristic readWrite(UUID uuid) {
		return new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
	}

	/**
	 * The value a read hands back; FFF1 reads as zeros while locked.
	 */
	synchronized byte[] onRead(UUID characteristic) {
		byte[] value = value(characteristic);
		if (!mUnlocked && characteristic.equals(GattServiceController.BLE_CHARACTERISTIC_UUID1)) {
			Arrays.fill(value, (byte) 0);
		}
		return value;
	}

	/**
	 * 0xAA and the password unlock; while unlocked 0xAC sets a new password, 0xA6 on FFF9 restores
	 * the factory values and other writes are kept. Writes while locked are ignored.
	 */
	synchronized void onWrite(UUID characteristic, byte[] value) {
		if (characteristic.equals(GattServiceController.BLE_CHARACTERISTIC_DEVICE_PWD)) {
			String command = FormatUtils.bytesToHexString(value);
			if (command.equals("aa" + mPassword)) {
				mUnlocked = true;
			} else if (mUnlocked && command.startsWith("ac")) {
				mPassword = command.substring(2);
			}
		} else if (!mUnlocked) {
			return;
		} else if (characteristic.equals(GattServiceController.BLE_CHARACTERISTIC_RESET)) {
			if (value.length == 1 && value[0] == (byte) 0xa6) {
				mValues.putAll(mFactoryValues);
				mPassword = FACTORY_PASSWORD;
			}
		} else {
			mValues.put(characteristic, value.clone());
		}
	}
}
