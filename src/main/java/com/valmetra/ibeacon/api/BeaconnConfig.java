/*
 * Holds one beacon's editable settings in memory, starting from fixed defaults that resetConfig
 * restores. Send power and rate are kept as indexes and turned into display strings through the
 * SEND_POWERS and RATES tables. Setting either current UUID also records it in a static list for
 * that slot, shared by every instance.
 */
package com.valmetra.ibeacon.api;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class BeaconnConfig implements Serializable {
	private static final long serialVersionUID = 7668442602794377257L;

	private static final String DEFAULT_UUID_VALUE = "e2c56db5dffb48d2b060d0f5a71096e0";
	private static final String DEFAULT_MPOWER = "C5";
	public static final String DEFAULT_DEVICE_NAME = "WGX iBEACON";
	public static final int DEFAULT_SEND_POWER_INDEX = 2;
	/**
	 * With DEFAULT_SEND_POWER_INDEX 2, getSendPower returns -0dbm by default.
	 */
	public static final String[] SEND_POWERS = new String[] { "-23dbm", "-6dbm",
			"-0dbm" };
	public static final int DEFAULT_RATE_INDEX = 9;
	/**
	 * 10 / 0.1f evaluates to 100.0f in float arithmetic, so the table has 100 entries, indexes 0
	 * to 99.
	 */
	public static final String[] RATES = new String[(int) (10 / 0.1f)];
	public static final int DEFAULT_ADVERST_DURATION = 2;
	public static final int DEFAULT_ADVERST_INTERVAL = 18;
	public static final String DEFAULT_DEVICE_PWD = "140611";

	/**
	 * Static, so shared by all instances and not written by serialization; deserializing an object
	 * runs no constructor and leaves these lists untouched.
	 */
	private final static ArrayList<String> UUID1CONFIGS = new ArrayList<String>();
	private final static ArrayList<String> UUID2CONFIGS = new ArrayList<String>();

	static {
		float j = 0.1f;
		// DecimalFormat uses the default locale's symbols, so the separator may be a comma. The
		// float j drifts as 0.1f accumulates, ten steps giving about 1.0000001, but one decimal
		// rounds that away: RATES[i] reads (i+1)/10, so default index 9 is 1.0 and index 99 is
		// 10.0.
		DecimalFormat decimalFormat = new DecimalFormat("0.0");
		for (int i = 0; i < RATES.length; i++) {
			RATES[i] = decimalFormat.format(j);
			j += 0.1f;
		}
	}

	private String mCurrentUUID1 = DEFAULT_UUID_VALUE;
	private int mMajor1;
	private int mMinor1;

	private String mCurrentUUID2 = DEFAULT_UUID_VALUE;
	private int mMajor2;
	private int mMinor2;

	private String mMPower = DEFAULT_MPOWER;
	private String mDeviceName = DEFAULT_DEVICE_NAME;
	private int mSendPowerIndex = DEFAULT_SEND_POWER_INDEX;
	private int mRateIndex = DEFAULT_RATE_INDEX;
	private int mAdverstDuration = DEFAULT_ADVERST_DURATION;
	private int mAdverstInterval = DEFAULT_ADVERST_INTERVAL;

	private String mDevicePwd = DEFAULT_DEVICE_PWD;

	public BeaconnConfig() {
		resetConfig();
	}

	/**
	 * 重置所有的配置（包括密码）
	 */
	public void resetConfig() {
		// Each construction clears these shared lists, including entries recorded through other
		// instances; the two setters below then leave only DEFAULT_UUID_VALUE in each.
		UUID1CONFIGS.clear();
		UUID2CONFIGS.clear();

		setmCurrentUUID1(DEFAULT_UUID_VALUE);
		mMajor1 = 0;
		mMinor1 = 0;

		setmCurrentUUID2(DEFAULT_UUID_VALUE);
		mMajor2 = 0;
		mMinor2 = 0;

		mMPower = DEFAULT_MPOWER;
		mDeviceName = DEFAULT_DEVICE_NAME;
		mSendPowerIndex = DEFAULT_SEND_POWER_INDEX;
		mRateIndex = DEFAULT_RATE_INDEX;
		mAdverstDuration = DEFAULT_ADVERST_DURATION;
		mAdverstInterval = DEFAULT_ADVERST_INTERVAL;
		mDevicePwd = DEFAULT_DEVICE_PWD;
	}

	public String getmCurrentUUID1() {
		return mCurrentUUID1;
	}

	public void setmCurrentUUID1(String currentUUID1) {
		this.mCurrentUUID1 = currentUUID1;
		// The value is stored even when null or empty, but only a non-empty string not yet listed
		// is added, keeping the list free of duplicates in first-set order.
		if (!TextUtils.isEmpty(currentUUID1)
				&& !UUID1CONFIGS.contains(currentUUID1)) {
			UUID1CONFIGS.add(currentUUID1);
		}

	}

	public String getmCurrentUUID2() {
		return mCurrentUUID2;
	}

	public void setmCurrentUUID2(String currentUUID2) {
		this.mCurrentUUID2 = currentUUID2;
		if (!TextUtils.isEmpty(currentUUID2)
				&& !UUID2CONFIGS.contains(currentUUID2)) {
			UUID2CONFIGS.add(currentUUID2);
		}
	}

	public int getmMajor1() {
		return mMajor1;
	}

	public void setmMajor1(int mMajor1) {
		this.mMajor1 = mMajor1;
	}

	public int getmMinor1() {
		return mMinor1;
	}

	public void setmMinor1(int mMinor1) {
		this.mMinor1 = mMinor1;
	}

	public int getmMajor2() {
		return mMajor2;
	}

	public void setmMajor2(int mMajor2) {
		this.mMajor2 = mMajor2;
	}

	public int getmMinor2() {
		return mMinor2;
	}

	public void setmMinor2(int mMinor2) {
		this.mMinor2 = mMinor2;
	}

	public String getmMPower() {
		return mMPower;
	}

	public void setmMPower(String mMPower) {
		this.mMPower = mMPower;
	}

	public String getmDeviceName() {
		return mDeviceName;
	}

	public void setmDeviceName(String mDeviceName) {
		this.mDeviceName = mDeviceName;
	}

	public int getmSendPowerIndex() {
		return mSendPowerIndex;
	}

	public void setmSendPowerIndex(int mSendPowerIndex) {
		this.mSendPowerIndex = mSendPowerIndex;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException unless the index is 0 to 2, since setmSendPowerIndex
	 * stores any int.
	 */
	public String getSendPower() {
		return SEND_POWERS[mSendPowerIndex];
	}

	public int getmRateIndex() {
		return mRateIndex;
	}

	public String getRate() {
		return RATES[mRateIndex];
	}

	/**
	 * Stores any int; getRate then needs it within 0 to 99.
	 */
	public void setmRateIndex(int mRateIndex) {
		this.mRateIndex = mRateIndex;
	}

	public int getmAdverstDuration() {
		return mAdverstDuration;
	}

	public void setmAdverstDuration(int mAdverstDuration) {
		this.mAdverstDuration = mAdverstDuration;
	}

	public int getmAdverstInterval() {
		return mAdverstInterval;
	}

	public void setmAdverstInterval(int mAdverstInterval) {
		this.mAdverstInterval = mAdverstInterval;
	}

	public String getmDevicePwd() {
		return mDevicePwd;
	}

	public void setmDevicePwd(String mDevicePwd) {
		this.mDevicePwd = mDevicePwd;
	}

}
