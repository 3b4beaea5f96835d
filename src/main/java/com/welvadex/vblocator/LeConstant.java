/*
 * Holds the shared vocabulary of the locator app as static members: text keys for actions and
 * extras, small integer codes for tag, map, alarm and remote settings, timing and signal-strength
 * thresholds, Bluetooth service and characteristic UUIDs, and the byte payloads written for alert
 * levels. The only state built at load time is the name map, which a static block fills once and
 * lookup then only reads. Static fields initialize top to bottom, so each UUID object and map
 * entry is built from the string fields declared above it.
 */
package com.welvadex.vblocator;

import java.util.HashMap;
import java.util.UUID;

public class LeConstant {
    /**
     * Every ACTION_ and EXTRA_ string shares the same prefix and differs only in its suffix; keys
     * match only as whole text, so a new constant needs a suffix no other one uses or it cannot be
     * told apart.
     */
    public final static String ACTION_GATT_CONNECTING = "com.arditech.findmystuff.ACTION_GATT_CONNECTING";
    public final static String ACTION_GATT_CONNECTED = "com.arditech.findmystuff.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_CONNECT_TAG = "com.arditech.findmystuff.ACTION_GATT_CONNECT_TAG";
    public final static String ACTION_GATT_CONNECT_ALL_TAG = "com.arditech.findmystuff.ACTION_GATT_CONNECT_ALL_TAG";

    public final static String ACTION_UPDATE_MAP_MARKER = "com.arditech.findmystuff.ACTION_UPDATE_MAP_MARKER";
    public final static String ACTION_TAG_SYMBOL_CHANGED = "com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED";
    public final static String ACTION_CHANGE_TAG_NAME = "com.arditech.findmystuff.ACTION_CHANGE_TAG_NAME";

    public final static String ACTION_CAMERA_IN_BACKGROUND = "com.arditech.findmystuff.ACTION_CAMERA_IN_BACKGROUND";
    public final static String ACTION_CAMERA_IN_FOREGROUND = "com.arditech.findmystuff.ACTION_CAMERA_IN_FOREGROUND";

    public final static String ACTION_REMOVE_TAG = "com.arditech.findmystuff.ACTION_REMOVE_TAG";


    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.arditech.findmystuff.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_DISCONNECTED = "com.arditech.findmystuff.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_DATA_AVAILABLE = "com.arditech.findmystuff.ACTION_DATA_AVAILABLE";

    public final static String ACTION_GATT_LOCK_CONNECTION = "com.arditech.findmystuff.ACTION_GATT_LOCK_CONNECTION";
    public final static String ACTION_GATT_UNLOCK_CONNECTION = "com.arditech.findmystuff.ACTION_GATT_UNLOCK_CONNECTION";
    public final static String ACTION_GATT_FIND_ME ="com.arditech.findmystuff.ACTION_GATT_FIND_ME";
    public final static String ACTION_GATT_STOP_SCAN ="com.arditech.findmystuff.ACTION_GATT_STOP_SCAN";

    public final static String ACTION_GATT_READY ="com.arditech.findmystuff.ACTION.GATT_READY";
    public final static String ACTION_GATT_RSSI_READY = "com.arditech.findmystuff.ACTION_GATT_RSSI_READY";
    public final static String ACTION_GATT_PROXIMITY_ALARM_ON = "com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_ON";
    public final static String ACTION_GATT_PROXIMITY_ALARM_OFF = "com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_OFF";

    public final static String ACTION_STOP_RINGTONE = "com.arditech.findmystuff.ACTION_STOP_RINGTONE";

    public final static String ACTION_DEVICE_BONDED = "com.arditech.findmystuff.ACTION_DEVICE_BONDED";
    public final static String ACTION_GATT_REMOTE_CAMERA = "com.arditech.findmystuff.ACTION_GATT_REMOTE_CAMERA";

    public final static String ACTION_MAP_LOADED = "com.arditech.findmystuff.ACTION_MAP_LOADED";
    public final static String ACTION_MAP_UPDATE_MARKER = "com.arditech.findmystuff.ACTION_MAP_UPDATE_MARKER";
    public final static String ACTION_MAP_REMOVE_MARKER = "com.arditech.findmystuff.ACTION_MAP_REMOVE_MARKER";
    public final static String ACTION_MAP_REMOVE_LAST_LOCATION = "com.arditech.findmystuff.ACTION_MAP_REMOVE_LAST_LOCATION";
    public final static String ACTION_MAP_UPDATE_GEOFENCE = "com.arditech.findmystuff.ACTION_MAP_UPDATE_GEOFENCE";

    public final static String EXTRA_DATA = "com.arditech.findmystuff.EXTRA_DATA";
    public final static String EXTRA_ADDITIONAL_DATA = "com.arditech.findmystuff.EXTRA_ADDITIONAL_DATA";
    public final static String EXTRA_ADDITIONAL_MORE_DATA = "com.arditech.findmystuff.EXTRA_ADDITIONAL_MORE_DATA";

    /**
     * This and every other static final int, boolean or String set from a literal in this class is
     * a compile-time constant, so Java copies its value into each class that uses it; a changed
     * value reaches those classes only when they are recompiled.
     */
    public static final int PERM_REQUEST_CODE_DRAW_OVERLAYS = 101;

    /**
     * The three connection states count upward 0, 1, 2 from disconnected to connected, so an
     * ordering test such as state >= STATE_CONNECTING covers connecting and connected.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * TAG_ACTIVE and TAG_SCANNED reuse the values 1 and 0, so the number alone does not say which
     * of the two flags it came from; keep each value with its own field.
     */
    public static final int TAG_ACTIVE = 1;
    public static final int TAG_NOT_ACTIVE = 0;
    public static final int TAG_SCANNED = 1;
    public static final int TAG_NOT_SCANNED = 0;
    public static final int RESET_TAG_SCAN_STATUS =10000;

    /**
     * Symbol codes run without gaps from 0 to 8, with the custom symbol at 0; a new symbol that
     * keeps the run unbroken takes 9.
     */
    public static final int SYMBOL_CUSTOM = 0;
    public static final int SYMBOL_UNKNOWN = 1;
    public static final int SYMBOL_KEY = 2;
    public static final int SYMBOL_PHONE = 3;
    public static final int SYMBOL_BACKPACK = 4;
    public static final int SYMBOL_MALE = 5;
    public static final int SYMBOL_FEMALE = 6;
    public static final int SYMBOL_PURSE = 7;
    public static final int SYMBOL_PET = 8;


    /**
     * Levels rise from 0 (off) through 1 far and 2 middle to 3 near, so a larger value means a
     * closer setting.
     */
    public static final int PROXIMITY_OFF = 0;
    public static final int PROXIMITY_FAR = 1;
    public static final int PROXIMITY_MIDDLE = 2;
    public static final int PROXIMITY_NEAR = 3;


    public static final int BEEP_VOLUME_NONE = 0;
    public static final int BEEP_VOLUME_LOW = 1;
    public static final int BEEP_VOLUME_HIGH = 2;

    public static final int MAP_LOADED = 1;
    public static final int MAP_NOT_LOADED = 0;

    public static final int MAP_LOCATION_NOT_PASSED = 0;
    public static final int MAP_LOCATION_PASSED = 1;


    public static final int MAP_LOCATION_SWITCH_OFF = 0;
    public static final int MAP_LOCATION_SWITCH_ON = 1;

    public static final int PROXIMITY_RANGE_OFF = 0;
    public static final int PROXIMITY_RANGE_ON = 1;


    public static final int IN_RANGE = 1;
    public static final int NOT_IN_RANGE = 0;

    public static final int CALL_ALARM_OFF = 0;
    public static final int CALL_ALARM_ON = 1;


    public static final int IN_DATABASE = 1;
    public static final int NOT_IN_DATABASE = 0;

    /**
     * Unlike the other on/off pairs here, the buzzer pair is inverted: 0 means included and 1
     * means not included, so treating nonzero as on reads it backwards.
     */
    public static final int BUZZER_INCLUDED = 0;
    public static final int BUZZER_NOT_INCLUDED = 1;

    public static final int INCOMING_CALL_ON = 1;
    public static final int INCOMING_CALL_OFF = 0;

    public static final int INCOMING_CALL_ALARM_ON = 1;
    public static final int INCOMING_CALL_ALARM_OFF = 0;

    public static final int DEVICE_DISCOVERY_ON = 1;
    public static final int DEVICE_DISCOVERY_OFF = 0;

    public static final int REMOTE_TYPE_CAMERA = 1;
    public static final int REMOTE_TYPE_PROXIMITY = 0;
    public static final int REMOTE_TYEP_INCOMING_CALL = 2;
    public static final int REMOTE_TYPE_RINGTONE_MENU = 3;


    public static final int REMOTE_FIND_TAG_START = 1;
    public static final int REMOTE_FIND_TAG_END = 0;

    public static final boolean ALARM_ON = true;
    public static final boolean ALARM_OFF = false;

    /**
     * These are plain values 0, 1 and 2 rather than bits: 0x01 | 0x02 gives 0x03, which matches
     * none of them, so compare them for equality.
     */
    public static final int FIND_ME_FLAG = 0x00;
    public static final int SILENT_ME_FLAG = 0x01;
    public static final int NONE_FLAG = 0x02;

    public static final int LINK_LOSS_ALARM_OFF = 0;
    public static final int LINK_LOSS_ALARM_ON = 1;

    public static final int POPUP_TAG_CONTROL = 0;
    public static final int POPUP_TAG_SETTING = 1;

    /**
     * The products are evaluated at compile time: 5*1000 is 5000 and 30*1000 is 30000, on the same
     * scale as the 1000 that the comment further down calls one second.
     */
    public static final int CHECK_CONNECTION_INTERVAL = 1000;
    public static final int INCOMING_CALL_ALARM_INTERVAL = 5*1000;
    public static final int BATTERY_UPDATE_INTERVAL = 30 * 1000;
    public static final int PROXIMITY_RADIUS = 30;

    /**
     * RSSI readings are negative and a value closer to zero is a stronger signal, so the near
     * threshold of -75 lies above the -85 used for far.
     */
    public static final int RSSI_FAR = -85;
    public static final int RSSI_MIDDLE = -85;
    public static final int RSSI_NEAR = -75;

    public static final int PLAY_BUZZER_INTERVAL = 6000;

    public static final long SCAN_PERIOD = 2000;
    public static final int PLAY_RINGTONE_DURATION = 20 * 1000;

    // The number of time when BLE link is loss
    public static final int MAXIUM_LINKLOSS_COUNT = 4;
    public static final int MAX_CONNECTION_TIME = 30000;

    // 1 second
    public static final int MONITOR_TASK_INTERVAL = 1000;

    public static final int MONITOR_CONNECTION_INTERVAL = 1000;
    public static final int RSSI_UPDATE_TIME_INTERVAL = 1500;

    public static final boolean DEBUG_MODE = false;

    public static enum ConnectionState {
        PROXIMITY_DEVICE_READY,
        PROXIMITY_DEVICE_CONNECTING,
        PROXIMITY_DEVICE_CONNECTED,
        PROXIMITY_DEVICE_DISCONNECTED
    };

    public static enum DeviceState {
        DEVICE_READY_TO_CONNECT,
        DEVICE_FAILED_TO_CONNECT,
        DEVICE_DISCONNECTED_BY_USER,
        DEVICE_SERVICE_DISCOVERED,
        DEVICE_READY_TO_USE,
        DEVICE_RSSI_READY
    };

    /**
     * Every UUID string here uses the Bluetooth base UUID ending -0000-1000-8000-00805f9b34fb, so
     * entries differ only in the 16-bit value in hex digits 5 to 8, such as 1803 here. These
     * strings are not final, so reassigning one later leaves the UUID objects and map keys built
     * from it unchanged.
     */
    public static String LINK_LOSS_SERVICE = "00001803-0000-1000-8000-00805f9b34fb";
    public static String ALERT_LEVEL = "00002a06-0000-1000-8000-00805f9b34fb";

    public static String IMMEDIATE_ALERT_SERVICE = "00001802-0000-1000-8000-00805f9b34fb";

    public static String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    public static String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

    public static String GENERIC_ATTRIBUTE_SERVICE = "00001801-0000-1000-8000-00805f9b34fb";

    public static String GENERIC_ACCESS_SERVICE = "00001800-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static String TX_POWER_SERVICE = "00001804-0000-1000-8000-00805f9b34fb";
    public static String APPEARANCE = "00002a01-0000-1000-8000-00805f9b34fb";
    public static String TX_POWER = "00002a07-0000-1000-8000-00805f9b34fb";

    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";


    public static String ENCRYPT_SERVICE = "00001892-0000-1000-8000-00805f9b34fb";
    public static String NOTIFY_ENCRYPT = "00002af1-0000-1000-8000-00805f9b34fb";
    public static String WRITE_ENCRYPT = "00002af2-0000-1000-8000-00805f9b34fb";

    public static String DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";


    /**
     * These fields must stay below the strings they parse: static fields initialize in textual
     * order, so moving one above its string would pass null to UUID.fromString and fail class
     * loading, as would a malformed string.
     */
    public final static UUID UUID_ALERT_LEVEL = UUID.fromString(ALERT_LEVEL);
    public final static UUID UUID_IMMEDIATE_ALERT_SERVICE = UUID.fromString(IMMEDIATE_ALERT_SERVICE);
    public final static UUID UUID_LINK_LOSS_SERVICE = UUID.fromString(LINK_LOSS_SERVICE);
    public final static UUID UUID_TX_POWER_SERVICE = UUID.fromString(TX_POWER_SERVICE);
    public final static UUID UUID_TX_POWER = UUID.fromString(TX_POWER);


    public final static UUID UUID_BATTERY_SERVICE = UUID.fromString(BATTERY_SERVICE);
    public final static UUID UUID_BATTERY = UUID.fromString(BATTERY_LEVEL);


    public final static  UUID UUID_ENCRYPT_SERVICE = UUID.fromString(ENCRYPT_SERVICE);
    public final static  UUID UUID_NOTIFY_ENCRYPT = UUID.fromString(NOTIFY_ENCRYPT);
    public final static  UUID UUID_WRITE_ENCRYPT = UUID.fromString(WRITE_ENCRYPT);

    /**
     * One-byte alert payloads holding 2, 1 and 0. final fixes only the array reference; every user
     * shares the same array, so writing into an element changes the payload everywhere.
     */
    public final static byte[] HIGH_ALERT = new byte[] {2};
    public final static byte[] LOW_ALERT = new byte[] {1};
    public final static byte[] NO_ALERT = new byte[] {0};

    /**
     * Four-byte forms of the same three levels; only the last byte differs, and it is the
     * character '2', '1' or '0' (bytes 0x32, 0x31, 0x30), not the raw number used in the one-byte
     * payloads above.
     */
    public final static byte[] ENCRYPTED_HIGH_ALERT = new byte[] {0x7d, 'A', 'U', '2'};
    public final static byte[] ENCRYPTED_LOW_ALERT = new byte[] {0x7d, 'A', 'U', '1'};
    public final static byte[] ENCRYPTED_NO_ALERT = new byte[] {0x7d, 'A', 'U', '0'};

    // Placeholder security table (64 bytes)
    public final static byte[] SECURITY_TABLE = new byte[] {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * Maps lowercase UUID strings to readable names, filled once by the static block and read only
     * through lookup. Keys match as exact strings, so an uppercase form of the same UUID finds
     * nothing.
     */
    private static HashMap<String, String> attributes = new HashMap();

    static {
        attributes.put(LINK_LOSS_SERVICE, "Link Loss Service");
        attributes.put(IMMEDIATE_ALERT_SERVICE, "Immediate Alert");
        attributes.put(BATTERY_SERVICE, "Battery Service");
        attributes.put(GENERIC_ATTRIBUTE_SERVICE, "Generic Attribute");
        attributes.put(GENERIC_ACCESS_SERVICE, "Generic Access");
        attributes.put(DEVICE_INFORMATION_SERVICE, "Device Information Service");
        attributes.put(TX_POWER_SERVICE, "TX Power");
        attributes.put(ENCRYPT_SERVICE, "Encrypt Service");

        attributes.put(ALERT_LEVEL, "Alert Level");
        attributes.put(BATTERY_LEVEL, "Battery Level");
        attributes.put(TX_POWER, "TX Power");
        attributes.put(DEVICE_NAME, "Device Name");
        attributes.put(APPEARANCE, "Appearance");
        attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
        attributes.put(CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");

        attributes.put(NOTIFY_ENCRYPT, " Notify Encrypt");
        attributes.put(WRITE_ENCRYPT, "Write Encrypt");

    }

    /**
     * Returns the stored name or the caller's fallback: lookup(BATTERY_SERVICE, "Unknown") gives
     * "Battery Service", while an unlisted UUID or a null uuid, which HashMap accepts as a key,
     * gives "Unknown"; a null defaultName makes a miss return null.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }


}
