/*
 * The listener contract for BluetoothLeService: one method for each GATT event. Each method gets
 * the device the service last connected to and the gatt that reported the event. The platform
 * status integer is reduced to a success flag, so listeners cannot tell one failure code from
 * another.
 */
package com.valmetra.common.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * hears every GATT event of BluetoothLeService, on the thread that reports it
 */
public interface IServiceCallback {
	/**
	 * Carries no device or gatt; BluetoothLeService calls it when service discovery fails.
	 */
	public void onNoBLEServiceFound();

	public void onBLEServiceFound(LocalDeviceEntity device, BluetoothGatt gatt,
			List<BluetoothGattService> gattServices);

	public void onBLEDeviceConnected(LocalDeviceEntity device, BluetoothGatt gatt);

	/**
	 * BluetoothLeService calls this for a disconnect whose status is not success, passing
	 * showToast true and fromServer false.
	 */
	public void onBLEDeviceConnecError(LocalDeviceEntity device, boolean showToast,
			boolean fromServer);

	public void onBLEDeviceDisConnected(LocalDeviceEntity device, BluetoothGatt gatt);

	public void onCharacteristicChanged(LocalDeviceEntity device, BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic);

	public void onCharacteristicRead(LocalDeviceEntity device, BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, boolean success);

	public void onCharacteristicWrite(LocalDeviceEntity device, BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, boolean success);

	public void onDescriptorRead(LocalDeviceEntity device, BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, boolean success);

	public void onDescriptorWrite(LocalDeviceEntity device, BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, boolean success);

	public void onReadRemoteRssi(LocalDeviceEntity device, BluetoothGatt gatt, int rssi,
			boolean success);

	public void onReliableWriteCompleted(LocalDeviceEntity device, BluetoothGatt gatt,
			boolean success);
}
