/*
 * A bound Android service that keeps BLE links to a set of tags and hosts a local GATT server with
 * an immediate-alert service, so tags can write button presses back to the phone. initialize()
 * creates the connection list and registers the receivers and listeners. A client then hands in
 * the shared TagData list through setTagList. When the server's service is added, a one-second
 * monitor loop starts: it records the phone's location for tags that failed to connect, reopens
 * the server, and starts a scan for one unconnected tag at a time. Map, camera, geofence and call
 * events feed into the same tag list, and onUnbind undoes the registrations before close() tears
 * everything down.
 */
package com.welvadex.vblocator;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.welvadex.vblocator.LocationManager.LocationManage;
import com.welvadex.vbsmarttag.MapLocation;

import java.util.ArrayList;
import java.util.List;

public class DeviceBleService extends Service {
	
	final static String TAG = "BLE";

	private BluetoothManager mBluetoothManager;
	/**
	 * Created in initialize(). It holds one connection object per tag address; addTagToService
	 * reuses an existing entry for an address instead of adding a second one.
	 */
	public List<DeviceBleGatt> mDeviceBleGattList;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGattServer mBluetoothGattServer;
	/**
	 * Kept by reference from setTagList, so every flag changed here is seen by whoever else holds
	 * the same list.
	 */
	private ArrayList<TagData> mTagList;
	private MapLocation mMapLocation;
	private DeviceDbAdapter mDeviceDbAdapter;
	private LocationManage mLocationManage;
	private Handler mTimeHandler = new Handler();

	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;

	/**
	 * The currently pending monitor tick, kept so startBleMonitor can remove it before posting a
	 * new one.
	 */
	private Runnable mMonitorAllTagStatus;

	/**
	 * While true, monitorAllTagConnectionTask starts no scan. lockConnection sets it and
	 * unlockConnection clears it.
	 */
	private boolean mConnectLock = false;
	/**
	 * True from the moment a tag is chosen for scanning until onLeScan finds it or the SCAN_PERIOD
	 * timeout runs; isScanning reports it.
	 */
	private boolean mScanEnabled = false;
	private boolean mCameraInBackground = false;
    /**
     * Gate for each monitor pass. It is cleared when a scan starts or a round ends, and set again
     * by the scan timeout, by the delayed reset in resetNotInRangeTag, and by lockConnection.
     */
    private boolean mMonitorTagSwitch = true;

	/**
	 * The address and mTagList position of the single tag being scanned for; the scan callback and
	 * the timeout both use them.
	 */
	private String mScanAddress;
	private Integer mScanTagIndex;
	/**
	 * Counts gated monitor passes since the last reset; it starts at 1 and is compared with the
	 * tag count to end a round.
	 */
	private int mScanProcessCount = 1;
	/**
	 * Counts ticks skipped while the location provider gets a fix. All tags share this one
	 * counter.
	 */
	private int mMapLocationStartCounter = 0;
	
	/**
	 * Every advertisement is logged, but only the one whose address equals mScanAddress ends the
	 * scan and marks that tag in range and scanned. The broadcast carries its address and 0, so a
	 * listener can connect to it.
	 */
	private BluetoothAdapter.LeScanCallback mConnectScanCallBack = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			Log.e(TAG, "OnLeScan | device scanned: " + device.getName()
					+ " | rssi: " + rssi);
			if (device.getAddress().equals(mScanAddress)) {
				// The timeout posted by scanReadyToConnectDevice is not removed here. It still
				// runs after SCAN_PERIOD, releasing the wake lock and reopening the monitor gate.
				mBluetoothAdapter.stopLeScan(mConnectScanCallBack);
				mScanEnabled = false;

				TagData tagData = mTagList.get(mScanTagIndex);
				tagData.setInRangeFlag(LeConstant.IN_RANGE);
				tagData.setScanned(LeConstant.TAG_SCANNED);

				broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_CONNECT_TAG",
						tagData.getAddress(), 0);
			}
		}
	};

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Lets a client in the same process get this service instance directly from the IBinder
	 * returned by onBind.
	 */
	public class LocalBinder extends Binder {
		DeviceBleService getService() {
			return DeviceBleService.this;
		}
	}

	/**
	 * Returns false before anything is registered if the manager or the adapter is missing.
	 * Otherwise it registers the receivers, location updates and the call listener, and returns
	 * true. Most other methods rely on the list and the objects created here.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		mCameraInBackground = false;
		// From API 33 a receiver registered at runtime must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mServiceReceiver, makeServerUpdateIntentFilter(),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mServiceReceiver, makeServerUpdateIntentFilter());
		}

		// A fresh list replaces any earlier one, so connection objects held before a second call
		// are no longer reachable here.
		mDeviceBleGattList = new ArrayList<DeviceBleGatt>();

		mMapLocation = MapLocation.getMapLocation(this);
		mMapLocation.initializeLocationRequest();
		Log.d(TAG, "DeviceBleService initialization successful");
		this.mPowerManager = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		this.mDeviceDbAdapter = new DeviceDbAdapter();
		DeviceDbAdapter.init(this);

		// Registered with LocalBroadcastManager, so only in-process ACTION_MAP_UPDATE_GEOFENCE
		// broadcasts reach mGeofenceReceiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(mGeofenceReceiver,
				new IntentFilter(LeConstant.ACTION_MAP_UPDATE_GEOFENCE));
		mLocationManage = new LocationManage(this);
		// Each location fix recomputes every tag's geofence flag through updateGeofence.
		mLocationManage.setLocationManageListener(new LocationManage.LocationManageListener() {
			@Override
			public void onLocationUpdate(Location location) {
				updateGeofence(location);
			}
		});
		// The call-state listener registered next is removed again in onUnbind with LISTEN_NONE.
		mLocationManage.startLocationUpdates();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		return true;
	}

	/**
	 * The list is stored as given, not copied. It must be set before the monitor loop or the
	 * receivers run, because monitorLastLocation and the receiver branches iterate it directly.
	 */
	public void setTagList(ArrayList<TagData> tagData) {
		this.mTagList = tagData;
	}

	public void setCameraInBackground(boolean isInBackground) {
		this.mCameraInBackground = isInBackground;
	}

	/**
	 * EXTRA_DATA carries a tag address and EXTRA_ADDITIONAL_MORE_DATA the marker text. The camera
	 * actions only flip mCameraInBackground, which decides how REMOTE_TYPE_CAMERA writes are
	 * handled in the GATT server callback.
	 */
	private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String address = intent
					.getStringExtra("com.arditech.findmystuff.EXTRA_DATA");
			final String additionalmore = intent
					.getStringExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_MORE_DATA");
			if ("com.arditech.findmystuff.ACTION_CAMERA_IN_BACKGROUND".equals(action)) {
				mCameraInBackground = true;
			} 
			else if ("com.arditech.findmystuff.ACTION_CAMERA_IN_FOREGROUND".equals(action)){
				mCameraInBackground = false;
			} 
			else if ("com.arditech.findmystuff.ACTION_MAP_LOADED".equals(action)) {
				Log.d(TAG, "ACTION_MAP_LOADED");
			}
			else if ("com.arditech.findmystuff.ACTION_MAP_REMOVE_MARKER".equals(action)){
				// Every tag with a matching address is updated, not only the first, and each one
				// is written to the database.
				for (TagData tagdata : mTagList) {
					if (tagdata.getAddress().equals(address)){
						tagdata.setMarkerLongitude(0.0);
						tagdata.setMarkerLatitude(0.0);
						// Switching the map location back on lets monitorLastLocation record a
						// fresh fix the next time this tag is in DEVICE_FAILED_TO_CONNECT.
						tagdata.setMapLocationSwitch(LeConstant.MAP_LOCATION_SWITCH_ON);
						mDeviceDbAdapter.updateTag(tagdata);
					}
				}
			}
			else if ("com.arditech.findmystuff.ACTION_MAP_REMOVE_LAST_LOCATION".equals(action)) {
				for (TagData tagdata : mTagList) {
					if (tagdata.getAddress().equals(address)){
						tagdata.setLongitude(0.0);
						tagdata.setLatitude(0.0);
						tagdata.setTimeStamp("");
						tagdata.setMapLocationSwitch(LeConstant.MAP_LOCATION_SWITCH_ON);
						mDeviceDbAdapter.updateTag(tagdata);
					}
				}
			}
			else if ("com.arditech.findmystuff.ACTION_MAP_UPDATE_MARKER".equals(action)) {
				Log.e(TAG, "ACTION_MAP_UPDATE_MARKER");
				for (TagData tagdata : mTagList) {
					if (tagdata.getAddress().equals(address)){
						// Marker data comes as "latitude::longitude::timestamp"
						if (additionalmore == null)
							continue;
						// For example, "12.5::45.25::t" yields latitude 12.5, longitude 45.25 and
						// timestamp "t". "12.5::45.25::" splits into only two parts, because split
						// drops trailing empty strings, so it is skipped. A value that does not
						// parse leaves the tag unchanged.
						String[] newMarkerPos = additionalmore.split("::");
						if (newMarkerPos.length < 3)
							continue;
						double latitude;
						double longitude;
						try {
							latitude = Double.parseDouble(newMarkerPos[0]);
							longitude = Double.parseDouble(newMarkerPos[1]);
						} catch (NumberFormatException e) {
							continue;
						}
						tagdata.setLatitude(latitude);
						tagdata.setLongitude(longitude);
						tagdata.setTimeStamp(newMarkerPos[2]);
						mDeviceDbAdapter.updateTag(tagdata);
					}
				}
			}
		}
	};

	// A zone set or switched on the map screen is checked at once against the last known fix.
	private final BroadcastReceiver mGeofenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mLocationManage.getLastKnownLocation();
		}
	};

	// A tag is in its geofence while the phone is within PROXIMITY_RADIUS of one of its enabled zones.
	private void updateGeofence(Location location) {
		// A null or empty list ends here, so no geofence flag is touched.
		if (isTagListEmpty())
			return;
		LatLng phone = new LatLng(location.getLatitude(), location.getLongitude());
		for (TagData tagdata : mTagList) {
			// Any one of the three zones is enough, and later zones are not checked once one
			// matches. The flag is overwritten on every fix, so leaving all zones sets it false.
			tagdata.setIsInGeofence(inZone(phone, tagdata.isHomeGeoEnable(), tagdata.getHomeLatitude(), tagdata.getHomeLongitude())
					|| inZone(phone, tagdata.isOfficeGeoEnable(), tagdata.getOfficeLatitude(), tagdata.getOfficeLongitude())
					|| inZone(phone, tagdata.isOtherGeoEnable(), tagdata.getOtherLatitude(), tagdata.getOtherLongitude()));
		}
	}

	/**
	 * The enable flag is tested first, so a disabled zone never counts and skips the distance
	 * check, whatever its coordinates.
	 */
	private static boolean inZone(LatLng phone, boolean enabled, double latitude, double longitude) {
		return enabled && DeviceUtilities.checkUserInProximity(phone, new LatLng(latitude, longitude), LeConstant.PROXIMITY_RADIUS);
	}

	// While the phone rings, tags set for incoming calls beep; the ringtone is held back.
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String phoneNumber) {
			// Every state other than ringing counts as not ringing, so answering or ending the
			// call both turn the tag alarms off.
			boolean ringing = state == TelephonyManager.CALL_STATE_RINGING;
			// CoreService is told before the empty-list check, so it learns the call state even
			// when there are no tags.
			CoreService.getInstance().setIncomingCall(ringing);
			if (isTagListEmpty())
				return;
			for (TagData tagdata : mTagList) {
				// Only tags with the incoming-call option on and a connection object are alarmed,
				// so incomingCallAlertTag always finds an entry for them.
				if (tagdata.getIncomingCall() == LeConstant.INCOMING_CALL_ON
						&& getDeviceBleGattUsingAddress(tagdata.getAddress()) != null) {
					tagdata.setIncomingCallAlarm(ringing ? LeConstant.INCOMING_CALL_ALARM_ON : LeConstant.INCOMING_CALL_ALARM_OFF);
					incomingCallAlertTag(tagdata.getAddress(), ringing);
				}
			}
		}
	};

	/**
	 * Linear search that returns the first entry with this address, or null if none. Callers such
	 * as connectTag and findMyTagNow use the result without checking for null.
	 */
	private DeviceBleGatt getDeviceBleGattUsingAddress(String address) {
		for (DeviceBleGatt tagGatt : mDeviceBleGattList) {
			if (tagGatt.getTagAddress().equals(address)) {
				return tagGatt;
			}
		}

		return null;
	}

	/**
	 * Reopening the gate while locking means the first tick after unlockConnection can start a
	 * scan straight away.
	 */
	public void lockConnection() {
		Log.d(TAG, "lockConnection");
		mMonitorTagSwitch = true;
		mConnectLock = true;
	}

	public void unlockConnection() {
		Log.d(TAG, "unlockConnection");
		mConnectLock = false;
		broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_UNLOCK_CONNECTION");
	}

	/**
	 * With true, it takes a wake lock, posts a SCAN_PERIOD timeout and starts the LE scan. With
	 * false, it releases the wake lock and stops the scan. The timeout marks the tag at
	 * mScanTagIndex scanned and not discoverable whether or not it was found, so the next pass
	 * moves on to another tag.
	 */
	public void scanReadyToConnectDevice(final boolean enable) {
		if (enable) {
			startWakeLock();
			mTimeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (enable) {
						scanReadyToConnectDevice(false);
						// mScanTagIndex is read when the timeout fires, as an index into the
						// current mTagList.
						mTagList.get(mScanTagIndex).setScanned(LeConstant.TAG_SCANNED);
						mTagList.get(mScanTagIndex).setDeviceDiscoveryFlag(LeConstant.DEVICE_DISCOVERY_OFF);
						mScanEnabled = false;
                        mMonitorTagSwitch = true;
					}
				}
			}, LeConstant.SCAN_PERIOD);
			mBluetoothAdapter.startLeScan(mConnectScanCallBack);
		} else {
			stopWakeLock();
			mBluetoothAdapter.stopLeScan(mConnectScanCallBack);
		}
	}

	/**
	 * Each call creates a new partial wake lock, which keeps the CPU running with the screen off
	 * during the scan, and replaces the stored reference; stopWakeLock only sees the latest one.
	 */
	public void startWakeLock() {
		mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"MyWakelockTag");
		mWakeLock.acquire();
	}

	public void stopWakeLock() {
		// Releasing a lock that is not held throws, hence the isHeld check.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/**
	 * After RESET_TAG_SCAN_STATUS, every tag is marked not scanned and every tag not ready to use
	 * is marked out of range, so each one becomes a scan candidate again. The gate is then
	 * reopened.
	 */
	public void resetNotInRangeTag() {
		// rescan tags
		mTimeHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "resetNotInRangeTag()");
				for (TagData tagdata : mTagList) {
					tagdata.setScanned(LeConstant.TAG_NOT_SCANNED);
					if (tagdata.getDeviceState() != LeConstant.DeviceState.DEVICE_READY_TO_USE)
						tagdata.setInRangeFlag(LeConstant.NOT_IN_RANGE);
				}
                mMonitorTagSwitch = true;
			}
		}, LeConstant.RESET_TAG_SCAN_STATUS);
	}

	/**
	 * A self-rescheduling loop that runs about once a second. Removing the pending tick first
	 * keeps repeated calls, such as from onServiceAdded each time the server reopens, from
	 * stacking parallel loops.
	 */
	public void startBleMonitor() {
		mTimeHandler.removeCallbacks(mMonitorAllTagStatus);
		mMonitorAllTagStatus = new Runnable() {
			@Override
			public void run() {
				if (mBluetoothAdapter.isEnabled()) {
					monitorLastLocation();

					// While Bluetooth is on, a missing server is reopened; when it is off, the
					// server is closed. A server shut down elsewhere therefore returns on the next
					// enabled tick.
					if (mBluetoothGattServer == null)
						initiateGattServer();

					monitorAllTagConnectionTask();
				} else {
					if (mBluetoothGattServer != null)
						shutdownGattServerConnection();
				}
				// The next tick is posted only after this one finishes, so any sleeps in
				// monitorAllTagConnectionTask push it back.
				startBleMonitor();
			}
		};
		mTimeHandler.postDelayed(mMonitorAllTagStatus, 1000);
	}

	/**
	 * For each tag with the map switch on that failed to connect, it starts the location provider,
	 * waits out five counted ticks, then stores the fix and time, switches the map location off
	 * and saves the tag. With one tag, the counter goes from 0 to 5 over five ticks and the sixth
	 * tick records. With two tags, the counter rises twice per tick, so the second tag records on
	 * the third tick and the first tag starts counting again from 0.
	 */
	private void monitorLastLocation() {
		if (mMapLocation == null || mDeviceDbAdapter == null)
			return;
		for (TagData tagdata : mTagList) {
			if (tagdata.getMapLocationSwitch() == LeConstant.MAP_LOCATION_SWITCH_ON
					&& tagdata.getDeviceState() == LeConstant.DeviceState.DEVICE_FAILED_TO_CONNECT) {

				if (!mMapLocation.isConnected())
					startMapLocation();

				// Give the location manager a few rounds to get a fix
				if (mMapLocationStartCounter < 5) {
					mMapLocationStartCounter++;
					continue;
				}

				Time time = new Time(Time.getCurrentTimezone());
				time.setToNow();

				// Time.month is 0-based, hence the +1. Fields are not zero-padded, so 9:05 becomes
				// "9:5".
				String systimeDate = (time.month + 1) + "/" + time.monthDay
						+ "/" + time.year + " " + time.hour + ":" + time.minute;

				mMapLocationStartCounter = 0;

				tagdata.setLongitude(mMapLocation.getLongitude());
				tagdata.setLatitude(mMapLocation.getLatitude());
				tagdata.setTimeStamp(systimeDate);
				tagdata.setMapLocationSwitch(LeConstant.MAP_LOCATION_SWITCH_OFF);
				mDeviceDbAdapter.updateTag(tagdata);

				stopMapLocation();
			}
		}
	}

    /**
     * Runs only when the gate is open, tags exist, nothing is locked or scanning, and Bluetooth is
     * on. It walks the list and skips connected tags, tags not in the database, and tags already
     * scanned or in range. The first tag left gets a scan, and the loop stops there.
     */
    private void monitorAllTagConnectionTask() {
		Log.e(TAG, "mMonitorTagSwitch: " + mMonitorTagSwitch + " isTagListEmpty: " + isTagListEmpty() + " isConnectLocked(): " + isConnectLocked() + " isScanning: " + isScanning() + " mBluetooth isEnabled(): " + mBluetoothAdapter.isEnabled());
        if (mMonitorTagSwitch && !isTagListEmpty() && !isConnectLocked() && !isScanning() && mBluetoothAdapter.isEnabled()) {
			for (int i = 0; i < mTagList.size(); i++) {
				if (mTagList.get(i) != null) {
					TagData tagdata = mTagList.get(i);
					LeConstant.ConnectionState connectState = tagdata.getConnectionState();
					LeConstant.DeviceState devicestate = tagdata
							.getDeviceState();
					// This sleep runs on the handler's thread for every failed tag visited, before
					// the connected check, which delays the pass by one second per such tag.
					if (devicestate == LeConstant.DeviceState.DEVICE_FAILED_TO_CONNECT) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (connectState == LeConstant.ConnectionState.PROXIMITY_DEVICE_CONNECTED)
						continue;

					Log.d(TAG, "*********************************");
					Log.d(TAG, "monitorAllTagConnection | Tag name: "
							+ tagdata.getName());
					Log.d(TAG, "monitorAllTagConnection | Scanned: "
							+ isTagScanned(tagdata));
					Log.d(TAG, "monitorAllTagConnection | Range: "
							+ isTagInRange(tagdata));
					Log.d(TAG, "monitorAllTagConnection | Scanning: "
							+ isScanning());

					if (isInDatabase(tagdata)) {
						if (isTagScanned(tagdata) || isTagInRange(tagdata))
							continue;

						mScanAddress = tagdata.getAddress();
						mScanTagIndex = i;
						mScanEnabled = true;
                        mMonitorTagSwitch = false;

						scanReadyToConnectDevice(true);
						break;
					}
				}
			}
			Log.e(TAG, "mScanProcessCount: " + mScanProcessCount);
			// Example with three tags: passes counted 1 and 2 only increment. At 3, if nothing is
			// locked or scanning, the gate closes, a reset is scheduled and the count returns to
			// 1. A pass that just started a scan increments instead.
			if (mScanProcessCount >= mTagList.size() && !isConnectLocked() && !isScanning()) {
				Log.e(TAG, "Reset mMonitorTagSwitch");
                mMonitorTagSwitch = false;
				resetNotInRangeTag();
				mScanProcessCount = 1;
			} else {
				mScanProcessCount++;
			}
		}
	}

	public boolean isDeviceDiscoverable(TagData tagdata) {
		return (tagdata.getDeviceDiscoveryFlag() == LeConstant.DEVICE_DISCOVERY_ON);
	}

	public boolean isTagScanned(TagData tagdata) {
		return (tagdata.getScanned() == LeConstant.TAG_SCANNED);
	}

	public boolean isScanning() {
		return mScanEnabled;
	}

	public boolean isInDatabase(TagData tagdata) {
		if (tagdata.getInDatabase() == LeConstant.IN_DATABASE) {
			Log.d(TAG, "isInDatabase | " + tagdata.getName()
					+ " is in database");
			return true;
		}
		Log.d(TAG, "isInDatabase | " + tagdata.getName()
				+ " is not in database");
		return false;
	}

	public boolean isTagInRange(TagData tagdata) {
		return (tagdata.getInRangeFlag() == LeConstant.IN_RANGE);
	}

	/**
	 * A null list and an empty list both count as empty.
	 */
	public boolean isTagListEmpty() {
		if (mTagList == null) {
			Log.d(TAG, "isTagListEmpty | mTagList is null");
		} else if (mTagList.size() == 0) {
			Log.d(TAG, "isTagListEmpty | mTagList is empty");
		} else {
			return false;
		}
		return true;
	}

	public boolean isConnectLocked() {
		return mConnectLock;
	}

	/**
	 * The position is in mDeviceBleGattList, which follows the order of adding and shifts on
	 * removal, so it need not match the mTagList index.
	 */
	public DeviceBleGatt getDeviceBleGatt(int tagIndex) {
		return mDeviceBleGattList.get(tagIndex);
	}

	/**
	 * An address with no entry gets a new one through addTag; an address already present is only
	 * reconnected. The empty-list branch is a shortcut, since the search would find nothing
	 * anyway.
	 */
	public void addTagToService(TagData tagdata, int tagIndex) {
		if (mDeviceBleGattList.size() == 0) {
			addTag(tagdata, tagIndex);
			return;
		}

		boolean deviceBleGattCheck = false;
		for (DeviceBleGatt deviceBleGatt : mDeviceBleGattList) {
			if (deviceBleGatt.getTagAddress()
					.equals(tagdata.getAddress())) {
				deviceBleGattCheck = true;
			}
		}

		if (!deviceBleGattCheck) {
			addTag(tagdata, tagIndex);
		} else {
			connectTag(tagdata.getAddress());
		}
	}

	public void addTag(TagData tagdata, int tagIndex) {
		DeviceBleGatt tagGatt = new DeviceBleGatt(this, tagdata.getAddress());
		mDeviceBleGattList.add(tagGatt);

		int index = mDeviceBleGattList.indexOf(tagGatt);

		Log.d(TAG, "addTagToService: " + index);
		mDeviceBleGattList.get(index).setTagBleAdapter(mBluetoothAdapter);

		// The monitor timer and ringtone are set up before connectTag is called.
		initializeTag(index);

		connectTag(tagdata.getAddress());
	}

	public void initializeTag(int gattIndex) {
		DeviceBleGatt tagGatt = mDeviceBleGattList.get(gattIndex);

		tagGatt.taskMonitorTimer(true);
		tagGatt.setRingtone(this);
	}

	/**
	 * Opens the server with mGattServerCallBack and adds the alert service. A successful
	 * onServiceAdded then starts the monitor and asks listeners to connect all tags.
	 */
	public void initiateGattServer() {
		Log.i(TAG, "connectGattServer | start");

		mBluetoothGattServer = mBluetoothManager.openGattServer(this, mGattServerCallBack);

		addServiceToGattServer();
	}

	public void addServiceToGattServer() {
		Log.i(TAG, "addServiceToGattServer | start");

		// Tags write to this write-without-response characteristic, and every such write reaches
		// onCharacteristicWriteRequest.
		BluetoothGattCharacteristic alertLevel = new BluetoothGattCharacteristic(
				LeConstant.UUID_ALERT_LEVEL,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);

		BluetoothGattService immediateAlertService = new BluetoothGattService(
				LeConstant.UUID_IMMEDIATE_ALERT_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);

		immediateAlertService.addCharacteristic(alertLevel);

		mBluetoothGattServer.addService(immediateAlertService);
	}

	public void closeMapLocation() {
		mMapLocation.closeMapLocation();
		// With the field null, monitorLastLocation returns at once after close.
		mMapLocation = null;
	}

	BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
		}

		@Override
		public void onServiceDisconnected(int profile) {
			Log.e(TAG, "BluetoothProfile onServiceDisconnected");
		}
	};

	public void shutdownGattServerConnection() {
		Log.i(TAG, "Cleaning up... Shut down all gatt server connection");
		// When the adapter is on, each tag's device link is cancelled before the server is closed.
		// Nulling the field lets a later enabled monitor tick open a new server.
		if (mBluetoothGattServer != null) {
			if (mBluetoothAdapter.isEnabled()) {
				for (DeviceBleGatt deviceble : mDeviceBleGattList) {
					if (deviceble != null) {
						mBluetoothGattServer.cancelConnection(deviceble.getGattDevice());
					}
				}
			}

			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mBluetoothGattServer.close();

			mBluetoothGattServer = null;
		}
	}

	/**
	 * Always returns true and needs an existing entry for the address.
	 */
	public boolean connectTag(String address) {
		DeviceBleGatt tagGatt = getDeviceBleGattUsingAddress(address);
		tagGatt.connect(this);
		return true;
	}

	/**
	 * Only drops the entry from the list; unlike shutDownTagGattConnection, it does not stop the
	 * ringtone or the connection first.
	 */
	public void removeBleGatt(String address) {
		DeviceBleGatt tagGatt = getDeviceBleGattUsingAddress(address);
		mDeviceBleGattList.remove(tagGatt);
	}

	public void clearDbAdapter() {
		mDeviceDbAdapter = null;
	}

	/**
	 * Entries stay in the list after shutdown. The server is closed last, and a second
	 * shutdownGattServerConnection does nothing once the field is null.
	 */
	public void shutdownAllTagGattConnection() {
		for (DeviceBleGatt tagGatt : mDeviceBleGattList) {
			tagGatt.stopRingtone();
			tagGatt.shutdownRunnerable();
			tagGatt.shutdownConnection();
		}

		shutdownGattServerConnection();
	}

	public void shutDownTagGattConnection(String deviceAddress) {
		DeviceBleGatt tagGatt = getDeviceBleGattUsingAddress(deviceAddress);
		if (tagGatt != null) {
			tagGatt.stopRingtone();
			tagGatt.shutdownRunnerable();
			tagGatt.shutdownConnection();
			mDeviceBleGattList.remove(tagGatt);
		}
	}

	public void findMyTagNow(String address) {
		DeviceBleGatt tagGatt = getDeviceBleGattUsingAddress(address);
		tagGatt.findMyTag();
	}

    /**
     * Any exception, including one from a missing entry for the address, is swallowed here and in
     * silentMyTagWithoutBeepNow.
     */
    public void silentMyTagNow(String address) {
        DeviceBleGatt tagGatt = getDeviceBleGattUsingAddress(address);
        try {
            tagGatt.silentMyTag();
        } catch (Exception e) {

        }
    }

    public void silentMyTagWithoutBeepNow(String address) {
        DeviceBleGatt tagGatt = getDeviceBleGattUsingAddress(address);
        try {
            tagGatt.silentMyTagWithoutBeep();
        } catch (Exception e) {

        }
    }

	public void getTagBatteryLevel(String address) {
		DeviceBleGatt tagGatt = getDeviceBleGattUsingAddress(address);
		tagGatt.readBatteryValue();
	}

	/**
	 * Passes the ringing state from the call listener straight to the connection's call alarm
	 * timer.
	 */
	public void incomingCallAlertTag(String address, boolean repeat) {
		DeviceBleGatt tagGatt = getDeviceBleGattUsingAddress(address);
		tagGatt.incomingCallAlarmTimer(repeat);
	}

	public void setGattRingtone(String address) {
		DeviceBleGatt tagGatt = getDeviceBleGattUsingAddress(address);
		tagGatt.setRingtone(this);
	}

	public void startMapLocation() {
		mMapLocation.connectLocationManager();
	}

	public void stopMapLocation() {
		mMapLocation.disconnectLocationManager();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind");
		unregisterReceiver(mServiceReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mGeofenceReceiver);
		mLocationManage.stopLocationUpdates();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		close();

		return super.onUnbind(intent);
	}

	public void close() {
		// Clearing the handler first ensures no monitor tick or scan timeout runs during teardown
		// and reopens the server.
		mTimeHandler.removeCallbacksAndMessages(null);
		closeMapLocation();
		shutdownGattServerConnection();
		shutdownAllTagGattConnection();
		clearDbAdapter();
	}

	/**
	 * These go out through sendBroadcast, not LocalBroadcastManager. EXTRA_DATA carries the tag
	 * address, and the third overload adds an int under EXTRA_ADDITIONAL_DATA.
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, String value) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", value);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, String value, int value2) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", value);
		intent.putExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_DATA", value2);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");

		return mBinder;
	}

	private final BluetoothGattServerCallback mGattServerCallBack = new BluetoothGattServerCallback() {

		@Override
		public void onConnectionStateChange(BluetoothDevice device, final int status, int newState) {
			Log.i(TAG, "BluetoothGattServerCallback | onConnectionStateChange");
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.d(TAG, "onServerConnectionStateChange: connected");
				Log.d(TAG, "onServerConnectionStateChange | device Name: " + device.getName());
			}
		}

		// Every write is handled the same way whatever the characteristic or value, which is only
		// logged. The writer is matched to a connection by address, its TagData is taken from
		// CoreService, and the action depends on the remote type. Writes from unknown devices are
		// ignored.
		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device,
				int requestId,
				BluetoothGattCharacteristic characteristic,
				boolean preparedWrite,
				boolean responseNeeded,
				int offset,
				byte[] value) {
			Log.i(TAG, "BluetoothGattServerCallback | onCharacteristicWriteRequest");

			Log.v(TAG, "---------------------------------------------------------------------------");
			Log.d(TAG, "onCharacteristicWriteRequest | requestId: " + requestId);
			Log.d(TAG, "onCharacteristicWriteRequest | prepareWrite: " + preparedWrite);
			Log.d(TAG, "onCharacteristicWriteRequest | responseNeeded: " + responseNeeded);
			Log.d(TAG,
					"onCharacteristicWriteRequest | offset: " + offset);
			Log.d(TAG,
					"onCharacteristicWriteRequest | value: "
							+ DeviceUtilities.getHex(value));
			Log.v(TAG, "---------------------------------------------------------------------------");

			DeviceBleGatt tagGatt = getBleGattFromDevice(device);
			if (tagGatt == null)
				return;
			TagData tagdata = CoreService.getInstance().getTagFromList(tagGatt.getTagAddress());
			Log.e(TAG, "mGattServerCallBack | remote type: "
					+ tagdata.getRemoteType());
			switch (tagdata.getRemoteType()) {
			case LeConstant.REMOTE_TYPE_PROXIMITY:

				// Each of these one-shot flags suppresses exactly one write and is cleared as it
				// does so.
				if (tagdata.getIgnoreFindPhone()) {
					tagdata.setIgnoreFindPhone(false);
					Log.e(TAG, "RM 10 detected.. ignore find phone call");
					return;
				}
				if (tagdata.getFindTagPressed()) {
					tagdata.setFindTagPressed(false);
					Log.e(TAG, "Find tag pressed detected.. ignore find phone call");
					return;
				}
				// If the call alarm is on, a press silences it. Otherwise presses toggle: END goes
				// to START and plays the ringtone with switch 1; START goes to END, stops the
				// ringtone, writes NO_ALERT back to the tag and sets switch 0.
				if (tagdata.getLinkLossRead()) {
					if (tagdata.getCallAlarmFlag() == LeConstant.CALL_ALARM_ON) {
						tagGatt.stopRingtone();
						tagdata.setCallAlarmFlag(LeConstant.CALL_ALARM_OFF);
						tagdata.setRemoteFindTagStatus(LeConstant.REMOTE_FIND_TAG_END);
						tagdata.setFindTagSwitch(0);
					} 
					else
					{
						if (tagdata.getRemoteFindTagStatus() == LeConstant.REMOTE_FIND_TAG_END) {
							tagdata.setRemoteFindTagStatus(LeConstant.REMOTE_FIND_TAG_START);
							tagGatt.playRingtone();
							tagdata.setFindTagSwitch(1);
						}
						else if (tagdata.getRemoteFindTagStatus() == LeConstant.REMOTE_FIND_TAG_START) {
							tagGatt.stopRingtone();
							tagdata.setRemoteFindTagStatus(LeConstant.REMOTE_FIND_TAG_END);
							tagGatt.writeServiceCharacteristic(
									LeConstant.UUID_IMMEDIATE_ALERT_SERVICE,
									LeConstant.UUID_ALERT_LEVEL,
									LeConstant.NO_ALERT, false);
							tagdata.setFindTagSwitch(0);
						}
					}
					// Sent after every handled press in this branch, even when neither status
					// matched.
					broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_FIND_ME",
							tagGatt.getTagAddress());
				}
				
				break;
				
			case LeConstant.REMOTE_TYPE_CAMERA:
				Log.d(TAG, "mCameraInBackground: " + mCameraInBackground);
				if (tagdata.getLinkLossRead()) {
					// In the background, presses toggle the ringtone as in the proximity case. In
					// the foreground, a single zero byte is written back and
					// ACTION_GATT_REMOTE_CAMERA is broadcast instead.
					if (mCameraInBackground) {
						if (tagdata.getRemoteFindTagStatus() == LeConstant.REMOTE_FIND_TAG_END) {
							tagdata.setRemoteFindTagStatus(LeConstant.REMOTE_FIND_TAG_START);
							tagGatt.playRingtone();
							tagdata.setFindTagSwitch(1);
						}
						else if (tagdata.getRemoteFindTagStatus() == LeConstant.REMOTE_FIND_TAG_START) {
							tagGatt.stopRingtone();
							tagdata.setRemoteFindTagStatus(LeConstant.REMOTE_FIND_TAG_END);
							tagGatt.writeServiceCharacteristic(
									LeConstant.UUID_IMMEDIATE_ALERT_SERVICE,
									LeConstant.UUID_ALERT_LEVEL,
									LeConstant.NO_ALERT, false);
							tagdata.setFindTagSwitch(0);
						}
					}
					else
					{
						byte[] valueNoAlert = new byte[1];
						tagGatt.writeServiceCharacteristic(
								LeConstant.UUID_IMMEDIATE_ALERT_SERVICE,
								LeConstant.UUID_ALERT_LEVEL,
								valueNoAlert, false);
						broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_REMOTE_CAMERA");
					}
				}				
				break;
				
			default:
				
				break;
			}
		}

		@Override
		public void onCharacteristicReadRequest(BluetoothDevice device,
				int requestId,
				int offset,
				BluetoothGattCharacteristic characteristic) {
			Log.i(TAG, "BluetoothGattServerCallback | onCharacteristicReadRequest");
		}

		@Override
		public void onDescriptorWriteRequest(BluetoothDevice device,
				int requestId,
				BluetoothGattDescriptor descriptor,
				boolean preparedWrite,
				boolean responseNeeded,
				int offset,
				byte[] value) {
			Log.i(TAG, "BluetoothGattServerCallback | onDescriptorWriteRequest");
		}

		@Override
		public void onDescriptorReadRequest(BluetoothDevice device,
				int requestId,
				int offset,
				BluetoothGattDescriptor descriptor) {
			Log.i(TAG, "BluetoothGattServerCallback | onDescriptorReadRequest");
		}

		@Override
		public void onServiceAdded(int status, BluetoothGattService service) {
			Log.i(TAG, "BluetoothGattServerCallback | onServiceAdded");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.v(TAG, "BluetoothGattServerCallback | onServiceAdded: success");
				startBleMonitor();
				broadcastUpdate("com.arditech.findmystuff.ACTION_GATT_CONNECT_ALL_TAG");

			}
		}
	};

	/**
	 * Same address match as getDeviceBleGattUsingAddress, keyed by the remote device's address;
	 * returns null when no entry matches.
	 */
	private DeviceBleGatt getBleGattFromDevice(BluetoothDevice device) {
		Integer gattIndex = null;
		for (int i = 0; i < mDeviceBleGattList.size(); i++) {
			DeviceBleGatt tagGatt = mDeviceBleGattList.get(i);
			if (tagGatt.getTagAddress().equals(device.getAddress())) {
				gattIndex = i;
				break;
			}
		}
		return gattIndex == null ? null : mDeviceBleGattList.get(gattIndex);
	}

	/**
	 * Lists exactly the six actions that mServiceReceiver branches on.
	 */
	private static IntentFilter makeServerUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.arditech.findmystuff.ACTION_CAMERA_IN_BACKGROUND");
		intentFilter.addAction("com.arditech.findmystuff.ACTION_CAMERA_IN_FOREGROUND");
		intentFilter.addAction("com.arditech.findmystuff.ACTION_MAP_LOADED");
		intentFilter.addAction("com.arditech.findmystuff.ACTION_MAP_REMOVE_MARKER");
		intentFilter.addAction("com.arditech.findmystuff.ACTION_MAP_UPDATE_MARKER");
		intentFilter.addAction("com.arditech.findmystuff.ACTION_MAP_REMOVE_LAST_LOCATION");
		return intentFilter;
	}
}
