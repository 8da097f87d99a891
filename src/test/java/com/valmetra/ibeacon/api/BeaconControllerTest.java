/*
 * Robolectric tests of BeaconController against StandInBeacon. Each test starts an operation (a
 * write, a reset or a password change), then checks the ordered listener events, what the beacon
 * holds, and which service connections were bound or unbound. setUp resets the singleton
 * controller's filter and timeout settings and binds the activity; tearDown powers the beacon off
 * and unbinds. Events arrive on other threads, so record, lastEvent and runOperation all
 * synchronize on the test object.
 */
package com.valmetra.ibeacon.api;

import static com.valmetra.common.ble.GattServiceController.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.valmetra.common.ble.BluetoothLeService;
import com.valmetra.common.util.FormatUtils;
import com.valmetra.stubs.StandInBeacon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BeaconControllerTest {

	/**
	 * Every test gets the same singleton, so settings changed in one test would carry into the
	 * next without setUp's resets.
	 */
	private final BeaconController controller = BeaconController.getInstance();
	private final List<String> events = new ArrayList<String>();
	private Activity activity;
	private StandInBeacon beacon;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Robolectric.buildService(BluetoothLeService.class).create();
		controller.setRssiLimit(BeaconController.DEFAULT_FILTER);
		controller.setUseSQCFilter(BeaconController.USEFILTERSQC);
		controller.setmTimeOutDuration(BeaconController.DEFAULT_TIMEOUT_DURATION);
		controller.bindActiviyPage(activity);
		controller.setBeaconStateListener(new BeaconController.IBeaconStateListener() {
			public void onWriteStart() {
				record("start");
			}

			public void onWriteSuccess() {
				record("success");
			}

			public void onGetDeviceRssiInfo(int rssi) {
				record("rssi " + rssi);
			}

			public void onGetDevicePowerInfo(int power) {
				record("power " + power);
			}

			public void onWriteFail(String errormsg) {
				record("fail " + errormsg);
			}
		});
	}

	@After
	public void tearDown() {
		if (beacon != null) {
			beacon.powerOff();
		}
		controller.unbindActiviyPage();
	}

	/**
	 * Synchronized because listener callbacks come from the writing thread while the test thread
	 * reads the list.
	 */
	private synchronized void record(String event) {
		events.add(event);
	}

	private synchronized String lastEvent() {
		return events.isEmpty() ? "" : events.get(events.size() - 1);
	}

	private void beaconInRange(int rssi, String scanRecord) {
		beacon = new StandInBeacon("C8:FD:19:4A:00:01", rssi, scanRecord);
		beacon.powerOn();
	}

	/**
	 * Runs the main looper, stepMillis of simulated time a step, until the operation succeeds or
	 * fails; returns the events heard since the call and clears them.
	 */
	private synchronized List<String> runOperation(long stepMillis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		// Only the last event is checked, so the loop ends on success or on any message starting
		// with fail.
		while (!lastEvent().equals("success") && !lastEvent().startsWith("fail")
				&& System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
			// wait releases the monitor while it pauses, so record can add events from the
			// callback thread; Thread.sleep would hold the monitor and block them.
			wait(20);
		}
		// The events are copied and then cleared, so the next operation starts with an empty list.
		List<String> heard = new ArrayList<String>(events);
		events.clear();
		return heard;
	}

	private List<String> runOperation() throws InterruptedException {
		return runOperation(100);
	}

	private static ShadowApplication host() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	@Test
	public void writeConfigLeavesEveryValueOnTheBeacon() throws InterruptedException {
		beaconInRange(-48, "SQC");
		BeaconnConfig config = new BeaconnConfig();
		config.setmCurrentUUID1("fda50693a4e24fb1afcfc6eb07647825");
		config.setmMajor1(10001);
		config.setmMinor1(258);
		config.setmCurrentUUID2("0102030405060708090a0b0c0d0e0f10");
		config.setmMajor2(3);
		config.setmMinor2(65535);
		config.setmMPower("C0");
		config.setmDeviceName("LOBBY");
		config.setmSendPowerIndex(0);
		config.setmRateIndex(4);
		config.setmAdverstDuration(5);
		config.setmAdverstInterval(30);
		controller.doWriteConfig(config);

		// Four events in order: start, the beacon's RSSI, the battery level 87 the beacon reports,
		// then success.
		assertEquals(Arrays.asList("start", "rssi -48", "power 87", "success"), runOperation());
		assertEquals("fda50693a4e24fb1afcfc6eb07647825",
				FormatUtils.bytesToHexString(beacon.value(BLE_CHARACTERISTIC_UUID1)));
		// Most significant byte first: 10001 is stored as 0x27 0x11 and 258 as 0x01 0x02.
		assertArrayEquals(new byte[] { 0x27, 0x11 }, beacon.value(BLE_CHARACTERISTIC_UUID1_MAJOR));
		assertArrayEquals(new byte[] { 0x01, 0x02 }, beacon.value(BLE_CHARACTERISTIC_UUID1_MINOR));
		assertEquals("0102030405060708090a0b0c0d0e0f10",
				FormatUtils.bytesToHexString(beacon.value(BLE_CHARACTERISTIC_UUID2)));
		// UUID2's major and minor share one four-byte characteristic: 3 is stored as 0x0003 and
		// 65535 as 0xffff.
		assertArrayEquals(new byte[] { 0, 3, (byte) 0xff, (byte) 0xff },
				beacon.value(BLE_CHARACTERISTIC_UUID2_MAJOR_MINOR));
		// The mPower text "C0" is written as the single byte 0xc0.
		assertArrayEquals(new byte[] { (byte) 0xc0 }, beacon.value(BLE_CHARACTERISTIC_MPOWER));
		assertEquals("LOBBY", new String(beacon.value(BLE_CHARACTERISTIC_DEVICENAME)));
		assertArrayEquals(new byte[] { 0 }, beacon.value(BLE_CHARACTERISTIC_SEND_POWER));
		// Rate index 4 arrives as 5, while send-power index 0 arrives as 0.
		assertArrayEquals(new byte[] { 5 }, beacon.value(BLE_CHARACTERISTIC_RATE));
		assertArrayEquals(new byte[] { 5 }, beacon.value(BLE_CHARACTERISTIC_ADVERST_DURATION));
		// An interval of 30 is stored as the single byte 0x1e.
		assertArrayEquals(new byte[] { 30 }, beacon.value(BLE_CHARACTERISTIC_UUID_INTERVAL));
		// One unbound connection: the service is unbound once the operation ends.
		assertEquals(1, host().getUnboundServiceConnections().size());
	}

	@Test
	public void resetRestoresTheFactoryValues() throws InterruptedException {
		beaconInRange(-48, "SQC");
		BeaconnConfig config = new BeaconnConfig();
		config.setmMajor1(10001);
		config.setmDeviceName("LOBBY");
		controller.doWriteConfig(config);
		// get(3) is the fourth event, the one after start, rssi and power.
		assertEquals("success", runOperation().get(3));

		controller.resetDeviceConfig(StandInBeacon.FACTORY_PASSWORD);
		assertEquals("success", runOperation().get(3));
		// The reset puts major1 back to two zero bytes and the name back to the value the beacon
		// held before any write.
		assertArrayEquals(new byte[2], beacon.value(BLE_CHARACTERISTIC_UUID1_MAJOR));
		assertEquals("WGX iBEACON", new String(beacon.value(BLE_CHARACTERISTIC_DEVICENAME)));
	}

	@Test
	public void passwordChangeReplacesThePassword() throws InterruptedException {
		beaconInRange(-48, "SQC");
		controller.modifyDevicePwd(StandInBeacon.FACTORY_PASSWORD, "a1b2c3");
		assertEquals("success", runOperation().get(3));
		assertEquals("a1b2c3", beacon.password());

		controller.resetDeviceConfig(StandInBeacon.FACTORY_PASSWORD);
		// Once the password has changed, the factory password no longer passes.
		assertEquals("fail Password verification failed", runOperation().get(3));
	}

	@Test
	public void wrongPasswordFailsVerification() throws InterruptedException {
		beaconInRange(-48, "SQC");
		controller.resetDeviceConfig("123456");
		assertEquals(Arrays.asList("start", "rssi -48", "power 87",
				"fail Password verification failed"), runOperation());
		// A failed verification still unbinds the service.
		assertEquals(1, host().getUnboundServiceConnections().size());
	}

	@Test
	public void noBeaconTakenEndsWithDontFindDevice() throws InterruptedException {
		// Under the default RSSI limit a -70 signal is rejected, while -48 in the other tests is
		// accepted.
		beaconInRange(-70, "SQC");
		controller.resetDeviceConfig(StandInBeacon.FACTORY_PASSWORD);
		assertEquals(Arrays.asList("start", "fail Don't find device"), runOperation());
		beacon.powerOff();

		// A strong signal, but the scan record lacks SQC, so the beacon is rejected while the SQC
		// filter is on.
		beaconInRange(-48, "BEACON");
		controller.resetDeviceConfig(StandInBeacon.FACTORY_PASSWORD);
		assertEquals(Arrays.asList("start", "fail Don't find device"), runOperation());

		// With the filter off, the same beacon is taken and the reset succeeds.
		controller.setUseSQCFilter(false);
		controller.resetDeviceConfig(StandInBeacon.FACTORY_PASSWORD);
		assertEquals("success", runOperation().get(3));
	}

	@Test
	public void refusesBadFieldsBluetoothOffAndASecondOperation() throws InterruptedException {
		// Each bad field gives a single fail event with no start before it.
		BeaconnConfig config = new BeaconnConfig();
		config.setmCurrentUUID1("e2c56db5dffb48d2b060d0f5a71096zz");
		controller.doWriteConfig(config);
		config = new BeaconnConfig();
		// 65536 is one past the range that two bytes can hold.
		config.setmMajor1(65536);
		controller.doWriteConfig(config);
		// A four-character original password fails the length check.
		controller.modifyDevicePwd("1406", "a1b2c3");
		assertEquals(Arrays.asList("fail uuid1 Please input HEX",
				"fail Major Data must be between 0 ~ 65535",
				"fail iBeacon original password The format of length is error"), runOperation());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// With Bluetooth off, the operation fails at once and binds nothing.
		controller.resetDeviceConfig(StandInBeacon.FACTORY_PASSWORD);
		assertEquals(Arrays.asList("fail Please turn on bluetooth"), runOperation());
		assertTrue(host().getBoundServiceConnections().isEmpty());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// the service refuses to bind once; the next operation still binds
		host().declareComponentUnbindable(new ComponentName(activity, BluetoothLeService.class));
		// This refused bind reports no event. The next reset starts normally, and the write issued
		// while it runs is turned down as a second operation.
		controller.resetDeviceConfig(StandInBeacon.FACTORY_PASSWORD);
		ReflectionHelpers.<List<?>>callInstanceMethod(
				shadowOf(ShadowInstrumentation.getInstrumentation()), "getUnbindableComponents")
				.clear();
		controller.resetDeviceConfig(StandInBeacon.FACTORY_PASSWORD);
		controller.doWriteConfig(new BeaconnConfig());
		assertEquals(Arrays.asList("start", "fail operate fail!!!, others is running now"),
				runOperation());
		assertEquals(2, host().getBoundServiceConnections().size());
	}

	@Test
	public void operationTimesOut() throws InterruptedException {
		// A one-second timeout with no beacon in range. runOperation(0) adds no simulated time, so
		// the timeout has to fire in real time.
		controller.setmTimeOutDuration(1);
		controller.resetDeviceConfig(StandInBeacon.FACTORY_PASSWORD);
		assertEquals(Arrays.asList("start", "fail Operate Timeout"), runOperation(0));
		// A timeout still unbinds the service.
		assertEquals(1, host().getUnboundServiceConnections().size());
	}

	@Test
	public void leavingThePageMidOperationStopsWhatIsLeft() throws InterruptedException {
		final List<Throwable> crashes = new ArrayList<Throwable>();
		// Collects exceptions thrown on any thread, so a background crash after the page is left
		// fails the assertion below.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		beaconInRange(-48, "SQC");
		BeaconnConfig config = new BeaconnConfig();
		config.setmCurrentUUID1("fda50693a4e24fb1afcfc6eb07647825");
		config.setmDeviceName("LOBBY");
		controller.doWriteConfig(config);
		// Waits until the first write has landed, then leaves the page in the middle of the
		// operation.
		runUntilBeaconHolds(BLE_CHARACTERISTIC_UUID1, "fda50693a4e24fb1afcfc6eb07647825");
		controller.unbindActiviyPage();
		Thread.sleep(1500);
		// The name, which comes later in the sequence, was never written, so the earlier value
		// remains.
		assertEquals("WGX iBEACON", new String(beacon.value(BLE_CHARACTERISTIC_DEVICENAME)));

		controller.bindActiviyPage(activity);
		config.setmAdverstInterval(30);
		controller.doWriteConfig(config);
		runUntilBeaconHolds(BLE_CHARACTERISTIC_UUID_INTERVAL, "1e");
		Thread.sleep(200); // the last write's acknowledgement
		controller.unbindActiviyPage();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Neither run reports success or fail after the page is left, not even the second, whose
		// last write was acknowledged.
		assertEquals(Arrays.asList("start", "rssi -48", "power 87", "start", "rssi -48",
				"power 87"), events);
		assertTrue(crashes.isEmpty());

		// left while the password is checked; the unbound service is destroyed
		controller.bindActiviyPage(activity);
		controller.resetDeviceConfig(StandInBeacon.FACTORY_PASSWORD);
		// Allows up to 300 steps of simulated time for the power event, which is the last event
		// before the password check.
		for (int i = 0; i < 300 && !lastEvent().startsWith("power"); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		controller.unbindActiviyPage();
		// onDestroy closes the connection and clears the static instance while the controller is
		// still in the middle of the operation.
		BluetoothLeService.getInstance().onDestroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private void runUntilBeaconHolds(UUID characteristic, String hex) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		// Compares the beacon's stored value as hex, stepping 20 ms of simulated time and 10 ms of
		// real time, for up to 30 s.
		while (!hex.equals(FormatUtils.bytesToHexString(beacon.value(characteristic)))
				&& System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}

	@Test
	public void leavingThePageOrBluetoothGoingOffUnbindsTheService() {
		// No beacon is in range; the operation only needs to start and bind.
		controller.resetDeviceConfig(StandInBeacon.FACTORY_PASSWORD);
		shadowOf(Looper.getMainLooper()).idle();
		controller.unbindActiviyPage();
		assertEquals(1, host().getUnboundServiceConnections().size());

		controller.bindActiviyPage(activity);
		controller.resetDeviceConfig(StandInBeacon.FACTORY_PASSWORD);
		shadowOf(Looper.getMainLooper()).idle();
		// A STATE_OFF broadcast must unbind the service and leave no LE scan callback registered,
		// as the checks below show.
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, host().getUnboundServiceConnections().size());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}
}
