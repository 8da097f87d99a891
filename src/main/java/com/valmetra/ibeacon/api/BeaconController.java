/*
 * Drives one iBeacon configuration job at a time over Bluetooth LE: write a full config, send a
 * reset command, or change the device password. A public call checks its input, stores the job in
 * shared fields and binds BluetoothLeService. After that, a chain of callbacks posted to the
 * main-thread handler scans, connects, checks the battery, verifies the password and performs the
 * job's writes. The flag haveBinded and mServiceConnection mark a job as running; disconntService
 * ends it. A timeout detector and a 10 s scan limit make sure a stalled job still ends and reports
 * through IBeaconStateListener.
 */
package com.valmetra.ibeacon.api;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.valmetra.common.ble.BluetoothLeService;
import com.valmetra.common.ble.GattServiceController;
import com.valmetra.common.ble.IServiceCallback;
import com.valmetra.common.ble.LocalDeviceEntity;
import com.valmetra.common.util.FormatUtils;
import com.valmetra.common.util.Log;
import com.valmetra.common.util.TimeOutDetector;

import java.math.BigInteger;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * iBeacon sdk
 */
public final class BeaconController {

    /**
     * The handler is bound to the main looper, so every Runnable and message posted through
     * mHandler runs on the main thread, whatever thread the Bluetooth or timeout callback arrived
     * on.
     */
    private BeaconController() {
        mHandler = new Handler(Looper.getMainLooper(), handlercallbak);
    }

    /**
     * Returns the instance created when the class loads, so every caller shares the same fields,
     * listener and running job.
     */
    public static synchronized BeaconController getInstance() {
        return sInstance;
    }

    /**
     * Given to postDelayed, so it is in milliseconds: a scan that has found nothing after 10 s is
     * ended.
     */
    private static final long SCAN_PERIOD = 10 * 1000;

    // default for the "sqc" scan record filter
    static final public boolean USEFILTERSQC = true;
    /**
     * Created eagerly when the class loads; the constructor never runs again.
     */
    private static BeaconController sInstance = new BeaconController();

    /**
     * Set by bindActiviyPage and used as the Context for bindService and unbindService, so it must
     * be set before any operation starts.
     */
    private Activity mActivity;
    /**
     * Read and written only on the main thread; a scan result that arrives after this goes false
     * is dropped.
     */
    private boolean mScanning;
    private Handler mHandler;

    /**
     * Must be called before resetDeviceConfig, modifyDevicePwd or doWriteConfig, because
     * connectService binds through mActivity; it also registers for adapter on/off broadcasts.
     */
    public void bindActiviyPage(Activity activity) {
        mActivity = activity;
        mActivity.registerReceiver(mBluetoothStateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Disconnects first, while mActivity is still set, because disconntService unbinds through it;
     * only then are the receiver and the activity reference released.
     */
    public void unbindActiviyPage() {
        disconntService();
        if (mActivity != null) {
            mActivity.unregisterReceiver(mBluetoothStateReceiver);
        }
        mActivity = null;
    }

    // when connect the device, then start to write into device
    public void resetDeviceConfig(String oldPwd) {
        // Checks run in order and report only the first failure. For example "12345" is hex but
        // odd, and "1234" is even but shorter than 6, so both fail the length check, while
        // "123456" passes.
        if (TextUtils.isEmpty(oldPwd)) {
            showErrorMsg(formatString("iBeacon original password", ERROR_NULL));
            return;
        } else if (!FormatUtils.isHex(oldPwd)) {
            showErrorMsg(formatString("iBeacon original password", ERROR_HEX));
            return;
        } else if (oldPwd.length() % 2 != 0 || oldPwd.length() < 6) {
            showErrorMsg(formatString("iBeacon original password", ERROR_LEN));
            return;
        } else {

            // The busy check comes after validation, so bad input is reported even while another
            // job runs.
            if (haveBinded) {
                showErrorMsg(ERROR_BUSSY);
                return;
            }
            // A reset needs only the current password; the config and new password are cleared so
            // stale values from an earlier job are not used.
            mBeaconnConfig = null;
            mPwd = oldPwd;
            mNewPwd = null;
            connectService(OPERATE_RESET);
        }
    }

    // when connect the device, then start to write into device
    public void modifyDevicePwd(String oldPwd, String newPwd) {
        // One message names the original password for any failure, even when the new password is
        // the one at fault.
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
            showErrorMsg(formatString("iBeacon original password", ERROR_NULL));
            return;
        }
        if (!FormatUtils.isHex(oldPwd) || !FormatUtils.isHex(newPwd)) {
            showErrorMsg(formatString("iBeacon original password", ERROR_HEX));
            return;
        }
        // Both passwords must have an even number of hex digits and at least 6 of them.
        if ((oldPwd.length() % 2 != 0 || oldPwd.length() < 6)
                || (newPwd.length() % 2 != 0 || newPwd.length() < 6)) {
            showErrorMsg(formatString("iBeacon original password", ERROR_LEN));
            return;
        }
        if (haveBinded) {
            showErrorMsg(ERROR_BUSSY);
            return;
        }
        mBeaconnConfig = null;
        mPwd = oldPwd;
        mNewPwd = newPwd;
        connectService(OPERATE_RESETPWD);
    }

    // when connect the device, then start to write into device
    public void doWriteConfig(BeaconnConfig beaconnConfig) {
        // Every field is checked in turn and the method returns at the first failure, so the
        // listener gets exactly one onWriteFail and nothing is bound.
        if (TextUtils.isEmpty(beaconnConfig.getmCurrentUUID1())) {
            showErrorMsg(formatString("uuid1", ERROR_NULL));
            return;
        } else if (!FormatUtils.isHex(beaconnConfig.getmCurrentUUID1())) {
            showErrorMsg(formatString("uuid1", ERROR_HEX));
            return;
        } else if (beaconnConfig.getmCurrentUUID1().length() % 2 != 0) {
            showErrorMsg(formatString("uuid1", ERROR_LEN));
            return;
        }

        if (TextUtils.isEmpty(String.valueOf(beaconnConfig.getmMajor1()))) {
            showErrorMsg(formatString("Major", ERROR_NULL));
            return;
        } else if (beaconnConfig.getmMajor1() > 65535 || beaconnConfig.getmMajor1() < 0) {
            showErrorMsg(formatString("Major", ERROR_LEN_1));
            return;
        }

        if (TextUtils.isEmpty(String.valueOf(beaconnConfig.getmMinor1()))) {
            showErrorMsg(formatString("Minor", ERROR_NULL));
            return;
        } else if (beaconnConfig.getmMinor1() > 65535 || beaconnConfig.getmMinor1() < 0) {
            showErrorMsg(formatString("Minor", ERROR_LEN_1));
            return;
        }

        if (TextUtils.isEmpty(beaconnConfig.getmCurrentUUID2())) {
            showErrorMsg(formatString("uuid2", ERROR_NULL));
            return;
        } else if (!FormatUtils.isHex(beaconnConfig.getmCurrentUUID2())) {
            showErrorMsg(formatString("uuid2", ERROR_HEX));
            return;
        } else if (beaconnConfig.getmCurrentUUID2().length() % 2 != 0) {
            showErrorMsg(formatString("uuid2", ERROR_LEN));
            return;
        }

        if (TextUtils.isEmpty(String.valueOf(beaconnConfig.getmMajor2()))) {
            showErrorMsg(formatString("Major", ERROR_NULL));
            return;
        } else if (beaconnConfig.getmMajor2() > 65535 || beaconnConfig.getmMajor2() < 0) {
            showErrorMsg(formatString("Major", ERROR_LEN_1));
            return;
        }

        if (TextUtils.isEmpty(String.valueOf(beaconnConfig.getmMinor2()))) {
            showErrorMsg(formatString("Minor", ERROR_NULL));
            return;
        } else if (beaconnConfig.getmMinor2() > 65535 || beaconnConfig.getmMinor2() < 0) {
            showErrorMsg(formatString("Minor", ERROR_LEN_1));
            return;
        }

        // The value is sent later as one byte through BigInteger.byteValue, so it has to be hex of
        // even length.
        if (TextUtils.isEmpty(beaconnConfig.getmMPower())) {
            showErrorMsg(formatString("MeasuredPower", ERROR_NULL));
            return;
        } else if (!FormatUtils.isHex(beaconnConfig.getmMPower())) {
            showErrorMsg(formatString("MeasuredPower", ERROR_HEX));
            return;
        } else if (beaconnConfig.getmMPower().length() % 2 != 0) {
            showErrorMsg(formatString("MeasuredPower", ERROR_LEN));
            return;
        }

        if (TextUtils.isEmpty(beaconnConfig.getmDeviceName())) {
            showErrorMsg(formatString("Device name", ERROR_NULL));
            return;
        }

        if (TextUtils.isEmpty(beaconnConfig.getmDevicePwd())) {
            showErrorMsg(formatString("iBeacon original password", ERROR_NULL));
            return;
        } else if (!FormatUtils.isHex(beaconnConfig.getmDevicePwd())) {
            showErrorMsg(formatString("iBeacon original password", ERROR_HEX));
            return;
        } else if (beaconnConfig.getmDevicePwd().length() % 2 != 0
                || beaconnConfig.getmDevicePwd().length() < 6) {
            showErrorMsg(formatString("iBeacon original password", ERROR_LEN));
            return;
        }
        // If the check passes, the job's values are stored in the fields below and read later by
        // the callbacks, after the service has bound.
        if (haveBinded) {
            showErrorMsg(ERROR_BUSSY);
            return;
        }

        mBeaconnConfig = beaconnConfig;
        mPwd = beaconnConfig.getmDevicePwd();
        mNewPwd = null;
        connectService(OPERATE_WRITE);
    }

    /**
     * Validation failures reach these callbacks at once, on the caller's thread; everything else
     * comes from Runnables posted to mHandler, so on the main thread.
     */
    public interface IBeaconStateListener {
        public void onWriteStart();

        public void onWriteSuccess();

        public void onGetDeviceRssiInfo(int rssi);

        public void onGetDevicePowerInfo(int power);

        public void onWriteFail(String errormsg);
    }

    public void setBeaconStateListener(IBeaconStateListener beaconStateListener) {
        mBeaconStateListener = beaconStateListener;
    }

    /**
     * Scan results at or below this strength are ignored: with the default of -60, a device at -60
     * is skipped and one at -59 is accepted.
     */
    private int mRssiLimit = DEFAULT_FILTER;
    /**
     * Given to the timeout detector each time showProgress runs, so a change applies from the next
     * job on.
     */
    private int mTimeOutDuration = DEFAULT_TIMEOUT_DURATION;
    static public final int DEFAULT_FILTER = -60;
    static public final int DEFAULT_TIMEOUT_DURATION = 60;
    /**
     * When true, only devices whose scan record contains "sqc" are taken; when false, the first
     * device above the RSSI limit is taken.
     */
    private boolean isUseSQCFilter = USEFILTERSQC;

    public void setUseSQCFilter(boolean isUseSQCFilter) {
        this.isUseSQCFilter = isUseSQCFilter;
    }

    public void setRssiLimit(int mRssiLimit) {
        this.mRssiLimit = mRssiLimit;
    }

    public void setmTimeOutDuration(int mTimeOutDuration) {
        this.mTimeOutDuration = mTimeOutDuration;
    }

    /**
     * Job state shared between the public entry points and the callbacks; closeProgress clears all
     * three when the job ends.
     */
    BeaconnConfig mBeaconnConfig;
    String mPwd;
    String mNewPwd;
    IBeaconStateListener mBeaconStateListener;

    /**
     * Cleared when a scan starts and set when a device is picked; the scan timer uses a null value
     * to tell that nothing was found.
     */
    BluetoothDevice mTargetDevice;

    /**
     * Runs on the Bluetooth stack's thread, so all the work is posted to the main handler and
     * reads mScanning and the settings there.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                final byte[] scanRecord) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Results can still be queued after scanLeDevice(false), so this drops
                    // anything that arrives after the scan has stopped.
                    if (!mScanning) {
                        return;
                    }
                    if (rssi <= mRssiLimit) {
                        Log.e("onLeScan rssi too low, ignore:" + rssi);
                        return;
                    }
                    if (device == null || BluetoothLeService.getInstance() == null) {
                        showErrorMsg("Please ensure turn on bluetooth");
                        closeProgress();
                        Log.e("service have not start!!!");
                        return;
                    }
                    if (isUseSQCFilter) {
                        if (scanRecord != null) {
                            // The raw record bytes are decoded with the platform charset and
                            // lowercased, so the match also finds "SQC" anywhere in the
                            // advertisement.
                            String record = new String(scanRecord);
                            Log.i("onLeScan found device[" + device.getName() + "] scanRecord["
                                    + record + "]");
                            if (record.toLowerCase().contains("sqc")) {
                                Log.w("<<find target device>>");
                                // The scan stops before the connect begins, so later results are
                                // dropped and the scan timer finds mScanning false and does
                                // nothing.
                                scanLeDevice(false);
                                mTargetDevice = device;
                                showRssiInfo(rssi);
                                BluetoothLeService.getInstance().connect(
                                        new LocalDeviceEntity(device.getName(), device
                                                .getAddress(), rssi));
                            }
                        } else {
                            Log.i("scanRecord is null");
                        }
                    } else {
                            Log.w("<<find target device>>" + device.getName());
                            scanLeDevice(false);
                            mTargetDevice = device;
                            showRssiInfo(rssi);
                            BluetoothLeService.getInstance().connect(
                                    new LocalDeviceEntity(device.getName(), device.getAddress(),
                                            rssi));
                    }
                }
            });
        }
    };

    /**
     * These helpers do nothing when no listener is set; the job still runs to its end.
     */
    private void showRssiInfo(int rssi) {
        if (mBeaconStateListener != null) {
            mBeaconStateListener.onGetDeviceRssiInfo(rssi);
        }
    }

    private void showPowerInfo(int power) {
        if (mBeaconStateListener != null) {
            mBeaconStateListener.onGetDevicePowerInfo(power);
        }
    }

    private void showErrorMsg(String str) {
        if (mBeaconStateListener != null) {
            mBeaconStateListener.onWriteFail(str);
        }
    }

    private Vector<LocalDeviceEntity> mNearbyDeviceList = new Vector<LocalDeviceEntity>();
    private BLEServiceConnection mServiceConnection;
    /**
     * The value is used as msg.what, while the OPERATE_ values are connection modes, so sharing
     * 1001 with OPERATE_WRITE does not mix them up.
     */
    private static final int MSG_CLOSE_DEVICE = 1001;
    private static final int OPERATE_RESET = 1000;
    private static final int OPERATE_WRITE = 1001;
    private static final int OPERATE_RESETPWD = 1002;

    /**
     * Starting a scan also arms a one-off timer. If the scan is still running SCAN_PERIOD later
     * and no device was picked, the job is torn down with an error; in either case the scan is
     * stopped.
     */
    protected void scanLeDevice(final boolean enable) {
        if (enable) {
            mTargetDevice = null;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mScanning) {
                        Log.w("<<repeat start scan device>>");
                        if (mTargetDevice == null) {
                            disconntService();
                            showErrorMsg("Don't find device");
                        }
                        scanLeDevice(false);
                    }
                }
            }, SCAN_PERIOD);
            mNearbyDeviceList.clear();
            mScanning = true;
            // With no default adapter, mScanning still becomes true, so the timer above ends the
            // job after 10 s.
            if (BluetoothAdapter.getDefaultAdapter() != null) {
                BluetoothAdapter.getDefaultAdapter().startLeScan(mLeScanCallback);
            }
            Log.i("<<start scan device>>");
        } else {
            mScanning = false;
            if (BluetoothAdapter.getDefaultAdapter() != null) {
                BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);
            }
            Log.i("<<stop scan device>>");
        }
    }

    protected boolean isScanning() {
        return mScanning;
    }

    private ExecutorService mWriteExecutor;

    /**
     * Runs the write sequence on a fresh single-thread executor so the 120 ms sleeps do not block
     * the main thread. The config is copied to a local first, because closeProgress may clear
     * mBeaconnConfig while the sequence is running.
     */
    protected void writeConfig2Device(final BluetoothGattService service) {
        final BeaconnConfig beaconnConfig = mBeaconnConfig;
        mWriteExecutor = Executors.newSingleThreadExecutor();
        mWriteExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each write waits 120 ms after the one before, so a full config takes about
                    // 1.3 s. If closeProgress calls shutdownNow, the interrupted sleep throws
                    // InterruptedException and the rest of the sequence is skipped.
                    Thread.sleep(120);
                    BluetoothGattCharacteristic characteristic = service
                            .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_UUID1);
                    String wrapuuid1 = FormatUtils.addPre0ForHexString(
                            beaconnConfig.getmCurrentUUID1(), 32);
                    byte[] uuid1 = FormatUtils.hexString2ByteArray(wrapuuid1);
                    Log.i("##writeConfig2Device uuid1 length:" + uuid1.length);
                    BluetoothLeService.getInstance().WriteValue(uuid1, characteristic, null);
                    
                    Thread.sleep(120);
                    characteristic = service
                            .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_UUID1_MAJOR);
                    // The cast keeps the low 16 bits, so the accepted top value 65535 becomes -1
                    // as a short with the same bit pattern.
                    byte[] major1 = FormatUtils.short2Byte((short) beaconnConfig.getmMajor1());
                    BluetoothLeService.getInstance().WriteValue(major1, characteristic, null);

                    Thread.sleep(120);
                    characteristic = service
                            .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_UUID1_MINOR);
                    byte[] minor1 = FormatUtils.short2Byte((short) beaconnConfig.getmMinor1());
                    BluetoothLeService.getInstance().WriteValue(minor1, characteristic, null);

                    Thread.sleep(120);
                    characteristic = service
                            .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_UUID2);
                    String wrapuuid2 = FormatUtils.addPre0ForHexString(
                    		beaconnConfig.getmCurrentUUID2(), 32);
                    byte[] uuid2 = FormatUtils.hexString2ByteArray(wrapuuid2);
                    Log.i("writeConfig2Device uuid2 length:" + uuid2.length);
                    BluetoothLeService.getInstance().WriteValue(uuid2, characteristic, null);

                    // combine major2&minor2
                    Thread.sleep(120);
                    characteristic = service
                            .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_UUID2_MAJOR_MINOR);
                    // Major2 fills bytes 0 to 1 and minor2 bytes 2 to 3 of a single 4-byte value,
                    // unlike the first UUID, which uses two separate characteristics.
                    byte[] majorMinor2 = new byte[4];
                    FormatUtils.short2Byte((short) beaconnConfig.getmMajor2(), majorMinor2, 0);
                    FormatUtils.short2Byte((short) beaconnConfig.getmMinor2(), majorMinor2, 2);
                    BluetoothLeService.getInstance().WriteValue(majorMinor2, characteristic, null);
                    BluetoothLeService.getInstance().WriteValue(characteristic, null);

                    Thread.sleep(120);
                    characteristic = service
                            .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_MPOWER);
                    // byteValue keeps only the low 8 bits: "C5" gives 197 and becomes the byte
                    // -59, and a longer even string such as "01C5" gives the same byte.
                    byte mpower = new BigInteger(beaconnConfig.getmMPower(), 16).byteValue();
                    Log.i("writeConfig2Device mpower" + mpower);
                    BluetoothLeService.getInstance().WriteValue(mpower, BluetoothGattCharacteristic.FORMAT_UINT8, 0,
                    		characteristic, null);

                    // device name
                    Thread.sleep(120);
                    characteristic = service
                            .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_DEVICENAME);
                    BluetoothLeService.getInstance().WriteValue(
                            beaconnConfig.getmDeviceName().getBytes(), characteristic, null);

                    // SendPower
                    Thread.sleep(120);
                    characteristic = service
                            .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_SEND_POWER);
                    BluetoothLeService.getInstance().WriteValue(
                            beaconnConfig.getmSendPowerIndex(),
                            BluetoothGattCharacteristic.FORMAT_UINT8, 0, characteristic, null);

                    Thread.sleep(120);
                    characteristic = service
                            .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_RATE);
                    // The device receives the index plus one: index 0 is written as 1.
                    BluetoothLeService.getInstance().WriteValue(beaconnConfig.getmRateIndex() + 1,
                            BluetoothGattCharacteristic.FORMAT_UINT8, 0, characteristic, null);

                    Thread.sleep(120);
                    characteristic = service
                            .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_ADVERST_DURATION);
                    BluetoothLeService.getInstance().WriteValue(
                            beaconnConfig.getmAdverstDuration(),
                            BluetoothGattCharacteristic.FORMAT_UINT8, 0, characteristic, null);

                    // last write reports completion through writeCallback
                    Thread.sleep(120);
                    characteristic = service
                            .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_UUID_INTERVAL);
                    BluetoothLeService.getInstance().WriteValue(
                            beaconnConfig.getmAdverstInterval(),
                            BluetoothGattCharacteristic.FORMAT_UINT8, 0, characteristic,
                            writeCallback);

                } catch (NumberFormatException e) {
                    // A parse or interrupt failure only ends this thread with a log; no
                    // onWriteFail is sent, so the timeout detector is what ends the job.
                    Log.e("WriteConfig fail", e);
                } catch (InterruptedException e) {
                    Log.e("WriteConfig fail", e);
                }
            }
        });
        // shutdown lets the task already queued run to the end and then lets the thread exit; the
        // reference is kept so closeProgress can interrupt it.
        mWriteExecutor.shutdown();
    }

    /**
     * Holds the job mode for the life of one binding; the callbacks read it through getmMode to
     * decide which writes to make once the password is verified.
     */
    final private class BLEServiceConnection implements ServiceConnection {
        private final int mMode;

        BLEServiceConnection(int mode) {
            mMode = mode;
        }

        int getmMode() {
            return mMode;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // If initialize fails, the job ends at once; if it succeeds, the service callbacks are
            // added before the scan starts, so no connection event can be missed.
            if (!BluetoothLeService.getInstance().initialize()) {
                showErrorMsg(ERROR_BLEUNSUPPORT);
                disconntService();
                Log.e("mBluetoothLeService initialize fail");
            } else {
                Log.w("mBluetoothLeService initialize success");
                BluetoothLeService.getInstance().addCallback(servicecallback);
                // Start scanning for the device once initialization succeeds.
                scanLeDevice(true);

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    /**
     * Created the first time it is needed and reused for later jobs; only the listener is
     * registered and unregistered for each job.
     */
    TimeOutDetector mTimeOutDetector;

    /**
     * Called only after a bind succeeds; it starts the timeout clock and then tells the listener
     * the job has started.
     */
    protected void showProgress() {
        if (mTimeOutDetector == null) {
            mTimeOutDetector = new TimeOutDetector();
        }
        mTimeOutDetector.registerTimeOutListener(timeoutListener, mTimeOutDuration);
        if (mBeaconStateListener != null) {
            mBeaconStateListener.onWriteStart();
        }
    }

    /**
     * Ends the local parts of a job: stops the timeout, interrupts any write sequence and forgets
     * the passwords and config. It is called from disconntService and from the scan callback.
     */
    protected void closeProgress() {
        if (mTimeOutDetector != null) {
            mTimeOutDetector.unregisterTimeOutListener(timeoutListener);
        }
        if (mWriteExecutor != null) {
            // stops the write sequence of an operation that has ended
            mWriteExecutor.shutdownNow();
        }
        
        mBeaconnConfig = null;
        mPwd = null;
        mNewPwd = null;
    }

    /**
     * True from a successful bindService until disconntService; each public operation refuses to
     * start while it is set.
     */
    boolean haveBinded = false;

    /**
     * Refuses to run without an enabled adapter. It returns without any callback if a binding
     * already exists. When bindService returns false, the connection object is dropped so that a
     * later call can try again.
     */
    private void connectService(int mode) {
        if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            showErrorMsg(ERROR_BLUETOOTH);
            return;
        }
        if (haveBinded || mServiceConnection != null) {
            Log.e("service have binded, can't rebind again,mServiceConnection null:"
                    + (mServiceConnection == null));
            return;
        }
        Intent gattServiceIntent = new Intent(mActivity, BluetoothLeService.class);
        mServiceConnection = new BLEServiceConnection(mode);
        haveBinded = mActivity.bindService(gattServiceIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);

        if (haveBinded) {
            showProgress();
        } else {
            mServiceConnection = null;
        }
        Log.w("bound service " + (haveBinded ? "success" : "fail"));
    }

    /**
     * Does nothing if no binding exists, so repeated calls from several failure paths only log.
     * Otherwise it removes the service callback, unbinds, cancels a pending success message, stops
     * scanning and ends the job.
     */
    private void disconntService() {
        if (!haveBinded || BluetoothLeService.getInstance() == null || mServiceConnection == null) {
            Log.e("service have unbinded[" + haveBinded
                    + "], can't reunbind again, mServiceConnection null : "
                    + (mServiceConnection == null));
            return;
        }
        BluetoothLeService.getInstance().removeCallback(servicecallback);
        mActivity.unbindService(mServiceConnection);
        mServiceConnection = null;
        haveBinded = false;
        // Without this, a success message queued by writeCallback could still fire after a job
        // ended by error or timeout.
        mHandler.removeMessages(MSG_CLOSE_DEVICE);
        scanLeDevice(false);
        closeProgress();
    }

    /**
     * Only logs; an operation after Bluetooth is turned back on still has to be started through
     * the public methods.
     */
    protected void onBluetoothOpen() {
        if (BluetoothLeService.getInstance() == null
                || !BluetoothLeService.getInstance().isServiceRunning()) {
            Log.i("onBluetoothOpen need start service");
        } else {
            Log.w("onBluetoothOpen have service running:"
                    + BluetoothLeService.getInstance().isServiceRunning());
        }
    }

    /**
     * When Bluetooth turns off while the service runs, the job is torn down; no onWriteFail is
     * sent here.
     */
    protected void onBluetoothClose() {
        if (BluetoothLeService.getInstance() != null
                && BluetoothLeService.getInstance().isServiceRunning()) {
            Log.i("onBluetoothClose need start service");
            disconntService();
        } else {
            Log.w("onBluetoothClose service have stopped");
        }
    }

    private BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intermediate states such as turning on or turning off, and a missing extra, which
            // defaults to ERROR, are ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                onBluetoothOpen();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                onBluetoothClose();
            }
        }
    };

    /**
     * Handles the delayed message that writeCallback sends to report success. All three modes do
     * the same thing: report success and end the job. A null connection means the job already
     * ended, so nothing is reported. Returning false lets the Handler's own handleMessage run as
     * well.
     */
    private Handler.Callback handlercallbak = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLOSE_DEVICE:
                    if (mServiceConnection == null) {
                        break;
                    }
                    if (mServiceConnection.getmMode() == OPERATE_WRITE) {
                    	if (mBeaconStateListener != null) {
                    		mBeaconStateListener.onWriteSuccess();
                        }
                        disconntService();
                    } else if (mServiceConnection.getmMode() == OPERATE_RESETPWD) {
                    	if (mBeaconStateListener != null) {
                    		mBeaconStateListener.onWriteSuccess();
                        }
                        disconntService();
                    } else if (mServiceConnection.getmMode() == OPERATE_RESET) {
                    	if (mBeaconStateListener != null) {
                    		mBeaconStateListener.onWriteSuccess();
                        }
                        disconntService();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    private static final String ERROR_BLUETOOTH = "Please turn on bluetooth";
    private static final String ERROR_BLEUNSUPPORT = "Don't support BLE";
    private static final String ERROR_NULL = "%s Can not be empty";
    private static final String ERROR_HEX = "%s Please input HEX";
    private static final String ERROR_LEN = "%s The format of length is error";
    private static final String ERROR_LEN_1 = "%s Data must be between 0 ~ 65535";
    private static final String ERROR_BUSSY = "operate fail!!!, others is running now";

    /**
     * Fills the field name into a message template: formatString("uuid1", ERROR_NULL) gives "uuid1
     * Can not be empty".
     */
    private String formatString(String title, String formatRes) {
        return String.format(formatRes, title);
    }

    /**
     * The detector calls this on its own thread, so the error and the teardown are posted to the
     * main thread, where the rest of the job state changes.
     */
    private TimeOutDetector.ITimeOutListener timeoutListener = new TimeOutDetector.ITimeOutListener() {
        @Override
        public void onTimeOut() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showErrorMsg("Operate Timeout");
                    disconntService();
                }
            });
        }
    };
    /**
     * Debounced: every completed write resets a 2 s timer, so MSG_CLOSE_DEVICE fires 2 s after the
     * last reported write. The finalwrite flag is not consulted.
     */
    private BluetoothLeService.WriteCallBack writeCallback = new BluetoothLeService.WriteCallBack() {
        @Override
        public void onWrite(boolean finalwrite) {
            if (mHandler.hasMessages(MSG_CLOSE_DEVICE)) {
                mHandler.removeMessages(MSG_CLOSE_DEVICE);
            }
            mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DEVICE, 2 * 1000);
        }
    };

    /**
     * Receives BluetoothLeService events for the running job; every handler that changes job state
     * does that work in a Runnable posted to mHandler.
     */
    private IServiceCallback servicecallback = new IServiceCallback() {

        @Override
        public void onNoBLEServiceFound() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The controller is reset before disconnecting, so the next job starts from a
                    // fresh controller state.
                    GattServiceController.getInstance().resetController();
                    disconntService();
                    showErrorMsg("Don't search service");
                }
            });

        }

        @Override
        public void onBLEServiceFound(final LocalDeviceEntity device, final BluetoothGatt gatt,
                List<BluetoothGattService> gattServices) {
            // Waits 2 s before using the services. The mServiceConnection check then skips the
            // work if the job ended during that time, whether by timeout, error or Bluetooth
            // turning off.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	if(mServiceConnection!=null && gatt != null){
                    final BluetoothGattService service = gatt
                            .getService(GattServiceController.BLE_TARGET_SERVICE);
                    if (service != null) {
                        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            if (service != null) {
                                // Starts the verification chain; the battery branch of
                                // onCharacteristicRead expects the battery reading that follows
                                // and writes the password from there.
                                BluetoothLeService.getInstance().readDevicePower();
                            }
                        } else {
                            // The adapter turned off after discovery: the job ends without any
                            // message to the listener.
                            Log.e("have found service, but bt have disabled");
                            GattServiceController.getInstance().resetController();
                            disconntService();
                        }
                    } else {
                        GattServiceController.getInstance().resetController();
                        showErrorMsg("Don't match service");
                        disconntService();
                    }
                	}else{
                		Log.w("activity is finishing");
                	}
                }
            }, 2 * 1000);
        }

        @Override
        public void onBLEDeviceConnected(LocalDeviceEntity device, BluetoothGatt gatt) {
        }

        @Override
        public void onBLEDeviceConnecError(LocalDeviceEntity device, final boolean showToast,
                boolean fromServer) {
            // When showToast is false, the job ends with no onWriteFail and only a log.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    GattServiceController.getInstance().resetController();
                    if (showToast) {
                        showErrorMsg("Failed to connect device");
                    } else {
                        Log.w("onBLEDeviceConnecError, don't show toast");
                    }
                    disconntService();
                }
            });
        }

        @Override
        public void onBLEDeviceDisConnected(LocalDeviceEntity device, BluetoothGatt gatt) {
        }

        @Override
        public void onCharacteristicChanged(LocalDeviceEntity device, BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            Log.i("onCharacteristicChanged");
        }

        @Override
        public void onCharacteristicRead(LocalDeviceEntity device, final BluetoothGatt gatt,
                final BluetoothGattCharacteristic characteristic, boolean success) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Both the target service and the battery service must be present, otherwise
                    // the read is ignored and the timeout ends the job. Characteristics are
                    // matched by reference against the objects from these services.
                    final BluetoothGattService service = gatt
                            .getService(GattServiceController.BLE_TARGET_SERVICE);
                    final BluetoothGattService batteryservice = gatt
                            .getService(GattServiceController.BLE_BATTERY_SERVICE);
                    if (service == null || batteryservice == null) {
                        Log.e("service is null");
                        return;
                    }
                    if (characteristic == service
                            .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_UUID1)) {
                        byte[] value = characteristic.getValue();
                        Log.w(String.format("<<step3@@verify devicepwd uuid value:%s>>",
                                FormatUtils.bytesToHexString(value)));
                        // A null or all-zero UUID read back after the password write is treated as
                        // a rejected password, and the job ends. Any other value lets the job for
                        // the current mode go ahead.
                        if (value == null || FormatUtils.isZero(value)) {
                            Log.e("uuid read value error:"
                                    + (value != null ? FormatUtils.byte2Int(value) : "null"));
                            showErrorMsg("Password verification failed");
                            disconntService();
                        } else {
                            if (mServiceConnection.getmMode() == OPERATE_WRITE) {
                                writeConfig2Device(service);
                            } else if (mServiceConnection.getmMode() == OPERATE_RESET) {
                                BluetoothGattCharacteristic resetCharacteristic = service
                                        .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_RESET);

                                // Reset mode sends a single fixed byte; because writeCallback is
                                // passed, success is reported 2 s after that write completes.
                                BluetoothLeService.getInstance().WriteValue(166,
                                        BluetoothGattCharacteristic.FORMAT_UINT8, 0, resetCharacteristic, writeCallback);
                            } else if (mServiceConnection.getmMode() == OPERATE_RESETPWD) {
                                BluetoothGattCharacteristic pwdCharacteristic = service
                                        .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_DEVICE_PWD);
                                // The password characteristic receives mNewPwd after a different
                                // prefix than the one used to verify mPwd. For example, mNewPwd
                                // "654321" is sent as "ac654321".
                                byte[] devicepwd = FormatUtils.hexString2ByteArray("ac" + mNewPwd);
                                Log.i("@@reset devicepwd");
                                BluetoothLeService.getInstance().WriteValue(devicepwd,
                                        pwdCharacteristic, writeCallback);
                            } else {
                                Log.e("mode error");
                            }
                        }
                    } else if (characteristic == batteryservice
                            .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_BATTERY)) {
                        int power = characteristic.getIntValue(
                                BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        // The battery level is reported first; the password check comes next. For
                        // example, mPwd "123456" is sent as "aa123456" with no completion
                        // callback.
                        showPowerInfo(power);
                        BluetoothGattCharacteristic pwdCharacteristic = service
                                .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_DEVICE_PWD);
                        byte[] devicepwd = FormatUtils.hexString2ByteArray("aa" + mPwd);
                        Log.i("step1@@verify devicepwd");
                        BluetoothLeService.getInstance().WriteValue(devicepwd,
                                pwdCharacteristic, null);
                        // give the device time to handle the password before reading uuid1 back
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the read-back if the job ended during the one-second wait,
                                // so a verification step never runs for a job that is already torn
                                // down.
                                if (mServiceConnection == null) {
                                    return;
                                }
                                Log.i("step2@@verify devicepwd");
                                BluetoothLeService.getInstance().readCharacteristic(service
                                        .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_UUID1));
                            }
                        }, 1 * 1000);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(LocalDeviceEntity device, BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, boolean success) {
        	// Only logs what was written for a few characteristics; completion of the job is
        	// tracked by writeCallback, not here.
        	if (success) {
            	final BluetoothGattService service = gatt
                    .getService(GattServiceController.BLE_TARGET_SERVICE);
            	
	            if(characteristic == service
	                    .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_UUID1_MAJOR)){
	                Log.i("<<@@@@ major1 :"
	                      + FormatUtils.bytesToHexString(characteristic.getValue()));
	              } else if (characteristic == service
	                      .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_UUID1_MINOR)) {
	                  Log.i("<<@@@@ minor1 :"
	                          + FormatUtils.bytesToHexString(characteristic.getValue()));
	
	              } else if (characteristic == service
	                      .getCharacteristic(GattServiceController.BLE_CHARACTERISTIC_UUID2_MAJOR_MINOR)) {
	                  Log.i("<<@@@@ major2&minor2 :"
	                          + FormatUtils.bytesToHexString(characteristic.getValue()));
	              }
        	}
        }

        @Override
        public void onDescriptorRead(LocalDeviceEntity device, BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor, boolean success) {
        }

        @Override
        public void onDescriptorWrite(LocalDeviceEntity device, BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor, boolean success) {
        }

        @Override
        public void onReadRemoteRssi(LocalDeviceEntity device, BluetoothGatt gatt, final int rssi,
                boolean success) {
            Log.i("rssi:" + rssi);
            // Posted so the listener gets the RSSI on the main thread, like the other status
            // callbacks.
            mHandler.post(new Runnable() {
				@Override
				public void run() {
					showRssiInfo(rssi);
				}
            });
        }

        @Override
        public void onReliableWriteCompleted(LocalDeviceEntity device, BluetoothGatt gatt, boolean success) {
        }
    };

}
