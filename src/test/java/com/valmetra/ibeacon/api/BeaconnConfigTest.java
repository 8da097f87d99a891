/*
 * Checks BeaconnConfig on its own. resetConfig must return every field set here to its default,
 * and the rate and send-power labels must come from index tables.
 */
package com.valmetra.ibeacon.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BeaconnConfigTest {

	@Test
	public void resetConfigRestoresTheDefaults() {
		BeaconnConfig config = new BeaconnConfig();
		config.setmCurrentUUID1("fda50693a4e24fb1afcfc6eb07647825");
		config.setmMajor1(7);
		config.setmMinor2(9);
		config.setmDeviceName("LOBBY");
		config.setmRateIndex(3);
		config.setmDevicePwd("a1b2c3");
		config.resetConfig();
		assertEquals("e2c56db5dffb48d2b060d0f5a71096e0", config.getmCurrentUUID1());
		assertEquals(0, config.getmMajor1());
		assertEquals(0, config.getmMinor2());
		assertEquals("C5", config.getmMPower());
		assertEquals(BeaconnConfig.DEFAULT_DEVICE_NAME, config.getmDeviceName());
		assertEquals(BeaconnConfig.DEFAULT_RATE_INDEX, config.getmRateIndex());
		assertEquals(BeaconnConfig.DEFAULT_DEVICE_PWD, config.getmDevicePwd());
	}

	@Test
	public void rateAndSendPowerLabels() {
		BeaconnConfig config = new BeaconnConfig();
		// A new config's default indexes read as the rate "1.0" and the send power "-0dbm".
		assertEquals("1.0", config.getRate());
		assertEquals("-0dbm", config.getSendPower());
		// The table has 100 entries, from "0.1" at index 0 to "10.0" at index 99.
		assertEquals(100, BeaconnConfig.RATES.length);
		assertEquals("0.1", BeaconnConfig.RATES[0]);
		assertEquals("10.0", BeaconnConfig.RATES[99]);
		// Send-power index 0 reads as "-23dbm".
		config.setmSendPowerIndex(0);
		assertEquals("-23dbm", config.getSendPower());
	}
}
