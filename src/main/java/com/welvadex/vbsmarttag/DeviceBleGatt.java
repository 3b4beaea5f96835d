/*
 * Drives one Bluetooth LE GATT connection to a tracker tag whose address, ID, thresholds and flags
 * live in a shared TagData, and reports state changes as broadcast Intents carrying the tag
 * address. connect() opens the link and the callback starts service discovery. Setup then takes
 * one of two paths. With the encrypt service, a notification is enabled, its descriptor write
 * triggers an authentication write, and the tag's notification completes setup; without it, the
 * link-loss alert level is read and that read completes setup. After a successful discovery, RSSI
 * is polled on a Handler into a five-reading window that drives a link-loss disconnect and an
 * out-of-range ringtone alarm. A task-monitor tick enforces a setup timeout, repeats buzzer
 * alerts, ends find-tag rings and reads the battery; setTagBleAdapter, setTagData and setRingtone
 * must be called before connect().
 */
package com.welvadex.vbsmarttag;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.welvadex.vbsmarttag.DeviceDataAttributes.ConnectionState;
import com.welvadex.vbsmarttag.DeviceDataAttributes.DeviceState;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.UUID;

import static com.welvadex.vbsmarttag.DeviceDataAttributes.CLIENT_CHARACTERISTIC_CONFIG;
import static com.welvadex.vbsmarttag.DeviceDataAttributes.ENCRYPTED_HIGH_ALERT;
import static com.welvadex.vbsmarttag.DeviceDataAttributes.ENCRYPTED_LOW_ALERT;
import static com.welvadex.vbsmarttag.DeviceDataAttributes.ENCRYPTED_NO_ALERT;
import static com.welvadex.vbsmarttag.DeviceDataAttributes.HIGH_ALERT;
import static com.welvadex.vbsmarttag.DeviceDataAttributes.LOW_ALERT;
import static com.welvadex.vbsmarttag.DeviceDataAttributes.NO_ALERT;
import static com.welvadex.vbsmarttag.DeviceDataAttributes.UUID_ALERT_LEVEL;
import static com.welvadex.vbsmarttag.DeviceDataAttributes.UUID_BATTERY;
import static com.welvadex.vbsmarttag.DeviceDataAttributes.UUID_BATTERY_SERVICE;
import static com.welvadex.vbsmarttag.DeviceDataAttributes.UUID_ENCRYPT_SERVICE;
import static com.welvadex.vbsmarttag.DeviceDataAttributes.UUID_IMMEDIATE_ALERT_SERVICE;
import static com.welvadex.vbsmarttag.DeviceDataAttributes.UUID_LINK_LOSS_SERVICE;
import static com.welvadex.vbsmarttag.DeviceDataAttributes.UUID_NOTIFY_ENCRYPT;
import static com.welvadex.vbsmarttag.DeviceDataAttributes.UUID_WRITE_ENCRYPT;
import static com.welvadex.vbsmarttag.DeviceDataAttributes.lookup;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class DeviceBleGatt {
    static final String TAG = "BLE";
    private Context mContext;
    /**
     * Every timer runnable is posted here. The no-argument constructor binds it to the Looper of
     * the thread that creates this object, so timer bodies run on that thread, and the
     * Thread.sleep calls reached from them block it.
     */
    private Handler mTimerHandler = new Handler();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Single shared instance handed out by getDeviceBleGatt.
     */
    private static DeviceBleGatt adapterInstance;
    /**
     * Non-null from connect() until shutdownConnection(), or until a disconnect is reported while
     * the adapter is off; most helpers check it and return quietly when it is null.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * mNotifyCharacteristic remembers the characteristic whose notifications
     * setBatteryNotification last enabled, so the next call can disable it first.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic, mNotifyEncryptCharacteristic;
    private TagData mTagData;
    public DeviceState deviceState;
    private Ringtone mRingtone;
    /**
     * Each field holds the most recently posted runnable of its timer chain so shutdownRunnerable
     * can remove it from the Handler.
     */
    private Runnable mReadRssiTimer;
    private Runnable mIncomingCallTimer;
    private Runnable mTaskMonitorTimer;
    /**
     * Mirrors the BluetoothProfile state as set by connect() and the connection callback; the RSSI
     * and incoming-call timers stop when they read STATE_DISCONNECTED.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Starts at 0 (in range), so the out-of-range branch of alarmControl() runs only once
     * calculateRangeAlarm() has found the tag removed.
     */
    private int mAlarmCNT = 0;
    /**
     * Task-monitor ticks spent connecting, or connected but not ready; reset on every connection
     * state change and when it triggers a shutdown.
     */
    private int mConnectionDurationCount = 0;
    /**
     * Consecutive weak RSSI readings (at or below -70) that repeated the same value; once it
     * reaches MAXIUM_LINKLOSS_COUNT the next weak reading forces a disconnect.
     */
    private int mLinkLossDectectCounter = 0;
    /**
     * Tick counters for the ringtone timeout, buzzer repeat, battery poll and find-tag flag; each
     * is advanced only by its own task-monitor step.
     */
    private int mPlayRingtoneCounter = 0;
    private int mPlayBuzzerCounter = 0;
    private int mReadBatteryCounter = 0;
    private int mFindTagPressedCounter = 0;
    /**
     * Enable flags read by the self-rescheduling timers; once its flag is false, a timer stops
     * rescheduling at its next run.
     */
    private boolean mTimerEnabled = false;
    private boolean mIncomingCallTimerEnabled = false;
    private boolean mTaskMonitorTimerEnabled = false;
    /**
     * True from the first alert sent by playBuzzer until monitorPlayBuzzerTask finds no reason to
     * buzz.
     */
    private boolean mIsBuzzerPlaying = false;
    private boolean mSendNotification = false;
    /**
     * Sliding window of the last five distinct non-zero RSSI readings, mSignalValues7 newest and
     * mSignalValues3 oldest. Slots still at 0 are never below a negative threshold, so range
     * detection cannot fire until real weak readings fill them.
     */
    private float mSignalValues3=0, mSignalValues4=0, mSignalValues5=0, mSignalValues6=0, mSignalValues7=0;
    /**
     * Last weak RSSI value seen by the link-loss check, compared with the next one to spot a
     * reading that stays frozen.
     */
    private float mRssiHolder = 0;
    /**
     * Only written to the log when the link-loss characteristic is read.
     */
    private String mDeviceModel = Build.MODEL;

    /**
     * Passed as the autoConnect argument of connectGatt on the next connect().
     */
    public boolean connectGattAuto = false;
    public boolean waitingForBonding = false;

    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Only newState decides the branch; status is not examined, and states other than
        // connected and disconnected are ignored.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Restarts the setup timeout counted by monitorConnectionDuration for the new state.
            mConnectionDurationCount = 0;
            Log.i(TAG, "BluetoothGattCallback | onConnectionStateChange");
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                // Setup is not complete until a link-loss read or an encrypt notification sets
                // this flag again.
                mTagData.setLinkLossRead(false);
                startServiceDiscovery();
                Log.d(TAG, "BluetoothGattCallback | onConnectionStateChange: " + mTagData.getName() + " is connected");
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                mTagData.setConnectionState(ConnectionState.PROXIMITY_DEVICE_CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Stopping the poll only clears mTimerEnabled; the runnable already posted still
                // runs once, then sees STATE_DISCONNECTED or the cleared flag and ends the chain.
                stopMonitoringRssiValue();
                // stopRingtone clears the alarm switch; it is set back to true a few steps below,
                // so monitorLinklossTask rings once for this disconnect. It also needs setRingtone
                // to have run.
                stopRingtone();
                String intentAction = "com.arditech.findmystuff.ACTION_GATT_DISCONNECTED";
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                mTagData.setConnectionState(ConnectionState.PROXIMITY_DEVICE_DISCONNECTED);
                // These resets give the failed-to-connect plus disconnected pair that
                // monitorLinklossTask waits for. Battery 0 replaces the placeholder 100 written by
                // connect().
                mTagData.setDeviceState(DeviceState.DEVICE_FAILED_TO_CONNECT);
                mTagData.setBatteryLevel(0);
                mTagData.setLinkLossRead(false);
                mTagData.setAlarmSwitch(true);
                // With the adapter off, the handle is dropped so timers and helpers see no
                // connection. Otherwise it is kept, and the next connect() shuts it down before
                // opening a new one.
                if(!mBluetoothAdapter.isEnabled()){
                    mBluetoothGatt = null;
                }
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(intentAction, mTagData.getAddress());
            }
        }

        // Chooses the setup path by whether the tag exposes the encrypt service, and starts RSSI
        // polling on both paths. Link-loss counting runs from the first reading, but readings
        // reach the range alarm only after the tag is ready.
        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "BluetoothGattCallback | onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "service discover successful");
                mTagData.setLinkLossRead(false);
                // Example: a tag with the encrypt service goes notification enable,
                // onDescriptorWrite, authentication write, onCharacteristicChanged; a tag without
                // it goes straight to the link-loss read and onCharacteristicRead.
                if (gatt.getService(UUID_ENCRYPT_SERVICE) != null) {
                    mTagData.setEncrypted(true);
                    setEncryptNotification();
                } else {
                    initializeTracker();
                }
                startMonitoringRssiValue();
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                // A failed discovery is retried after 1 s with no retry limit, unless the
                // connection was shut down meanwhile. The sleep runs on the callback thread.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mBluetoothGatt != null)
                    mBluetoothGatt.discoverServices();
            }
        }

        // Dispatches on the service of the characteristic that was read. The service branches run
        // whatever the status is; the status is only logged afterwards.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID serviceUUID = characteristic.getService().getUuid();
            if (serviceUUID.equals(UUID_LINK_LOSS_SERVICE)) {
                Log.e(TAG, "onCharacteristicRead | mDeviceModel: " + mDeviceModel);

                // A link-loss read finishes the plain setup path: the tag is marked read and
                // listeners get GATT_READY.
                mTagData.setLinkLossRead(true);
                broadcastUpdate("com.arditech.findmystuff.ACTION.GATT_READY", mTagData.getAddress());
            } else if (serviceUUID.equals(UUID_BATTERY_SERVICE)) {
                if (characteristic.getValue() != null) {
                    // The value bytes are rendered as hex by DeviceUtilities.getHex and parsed as
                    // one base-16 number, so a single byte shown as "5A" gives a battery level of
                    // 90.
                    Integer batteryValue = Integer.parseInt(DeviceUtilities.getHex(characteristic.getValue()), 16);

                    mTagData.setBatteryLevel(batteryValue);
                }
            } else if (serviceUUID.equals(UUID_ENCRYPT_SERVICE)) {
                Log.e(TAG, "onCharacteristicRead | encrypt service");
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onCharacteristicRead");
            } else {
                Log.e(TAG, "onCharacteristicRead: FAILED");
            }
        }

        // Any notification from the encrypt service is taken as the tag's reply to authentication,
        // and its value is not inspected. The tag is told to stop alerting and is marked read.
        // GATT_READY is broadcast only while the device state is not yet DEVICE_READY_TO_USE, so
        // later notifications do not repeat it.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.e(TAG, "onCharacteristicChanged");
            UUID serviceUUID = characteristic.getService().getUuid();
            if (serviceUUID.equals(UUID_ENCRYPT_SERVICE)) {

                sendAlertToTag(0);
                mTagData.setLinkLossRead(true);
                if (mTagData.getDeviceState() != DeviceState.DEVICE_READY_TO_USE) {
                    broadcastUpdate("com.arditech.findmystuff.ACTION.GATT_READY", mTagData.getAddress());
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        // Fires when a descriptor write completes. For the encrypt service this is the
        // notification enable from setEncryptNotification, and only then is the authentication
        // code written, so the tag's reply can arrive as a notification. The status is not
        // checked.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID serviceUUID = descriptor.getCharacteristic().getService().getUuid();
            if (serviceUUID.equals(UUID_ENCRYPT_SERVICE)) {
                Log.e(TAG, "encrypt service decriptor write");
                encryptedInitializeTracker();
            }
        }

        // Handles each reply to the periodic readRemoteRssi call, and failed reads are ignored
        // entirely. A reading feeds link-loss detection first, then the five-slot window, then the
        // range alarm.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            float rssiLevel;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mTagData.setRssiLevel(rssi);
                rssiLevel = mTagData.getRssiLevel();

                // A reading above -70 clears the link-loss count. A weaker reading that differs
                // from mRssiHolder replaces it and clears the count; one that repeats it counts
                // up. Example: after a strong reading, -80, -80, -80 give counts 0, 1, 2. Once the
                // count has reached MAXIUM_LINKLOSS_COUNT, the next weak reading of any value
                // disconnects.
                if (rssiLevel > -70) {
                    mLinkLossDectectCounter = 0;
                } else {
                    if (mLinkLossDectectCounter < DeviceDataAttributes.MAXIUM_LINKLOSS_COUNT) {

                        if ( mRssiHolder != rssiLevel) {
                            mRssiHolder = rssiLevel;
                            mLinkLossDectectCounter = 0;
                        } else {
                            Log.e(TAG, "onReadRemoteRssi | mLinkLossDectectCounter: " + mLinkLossDectectCounter);
                            mLinkLossDectectCounter += 1;
                        }
                    } else {
                        // Only the link is dropped here; the handle stays set.
                        mBluetoothGatt.disconnect();
                        mLinkLossDectectCounter = 0;
                    }
                }

                // Keep the last five distinct RSSI readings for the range alarm and removal checks
                if (rssiLevel != 0 && rssiLevel != mSignalValues7) {
                    // A reading equal to the newest slot shifts nothing, so a steady signal
                    // freezes the window. Example: with newest -80, a new -80 changes nothing,
                    // while -83 drops the oldest value and becomes mSignalValues7.
                    mSignalValues3 = mSignalValues4;
                    mSignalValues4 = mSignalValues5;
                    mSignalValues5 = mSignalValues6;
                    mSignalValues6 = mSignalValues7;
                    mSignalValues7 = rssiLevel;
                }

                // The range alarm runs only with proximity on and the tag ready and connected.
                // Readings taken during setup only affect the link-loss count and the window.
                if (mTagData.getProximity() != DeviceDataAttributes.PROXIMITY_OFF
                        && mTagData.getDeviceState() == DeviceState.DEVICE_READY_TO_USE
                        && mTagData.getConnectionState() == ConnectionState.PROXIMITY_DEVICE_CONNECTED) {
                    handleRSSIReading();
                }
            }
        }
    };

    /**
     * Stores only the context, which is used for broadcasts. The adapter, tag data and ringtone
     * come through setters and are used directly in several places, so they must be set before
     * connect().
     */
    public DeviceBleGatt(Context context) {
        mContext = context;
    }

    /**
     * =========================================================================================
     * Get singleton instance
     * ==========================================================================================
     */
    public static synchronized DeviceBleGatt getDeviceBleGatt(Context context) {

        // Created on the first call; later calls return the same object and ignore their context
        // argument. The constructor is public, so an instance built directly is separate from this
        // one.
        if (adapterInstance == null) {
            adapterInstance = new DeviceBleGatt(context);
        }

        return adapterInstance;
    }

    /**
     * @param bluetoothAdapter
     */
    public void setTagBleAdapter(BluetoothAdapter bluetoothAdapter) {
        // connect() returns false while this is null.
        this.mBluetoothAdapter = bluetoothAdapter;
    }

    /**
     * @param tagData
     */
    public void setTagData(TagData tagData) {
        // Every callback and timer reads and writes this one TagData, so its fields are the state
        // they share; it must be set before connect().
        this.mTagData = tagData;
    }

    public void setIncomingCallTimerEnabled(boolean incomingCallTimerEnabled) {
        this.mIncomingCallTimerEnabled = incomingCallTimerEnabled;
    }

    public TagData getTagData() {
        return mTagData;
    }

    public BluetoothDevice getGattDevice() {
        // Valid only while a connection handle exists; with none, the call throws
        // NullPointerException.
        return mBluetoothGatt.getDevice();
    }

    /**
     * Check buzzer support from the device id string.
     * Tags whose device id contains "_B" are marked as having no buzzer.
     */
    private void checkTagBuzzer() {
        String pattern = "_B";
        // Only ever marks the buzzer as absent; a device ID without "_B" keeps whatever buzzer
        // setting TagData already holds.
        if (mTagData.getDeviceID().indexOf(pattern) > -1) {
            Log.e(TAG, "Tag# " + mTagData.getName() + " doesn't have buzzer");
            mTagData.setBuzzerIncluded(DeviceDataAttributes.BUZZER_NOT_INCLUDED);
        }
    }

    /**
     * Invokes BluetoothGatt's hidden refresh method through reflection; any exception, including a
     * missing method, is logged and gives false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        boolean result = false;
        try {
            Method method = gatt.getClass().getMethod("refresh");
            if(method != null) {
                result = ((Boolean) method.invoke(gatt)).booleanValue();
            }
        }catch (Exception e) {
            Log.e(TAG,"An exception occured while refreshing device");
        }
        return result;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device of the current tag.
     *
     * @param context Context used for the GATT connection.
     * @return Return true if the connection is initiated successfully. The connection result is reported asynchronously through the callback method.
     */
    public boolean connect(Context context) {
        // The find-phone flag, the buzzer flag and a placeholder battery of 100 are written before
        // the adapter and address are checked, so a call that returns false still leaves them
        // changed.
        final String address = mTagData.getAddress();
        stopRingtone();
        checkTagBuzzer();

        // Device IDs containing "_A" ignore find-phone; findMyTag uses the same marker to set the
        // find-tag-pressed flag.
        if (mTagData.getDeviceID().indexOf("_A") > -1) {
            mTagData.setIgnoreFindPhone(true);
        } else {
            mTagData.setIgnoreFindPhone(false);
        }

        mTagData.setBatteryLevel(100);

        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // An existing handle is torn down first, which blocks the calling thread for about a
        // second inside shutdownConnection.
        if (mBluetoothGatt != null){
            shutdownConnection();
        }
        Log.d(TAG, "Trying to create a new connection.");
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // The handle is stored at once, before the link is up. The result arrives in
        // onConnectionStateChange, and monitorConnectionDuration shuts the attempt down if it
        // stays CONNECTING too long.
        mBluetoothGatt = device.connectGatt(context, connectGattAuto, mGattCallback);
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        mTagData.setConnectionState(ConnectionState.PROXIMITY_DEVICE_CONNECTING);
        String intentAction = "com.arditech.findmystuff.ACTION_GATT_CONNECTING";
        broadcastUpdate(intentAction, mTagData.getAddress());

        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result is reported asynchronously through the callback method.
     */
    public void shutdownConnection() {
        // Blocks for about a second between disconnect() and close(). It sets the disconnected
        // state and broadcasts ACTION_GATT_DISCONNECTED itself, without waiting for the disconnect
        // callback. mConnectionState is left unchanged; the RSSI and incoming-call timers stop
        // because they find the handle null.
        Log.i(TAG, "Cleaning up... Shut down all connection");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mTagData.setConnectionState(ConnectionState.PROXIMITY_DEVICE_DISCONNECTED);
            mBluetoothGatt.close();
            mBluetoothGatt = null;

            broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_DISCONNECTED", mTagData.getAddress());

        }
    }

    /**
     * Removes the pending run of each timer chain but leaves the enable flags alone, so a chain
     * resumes only when its start method is called again.
     */
    public void shutdownRunnerable(){
        mTimerHandler.removeCallbacks(mReadRssiTimer);
        mTimerHandler.removeCallbacks(mIncomingCallTimer);
        mTimerHandler.removeCallbacks(mTaskMonitorTimer);
    }


    /**
     * Starts bonding with the connected tag by calling BluetoothDevice.createBond through
     * reflection. Its boolean result is discarded, and any exception, including one from a missing
     * connection handle, is only logged.
     */
    public void pairDevice() {
            try {

                BluetoothDevice device = mBluetoothGatt.getDevice();

                Log.d("pairDevice()", "Start Pairing...");

                Method m = device.getClass()
                        .getMethod("createBond", (Class[]) null);
                m.invoke(device, (Object[]) null);

            } catch (Exception e) {
                Log.e("pairDevice()", e.getMessage());
            }
    }

    /**
     * Authenticates with an encrypted tag. The last four characters of the device ID, for example
     * "0042" from an ID ending in "_0042", are encoded by DeviceUtilities.encodeSecurityData and
     * written to the encrypt write characteristic. An ID shorter than four characters makes
     * substring throw. The tag's reply arrives in onCharacteristicChanged.
     */
    public void encryptedInitializeTracker() {
        Log.d(TAG, "initializeTracker | UUID_ENCRYPT_SERVICE");
        String id = mTagData.getDeviceID();
        id = id.substring(id.length() - 4, id.length());
        Log.e(TAG, "ID: " + id);
        byte[] authenticateCode = DeviceUtilities.encodeSecurityData(id.getBytes(Charset.forName("UTF-8")));
        writeServiceCharacteristic(UUID_ENCRYPT_SERVICE, UUID_WRITE_ENCRYPT, authenticateCode, false);
    }

    /**
     * Plain setup step: reads the link-loss alert level, and onCharacteristicRead treats that read
     * as the sign that the tag is ready.
     */
    public void initializeTracker() {
        Log.d(TAG, "initializeTraker | UUID_LINK_LOSS_SERVICE");
        readServiceCharacteristic(UUID_LINK_LOSS_SERVICE, UUID_ALERT_LEVEL);
    }

    /**
     * Requires an open handle. A running device discovery scan is cancelled first so it does not
     * run alongside GATT service discovery.
     */
    public void startServiceDiscovery() {
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mBluetoothGatt.discoverServices();
    }

    /**
     * Makes the tag sound at its configured volume: 2 is high, 1 is low, and anything else is
     * silent. For "_A" tags it also sets find-tag-pressed. monitorFindTagPressed clears that flag
     * within one to six ready ticks, because its counter keeps running and is not reset here.
     */
    public void findMyTag() {
        Log.d(TAG, "findMyTag");

        if (this.getTagData().getDeviceID().indexOf("_A") > -1) {
            this.getTagData().setFindTagPressed(true);
        }

        int alertNum = mTagData.getVolume();
        sendAlertToTag(alertNum);
    }

    /**
     * Same as silentMyTag except that no stop alert is written to the tag, so the tag's own alert
     * level is left as it is.
     */
    public void silentMyTagWithoutBeep(){

        stopRingtone();
        if (mTagData.getConnectionState() == ConnectionState.PROXIMITY_DEVICE_CONNECTED) {
            mTagData.setCallAlarmFlag(DeviceDataAttributes.CALL_ALARM_OFF);
            mTagData.setFindTagSwitch(0);
            mTagData.setRemoteFindTagStatus(DeviceDataAttributes.REMOTE_FIND_TAG_END);
        } else {
            mTagData.setLinkLossAlarm(DeviceDataAttributes.LINK_LOSS_ALARM_OFF);
        }

    }

    /**
     * Always stops the phone ringtone. While connected, it also writes the no-alert level and ends
     * the call alarm and find-tag state; while not connected, it only turns the link-loss alarm
     * flag off.
     */
    public void silentMyTag() {
        Log.d(TAG, "silentMyTag");

        stopRingtone();
        if (mTagData.getConnectionState() == ConnectionState.PROXIMITY_DEVICE_CONNECTED) {
            sendAlertToTag(0);
            mTagData.setCallAlarmFlag(DeviceDataAttributes.CALL_ALARM_OFF);
            mTagData.setFindTagSwitch(0);
            mTagData.setRemoteFindTagStatus(DeviceDataAttributes.REMOTE_FIND_TAG_END);
        } else {
            mTagData.setLinkLossAlarm(DeviceDataAttributes.LINK_LOSS_ALARM_OFF);
        }
    }

    /**
     * Builds the Ringtone from the URI stored in TagData. playRingtone and stopRingtone use it
     * directly, so this must run before either, and a changed URI takes effect only after another
     * call.
     */
    public void setRingtone(Context context) {
        Log.e(TAG, "getRingtone: " + mTagData.getRingtoneUri());
        Uri notification = Uri.parse(mTagData.getRingtoneUri());
        mRingtone = RingtoneManager.getRingtone(context, notification);
    }

    public void playRingtone() {
        // Does not restart a ringtone that is already playing, so repeated calls from alarmControl
        // keep a single playback.
        if (!mRingtone.isPlaying()) {
            mRingtone.play();
        }
    }

    public void stopRingtone() {
        // Clearing the alarm switch also blocks the link-loss ringtone in monitorLinklossTask and
        // removes the call-alarm trigger of the buzzer task.
        mTagData.setAlarmSwitch(false);
        mRingtone.stop();
    }

    /**
     * =========================================================================================
     * RSSI control
     * ==========================================================================================
     */
    public void startMonitoringRssiValue() {
        // Called after each successful service discovery; polling continues only while a handle
        // exists and mConnectionState is not STATE_DISCONNECTED.
        Log.d(TAG, "start monitoring RSSI value");
        readPeriodicalyRssiValue(true);
    }

    public void stopMonitoringRssiValue() {
        Log.d(TAG, "stop monitoring RSSI value");
        readPeriodicalyRssiValue(false);
    }

    public void readPeriodicalyRssiValue(final boolean repeat) {
        // Each call with repeat true posts one runnable that reads RSSI after
        // RSSI_UPDATE_TIME_INTERVAL and then calls this method again, forming a chain.
        // mReadRssiTimer refers to the latest link, and each reply arrives asynchronously in
        // onReadRemoteRssi.
        mTimerEnabled = repeat;

        // check if we should stop checking RSSI value
        if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED || mBluetoothGatt == null || !mTimerEnabled) {
            mTimerEnabled = false;
            return;
        }

        mReadRssiTimer = new Runnable() {
            @Override
            public void run() {
                // Checked again at run time because the connection can end during the delay.
                if (mBluetoothGatt == null || mBluetoothAdapter == null || mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    mTimerEnabled = false;
                    return;
                }
                mBluetoothGatt.readRemoteRssi();
                // Passing the current flag means stopMonitoringRssiValue takes effect after at
                // most one more read.
                readPeriodicalyRssiValue(mTimerEnabled);
            }
        };
        mTimerHandler.postDelayed(mReadRssiTimer, DeviceDataAttributes.RSSI_UPDATE_TIME_INTERVAL);
    }

    /**
     * =========================================================================================
     * Alarm control
     * ==========================================================================================
     */
    private void handleRSSIReading() {
        // A reading below the threshold sets the alarm count to 1 only when calculateRangeAlarm
        // agrees. A reading above it clears the count and marks the tag in range. A reading equal
        // to the threshold, or below it without detection, leaves the count as it is. alarmControl
        // then acts on the count.
        float rssiLevel = mTagData.getRssiLevel();
        int rssiThreshold = mTagData.getRssiThreshold();

        if (rssiLevel < rssiThreshold) {
            if (calculateRangeAlarm()) {
                mAlarmCNT = 1;
            }
        } else if (rssiLevel > rssiThreshold) {
            mAlarmCNT = 0;
            mTagData.setInRangeFlag(DeviceDataAttributes.IN_RANGE);
        }

        alarmControl();
    }

    /**
     * Switches on mAlarmCNT. At 0 the tag is in range, and an active call alarm is shut off once
     * the remote find-tag has ended, the tag is in range and no incoming-call alarm runs. From 1
     * to 15 the tag is out of range: the count rises, the ringtone may play and ALARM_ON is
     * broadcast. Above 15 the count returns to 0 and the same shut-off check runs.
     */
    private void alarmControl() {
        int callAlarmFlag = mTagData.getCallAlarmFlag();
        int inRangeFlag = mTagData.getInRangeFlag();
        int remoteFindTagStatus = mTagData.getRemoteFindTagStatus();
        int incomingCallAlarm = mTagData.getIncomingCallAlarm();

        if (mAlarmCNT == 0) { //In Range Alarm

            if (callAlarmFlag == DeviceDataAttributes.CALL_ALARM_ON && remoteFindTagStatus == DeviceDataAttributes.REMOTE_FIND_TAG_END && inRangeFlag == DeviceDataAttributes.IN_RANGE && incomingCallAlarm == DeviceDataAttributes.INCOMING_CALL_ALARM_OFF) {
                sendAlertToTag(0);
                Log.e(TAG, "alarmControl | stopRingtone");
                mTagData.setFindTagSwitch(0);
                mTagData.setCallAlarmFlag(DeviceDataAttributes.CALL_ALARM_OFF);
                stopRingtone();
                broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_OFF", mTagData.getAddress());
            }
        } else if (mAlarmCNT > 15) { // Alarm counter expired

            mAlarmCNT = 0;

            if (callAlarmFlag == DeviceDataAttributes.CALL_ALARM_ON && remoteFindTagStatus == DeviceDataAttributes.REMOTE_FIND_TAG_END && inRangeFlag == DeviceDataAttributes.IN_RANGE && incomingCallAlarm == DeviceDataAttributes.INCOMING_CALL_ALARM_OFF) {

                sendAlertToTag(0);
                Log.e(TAG, "alarmControl | stopRingtone");
                mTagData.setFindTagSwitch(0);
                mTagData.setCallAlarmFlag(DeviceDataAttributes.CALL_ALARM_OFF);
                stopRingtone();
                broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_OFF", mTagData.getAddress());
            }
        } else { // Out of Range Alarm ON
            // Example: a detection sets the count to 1. With no new detection, readings enter here
            // at 1 through 15 and broadcast ALARM_ON fifteen times, and the sixteenth reading
            // takes the expired branch. Each new detection resets the count to 1 and extends the
            // alarm.
            mAlarmCNT++;

            // On the first pass the ringtone plays only if the switch is already on. The switch is
            // then forced on, so every later pass calls playRingtone even after stopRingtone
            // cleared it.
            if (mTagData.getAlarmSwitch()) {
                Log.e(TAG, "playRingTone");
                playRingtone();
            }
            // IN_RANGE and CALL_ALARM_ON are set here so the shut-off checks on the other two
            // branches can match once the alarm ends.
            mTagData.setInRangeFlag(DeviceDataAttributes.IN_RANGE);
            mTagData.setCallAlarmFlag(DeviceDataAttributes.CALL_ALARM_ON);
            Log.e(TAG, "alarmControl | rssi level " + mTagData.getRssiThreshold());
            mTagData.setAlarmSwitch(true);
            broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_ON", mTagData.getAddress());
        }
    }

    /**
     * Returns false when the four newest readings all sit close to the threshold: the three older
     * above threshold minus 7, the newest above threshold minus 8. Otherwise it returns true when
     * the signal is not rising, meaning each of the last two steps gains less than 1. Example with
     * threshold -80: readings -85, -86, -90, -92 fail the closeness test because -90 is not above
     * -87; -86 > -91 and -90 > -93 both hold, so the result is true.
     */
    private boolean checkRemoving() {
        int rssiThreshold = mTagData.getRssiThreshold();
        if (mSignalValues4 > rssiThreshold - 7 && mSignalValues5 > rssiThreshold - 7
                && mSignalValues6 > rssiThreshold - 7 && mSignalValues7 > rssiThreshold - 8) {
            return false;
        }
        return mSignalValues5 > mSignalValues6 - 1 && mSignalValues6 > mSignalValues7 - 1;
    }

    /**
     * Decides whether the tag has really left range. cmpVal is 4, so all five readings must be
     * below the threshold; a threshold of -75 or higher makes it 3, so four of five are enough.
     * bigJMP marks a sudden jump or a reading near the threshold, and when it is set, readings are
     * counted only if checkRemoving also returns true.
     */
    private boolean calculateRangeAlarm() {
        int detectCNT = 0;
        int cmpVal = 4;
        boolean bigJMP = false;
        int rssiThreshold = mTagData.getRssiThreshold();

        if (mTagData.getRssiThreshold() > -75.5) {
            cmpVal = 3;
        }

        if (cmpVal > 3) {
            if (mSignalValues7 < -92.5) {
                bigJMP = false;
            }
        } else {
            if (mSignalValues7 < -79.5) {
                bigJMP = false;
            }
        }

        // Example with threshold -70 and window -78, -80, -82, -83, -85, oldest first. Only the
        // last jump test matches, since -83 > -85 + 1, so bigJMP is true. checkRemoving returns
        // true because -80 is not above -77 and the signal is falling. All five readings are below
        // -70, so detectCNT is 5, and 5 > 3 reports out of range.
        if (mSignalValues5 > mSignalValues4 + 3 || mSignalValues5 > rssiThreshold - 7) {
            bigJMP = true;
        }

        if (mSignalValues6 > mSignalValues5 + 2 || mSignalValues6 > rssiThreshold - 5) {
            bigJMP = true;
        }

        if (mSignalValues7 > mSignalValues6 + 1 || mSignalValues7 > rssiThreshold - 3) {
            bigJMP = true;
        }

        if (mSignalValues6 > mSignalValues7 + 1 || mSignalValues5 > mSignalValues6 + 3) {
            bigJMP = true;
        }

        if (!bigJMP || checkRemoving()) {
            if (mSignalValues3 < rssiThreshold) detectCNT++;
            if (mSignalValues4 < rssiThreshold) detectCNT++;
            if (mSignalValues5 < rssiThreshold) detectCNT++;
            if (mSignalValues6 < rssiThreshold) detectCNT++;
            if (mSignalValues7 < rssiThreshold) detectCNT++;
        }
        Log.d(TAG, "calculateRangeAlarm | Tag name: " + mTagData.getName());
        Log.d(TAG, "calculateRangeAlarm | rssiThreshold: " + rssiThreshold);
        Log.d(TAG, "calculateRangeAlarm | signalValues7: " + mSignalValues7);
        Log.d(TAG, "calculateRangeAlarm | signalValues6: " + mSignalValues6);
        Log.d(TAG, "calculateRangeAlarm | signalValues5: " + mSignalValues5);
        Log.d(TAG, "calculateRangeAlarm | signalValues4: " + mSignalValues4);
        Log.d(TAG, "calculateRangeAlarm | signalValues3: " + mSignalValues3);
        Log.d(TAG, "calculateRangeAlarm | detectCNT: " + detectCNT);
        Log.d(TAG, "calculateRangeAlarm | bigJMP: " + bigJMP);
        Log.d(TAG, "calculateRangeAlarm | cmpVal: " + cmpVal);

        return detectCNT > cmpVal;
    }

    /**-------------------------------------------------------------------------------------------------------------
     * Task monitor, runs every second while enabled
     * 1. Shuts down the connection if discovery and setup are not finished in reasonable time
     * 2. Handles link loss, ringtone, buzzer, find tag and battery tasks
     * ------------------------------------------------------------------------------------------------------------*/
    public void taskMonitorTimer(final boolean repeat) {
        // Each run re-posts itself after MONITOR_TASK_INTERVAL while the flag stays true, and
        // calling with false makes the pending run return without rescheduling. Calling with true
        // again while a chain runs posts a second runnable, and mTaskMonitorTimer keeps only the
        // latest.
        mTaskMonitorTimerEnabled = repeat;
        if (mTaskMonitorTimerEnabled) {
            mTaskMonitorTimer = new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG,"taskMonitorTimer");
                    if (!mTaskMonitorTimerEnabled || mTagData == null) {
                        return;
                    }
                    // Order within a tick: timeout check, link-loss ringtone, find-tag ring
                    // timeout, then the tasks that need a ready connection. A timeout shutdown
                    // clears the handle, so the ready-only tasks are skipped in that same tick.
                    monitorConnectionDuration();
                    monitorLinklossTask();
                    monitorPlayRingtoneTask();
                    if (mBluetoothGatt != null && mTagData.getDeviceState() == DeviceState.DEVICE_READY_TO_USE) {
                        monitorPlayBuzzerTask();
                        monitorFindTagPressed();
                        readBatteryLevelTask();
                    }
                    taskMonitorTimer(mTaskMonitorTimerEnabled);
                }
            };
            mTimerHandler.postDelayed(mTaskMonitorTimer, DeviceDataAttributes.MONITOR_TASK_INTERVAL);
        }
    }

    /**
     * Clears the find-tag-pressed flag on every sixth ready tick: the counter climbs from 0 to 5
     * over five ticks, and the sixth clears the flag and resets the counter.
     */
    private void monitorFindTagPressed() {
        if (mFindTagPressedCounter < 5) {
            mFindTagPressedCounter += 1;
        } else {
            mTagData.setFindTagPressed(false);
            mFindTagPressedCounter = 0;
        }
    }

    /**
     * Counts ticks while the tag is connecting, or connected without reaching DEVICE_READY_TO_USE.
     * After 20 counted ticks, the next qualifying tick calls shutdownConnection, which blocks the
     * Handler thread for about a second. Becoming ready does not reset the counter; only a
     * connection state change or the shutdown itself does.
     */
    private void monitorConnectionDuration() {
        Log.e(TAG, "ConnectionState: " + mTagData.getConnectionState());
        Log.e(TAG, "DeviceState: " + mTagData.getDeviceState());

        if (mTagData.getConnectionState() == ConnectionState.PROXIMITY_DEVICE_CONNECTING
                || (mTagData.getConnectionState() == ConnectionState.PROXIMITY_DEVICE_CONNECTED && (mTagData.getDeviceState() != DeviceState.DEVICE_READY_TO_USE))) {
            if (mConnectionDurationCount < 20) // 20sec
                mConnectionDurationCount += 1;
            else {
                shutdownConnection();
                mConnectionDurationCount = 0;
            }
        }
    }

    /**
     * Reads the battery on every 31st ready tick: 30 ticks raise the counter to 30, and the next
     * one resets it and issues the read, whose value arrives in onCharacteristicRead.
     */
    private void readBatteryLevelTask() {
        if (mReadBatteryCounter < 30) {
            mReadBatteryCounter += 1;
        } else {
            mReadBatteryCounter = 0;
            readBatteryValue();

        }
    }

    /**
     * Buzzes while an out-of-range call alarm is active with the alarm switch on, or while an
     * incoming call is flagged with its alarm enabled. Otherwise it resets the buzzer state, so
     * the next alarm starts with an immediate alert.
     */
    private void monitorPlayBuzzerTask() {
        if ((mTagData.getCallAlarmFlag() == DeviceDataAttributes.CALL_ALARM_ON && mTagData.getAlarmSwitch()) || (mTagData.getIncomingCall() == DeviceDataAttributes.INCOMING_CALL_ON && mTagData.getIncomingCallAlarm() == DeviceDataAttributes.INCOMING_CALL_ALARM_ON)) {
            playBuzzer();
        } else {
            mIsBuzzerPlaying = false;
            mPlayBuzzerCounter = 0;
        }
    }

    /**
     * Sends the volume alert at once on the first call of a buzz episode. It sends again on the
     * seventh call and every seventh call after: six calls move the counter from 0 to 6, and the
     * next one sends and resets it. Exceptions from the write are only logged.
     */
    public void playBuzzer() {
        if (!mIsBuzzerPlaying) {
            mIsBuzzerPlaying = true;

            try {
                int alertNum = mTagData.getVolume();
                sendAlertToTag(alertNum);
            } catch (Exception e) {
                Log.e(TAG, "Failed to write immediate alert service");
            }
        }

        if (mPlayBuzzerCounter == 6) {
            try {
                int alertNum = mTagData.getVolume();
                sendAlertToTag(alertNum);
            } catch (Exception e) {
                Log.e(TAG, "Failed to write immediate alert service");
            }
            mPlayBuzzerCounter = 0;
        } else {
            mPlayBuzzerCounter += 1;
        }
    }

    /**
     * Maps volume 2 to high, 1 to low, and any other value, including 0, to no alert. Encrypted
     * tags get the matching encoded payload on the encrypt write characteristic; others get the
     * raw level on the Immediate Alert service's Alert Level characteristic. Both paths need
     * discovered services, since writeServiceCharacteristic uses the looked-up service directly.
     */
    public void sendAlertToTag(int volume) {
        if (mTagData.getEncrypted()) {
            DeviceUtilities.encodeSecurityData(ENCRYPTED_HIGH_ALERT);
            byte[] alertData;

            if (volume == 2) {
                alertData = DeviceUtilities.encodeSecurityData(ENCRYPTED_HIGH_ALERT);
            } else if (volume == 1) {
                alertData = DeviceUtilities.encodeSecurityData(ENCRYPTED_LOW_ALERT);
            } else {
                alertData = DeviceUtilities.encodeSecurityData(ENCRYPTED_NO_ALERT);
            }

            writeServiceCharacteristic(UUID_ENCRYPT_SERVICE, UUID_WRITE_ENCRYPT, alertData, false);

        } else {
            byte[] alertData = HIGH_ALERT;
            if (volume == 2) {
                alertData = HIGH_ALERT;
            } else if (volume == 1) {
                alertData = LOW_ALERT;
            } else {
                alertData = NO_ALERT;
            }

            writeServiceCharacteristic(UUID_IMMEDIATE_ALERT_SERVICE, UUID_ALERT_LEVEL, alertData, false);
        }
    }

    /**
     * Rings the phone once per disconnect. The disconnect callback turns the alarm switch on, this
     * tick plays the ringtone and turns the switch off, and later ticks skip it until the next
     * disconnect. It also needs proximity not off and a remote type other than the ringtone menu.
     */
    private void monitorLinklossTask() {
        boolean isDisconnected = mTagData.getDeviceState() == DeviceState.DEVICE_FAILED_TO_CONNECT
                && mTagData.getConnectionState() == ConnectionState.PROXIMITY_DEVICE_DISCONNECTED;

        if (isDisconnected && mTagData.getRemoteType() != DeviceDataAttributes.REMOTE_TYPE_RINGTONE_MENU && mTagData.getProximity() != DeviceDataAttributes.PROXIMITY_OFF && mTagData.getAlarmSwitch()) {
            playRingtone();
            mTagData.setAlarmSwitch(false);
            broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_DISCONNECTED", mTagData.getAddress());
        }
    }

    /**
     * Times out a find-tag ring. While the ringtone plays with the find-tag switch set, 15 ticks
     * raise the counter to 15. The next tick resets it and, if the alarm switch is off, stops the
     * ring and broadcasts ALARM_OFF; with the switch on the ring continues and counting starts
     * again. Any tick without such a ring resets the count.
     */
    private void monitorPlayRingtoneTask() {
        if (mRingtone != null && mRingtone.isPlaying() && mTagData.getFindTagSwitch() != 0) {
            Log.e(TAG, "monitorPlayRingtoneTask | mPlayRingtoneCounter: " + mPlayRingtoneCounter);
            if (mPlayRingtoneCounter >= 15) {
                mPlayRingtoneCounter = 0;
                if (!mTagData.getAlarmSwitch()) {
                    stopRingtone();
                    mTagData.setRemoteFindTagStatus(DeviceDataAttributes.REMOTE_FIND_TAG_END);
                    mTagData.setFindTagSwitch(0);
                    broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_OFF", mTagData.getAddress());
                }
            } else {
                mPlayRingtoneCounter += 1;
            }
        } else {
            mPlayRingtoneCounter = 0;
        }
    }

    //    -------------------------------------------------------------------------
    //	Incoming Call alarm
    //	Send an alert with the tag volume every 5 seconds while enabled
    //  and the tag is connected
    //	-------------------------------------------------------------------------
    public void incomingCallAlarmTimer(final boolean repeat) {
        // Passing false stops posting, but a run already pending does not check the flag and still
        // sends one alert before the chain ends.
        mIncomingCallTimerEnabled = repeat;
        Log.e(TAG, "Tag# " + mTagData.getName() + " | incomingCallAlarmTimer: " + mIncomingCallTimerEnabled);
        if (!mIncomingCallTimerEnabled || mBluetoothGatt == null || mBluetoothAdapter == null || mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
            mIncomingCallTimerEnabled = false;
            return;
        }
        mIncomingCallTimer = new Runnable() {
            @Override
            public void run() {

                if (mBluetoothGatt == null || mBluetoothAdapter == null || mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    mIncomingCallTimerEnabled = false;
                    return;
                }

                int alertNum = mTagData.getVolume();

                sendAlertToTag(alertNum);
                incomingCallAlarmTimer(mIncomingCallTimerEnabled);

            }
        };
        mTimerHandler.postDelayed(mIncomingCallTimer, 5000);//5 sec
    }

    /**
     * =========================================================================================
     * Notification control
     * ==========================================================================================
     */
    public void setEncryptNotification() {
        // Needs a handle, an adapter and TagData in the connected state. The encrypt service and
        // its notify characteristic are used directly, so they must exist. The descriptor write
        // finishes in onDescriptorWrite, which sends the authentication code.
        if (mBluetoothGatt == null || mBluetoothAdapter == null || mTagData.getConnectionState() != ConnectionState.PROXIMITY_DEVICE_CONNECTED) {
            return;
        }
        Log.d(TAG, "setEncryptNotification");
        BluetoothGattService encryptService = getGattService(UUID_ENCRYPT_SERVICE);
        BluetoothGattCharacteristic notifyEncryptCharacteristic = encryptService.getCharacteristic(UUID_NOTIFY_ENCRYPT);
        setCharacteristicNotification(notifyEncryptCharacteristic, true);
    }

    /**
     * Keeps at most one characteristic with notifications enabled through mNotifyCharacteristic:
     * the previous one is disabled, then battery notifications are enabled and the configuration
     * descriptor is read back.
     */
    public void setBatteryNotification() {
        if (mBluetoothGatt == null || mBluetoothAdapter == null || mTagData.getConnectionState() != ConnectionState.PROXIMITY_DEVICE_CONNECTED) {
            return;
        }
        Log.d(TAG, "setBatteryNotification");
        BluetoothGattService batteryService = getGattService(UUID_BATTERY_SERVICE);
        BluetoothGattCharacteristic batteryCharacteristic = batteryService.getCharacteristic(UUID_BATTERY);

        if (mNotifyCharacteristic != null) {
            setCharacteristicNotification(mNotifyCharacteristic, false);
            mNotifyCharacteristic = null;
        }
        mNotifyCharacteristic = batteryCharacteristic;
        setCharacteristicNotification(batteryCharacteristic, true);
        readCharacteristicDescriptor(batteryCharacteristic);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Enabling locally only routes notifications to the callback; the tag sends them after the
        // Client Characteristic Configuration descriptor holds the enable value, so both steps are
        // needed. The characteristic must carry that descriptor.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Acts only on the battery characteristic, writing the indication value rather than the
     * notification value to its configuration descriptor; requires an open handle.
     */
    public void writeCharacteristicDescriptor(BluetoothGattCharacteristic characteristic) {
        if (UUID_BATTERY.equals(characteristic.getUuid())) {
            Log.d(TAG, "writeCharacteristicDescriptor");
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * The descriptor value is delivered to onDescriptorRead, which does nothing with it.
     */
    public void readCharacteristicDescriptor(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        Log.d(TAG, "readCharacteristicDescriptor");
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        mBluetoothGatt.readDescriptor(descriptor);
    }

    /**
     * =========================================================================================
     * Service control
     * ==========================================================================================
     */
    public void readBatteryValue() {
        // Reads only when connected and ready; the battery branch of onCharacteristicRead stores
        // the level.
        if (mBluetoothGatt == null || mBluetoothAdapter == null || mTagData.getConnectionState() != ConnectionState.PROXIMITY_DEVICE_CONNECTED || mTagData.getDeviceState() != DeviceState.DEVICE_READY_TO_USE) {
            return;
        }

        BluetoothGattService batteryService = getGattService(UUID_BATTERY_SERVICE);

        BluetoothGattCharacteristic batteryCharacteristic = batteryService.getCharacteristic(UUID_BATTERY);
        readCharacteristic(batteryCharacteristic);
    }

    /**
     * Sets the value locally and then starts the write. With encrypt true the write type becomes
     * signed; with false it keeps whatever type the characteristic already has. Without a
     * connection or a matching service the lookup yields null and the chained call throws, so
     * callers need a discovered connection.
     */
    public void writeServiceCharacteristic(UUID serviceUuid, UUID charaUuid, byte[] writeValue, boolean encrypt) {
        BluetoothGattService gattService = getGattService(serviceUuid);
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(charaUuid);

        if (encrypt) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
        }

        boolean successSetValue = characteristic.setValue(writeValue);
        if (successSetValue) {
            Log.d(TAG, "successSetValue: " + successSetValue);
            writeCharacteristic(characteristic);
        } else {
            Log.e(TAG, "Unable to locally set the alarm");
        }
    }

    /**
     * Has the same lookup precondition as writeServiceCharacteristic; the value arrives in
     * onCharacteristicRead.
     */
    public void readServiceCharacteristic(UUID serviceUuid, UUID charaUuid) {
        BluetoothGattService gattService = getGattService(serviceUuid);
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(charaUuid);

        readCharacteristic(characteristic);
    }

    /**
     * Returns the GATT service with the given UUID on the connected device.
     *
     * @return The service, or null if there is no connection or the service was not found.
     */
    public BluetoothGattService getGattService(UUID serviceUuid) {
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getService(serviceUuid);
    }

    /* readCharacteristic
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Only the returned start status is logged. The value read arrives later in
        // onCharacteristicRead, so the getValue log shows the previously cached value.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        boolean readStatus = mBluetoothGatt.readCharacteristic(characteristic);
        Log.d(TAG, "------------------------------------------------------------------");
        Log.d(TAG, "readCharacteristic | getUuid: " + lookup(characteristic.getUuid().toString(), "Unknown Characteristic"));
        Log.d(TAG, "readCharacteristic | readStatus: " + readStatus);
        Log.d(TAG, "readCharacteristic | getProperties: " + DeviceUtilities.translateProperty(characteristic.getProperties()));
        Log.d(TAG, "readCharacteristic | getPermission: " + DeviceUtilities.translatePermission(characteristic.getPermissions()));
        Log.d(TAG, "readCharacteristic | getWriteType: " + DeviceUtilities.translateWriteType(characteristic.getWriteType()));
        Log.d(TAG, "readCharacteristic | getValue: " + DeviceUtilities.getHex(characteristic.getValue()));
        Log.d(TAG, "readCharacteristic | getdescriptor: " + characteristic.getDescriptor(characteristic.getUuid()));
        Log.d(TAG, "------------------------------------------------------------------");
        Log.w(TAG, "BluetoothAdapter readCharacteristic");
    }

    /* writeCharacteristic
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // writeStatus only reports whether the write was started; the result reaches
        // onCharacteristicWrite, which ignores it.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        boolean writeStatus = mBluetoothGatt.writeCharacteristic(characteristic);
        Log.d(TAG, "------------------------------------------------------------------");
        Log.d(TAG, "writeCharacteristic | getUuid: " + lookup(characteristic.getUuid().toString(), "Unknown Characteristic"));
        Log.d(TAG, "writeCharacteristic | readStatus: " + writeStatus);
        Log.d(TAG, "writeCharacteristic | getProperties: " + DeviceUtilities.translateProperty(characteristic.getProperties()));
        Log.d(TAG, "writeCharacteristic | getPermission: " + DeviceUtilities.translatePermission(characteristic.getPermissions()));
        Log.d(TAG, "writeCharacteristic | getWriteType: " + DeviceUtilities.translateWriteType(characteristic.getWriteType()));
        Log.d(TAG, "writeCharacteristic | getValue: " + DeviceUtilities.getHex(characteristic.getValue()));
        Log.d(TAG, "writeCharacteristic | getdescriptor: " + characteristic.getDescriptor(characteristic.getUuid()));
        Log.d(TAG, "------------------------------------------------------------------");
    }


    /**
     * =========================================================================================
     * Broadcast update
     * ==========================================================================================
     */
    private void broadcastUpdate(final String action, final String addressData) {
        // Listeners receive the action with the tag address under EXTRA_DATA as the only payload.
        final Intent intent = new Intent(action);
        intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", addressData);
        mContext.sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final String addressData, final int extra) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", addressData);
        intent.putExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_DATA", extra);
        mContext.sendBroadcast(intent);
    }
}
