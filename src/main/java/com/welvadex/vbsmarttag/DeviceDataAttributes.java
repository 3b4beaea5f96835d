/*
 * Holds the shared vocabulary for talking to Bluetooth Low Energy tags: string keys for actions
 * and extras, integer flags and timings, two state enums, symbol codes, GATT service and
 * characteristic UUIDs with their parsed UUID forms, alert payloads, and a UUID-to-name table.
 * Everything is static and set up during class initialization in textual order, so the string
 * fields are assigned before the UUID fields and the name map read them. lookup is the only method
 * and reads that map.
 */
package com.welvadex.vbsmarttag;

import java.util.HashMap;
import java.util.UUID;

public class DeviceDataAttributes {

	/*
	 * Action for BLE communication
	 */
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.arditech.findmystuff.ACTION_GATT_SERVICES_DISCOVERED";
	/**
	 * Action and extra keys are compared as exact strings, so sender and receiver must use the
	 * same constant; all share one prefix and differ in the suffix.
	 */
	public static final String ACTION_DATA_AVAILABLE = "com.arditech.findmystuff.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.arditech.findmystuff.EXTRA_DATA";
	public static final String EXTRA_ADDITIONAL_DATA = "com.arditech.findmystuff.EXTRA_ADDITIONAL_DATA";
	public static final String EXTRA_ADDITIONAL_MORE_DATA = "com.arditech.findmystuff.EXTRA_ADDITIONAL_MORE_DATA";
	public static final String ACTION_REMOVE_TAG = "com.arditech.findmystuff.ACTION_REMOVE_TAG";
	public static final String ACTION_CHANGE_TAG_NAME = "com.arditech.findmystuff.ACTION_CHANGE_TAG_NAME";
	public static final String ACTION_TAG_SYMBOL_CHANGED = "com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED";

	public static final String ACTION_GATT_CONNECTED = "com.arditech.findmystuff.ACTION_GATT_CONNECTED";

	public static final String ACTION_GATT_RSSI_READY= "com.arditech.findmystuff.ACTION_GATT_RSSI_READY";
	
	public static final String ACTION_GATT_CONNECTING = "com.arditech.findmystuff.ACTION_GATT_CONNECTING";
	public static final String ACTION_GATT_DISCONNECTED = "com.arditech.findmystuff.ACTION_GATT_DISCONNECTED";
	
	public static final String ACTION_GATT_CONNECT_TAG = "com.arditech.findmystuff.ACTION_GATT_CONNECT_TAG";
	public static final String ACTION_GATT_CONNECT_ALL_TAG = "com.arditech.findmystuff.ACTION_GATT_CONNECT_ALL_TAG";
	
	public static final String ACTION_GATT_FIND_ME = "com.arditech.findmystuff.ACTION_GATT_FIND_ME";
	
	public static final String ACTION_STOP_RINGTONE = "com.arditech.findmystuff.ACTION_STOP_RINGTONE";
	
	public static final String ACTION_GATT_PROXIMITY_ALARM_ON = "com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_ON";
	public static final String ACTION_GATT_PROXIMITY_ALARM_OFF = "com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_OFF";
	
	public static final String ACTION_GATT_REMOTE_CAMERA = "com.arditech.findmystuff.ACTION_GATT_REMOTE_CAMERA";
	
	public static final String ACTION_CAMERA_IN_BACKGROUND = "com.arditech.findmystuff.ACTION_CAMERA_IN_BACKGROUND";
	public static final String ACTION_CAMERA_IN_FOREGROUND = "com.arditech.findmystuff.ACTION_CAMERA_IN_FOREGROUND";
	
	public static final String ACTION_GATT_STOP_SCAN = "com.arditech.findmystuff.ACTION_GATT_STOP_SCAN";	
	public static final String ACTION_DEVICE_BONDED = "com.arditech.findmystuff.ACTION_DEVICE_BONDED";
	
	public static final String ACTION_GATT_LOCK_CONNECTION = "com.arditech.findmystuff.ACTION_GATT_LOCK_CONNECTION";
	public static final String ACTION_GATT_UNLOCK_CONNECTION = "com.arditech.findmystuff.ACTION_GATT_UNLOCK_CONNECTION";
	
	/**
	 * Unlike its neighbours this value has a dot rather than an underscore after ACTION, so code
	 * that builds keys from the prefix and name would not produce it; refer to the constant.
	 */
	public static final String ACTION_GATT_READY = "com.arditech.findmystuff.ACTION.GATT_READY";
	
	/*----------------------------------------------*/
	
	public static final String ACTION_MAP_LOADED = "com.arditech.findmystuff.ACTION_MAP_LOADED";
	public static final String ACTION_MAP_UPDATE_MARKER = "com.arditech.findmystuff.ACTION_MAP_UPDATE_MARKER";
	public static final String ACTION_MAP_REMOVE_MARKER = "com.arditech.findmystuff.ACTION_MAP_REMOVE_MARKER";
	public static final String ACTION_MAP_REMOVE_LAST_LOCATION = "com.arditech.findmystuff.ACTION_MAP_REMOVE_LAST_LOCATION";
	
	
	/*
	 * Constants for Bluetooth Communication
	 */

	public static final int DEVICE_DISCOVERY_ON = 1;
	/**
	 * Here and in most pairs below, 1 means on and 0 means off; many unrelated pairs share those
	 * two numbers, so a bare int does not say which flag it belongs to.
	 */
	public static final int DEVICE_DISCOVERY_OFF = 0;

	/**
	 * Timings are in milliseconds, as the comment on MAX_CONNECTION_TIME shows for 30 * 1000;
	 * these two are 1000 each, one second.
	 */
	public static final int CHECK_CONNECTION_INTERVAL = 1000;

	public static final int MONITOR_CONNECTION_INTERVAL = 1000;

	/**
	 * 30 * 1000 is folded to 30000 at compile time, well inside int range.
	 */
	public static final int BATTERY_UPDATE_INTERVAL	= 30 * 1000;
	

	/**
	 * A plain count, not a time, unlike its neighbours; the next two are 20000 and 6000
	 * milliseconds.
	 */
	public static final int MAXIUM_LINKLOSS_COUNT = 4;
	public static final int PLAY_RINGTONE_DURATION = 20 * 1000;
	public static final int PLAY_BUZZER_INTERVAL =	6 * 1000;

	public static final int LINK_LOSS_ALARM_ON = 1;
	public static final int LINK_LOSS_ALARM_OFF= 0;

	public static final int CALL_ALARM_ON = 1;
	public static final int CALL_ALARM_OFF = 0;

	public static final int INCOMING_CALL_ON = 1;
	public static final int INCOMING_CALL_OFF = 0;

	public static final int INCOMING_CALL_ALARM_ON = 1;
	public static final int INCOMING_CALL_ALARM_OFF	= 0;
	
	public static final int RESET_TAG_SCAN_STATUS = 10000;
	
	/*
	 * Show/Hide Tag Control Bar
	 */
	public static final int POPUP_TAG_CONTROL = 0;
	public static final int POPUP_TAG_SETTING = 1;
	
	
	/*
	 * Bridge communication types
	 */

	public static final int REMOTE_TYPE_PROXIMITY = 0;
	/**
	 * REMOTE_TYEP_INCOMING_CALL and REMOTE_TYPE_RINGTONE_MENU continue this numbering at 2 and 3,
	 * so the four codes are distinct and a new one should take 4.
	 */
	public static final int REMOTE_TYPE_CAMERA = 1;
	
	public static final int IN_DATABASE = 1;
	public static final int NOT_IN_DATABASE = 0;
	
	public static final int IN_RANGE = 1;
	public static final int NOT_IN_RANGE = 0;

	public static final int REMOTE_FIND_TAG_START = 1;
	public static final int REMOTE_FIND_TAG_END = 0;
	
	/**
	 * These two pairs reverse the usual order: FIND_ME_FLAG and BUZZER_INCLUDED are 0 and their
	 * opposites 1, so compare against the constants instead of treating 1 as on.
	 */
	public static final int FIND_ME_FLAG = 0;
	public static final int SILENT_ME_FLAG = 1;

	public static final int BUZZER_INCLUDED = 0;
	public static final int BUZZER_NOT_INCLUDED	= 1;
	
	public static final int TAG_SCANNED = 1;
	public static final int TAG_NOT_SCANNED = 0;
	
	public static final int TAG_ACTIVE = 1;
	public static final int TAG_NOT_ACTIVE = 0;
	
	public static final int REMOTE_TYEP_INCOMING_CALL =	2;
	public static final int REMOTE_TYPE_RINGTONE_MENU =	3;
	
	public static final int MAP_LOCATION_SWITCH_ON = 1;
	public static final int MAP_LOCATION_SWITCH_OFF = 0;
	public static final int MAP_LOCATION_NOT_PASSED = 0;
	/**
	 * MAP_LOCATION_NOT_PASSED shares 0 with MAP_LOCATION_SWITCH_OFF, so only context tells them
	 * apart.
	 */
	public static final int MAP_LOCATION_PASSED = 1;
	
	public static final int MAP_LOADED = 1;
	public static final int MAP_NOT_LOADED = 0;
	
	/**
	 * Declared long, unlike the int timings around it; 2000 milliseconds is two seconds.
	 */
	public static final long SCAN_PERIOD = 2000;

	public static final int MONITOR_TASK_INTERVAL = 1000;

	public static final int MAX_CONNECTION_TIME = 30 * 1000; // 30 seconds
	
	/*
	 * RSSI values definition
	 */
	public static final int RSSI_UPDATE_TIME_INTERVAL =	1500;
	
	/**
	 * Levels rise from 0 for off to 3 for near, so a larger value means a closer level.
	 */
	public static final int PROXIMITY_OFF = 0;
	public static final int PROXIMITY_FAR = 1;
	public static final int PROXIMITY_MIDDLE = 2;
	public static final int PROXIMITY_NEAR = 3;
	
	/**
	 * RSSI is in dBm, negative, and a value nearer zero is stronger: a reading of -70 is above
	 * RSSI_NEAR at -75, while -85 falls between -75 and -90.
	 */
	public static final int RSSI_FAR = -90;
	public static final int RSSI_MIDDLE = -90;
	public static final int RSSI_NEAR= -75;

	/**
	 * Same numbers that android.bluetooth.BluetoothProfile uses for connected, connecting and
	 * disconnected, so values from that API compare directly.
	 */
	public static final int STATE_CONNECTED = 2;
	public static final int	STATE_CONNECTING = 1;
	public static final int	STATE_DISCONNECTED = 0;
	
	
	
	public static final boolean ALARM_ON = true;
	public static final boolean ALARM_OFF = false;
	
	/**
	 * Ordinals follow declaration order, so inserting or reordering constants changes ordinal()
	 * and any stored ordinal values.
	 */
	public static enum ConnectionState {
		PROXIMITY_DEVICE_READY, PROXIMITY_DEVICE_CONNECTING, PROXIMITY_DEVICE_CONNECTED, PROXIMITY_DEVICE_DISCONNECTED
	};

	public static enum DeviceState {
		DEVICE_READY_TO_CONNECT, DEVICE_FAILED_TO_CONNECT, DEVICE_DISCONNECTED_BY_USER, DEVICE_SERVICE_DISCOVERED, DEVICE_READY_TO_USE, DEVICE_RSSI_READY
	};

	/*
	 * Define Symbols
	 */

	public static final int SYMBOL_CUSTOM = 0;
	/**
	 * Symbol codes run from 0 to 8 with no gaps.
	 */
	public static final int SYMBOL_UNKNOWN = 1;
	public static final int SYMBOL_KEY = 2;
	public static final int SYMBOL_PHONE = 3;
	public static final int SYMBOL_BACKPACK	= 4;
	public static final int SYMBOL_MALE	= 5;
	public static final int SYMBOL_FEMALE = 6;
	public static final int SYMBOL_PURSE = 7;
	public static final int SYMBOL_PET = 8;

	/*
	 * Define UUID strings
	 */

	public static String ALERT_LEVEL = "00002a06-0000-1000-8000-00805f9b34fb";
	/**
	 * Each UUID string is the Bluetooth base UUID with a 16-bit assigned number in its first
	 * group; lookup matches keys exactly, so this lowercase form is the one a caller must pass.
	 */
	public static String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
	public static String TX_POWER = "00002a07-0000-1000-8000-00805f9b34fb";

	public static String DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";
	public static String APPEARANCE = "00002a01-0000-1000-8000-00805f9b34fb";
	
	public static String NOTIFY_ENCRYPT = "00002af1-0000-1000-8000-00805f9b34fb";	
	public static String WRITE_ENCRYPT = "00002af2-0000-1000-8000-00805f9b34fb";

	/**
	 * 0x1804, 0x1802, 0x1803, 0x180f, 0x1801, 0x1800 and 0x180a are the standard Tx Power,
	 * Immediate Alert, Link Loss, Battery, Generic Attribute, Generic Access and Device
	 * Information services.
	 */
	public static String TX_POWER_SERVICE = "00001804-0000-1000-8000-00805f9b34fb";
	public static String IMMEDIATE_ALERT_SERVICE = "00001802-0000-1000-8000-00805f9b34fb";
	public static String LINK_LOSS_SERVICE = "00001803-0000-1000-8000-00805f9b34fb";
	public static String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
	public static String GENERIC_ATTRIBUTE_SERVICE = "00001801-0000-1000-8000-00805f9b34fb";
	public static String GENERIC_ACCESS_SERVICE = "00001800-0000-1000-8000-00805f9b34fb";
	public static String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";

	public static String ENCRYPT_SERVICE = "00001892-0000-1000-8000-00805f9b34fb";

	/**
	 * 0x2902 is the standard descriptor a client writes to switch notifications or indications on
	 * for a characteristic.
	 */
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	
	/**
	 * These read the String fields above during class initialization; moving one above its string
	 * would pass null to UUID.fromString and fail initialization. The strings are not final, so
	 * reassigning one later changes neither these UUIDs nor the map keys.
	 */
	public static final UUID UUID_ALERT_LEVEL = UUID.fromString(ALERT_LEVEL);
	public static final UUID UUID_IMMEDIATE_ALERT_SERVICE = UUID.fromString(IMMEDIATE_ALERT_SERVICE);
	public static final UUID UUID_LINK_LOSS_SERVICE = UUID.fromString(LINK_LOSS_SERVICE);
	public static final UUID UUID_TX_POWER_SERVICE = UUID.fromString(TX_POWER_SERVICE);
	public static final UUID UUID_TX_POWER = UUID.fromString(TX_POWER);
	public static final UUID UUID_BATTERY_SERVICE = UUID.fromString(BATTERY_SERVICE);
	public static final UUID UUID_BATTERY = UUID.fromString(BATTERY_LEVEL);

	public static final UUID UUID_ENCRYPT_SERVICE = UUID.fromString(ENCRYPT_SERVICE);
	public static final UUID UUID_NOTIFY_ENCRYPT = UUID.fromString(NOTIFY_ENCRYPT);
	public static final UUID UUID_WRITE_ENCRYPT = UUID.fromString(WRITE_ENCRYPT);

	/**
	 * One-byte values for the standard Alert Level characteristic: 2 is high, 1 mild, 0 none. Like
	 * every static array here, the reference is final but the elements are not, so writing into
	 * one changes it for all users.
	 */
	public static final byte[] HIGH_ALERT = { 0x02 };
	public static final byte[] LOW_ALERT = { 0x01 };
	public static final byte[] NO_ALERT	= { 0x00 };

	public static final byte[] ENCRYPTED_HIGH_ALERT = { 0x7d, 0x41, 0x55, 0x32 };
	public static final byte[] ENCRYPTED_LOW_ALERT = { 0x7d, 0x41, 0x55, 0x31 };
	public static final byte[] ENCRYPTED_NO_ALERT = { 0x7d, 0x41, 0x55, 0x30 };

	// 64-byte security table (placeholder values)
	public static final byte[] SECURITY_TABLE = new byte[64];

	/**
	 * Maps UUID strings to display names; this initializer runs before the static block below
	 * because it comes first in the text, so the map exists when the block fills it.
	 */
	private static HashMap<String, String> attributes = new HashMap<String, String>();
	static {
		attributes.put(LINK_LOSS_SERVICE, "Link Loss Service");
		attributes.put(IMMEDIATE_ALERT_SERVICE, "Immediate Alert");
		attributes.put(BATTERY_SERVICE,	"Battery Service");
		attributes.put(GENERIC_ATTRIBUTE_SERVICE, "Generic Attribute");
		attributes.put(GENERIC_ACCESS_SERVICE, "Generic Access");
		attributes.put(DEVICE_INFORMATION_SERVICE, "Device Information Service");
		attributes.put(TX_POWER_SERVICE, "TX Power");
		attributes.put(ENCRYPT_SERVICE, "Encrypt Service");

		attributes.put(ALERT_LEVEL,	"Alert Level");
		attributes.put(BATTERY_LEVEL, "Battery Level");
		attributes.put(TX_POWER, "TX Power");
		attributes.put(DEVICE_NAME, "Device Name");
		attributes.put(APPEARANCE,	"Appearance");
		// The Manufacturer Name String characteristic, 0x2a29, has no constant of its own and is
		// known only to this map.
		attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");

		attributes.put(CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");

		attributes.put(NOTIFY_ENCRYPT, " Notify Encrypt");
		attributes.put(WRITE_ENCRYPT, "Write Encrypt");
	}

	/**
	 * Plain HashMap.get on the exact string: lookup(BATTERY_SERVICE, "Unknown") returns "Battery
	 * Service", while the same UUID written in uppercase misses and returns "Unknown". A null uuid
	 * also yields defaultName, since no null key is stored.
	 */
	public static String lookup(String uuid, String defaultName) {
		String name = attributes.get(uuid);
		return name == null ? defaultName :	name;
	}

}
