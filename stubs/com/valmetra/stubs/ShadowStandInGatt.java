// Part of the stand-in for the iBeacon hardware (not the real device): Robolectric GATT shadow.
package com.valmetra.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the beacon stand-in: Robolectric's BluetoothGatt with reads and writes carried to the
 * StandInBeacon connected through it, which answers each read with the value it holds.
 */
@Implements(BluetoothGatt.class)
public class ShadowStandInGatt extends ShadowBluetoothGatt {

	StandInBeacon beacon;

	@Implementation
	@Override
	protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (beacon != null) {
			// The value is set during the call itself, whereas Android sets it only when the
			// device's answer arrives.
			characteristic.setValue(beacon.onRead(characteristic.getUuid()));
		}
		return readIncomingCharacteristic(characteristic);
	}

	@Implementation
	@Override
	protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (beacon != null) {
			beacon.onWrite(characteristic.getUuid(), characteristic.getValue());
		}
		return super.writeCharacteristic(characteristic);
	}
}
