/*
 * Drives one configuration write from start to finish against StandInBeacon. It starts a
 * Robolectric activity and the BLE service, powers the beacon on, hands a config to the controller
 * singleton, then steps the main looper until the listener reports success or failure. Last, it
 * prints the values the beacon stored. The listener's callbacks set done, which is the only signal
 * the wait loop watches. The controller is bound to the activity before doWriteConfig and unbound
 * after the wait.
 */
package com.valmetra.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.valmetra.common.ble.BluetoothLeService;
import com.valmetra.common.ble.GattServiceController;
import com.valmetra.common.util.FormatUtils;
import com.valmetra.ibeacon.api.BeaconController;
import com.valmetra.ibeacon.api.BeaconnConfig;
import com.valmetra.stubs.StandInBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * An app's part, run under Robolectric with the beacon stand-in in range: writes a configuration
 * and prints each callback, then what the beacon holds. Run: mvn -B test -Dtest=WriteConfigExample
 */
@RunWith(RobolectricTestRunner.class)
public class WriteConfigExample {

	/**
	 * Set by both the success and the failure callback on another thread and read by the wait
	 * loop, so it is volatile.
	 */
	private volatile boolean done;

	@Test
	public void writeConfig() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Bluetooth must be on: with the adapter disabled, BeaconControllerTest shows the
		// operation failing at once with "Please turn on bluetooth".
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// what Android does on bindService with BIND_AUTO_CREATE
		Robolectric.buildService(BluetoothLeService.class).create();
		// Signal -48 and the "SQC" scan record pass the controller's default filters;
		// BeaconControllerTest shows -70, or a record without SQC, ending in "Don't find device".
		StandInBeacon beacon = new StandInBeacon("C8:FD:19:4A:00:01", -48, "SQC");
		beacon.powerOn();

		BeaconController controller = BeaconController.getInstance();
		controller.bindActiviyPage(activity);
		controller.setBeaconStateListener(new BeaconController.IBeaconStateListener() {
			public void onWriteStart() {
				System.out.println("onWriteStart");
			}

			public void onWriteSuccess() {
				System.out.println("onWriteSuccess");
				done = true;
			}

			public void onGetDeviceRssiInfo(int rssi) {
				System.out.println("onGetDeviceRssiInfo " + rssi);
			}

			public void onGetDevicePowerInfo(int power) {
				System.out.println("onGetDevicePowerInfo " + power);
			}

			public void onWriteFail(String errormsg) {
				System.out.println("onWriteFail " + errormsg);
				done = true;
			}
		});

		BeaconnConfig config = new BeaconnConfig();
		config.setmCurrentUUID1("fda50693a4e24fb1afcfc6eb07647825");
		config.setmMajor1(10001);
		config.setmMinor1(258);
		config.setmDeviceName("LOBBY BEACON");
		controller.doWriteConfig(config);

		// the main looper runs on simulated time; the writes go on a real thread
		long deadline = System.currentTimeMillis() + 30000;
		// Each pass moves simulated time 100 ms and sleeps 20 ms of real time so the writing
		// thread can progress; after 30 s of wall clock it stops waiting whatever done says.
		while (!done && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		beacon.powerOff();
		controller.unbindActiviyPage();

		// byte2Int reads the stored bytes unsigned, most significant first, so major1's 0x27 0x11
		// prints as 10001 and minor1's 0x01 0x02 as 258.
		System.out.println("beacon holds: uuid1 "
				+ FormatUtils.bytesToHexString(beacon.value(GattServiceController.BLE_CHARACTERISTIC_UUID1))
				+ ", major1 " + FormatUtils.byte2Int(beacon.value(GattServiceController.BLE_CHARACTERISTIC_UUID1_MAJOR))
				+ ", minor1 " + FormatUtils.byte2Int(beacon.value(GattServiceController.BLE_CHARACTERISTIC_UUID1_MINOR))
				+ ", name " + new String(beacon.value(GattServiceController.BLE_CHARACTERISTIC_DEVICENAME)));
	}
}
