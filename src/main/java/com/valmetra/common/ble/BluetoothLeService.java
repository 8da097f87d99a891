/*
 * Wraps a single BluetoothGatt connection in an Android Service and passes each GATT event on to
 * every registered IServiceCallback. onCreate publishes the running instance in a static field, so
 * callers reach it through getInstance; the binder is a plain Binder with no methods. initialize
 * must run before connect, because connect uses the adapter that initialize fetches. connect
 * closes any earlier connection first. A write may carry a WriteCallBack, held per characteristic
 * until the device acknowledges it; close runs on unbind and on destroy and drops both the
 * connection and those pending callbacks.
 */
package com.valmetra.common.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.valmetra.common.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the GATT connection to one device and reports its events to every added
 * IServiceCallback. Bound by BeaconController for each operation; closes the connection when
 * unbound.
 */
public class BluetoothLeService extends Service {

	/**
	 * Only ever called with true, after a successful acknowledgement; a failed write never reaches
	 * it.
	 */
	public interface WriteCallBack {
		void onWrite(boolean finalwrite);
	}

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
	 */
	private static BluetoothLeService sInstance;

	private final IBinder mBinder = new Binder();
	/**
	 * Copy-on-write, so the GATT callback thread can iterate over it while callers add or remove
	 * listeners.
	 */
	private final List<IServiceCallback> mCallbacks = new CopyOnWriteArrayList<IServiceCallback>();
	/**
	 * Keyed by the characteristic object: a second write to the same characteristic before the
	 * first is acknowledged replaces the first callback.
	 */
	private final Map<BluetoothGattCharacteristic, WriteCallBack> mWriteCallBacks = new ConcurrentHashMap<BluetoothGattCharacteristic, WriteCallBack>();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private LocalDeviceEntity mDevice;

	public static BluetoothLeService getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	@Override
	public void onDestroy() {
		close();
		sInstance = null;
		super.onDestroy();
	}

	public boolean isServiceRunning() {
		// False for an instance once onDestroy has run, or once a newer instance has been created
		// after it.
		return sInstance == this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding drops the GATT connection and any write callbacks still pending.
		close();
		return super.onUnbind(intent);
	}

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// With no BluetoothManager or no adapter this returns false, and connect must not be
		// called, since it dereferences mBluetoothAdapter.
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public void addCallback(IServiceCallback callback) {
		// Adding the same listener twice keeps one entry, so it is not called twice for one event.
		if (!mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void removeCallback(IServiceCallback callback) {
		mCallbacks.remove(callback);
	}

	public void connect(LocalDeviceEntity device) {
		// Dropping any earlier connection and its pending write callbacks first means only one
		// connection is held at a time.
		close();
		mDevice = device;
		Log.i("connect " + device.getAddress());
		// autoConnect false asks for a direct connection; its events arrive through mGattCallback,
		// which passes mDevice to the listeners.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(device.getAddress()).connectGatt(this,
				false, mGattCallback);
	}

	private void close() {
		mWriteCallBacks.clear();
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public void readDevicePower() {
		// Needs a connection whose services were already discovered, because mBluetoothGatt and
		// the battery service are used without a null check.
		BluetoothGattService service = mBluetoothGatt
				.getService(GattServiceController.BLE_BATTERY_SERVICE);
		readCharacteristic(service
				.getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_BATTERY));
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	public void WriteValue(byte[] value, BluetoothGattCharacteristic characteristic,
			WriteCallBack callBack) {
		// Stores the value in the characteristic object first; the write that follows sends
		// whatever the object holds.
		characteristic.setValue(value);
		WriteValue(characteristic, callBack);
	}

	public void WriteValue(int value, int formatType, int offset,
			BluetoothGattCharacteristic characteristic, WriteCallBack callBack) {
		characteristic.setValue(value, formatType, offset);
		WriteValue(characteristic, callBack);
	}

	/**
	 * Writes the characteristic's value as it stands; callBack hears the acknowledgement.
	 */
	public void WriteValue(BluetoothGattCharacteristic characteristic, WriteCallBack callBack) {
		// With a null callBack nothing waits for the acknowledgement, though listeners still get
		// onCharacteristicWrite.
		if (callBack != null) {
			// Registered before writeCharacteristic so that a quick acknowledgement still finds
			// it; removed again if the write is refused, leaving only the error log.
			mWriteCallBacks.put(characteristic, callBack);
		}
		if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
			mWriteCallBacks.remove(characteristic);
			Log.e("write refused: " + characteristic.getUuid());
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Listeners hear of the connection first, then service discovery starts; its result
			// comes back through onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				for (IServiceCallback callback : mCallbacks) {
					callback.onBLEDeviceConnected(mDevice, gatt);
				}
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				for (IServiceCallback callback : mCallbacks) {
					// A disconnect with a status other than success is reported as a connection
					// error, with showToast true and fromServer false, instead of as a disconnect.
					if (status != BluetoothGatt.GATT_SUCCESS) {
						callback.onBLEDeviceConnecError(mDevice, true, false);
					} else {
						callback.onBLEDeviceDisConnected(mDevice, gatt);
					}
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			for (IServiceCallback callback : mCallbacks) {
				// If discovery fails, listeners get onNoBLEServiceFound, which carries neither
				// device nor gatt.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					callback.onBLEServiceFound(mDevice, gatt, gatt.getServices());
				} else {
					callback.onNoBLEServiceFound();
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			for (IServiceCallback callback : mCallbacks) {
				callback.onCharacteristicRead(mDevice, gatt, characteristic,
						status == BluetoothGatt.GATT_SUCCESS);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			for (IServiceCallback callback : mCallbacks) {
				callback.onCharacteristicWrite(mDevice, gatt, characteristic,
						status == BluetoothGatt.GATT_SUCCESS);
			}
			// Listeners are told before the per-write callback. The callback is removed whatever
			// the status, so a failed write drops it without calling it.
			WriteCallBack callBack = mWriteCallBacks.remove(characteristic);
			if (callBack != null && status == BluetoothGatt.GATT_SUCCESS) {
				callBack.onWrite(true);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			for (IServiceCallback callback : mCallbacks) {
				callback.onCharacteristicChanged(mDevice, gatt, characteristic);
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			for (IServiceCallback callback : mCallbacks) {
				callback.onDescriptorRead(mDevice, gatt, descriptor,
						status == BluetoothGatt.GATT_SUCCESS);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			for (IServiceCallback callback : mCallbacks) {
				callback.onDescriptorWrite(mDevice, gatt, descriptor,
						status == BluetoothGatt.GATT_SUCCESS);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			for (IServiceCallback callback : mCallbacks) {
				callback.onReadRemoteRssi(mDevice, gatt, rssi, status == BluetoothGatt.GATT_SUCCESS);
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			for (IServiceCallback callback : mCallbacks) {
				callback.onReliableWriteCompleted(mDevice, gatt, status == BluetoothGatt.GATT_SUCCESS);
			}
		}
	};
}
