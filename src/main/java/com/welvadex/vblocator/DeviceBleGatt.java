/*
 * Keeps one BLE tag connected and keeps its record in CoreService (looked up by mTagAddress) up to
 * date, raising ringtone, buzzer and broadcast alarms from what the link reports. connect opens
 * GATT; on connection the callback discovers services. If the encryption service is present it
 * enables that notification and then writes a password taken from the device ID; otherwise it
 * reads the alert level. Either path ends in a GATT_READY broadcast, and periodic RSSI reads start
 * in both. Each RSSI reading shifts into a five-value history that decides the out-of-range alarm.
 * A separate task-monitor timer on the same Handler bounds connection time, rings on link loss,
 * resends buzzer alerts and polls the battery.
 */
package com.welvadex.vblocator;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.format.Time;
import android.util.Log;

import com.welvadex.vblocator.LocationManager.LocationManage;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.UUID;

public class DeviceBleGatt {

    static final String TAG = "DeviceBleGatt";

    public LeConstant.DeviceState deviceState;

    public boolean connectGattAuto = false;

    public boolean waitingForBonding = false;

    private Context mContext;

    /**
     * The RSSI, incoming-call and task-monitor chains and the delayed location stop all post here;
     * a no-argument Handler binds to the Looper of the thread that builds this object, so that
     * thread must have one.
     */
    private Handler mTimerHandler = new Handler();

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Null before the first connect and after shutdownConnection; most GATT helpers check it
     * before acting.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * The battery characteristic whose notifications are currently on, kept so
     * setBatteryNotification can turn the old one off before replacing it.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    private BluetoothGattCharacteristic mNotifyEncryptCharacteristic;

    /**
     * Every tag lookup in this class goes through this singleton, so the tag for mTagAddress must
     * be in its list or the lookups fail.
     */
    private CoreService mCoreService = CoreService.getInstance();

    /**
     * Set to CONNECTING by connect and to CONNECTED or DISCONNECTED by the callback; the RSSI and
     * incoming-call chains stop once it reads DISCONNECTED.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    private String mTagAddress;

    /**
     * Set by setRingtone; connect, playRingtone and stopRingtone dereference it, so setRingtone
     * has to run before connect.
     */
    private Ringtone mRingtone;

    private LocationManage mLocationManage;

    private Runnable mReadRssiTimer;

    private Runnable mIncomingCallTimer;

    private Runnable mTaskMonitorTimer;

    /**
     * Zero when idle. A fresh out-of-range detection sets it to 1; each alarm tick in alarmControl
     * then raises it, and once it passes 15 the next reading resets it.
     */
    private int mAlarmCNT = 0;

    /**
     * Monitor ticks spent connecting, or connected but not yet ready; every connection-state
     * callback resets it.
     */
    private int mConnectionDurationCount = 0;

    /**
     * Consecutive weak RSSI readings equal to mRssiHolder; reaching the LeConstant limit forces a
     * disconnect.
     */
    private int mLinkLossDectectCounter = 0;

    /**
     * Monitor ticks counted while the tag is disconnected with its alarm switch on, before the
     * link-loss ringtone plays.
     */
    private int mLinkLossPlayRingtoneCounter = 0;

    /**
     * Monitor ticks the ringtone has been playing with the find-tag switch on.
     */
    private int mPlayRingtoneCounter = 0;

    /**
     * Monitor ticks since the buzzer alert was last resent during an alarm.
     */
    private int mPlayBuzzerCounter = 0;

    /**
     * Monitor ticks since the last battery read.
     */
    private int mReadBatteryCounter = 0;

    /**
     * Monitor ticks in the cycle that clears the find-tag-pressed flag.
     */
    private int mFindTagPressedCounter = 0;

    /**
     * Repeat flag for the RSSI chain; the running Runnable re-posts only while it is true.
     */
    private boolean mTimerEnabled = false;

    private boolean mIncomingCallTimerEnabled = false;

    private boolean mTaskMonitorTimerEnabled = false;

    /**
     * True once the first buzzer alert of the current alarm has been sent; cleared when the alarm
     * conditions end.
     */
    private boolean mIsBuzzerPlaying = false;

    private boolean mSendNotification = false;

    /**
     * Set by both silence methods. playRingtone ignores it unless the tag is disconnected. It is
     * cleared on each disconnect callback and when the tag reports ready.
     */
    private boolean mIsForcedSilentTag = false;

    /**
     * RSSI history: mSignalValues7 is newest and mSignalValues3 oldest. All start at 0, so the
     * range checks see real data only after five distinct readings.
     */
    private float mSignalValues3 = 0.0f;

    private float mSignalValues4 = 0.0f;

    private float mSignalValues5 = 0.0f;

    private float mSignalValues6 = 0.0f;

    private float mSignalValues7 = 0.0f;

    /**
     * The last weak reading, compared with the next one to tell a frozen signal from a changing
     * one.
     */
    private float mRssiHolder = 0;

    private String mDeviceModel = android.os.Build.MODEL;

    private LocationManager mLocationManager;

    /**
     * Milliseconds, that is 5 s, between a location fix and the stopLocationUpdate it schedules.
     */
    private static final int LOCATION_UPDATE_STOP_IN_5_SECS = 5000;

    /**
     * Writes each fix into the tag record and saves it; only requestLocation registers it.
     */
    LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "LocationListener onLocationChanged location="+location.toString());

            // Time keeps months zero-based, hence the +1. Hour and minute are not zero-padded, so
            // five past nine prints as 9:5.
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            String timeStamp = (now.month + 1) + "/" + now.monthDay + "/" + now.year + " " + now.hour + ":" + now.minute;

            // Each setter fetches the tag afresh from CoreService; the map-location switch is
            // turned off once a fix is stored.
            mCoreService.getTagFromList(mTagAddress).setLongitude(location.getLongitude());
            mCoreService.getTagFromList(mTagAddress).setLatitude(location.getLatitude());
            mCoreService.getTagFromList(mTagAddress).setTimeStamp(timeStamp);
            mCoreService.getTagFromList(mTagAddress).setMapLocationSwitch(LeConstant.MAP_LOCATION_SWITCH_OFF);

            // Persists the updated record so the last position survives beyond this object.
            DeviceDbAdapter.updateTag(mCoreService.getTagFromList(mTagAddress));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Provider status changes are only logged; they never change tag state.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    Log.d(TAG, "LocationListener onStatusChanged provider="+provider+" status=OUT_OF_SERVICE");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.d(TAG, "LocationListener onStatusChanged provider="+provider+" status=TEMPORARILY_UNAVAILABLE");
                    break;
                case LocationProvider.AVAILABLE:
                    Log.d(TAG, "LocationListener onStatusChanged provider="+provider+" status=AVAILABLE");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "LocationListener onProviderEnabled="+provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "LocationListener onProviderDisabled="+provider);
        }
    };

    public DeviceBleGatt(Context context, String tagAddress) {
        mContext = context;
        mTagAddress = tagAddress;

        // Initialised on every construction so that updateTag calls from location fixes have a
        // database to write to.
        DeviceDbAdapter.init(mContext);
    }

    public String getTagAddress() {
        return mTagAddress;
    }

    public void setTagAddress(String tagAddress) {
        mTagAddress = tagAddress;
    }

    public void setTagBleAdapter(BluetoothAdapter bleAdapter) {
        mBluetoothAdapter = bleAdapter;
    }

    public void setIncomingCallTimerEnabled(boolean incomingCallTimerEnabled) {
        mIncomingCallTimerEnabled = incomingCallTimerEnabled;
    }

    public void startLocationUpdate() {
        Log.d(TAG, "startLocationUpdate");
        // A new LocationManage is made on every call and replaces the previous one in the field
        // that stopLocationUpdate uses.
        mLocationManage = new LocationManage(mContext);
        mLocationManage.setLocationManageListener(new LocationManage.LocationManageListener() {
            @Override
            public void onLocationUpdate(Location location) {
                Log.d(TAG, "LocationListener onLocationChanged location="+location.toString());
                Time now = new Time(Time.getCurrentTimezone());
                now.setToNow();
                String timeStamp = (now.month + 1) + "/" + now.monthDay + "/" + now.year + " " + now.hour + ":" + now.minute;

                mCoreService.getTagFromList(mTagAddress).setLongitude(location.getLongitude());
                mCoreService.getTagFromList(mTagAddress).setLatitude(location.getLatitude());
                mCoreService.getTagFromList(mTagAddress).setTimeStamp(timeStamp);
                mCoreService.getTagFromList(mTagAddress).setMapLocationSwitch(LeConstant.MAP_LOCATION_SWITCH_OFF);

                DeviceDbAdapter.updateTag(mCoreService.getTagFromList(mTagAddress));

                // Stops location updates after a fixed period.
                mTimerHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                stopLocationUpdate();
                            }
                        }, LOCATION_UPDATE_STOP_IN_5_SECS);
            }
        });
        mLocationManage.startLocationUpdates();
    }

    public void stopLocationUpdate() {
        // Requires startLocationUpdate to have run first, since mLocationManage is only created
        // there.
        mLocationManage.stopLocationUpdates();
    }

    public BluetoothDevice getGattDevice() {
        // Only valid while a GATT object exists, that is between connect and shutdownConnection.
        return mBluetoothGatt.getDevice();
    }

    private void checkTagBuzzer() {
        // "_B" anywhere in the device ID marks the tag as having no buzzer; for example "TAG_B1"
        // gives index 3. Other IDs leave the flag as it was.
        int indx = mCoreService.getTagFromList(mTagAddress).getDeviceID().indexOf("_B");
        if(indx > -1) {
            mCoreService.getTagFromList(mTagAddress).setBuzzerIncluded(LeConstant.BUZZER_NOT_INCLUDED);
        }
    }
    /**
     * Calls BluetoothGatt's non-public refresh method through reflection and returns its result;
     * any failure, such as the method being absent, yields false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method method = gatt.getClass().getMethod("refresh");
            if (method != null) {
                return ((Boolean) method.invoke(gatt)).booleanValue();
            }
        }
        catch (Exception e) {
        }
        return false;
    }
    /**
     * Tag flags are derived from the device ID before the address check. "_B" marks a tag without
     * a buzzer and "_A" sets ignore-find-phone, and battery starts at 100 until a read or a
     * disconnect changes it.
     */
    public boolean connect(Context context) {
        // The address used for the connection comes from the tag record, not from mTagAddress
        // itself.
        String gattAddress = mCoreService.getTagFromList(mTagAddress).getAddress();
        Log.d(TAG, "stopRingtone 7");
        // stopRingtone also clears the tag's alarm switch, so a new connection starts with no
        // ringtone and the switch off.
        stopRingtone();

        checkTagBuzzer();

        // For example "TAG_A9" sets ignore-find-phone; any ID without "_A" clears it, so nothing
        // carries over from an earlier connect.
        int indx = mCoreService.getTagFromList(mTagAddress).getDeviceID().indexOf("_A");
        if(indx > -1) {
            mCoreService.getTagFromList(mTagAddress).setIgnoreFindPhone(true);
        } else {
            mCoreService.getTagFromList(mTagAddress).setIgnoreFindPhone(false);
        }

        mCoreService.getTagFromList(mTagAddress).setBatteryLevel(100);

        if (mBluetoothAdapter == null || gattAddress == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // If connection already exists, shut it down first
        if (mBluetoothGatt != null) {
            // This blocks the caller for about a second and broadcasts a disconnect before the new
            // attempt starts.
            shutdownConnection();
        }

        Log.d(TAG, "Trying to create a new connection.");
        // getRemoteDevice throws IllegalArgumentException for a malformed address string; null is
        // handled below.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(gattAddress);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // connectGattAuto is passed as autoConnect; the returned handle is stored at once because
        // the callbacks work through mBluetoothGatt.
        mBluetoothGatt = device.connectGatt(context, connectGattAuto, mGattCallback);

        // While the tag is CONNECTING, monitorConnectionDuration counts ticks and gives up after
        // about twenty.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;

        mCoreService.getTagFromList(mTagAddress).setConnectionState(LeConstant.ConnectionState.PROXIMITY_DEVICE_CONNECTING);

        broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_CONNECTING", mCoreService.getTagFromList(mTagAddress).getAddress());

        return true;
    }

    /**
     * Disconnects, waits, marks the tag disconnected, closes and drops the handle, then
     * broadcasts. Once close has run no further callback arrives, so the broadcast here reports
     * the disconnect in its place.
     */
    public void shutdownConnection() {

        Log.i(TAG, "Cleaning up... Shut down all connection");

        if (mBluetoothGatt == null) {
            return;
        }

        Log.d(TAG, "disconnect 2");
        mBluetoothGatt.disconnect();

        try {
            // The pause gives the disconnect time to go out before close releases the client. When
            // the task monitor calls this, it blocks the Handler thread for that second.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mCoreService.getTagFromList(mTagAddress).setConnectionState(LeConstant.ConnectionState.PROXIMITY_DEVICE_DISCONNECTED);

        // After close the handle cannot be reused; connect always builds a fresh one.
        mBluetoothGatt.close();

        mBluetoothGatt = null;

        broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_DISCONNECTED", mCoreService.getTagFromList(mTagAddress).getAddress());

    }

    /**
     * Each chain posts a new Runnable per tick and stores it in these fields, so removing the
     * stored ones cancels the pending tick of each chain.
     */
    public void shutdownRunnerable() {
        mTimerHandler.removeCallbacks(mReadRssiTimer);
        mTimerHandler.removeCallbacks(mIncomingCallTimer);
        mTimerHandler.removeCallbacks(mTaskMonitorTimer);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // Any state change restarts the connection-duration count, so a reconnect gets a fresh
            // time limit.
            mConnectionDurationCount = 0;

            Log.i(TAG, "BluetoothGattCallback | onConnectionStateChange");

            if (newState == BluetoothProfile.STATE_CONNECTED) {

                Log.i(TAG, "Connected to GATT server.");

                // Attempts to discover services after successful connection.
                mCoreService.getTagFromList(mTagAddress).setLinkLossRead(false);
                startServiceDiscovery();

                Log.d(TAG, "BluetoothGattCallback | onConnectionStateChange: " + mCoreService.getTagFromList(mTagAddress).getName() + " is connected");
                // The local and tag states are set after discovery is requested;
                // setEncryptNotification later relies on the tag state being CONNECTED.
                mConnectionState = BluetoothProfile.STATE_CONNECTED;

                mCoreService.getTagFromList(mTagAddress).setConnectionState(LeConstant.ConnectionState.PROXIMITY_DEVICE_CONNECTED);

            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.d(TAG, "onConnectionStateChange STATE_DISCONNECTED");
                // Clearing the repeat flag lets the pending RSSI tick end its chain instead of
                // reading a dead link.
                stopMonitoringRssiValue();

                Log.d(TAG, "stopRingtone 6");
                stopRingtone();

                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

                mCoreService.getTagFromList(mTagAddress).setConnectionState(LeConstant.ConnectionState.PROXIMITY_DEVICE_DISCONNECTED);
                // Failed-to-connect plus disconnected is the pair monitorLinklossTask looks for.
                // Setting the alarm switch on arms its link-loss ringtone, and battery 0 marks the
                // level as unknown.
                mCoreService.getTagFromList(mTagAddress).setDeviceState(LeConstant.DeviceState.DEVICE_FAILED_TO_CONNECT);
                mCoreService.getTagFromList(mTagAddress).setBatteryLevel(0);
                mCoreService.getTagFromList(mTagAddress).setLinkLossRead(false);
                mCoreService.getTagFromList(mTagAddress).setAlarmSwitch(true);
                mCoreService.getTagFromList(mTagAddress).setFindTagSwitch(1);

                // With Bluetooth off the handle is dropped so later calls see no connection;
                // otherwise it is kept for shutdownConnection or a later connect.
                if(!mBluetoothAdapter.isEnabled()) {
                    mBluetoothGatt = null;
                }

                // The next time a disconnect is seen, the link-loss ringtone is no longer held
                // back by an earlier silence.
                mIsForcedSilentTag = false;

                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_DISCONNECTED", mCoreService.getTagFromList(mTagAddress).getAddress());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "BluetoothGattCallback | onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCoreService.getTagFromList(mTagAddress).setLinkLossRead(false);

                // The presence of the encryption service picks the start-up path: notification and
                // password write, or a plain alert-level read.
                if (gatt.getService(LeConstant.UUID_ENCRYPT_SERVICE) != null) {

                    mCoreService.getTagFromList(mTagAddress).setEncrypted(true);
                    setEncryptNotification();

                } else {
                    initializeTracker();
                }

                // RSSI polling starts on both paths before the tag is ready; handleRSSIReading
                // still waits for the ready state.
                startMonitoringRssiValue();

            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);

                // Discovery is retried after a one second pause with no limit here. Only the
                // connection-duration check in the task monitor bounds it, while that timer runs,
                // and a connection shut down meanwhile is not retried.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mBluetoothGatt != null)
                    mBluetoothGatt.discoverServices();
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            // The descriptor write acknowledged here is the one setEncryptNotification or
            // setBatteryNotification issued.
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            UUID serviceUUID = characteristic.getService().getUuid();

            //Encryption
            if (serviceUUID.equals(LeConstant.UUID_ENCRYPT_SERVICE)) {
                // Send Encryption characteristic
                encryptedInitializeTracker();

            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Any notification from the encryption service is taken as the tag accepting the
            // password written by encryptedInitializeTracker.
            if (characteristic.getService().getUuid().equals(LeConstant.UUID_ENCRYPT_SERVICE)) {

                // A no-alert write first, so the tag stays quiet at the moment it becomes usable.
                sendAlertToTag(LeConstant.BEEP_VOLUME_NONE);

                mCoreService.getTagFromList(mTagAddress).setLinkLossRead(true);
                // This method does not change the device state, so the ready broadcast repeats on
                // each notification until something else marks the tag ready.
                if(mCoreService.getTagFromList(mTagAddress).getDeviceState() != LeConstant.DeviceState.DEVICE_READY_TO_USE) {

                    mIsForcedSilentTag = false;
                    broadcastUpdate("com.arditech.findmystuff.ACTION.GATT_READY", mCoreService.getTagFromList(mTagAddress).getAddress());
                }
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

            UUID serviceUUID = characteristic.getService().getUuid();

            // Completing the alert-level read that initializeTracker issued is the ready signal on
            // the unencrypted path.
            if (serviceUUID.equals(LeConstant.UUID_LINK_LOSS_SERVICE)) {

                mCoreService.getTagFromList(mTagAddress).setLinkLossRead(true);

                //Now resume tracker connection with the phone.
                mIsForcedSilentTag = false;
                broadcastUpdate("com.arditech.findmystuff.ACTION.GATT_READY", mCoreService.getTagFromList(mTagAddress).getAddress());

            } else if (serviceUUID.equals(LeConstant.UUID_BATTERY_SERVICE)) {

                if (characteristic.getValue() != null) {
                    Integer batteryLevel;
                    // The bytes are turned into a hex string and parsed in base 16; if getHex
                    // returns "64" the level stored is 100.
                    batteryLevel = Integer.parseInt(DeviceUtilities.getHex(characteristic.getValue()), 16);
                    mCoreService.getTagFromList(mTagAddress).setBatteryLevel(batteryLevel);
                }

            } else if (serviceUUID.equals(LeConstant.UUID_ENCRYPT_SERVICE)) {
            }

            // Status only gates this log line; the branches above handle the value whatever the
            // status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onCharacteristicRead");
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

            // Failed RSSI reads are ignored entirely: they change no counter and no history.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                mCoreService.getTagFromList(mTagAddress).setRssiLevel(rssi);

                float currentRSSI = mCoreService.getTagFromList(mTagAddress).getRssiLevel();
                // Readings above -70 dBm count as a healthy link and clear the frozen-signal
                // count.
                if (currentRSSI > -70) {
                    mLinkLossDectectCounter = 0;

                } else {

                    // A weak signal that stays unchanged over several readings is treated as a lost link.
                    if (mLinkLossDectectCounter < LeConstant.MAXIUM_LINKLOSS_COUNT) {

                        // Trace: readings -80, -80, -80 with the holder at -80 raise the count to
                        // 1, then 2; a reading of -81 stores -81 and restarts at 0. Once the count
                        // reaches the limit, the next weak reading disconnects.
                        if(mRssiHolder != currentRSSI) {
                            mRssiHolder = currentRSSI;
                            mLinkLossDectectCounter = 0;
                        } else {
                            mLinkLossDectectCounter += 1;
                        }

                    } else {
                        Log.d(TAG, "disconnect 1");
                        // The disconnect comes back through onConnectionStateChange, which stops
                        // polling and arms the link-loss alarm.
                        mBluetoothGatt.disconnect();
                        mLinkLossDectectCounter = 0;
                    }
                }

                // Zero readings and repeats of the newest value are not recorded. Example: history
                // -60,-62,-65,-70,-72 plus a new -75 becomes -62,-65,-70,-72,-75.
                if(currentRSSI != 0 && currentRSSI != mSignalValues7) {

                    mSignalValues3 = mSignalValues4;
                    mSignalValues4 = mSignalValues5;
                    mSignalValues5 = mSignalValues6;
                    mSignalValues6 = mSignalValues7;
                    mSignalValues7 = currentRSSI;
                }

                // The proximity logic runs only when proximity is enabled and the tag is both
                // connected and ready.
                if (mCoreService.getTagFromList(mTagAddress).getProximity() != LeConstant.PROXIMITY_OFF) {

                    if(mCoreService.getTagFromList(mTagAddress).getDeviceState() == LeConstant.DeviceState.DEVICE_READY_TO_USE
                            && mCoreService.getTagFromList(mTagAddress).getConnectionState() == LeConstant.ConnectionState.PROXIMITY_DEVICE_CONNECTED) {
                        handleRSSIReading();
                    }
                }

            }

        }

    };

    public void pairDevice(){
        try {
            // Starts bonding through BluetoothDevice.createBond by reflection; any exception,
            // including a missing connection, is dropped silently.
            BluetoothDevice device = mBluetoothGatt.getDevice();
            Log.d("pairDevice()", "Start Pairing...");
            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {

        }
    }

    public void encryptedInitializeTracker() {

        Log.d(TAG, "initializeTracker | UUID_ENCRYPT_SERVICE");

        // The password is the last four characters of the device ID; for example "TAG_A1234" gives
        // "1234". An ID shorter than four characters makes substring throw.
        String tagPwd = mCoreService.getTagFromList(mTagAddress).getDeviceID().substring(mCoreService.getTagFromList(mTagAddress).getDeviceID().length() - 4, mCoreService.getTagFromList(mTagAddress).getDeviceID().length());
        // The UTF-8 bytes are encoded by DeviceUtilities before being written to the encryption
        // characteristic with the default write type.
        byte[] encodeTagPwd = DeviceUtilities.encodeSecurityData(tagPwd.getBytes(Charset.forName("UTF-8")));

        writeServiceCharacteristic(LeConstant.UUID_ENCRYPT_SERVICE, LeConstant.UUID_WRITE_ENCRYPT, encodeTagPwd, false);
    }

    public void initializeTracker() {

        Log.d(TAG, "initializeTraker | UUID_LINK_LOSS_SERVICE");

        // Completion arrives in onCharacteristicRead, whose link-loss branch broadcasts the ready
        // action.
        readServiceCharacteristic(LeConstant.UUID_LINK_LOSS_SERVICE, LeConstant.UUID_ALERT_LEVEL);
    }

    public void startServiceDiscovery() {

        //cancel device discovery before discovering the services
        if(mBluetoothAdapter.isDiscovering()) {
            // A running scan is stopped before service discovery. Discovery also needs
            // mBluetoothGatt set, which connect does before any connected callback.
            mBluetoothAdapter.cancelDiscovery();
        }

        mBluetoothGatt.discoverServices();
    }

    public void findMyTag() {
        Log.d(TAG, "findMyTag");
        // Only "_A" tags record the press; monitorFindTagPressed clears the flag at its next
        // rollover, one to six ticks later, since the counter is not reset here.
        int indx = mCoreService.getTagFromList(mTagAddress).getDeviceID().indexOf("_A");
        if(indx > -1) {
            mCoreService.getTagFromList(mTagAddress).setFindTagPressed(true);
        }
        sendAlertToTag(mCoreService.getTagFromList(mTagAddress).getVolume());
    }

    public void silentMyTagWithoutBeep() {

        Log.d(TAG, "stopRingtone 8");

        // Unlike silentMyTag, this sends nothing to the tag, so a tag that is already beeping
        // keeps beeping.
        mIsForcedSilentTag = true;
        stopRingtone();

        // Connected: end the call alarm and any remote find. Disconnected: only the link-loss
        // alarm is switched off.
        if (mCoreService.getTagFromList(mTagAddress).getConnectionState() == LeConstant.ConnectionState.PROXIMITY_DEVICE_CONNECTED) {

            mCoreService.getTagFromList(mTagAddress).setCallAlarmFlag(LeConstant.CALL_ALARM_OFF);
            mCoreService.getTagFromList(mTagAddress).setFindTagSwitch(0);
            mCoreService.getTagFromList(mTagAddress).setRemoteFindTagStatus(LeConstant.REMOTE_FIND_TAG_END);

        } else {
            mCoreService.getTagFromList(mTagAddress).setLinkLossAlarm(LeConstant.LINK_LOSS_ALARM_OFF);
        }
    }

    public void silentMyTag() {

        Log.d(TAG, "silentMyTag");

        Log.d(TAG, "stopRingtone 9");
        // Same state changes as silentMyTagWithoutBeep, plus a no-alert write to the tag while it
        // is connected.
        mIsForcedSilentTag = true;
        stopRingtone();

        if (mCoreService.getTagFromList(mTagAddress).getConnectionState() == LeConstant.ConnectionState.PROXIMITY_DEVICE_CONNECTED) {

            //Turn off buzzer
            sendAlertToTag(LeConstant.BEEP_VOLUME_NONE);
            mCoreService.getTagFromList(mTagAddress).setCallAlarmFlag(LeConstant.CALL_ALARM_OFF);
            mCoreService.getTagFromList(mTagAddress).setFindTagSwitch(0);
            mCoreService.getTagFromList(mTagAddress).setRemoteFindTagStatus(LeConstant.REMOTE_FIND_TAG_END);

        } else {

            mCoreService.getTagFromList(mTagAddress).setLinkLossAlarm(LeConstant.LINK_LOSS_ALARM_OFF);
        }
    }

    public void setRingtone(Context context) {
        // Parses the URI stored in the tag record; call again after that URI changes so the new
        // sound is used.
        mRingtone = RingtoneManager.getRingtone(context, Uri.parse(mCoreService.getTagFromList(mTagAddress).getRingtoneUri()));
    }

    public void playRingtone() {

        Log.d(TAG, "playRingtone isInGeofence=" + mCoreService.getTagFromList(mTagAddress).isIsInGeofence() + " isPlaying=" + mRingtone.isPlaying());
        Log.d(TAG, "playRingtone mIsForcedSilentTag=" + mIsForcedSilentTag + " connectionState=" + mCoreService.getTagFromList(mTagAddress).getConnectionState());

        // A forced silence holds back the ringtone only while disconnected; once connected the
        // alarm paths may ring again.
        if (mIsForcedSilentTag && mCoreService.getTagFromList(mTagAddress).getConnectionState() == LeConstant.ConnectionState.PROXIMITY_DEVICE_DISCONNECTED) {
            return;
        }

        try {
            // Sleeps the calling thread for half a second before playing; from the monitor or the
            // GATT callbacks that delays their other work as well.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        //If in geofence, only play in remote find tag mode
        if (!mCoreService.getTagFromList(mTagAddress).isIsInGeofence()) {

            // Outside the geofence any caller rings; inside it only an active remote find does,
            // and isPlaying checks stop a second start.
            if (!mRingtone.isPlaying()) {
                Log.d(TAG, "playRingtone play");
                mRingtone.play();
            }

        } else if (mCoreService.getTagFromList(mTagAddress).getRemoteFindTagStatus() == LeConstant.REMOTE_FIND_TAG_START) {

            if (!mRingtone.isPlaying()) {
                mRingtone.play();
            }
        }
    }

    public void stopRingtone() {

        // Clearing the alarm switch stops monitorLinklossTask and alarmControl from ringing again
        // until the disconnect callback or the alarm-on branch sets it back.
        mCoreService.getTagFromList(mTagAddress).setAlarmSwitch(false);
        mRingtone.stop();
    }


    public void startMonitoringRssiValue() {
        Log.d(TAG, "start monitoring RSSI value");
        readPeriodicalyRssiValue(true);
    }

    public void stopMonitoringRssiValue() {
        Log.d(TAG, "stop monitoring RSSI value");
        readPeriodicalyRssiValue(false);
    }

    public void readPeriodicalyRssiValue(final boolean repeat) {

        // Storing the flag first lets stopMonitoringRssiValue turn off a chain that is already
        // running at its next tick.
        mTimerEnabled = repeat;
        // check if we should stop checking RSSI value
        if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED || mBluetoothGatt == null || !repeat) {
            mTimerEnabled = false;
            return;
        }

        mReadRssiTimer = new Runnable() {
            @Override
            public void run() {
                // Gatt check again
                if(mBluetoothGatt == null || mBluetoothAdapter == null || mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    mTimerEnabled = false;
                    return;
                }
                mBluetoothGatt.readRemoteRssi();
                // The read result arrives later in onReadRemoteRssi. The next tick is posted with
                // the current flag, so a stop request ends the chain here.
                readPeriodicalyRssiValue(mTimerEnabled);
            }
        };

        mTimerHandler.postDelayed(mReadRssiTimer, LeConstant.RSSI_UPDATE_TIME_INTERVAL);
    }

    private void handleRSSIReading() {

        // Both values come from the tag record, which onReadRemoteRssi has just updated.
        float currentRSSI = mCoreService.getTagFromList(mTagAddress).getRssiLevel();
        float rssiThreshold = mCoreService.getTagFromList(mTagAddress).getRssiThreshold();

        // Below the threshold a detection restarts the alarm count at 1; above it the count
        // clears. A reading equal to the threshold leaves the count alone.
        if (currentRSSI < rssiThreshold) {

            boolean doCalcRangeAlarm = calculateRangeAlarm();


            if (doCalcRangeAlarm) {

                mAlarmCNT = 1;

            }

        } else if (currentRSSI > rssiThreshold) {

            mAlarmCNT = 0;
            mCoreService.getTagFromList(mTagAddress).setInRangeFlag(LeConstant.IN_RANGE);
        }

        alarmControl();

    }

    private void alarmControl() {

        // Snapshot of the flags that decide whether an active alarm may be switched off.
        int alarmFlag = mCoreService.getTagFromList(mTagAddress).getCallAlarmFlag();
        int inRangeFlag = mCoreService.getTagFromList(mTagAddress).getInRangeFlag();
        int remoteFindTagStatus = mCoreService.getTagFromList(mTagAddress).getRemoteFindTagStatus();

        int incomingCallAlarm = mCoreService.getTagFromList(mTagAddress).getIncomingCallAlarm();

        // With no alarm pending, an alarm that is on is cleared only when it is in range, no
        // remote find is running and no incoming-call alarm is active.
        if (mAlarmCNT == 0) {

            if (alarmFlag == LeConstant.CALL_ALARM_ON && remoteFindTagStatus == LeConstant.REMOTE_FIND_TAG_END && inRangeFlag == LeConstant.IN_RANGE && incomingCallAlarm == LeConstant.INCOMING_CALL_ALARM_OFF) {

                sendAlertToTag(LeConstant.BEEP_VOLUME_NONE);
                mCoreService.getTagFromList(mTagAddress).setFindTagSwitch(0);
                mCoreService.getTagFromList(mTagAddress).setCallAlarmFlag(LeConstant.CALL_ALARM_OFF);

                Log.d(TAG, "stopRingtone 10");
                stopRingtone();

                broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_OFF", mCoreService.getTagFromList(mTagAddress).getAddress());

            }

        } else if (mAlarmCNT > 15) {

            // A fresh detection resets the count to 1, so it only passes 15 after about fifteen
            // readings with no new detection and no rise above the threshold; the alarm then gets
            // the same shutdown check.
            mAlarmCNT = 0;

            if (alarmFlag == LeConstant.CALL_ALARM_ON && remoteFindTagStatus == LeConstant.REMOTE_FIND_TAG_END && inRangeFlag == LeConstant.IN_RANGE && incomingCallAlarm == LeConstant.INCOMING_CALL_ALARM_OFF) {

                sendAlertToTag(LeConstant.BEEP_VOLUME_NONE);
                mCoreService.getTagFromList(mTagAddress).setFindTagSwitch(0);
                mCoreService.getTagFromList(mTagAddress).setCallAlarmFlag(LeConstant.CALL_ALARM_OFF);

                Log.d(TAG, "stopRingtone 11");
                stopRingtone();

                broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_OFF", mCoreService.getTagFromList(mTagAddress).getAddress());
            }

        } else {

            // The count rises before the incoming-call check, so a call in progress still moves
            // the alarm toward its end.
            mAlarmCNT += 1;

            Log.d(TAG, "alarmControl | proximityRange=" + mCoreService.getTagFromList(mTagAddress).getProximityRange());

            if (mCoreService.getTagFromList(mTagAddress).getAlarmSwitch()) {
                Log.d(TAG, "playRingtone 1");
                // During a call this returns before the flags and broadcast below, so no alarm-on
                // broadcast goes out for this reading.
                if(CoreService.getInstance().isIncomingCall()) {
                    return;
                }

                playRingtone();
            }

            // Setting the call alarm and alarm switch on is what monitorPlayBuzzerTask checks to
            // start the tag's buzzer.
            mCoreService.getTagFromList(mTagAddress).setInRangeFlag(LeConstant.IN_RANGE);
            mCoreService.getTagFromList(mTagAddress).setCallAlarmFlag(LeConstant.CALL_ALARM_ON);
            mCoreService.getTagFromList(mTagAddress).setAlarmSwitch(true);

            broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_ON", mCoreService.getTagFromList(mTagAddress).getAddress());
        }

    }

    private boolean checkRemoving() {

        // Returns true when the recent readings look like the tag moving steadily away rather than
        // a brief dip.
        float rssiThreshold = mCoreService.getTagFromList(mTagAddress).getRssiThreshold();

        // With threshold -80 the bounds are -87 for values 4 to 6 and -88 for value 7; for example
        // -84,-85,-86,-87 all pass, so the tag counts as still nearby.
        if ((mSignalValues4 > (rssiThreshold - 7)) && (mSignalValues5 > (rssiThreshold - 7)) && (mSignalValues6 > (rssiThreshold - 7)) && (mSignalValues7 > (rssiThreshold - 8))) {
            return false;
        }

        // True unless a reading rose by 1 dB or more over the one before. For example -92,-93,-95
        // passes, since -92 > -94 and -93 > -96.
        if ((mSignalValues5 > (mSignalValues6 - 1)) && (mSignalValues6 > (mSignalValues7 - 1))) {
            return true;
        }

        return false;
    }

    // Counts recent readings below the threshold; a sudden jump that is not a removal resets the count.
    private boolean calculateRangeAlarm() {

        // The threshold is an int here; the comparisons below mix it with the float history.
        int rssiThreshold = mCoreService.getTagFromList(mTagAddress).getRssiThreshold();
        int rangeDetectLevel = 0;
        boolean bigJMP = false;

        // Detections needed beyond this level: 4 normally, so all five readings must be below the
        // threshold. A threshold above -75.5, such as -75, lowers it to 3, but -76 keeps 4.
        rangeDetectLevel = 4;

        if (mCoreService.getTagFromList(mTagAddress).getRssiThreshold() > -75.5) {
            rangeDetectLevel = 3;
        }

        // Any of these sets the jump flag. With threshold -80 that means value 5 above -87, value
        // 6 above -85 or value 7 above -83, a rise of more than 3, 2 or 1 dB, or a drop of more
        // than 1 dB into value 7 or more than 3 dB into value 6.
        if ((mSignalValues5 > mSignalValues4 + 3) || (mSignalValues5 > rssiThreshold - 7)) {
            bigJMP = true;
        }

        if ((mSignalValues6 > mSignalValues5 + 2) || (mSignalValues6 > rssiThreshold - 5)) {
            bigJMP = true;
        }

        if ((mSignalValues7 > mSignalValues6 + 1) || (mSignalValues7 > rssiThreshold - 3)) {
            bigJMP = true;
        }

        if ((mSignalValues6 > mSignalValues7 + 1) || (mSignalValues5 > mSignalValues6 + 3)) {
            bigJMP = true;
        }

        int detectCNT = 0;

        // A jump that does not look like a steady move away cancels detection for this reading.
        if (bigJMP && !checkRemoving()) {

            detectCNT = 0;

        } else {

            // Each reading below the threshold counts once; the initial zeros never count, because
            // 0 is above any negative threshold.
            if (mSignalValues3 < rssiThreshold) {
                detectCNT += 1;
            }

            if (mSignalValues4 < rssiThreshold) {
                detectCNT += 1;
            }

            if (mSignalValues5 < rssiThreshold) {
                detectCNT += 1;
            }

            if (mSignalValues6 < rssiThreshold) {
                detectCNT += 1;
            }

            if (mSignalValues7 < rssiThreshold) {
                detectCNT += 1;
            }
        }

        Log.d(TAG, "calculateRangeAlarm | Tag name: " + mCoreService.getTagFromList(mTagAddress).getName());
        Log.d(TAG, "calculateRangeAlarm | rssiThreshold: " + rssiThreshold);
        Log.d(TAG, "calculateRangeAlarm | signalValues7: " + mSignalValues7);
        Log.d(TAG, "calculateRangeAlarm | signalValues6: " + mSignalValues6);
        Log.d(TAG, "calculateRangeAlarm | signalValues5: " + mSignalValues5);
        Log.d(TAG, "calculateRangeAlarm | signalValues4: " + mSignalValues4);
        Log.d(TAG, "calculateRangeAlarm | signalValues3: " + mSignalValues3);
        Log.d(TAG, "calculateRangeAlarm | detectCNT: " + detectCNT);
        Log.d(TAG, "calculateRangeAlarm | bigJMP: " + bigJMP);
        Log.d(TAG, "calculateRangeAlarm | cmpVal: " + rangeDetectLevel);

        // Example with threshold -80: history -95,-96,-97,-98,-99 sets no jump flag and counts 5,
        // and 5 > 4 gives true.
        if (detectCNT > rangeDetectLevel) {
            return true;
        }

        return false;
    }

    // Periodically runs the tag monitoring tasks.
    public void taskMonitorTimer(final boolean repeat) {
        // Storing the flag lets taskMonitorTimer(false) end a running chain at its next tick,
        // because the Runnable checks this field.
        mTaskMonitorTimerEnabled = repeat;
        if (!repeat) {
            return;
        }

        mTaskMonitorTimer = new Runnable() {
            @Override
            public void run() {

                // The chain also ends for good once the tag is missing from CoreService's list,
                // because nothing re-posts it then.
                if (mTaskMonitorTimerEnabled && mCoreService.getTagFromList(mTagAddress) != null) {

                    monitorConnectionDuration();
                    monitorLinklossTask();
                    monitorPlayRingtoneTask();

                    // Buzzer, find-tag and battery work need a live, ready tag; the duration,
                    // link-loss and ringtone checks above run in every state.
                    if (mBluetoothGatt != null && mCoreService.getTagFromList(mTagAddress).getDeviceState() == LeConstant.DeviceState.DEVICE_READY_TO_USE) {

                        monitorPlayBuzzerTask();
                        monitorFindTagPressed();
                        readBatteryLevelTask();
                    }

                    // Each tick re-posts itself with the current flag, so the interval is counted
                    // from the end of this tick's work.
                    taskMonitorTimer(mTaskMonitorTimerEnabled);

                }
            }
        };
        mTimerHandler.postDelayed(mTaskMonitorTimer, LeConstant.MONITOR_TASK_INTERVAL);
    }


    private void monitorFindTagPressed() {

        // The counter runs 0 to 5 and clears the flag on the sixth tick of each cycle.
        if (mFindTagPressedCounter < 5) {
            mFindTagPressedCounter += 1;

        } else {

            mCoreService.getTagFromList(mTagAddress).setFindTagPressed(false);
            mFindTagPressedCounter = 0;
        }
    }

    private void monitorConnectionDuration() {

        if (mCoreService.getTagFromList(mTagAddress).getConnectionState() == LeConstant.ConnectionState.PROXIMITY_DEVICE_CONNECTING || (mCoreService.getTagFromList(mTagAddress).getConnectionState() == LeConstant.ConnectionState.PROXIMITY_DEVICE_CONNECTED && mCoreService.getTagFromList(mTagAddress).getDeviceState() != LeConstant.DeviceState.DEVICE_READY_TO_USE)) {

            // Ticks 1 to 20 only count; on the 21st qualifying tick the connection is shut down,
            // which blocks this thread for about a second.
            if (mConnectionDurationCount < 20) {
                mConnectionDurationCount += 1;

            } else {

                shutdownConnection();
                mConnectionDurationCount = 0;
            }
        }
    }

    private void readBatteryLevelTask() {

        // Thirty ticks count up, then the 31st tick reads the battery, so reads come once every 31
        // ready ticks.
        if (mReadBatteryCounter < 30) {
            mReadBatteryCounter += 1;

        } else {
            mReadBatteryCounter = 0;

            readBatteryValue();
        }
    }

    private void monitorPlayBuzzerTask(){

        // The buzzer runs for a proximity alarm with its switch on, or for an incoming call when
        // the call alarm is on.
        if ((mCoreService.getTagFromList(mTagAddress).getCallAlarmFlag() == LeConstant.CALL_ALARM_ON && mCoreService.getTagFromList(mTagAddress).getAlarmSwitch()) || (mCoreService.getTagFromList(mTagAddress).getIncomingCall() == LeConstant.INCOMING_CALL_ON && mCoreService.getTagFromList(mTagAddress).getIncomingCallAlarm() == LeConstant.INCOMING_CALL_ALARM_ON)) {
            playBuzzer();

        } else {
            mIsBuzzerPlaying = false;
            mPlayBuzzerCounter = 0;
        }
    }

    public void playBuzzer() {

        // The first qualifying tick sends the alert right away. Exceptions from the write path are
        // caught so the monitor tick continues.
        if (!mIsBuzzerPlaying) {
            mIsBuzzerPlaying = true;
            try {
                sendAlertToTag(mCoreService.getTagFromList(mTagAddress).getVolume());
            } catch (Exception e) { }

        }

        // The counter runs 0 to 6, so after the first alert the alert is resent every seventh tick
        // while the alarm lasts.
        if (mPlayBuzzerCounter == 6) {
            try {
                sendAlertToTag(mCoreService.getTagFromList(mTagAddress).getVolume());
            } catch (Exception e) { }
            mPlayBuzzerCounter = 0;

        } else {
            mPlayBuzzerCounter += 1;
        }
    }

    public void sendAlertToTag(int volume) {

        // Encrypted tags take an encoded payload on the encryption characteristic; others take the
        // plain value on the immediate-alert alert level.
        if(mCoreService.getTagFromList(mTagAddress).getEncrypted()) {
            byte[] encryptedAlert = DeviceUtilities.encodeSecurityData(LeConstant.ENCRYPTED_HIGH_ALERT);

            if(volume == LeConstant.BEEP_VOLUME_HIGH) {
                //HIGH
                encryptedAlert = DeviceUtilities.encodeSecurityData(LeConstant.ENCRYPTED_HIGH_ALERT);
            }else if(volume == LeConstant.BEEP_VOLUME_LOW) {
                //LOW
                encryptedAlert = DeviceUtilities.encodeSecurityData(LeConstant.ENCRYPTED_LOW_ALERT);
            } else {
                //SILENT
                encryptedAlert = DeviceUtilities.encodeSecurityData(LeConstant.ENCRYPTED_NO_ALERT);
            }
            writeServiceCharacteristic(LeConstant.UUID_ENCRYPT_SERVICE, LeConstant.UUID_WRITE_ENCRYPT, encryptedAlert, false);

        } else {
            // HIGH and LOW map to their own payloads; any other volume, BEEP_VOLUME_NONE included,
            // sends the no-alert value.
            byte[] alertData = LeConstant.HIGH_ALERT;
            if(volume == LeConstant.BEEP_VOLUME_HIGH) {
                alertData = LeConstant.HIGH_ALERT;
            }else if(volume == LeConstant.BEEP_VOLUME_LOW) {
                alertData = LeConstant.LOW_ALERT;
            } else {
                alertData = LeConstant.NO_ALERT;
            }
            writeServiceCharacteristic(LeConstant.UUID_IMMEDIATE_ALERT_SERVICE, LeConstant.UUID_ALERT_LEVEL, alertData, false);
        }
    }

    private void monitorLinklossTask() {

        // One lookup serves the whole check; the setter below still fetches the tag again.
        TagData tagData = mCoreService.getTagFromList(mTagAddress);

        // Applies only after a disconnect callback, outside the ringtone menu remote type, with
        // proximity on.
        if ((tagData.getDeviceState() == LeConstant.DeviceState.DEVICE_FAILED_TO_CONNECT && tagData.getConnectionState() == LeConstant.ConnectionState.PROXIMITY_DEVICE_DISCONNECTED) && (tagData.getRemoteType() != LeConstant.REMOTE_TYPE_RINGTONE_MENU) && tagData.getProximity() != LeConstant.PROXIMITY_OFF) {

            if (tagData.getAlarmSwitch()) {

                // The counter reaches 2 on the third qualifying tick, and that tick rings, giving
                // a short grace before the alarm.
                if (mLinkLossPlayRingtoneCounter >= 2) {

                    Log.d(TAG, "playRingtone 2");
                    // Returning here keeps the counter at 2 or more, so the ringtone is tried
                    // again on the first tick after the call.
                    if(CoreService.getInstance().isIncomingCall()) {
                        return;
                    }

                    playRingtone();

                    // Turning the switch off makes the ringtone play once per disconnect; the next
                    // disconnect callback turns it back on.
                    mCoreService.getTagFromList(mTagAddress).setAlarmSwitch(false);

                    broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_DISCONNECTED", tagData.getAddress());

                    mLinkLossPlayRingtoneCounter = 0;

                } else {

                    mLinkLossPlayRingtoneCounter += 1;
                }
            }

        }

    }

    private void monitorPlayRingtoneTask() {

        // The counter only runs while the ringtone is playing with the find-tag switch on; any
        // other tick resets it.
        if (mRingtone != null && mRingtone.isPlaying() && mCoreService.getTagFromList(mTagAddress).getFindTagSwitch() != 0) {

            // Fifteen ticks count up, and the 16th checks whether the ringtone should end.
            if (mPlayRingtoneCounter >= 15) {

                //set mPlayRingtoneCounter to zero
                mPlayRingtoneCounter = 0;

                // A ringtone whose alarm switch is still on keeps playing; only one with the
                // switch off is stopped, ending the remote find.
                if (!mCoreService.getTagFromList(mTagAddress).getAlarmSwitch()) {

                    Log.d(TAG, "stopRingtone 12");
                    stopRingtone();
                    mCoreService.getTagFromList(mTagAddress).setRemoteFindTagStatus(LeConstant.REMOTE_FIND_TAG_END);
                    mCoreService.getTagFromList(mTagAddress).setFindTagSwitch(0);

                    broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_OFF", mCoreService.getTagFromList(mTagAddress).getAddress());
                }

            } else {

                mPlayRingtoneCounter += 1;
            }

        } else {

            mPlayRingtoneCounter = 0;
        }
    }

    ///////////////////////////////////////		INCOMING CALL ALARM		//////////////////////////////////////////////

    public void incomingCallAlarmTimer(final boolean repeat) {
        // Starts only with a live connection, or else marks the chain disabled;
        // setIncomingCallTimerEnabled(false) ends a running chain at its next tick.
        mIncomingCallTimerEnabled = repeat;
        if (repeat && mBluetoothGatt != null && mBluetoothAdapter != null && mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {

            mIncomingCallTimer = new Runnable() {
                @Override
                public void run() {
                    // Gatt check again; a call that has ended gets no further beep
                    if(!mIncomingCallTimerEnabled || mBluetoothGatt == null || mBluetoothAdapter == null || mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        mIncomingCallTimerEnabled = false;
                        return;
                    }

                    // Each tick sends an alert at the tag's volume, so the tag beeps once per
                    // interval for as long as the call lasts.
                    sendAlertToTag(mCoreService.getTagFromList(mTagAddress).getVolume());
                    incomingCallAlarmTimer(mIncomingCallTimerEnabled);
                }
            };

            mTimerHandler.postDelayed(mIncomingCallTimer, LeConstant.INCOMING_CALL_ALARM_INTERVAL);
        } else {
            mIncomingCallTimerEnabled = false;
        }
    }

    ///////////////////////////////////////		BLE GATT CONTROL		//////////////////////////////////////////////

    public void setEncryptNotification(){

        // The descriptor write this causes triggers onDescriptorWrite, which sends the password.
        if (mBluetoothGatt != null && mBluetoothAdapter != null && mCoreService.getTagFromList(mTagAddress).getConnectionState() == LeConstant.ConnectionState.PROXIMITY_DEVICE_CONNECTED) {

            Log.d(TAG, "setEncryptNotification");
            BluetoothGattService gattService = getGattService(LeConstant.UUID_ENCRYPT_SERVICE);

            // getGattService returns null when the service is absent, so this runs only after
            // discovery has found the encryption service.
            setCharacteristicNotification(gattService.getCharacteristic(LeConstant.UUID_NOTIFY_ENCRYPT), true);

        }
    }


    public void setBatteryNotification() {
        if (mBluetoothGatt != null && mBluetoothAdapter != null && mCoreService.getTagFromList(mTagAddress).getConnectionState() == LeConstant.ConnectionState.PROXIMITY_DEVICE_CONNECTED ) {
            Log.d(TAG, "setBatteryNotification");
            BluetoothGattService gattService = getGattService(LeConstant.UUID_BATTERY_SERVICE);
            BluetoothGattCharacteristic characteristic = gattService
                    .getCharacteristic(LeConstant.UUID_BATTERY);

            // The previously tracked characteristic is switched off before the new one is tracked.
            if (mNotifyCharacteristic != null) {
               setCharacteristicNotification(mNotifyCharacteristic,
                        false);
               mNotifyCharacteristic = null;
            }
            mNotifyCharacteristic = characteristic;

            setCharacteristicNotification(characteristic, true);

            readCharacteristicDescriptor(characteristic);
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Enabling locally only routes incoming notifications to this client; the descriptor write
        // below asks the tag itself to send them.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(UUID.fromString(LeConstant.CLIENT_CHARACTERISTIC_CONFIG));
        // Writes enable or disable to the Client Characteristic Configuration descriptor; the
        // result comes back in onDescriptorWrite.
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    public void writeCharacteristicDescriptor(
            BluetoothGattCharacteristic characteristic) {
        // Only the battery characteristic is handled; it gets indications, which the tag expects
        // to be confirmed, instead of notifications.
        if (LeConstant.UUID_BATTERY.equals(characteristic.getUuid())) {
            Log.d(TAG, "writeCharacteristicDescriptor");
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(UUID.fromString(LeConstant.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void readCharacteristicDescriptor(
            BluetoothGattCharacteristic characteristic) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        Log.d(TAG, "readCharacteristicDescriptor");
        BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(UUID.fromString(LeConstant.CLIENT_CHARACTERISTIC_CONFIG));
        // The result arrives in onDescriptorRead.
        mBluetoothGatt.readDescriptor(descriptor);

    }

    public void readBatteryValue() {
        // Reads only from a connected, ready tag; the value is parsed in onCharacteristicRead's
        // battery branch.
        if (mBluetoothGatt != null && mBluetoothAdapter != null && mCoreService.getTagFromList(mTagAddress).getConnectionState() == LeConstant.ConnectionState.PROXIMITY_DEVICE_CONNECTED && mCoreService.getTagFromList(mTagAddress).getDeviceState() == LeConstant.DeviceState.DEVICE_READY_TO_USE) {
            readCharacteristic(getGattService(LeConstant.UUID_BATTERY_SERVICE).getCharacteristic(LeConstant.UUID_BATTERY));
        }
    }

    public void writeServiceCharacteristic(UUID serviceUUID, UUID characterisiticUUID, byte[] value, boolean isLinkLoss) {

        BluetoothGattService gattService = getGattService(serviceUUID);
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characterisiticUUID);

        // Only the link-loss flag switches to signed writes; otherwise the characteristic keeps
        // its existing write type.
        if(isLinkLoss) characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
        boolean successSetValue = characteristic.setValue(value);
        // The write is sent only when setValue accepted the bytes. Both lookups above need a live
        // connection that has discovered serviceUUID.
        if(successSetValue) {
            Log.d(TAG, "successSetValue: " + successSetValue);
            writeCharacteristic(characteristic);
        }
    }

    public void readServiceCharacteristic(UUID serviceUUID, UUID characterisiticUUID){
        BluetoothGattService gattService = getGattService(serviceUUID);
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characterisiticUUID);

        readCharacteristic(characteristic);
    }

    public BluetoothGattService getGattService(UUID uuid) {
        // Null when there is no connection; BluetoothGatt.getService also gives null for a service
        // that has not been discovered.
        if(mBluetoothGatt == null) return null;
        return mBluetoothGatt.getService(uuid);
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Asynchronous; the value arrives in onCharacteristicRead.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Asynchronous; completion arrives in onCharacteristicWrite, which does nothing here.
        mBluetoothGatt.writeCharacteristic(characteristic);

    }

    private void broadcastUpdate(final String aciton, String data) {

            // Each broadcast carries the tag address as its data extra, so receivers can tell
            // which tag the event belongs to.
            final Intent intent = new Intent(aciton);
                intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", data);

            mContext.sendBroadcast(intent);
    }

    private void broadcastUpdate(final String aciton, String data, int extra) {

        final Intent intent = new Intent(aciton);
        intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", data);
        // Adds an int under a second extra key, beside the address.
        intent.putExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_DATA", extra);

        mContext.sendBroadcast(intent);
    }

    private void requestLocation() {
        // Returns quietly unless fine or coarse location permission is granted.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Asks the network provider for updates at least 1000 ms and 10 m apart, delivered to
        // mLocationListener.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, mLocationListener);
    }
}
