/*
 * Stores TagData records in the SQLite table tags_table, one row per device address, through a
 * shared SQLiteHelper. init must run once before any other method, because open reads the static
 * helper. addTag checks for a row with the same address and then either updates it or inserts a
 * new one, so address acts as the key. getAllTag turns every row back into a TagData, fills its
 * stored fields from the columns and gives all runtime state fixed starting values. Booleans are
 * kept as 1 or 0 integers.
 */
package com.welvadex.vblocator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * A simple API to control database
 */
public class DeviceDbAdapter {

    /**
     * Set once by init and shared by all static methods; it stays null until init runs.
     */
    private static SQLiteHelper dbHelper = null;
    private final static String TAG = "DeviceDbAdapter";
    /**
     * Columns requested by every query; getAllTag looks each value up by column name, so the order
     * here does not matter to it.
     */
    private static String[] databaseRow = {"id", "name", "device_id", "address", "latitude", "longitude", "marker_latitude", "marker_longitude",
            "home_longitude", "home_latitude", "office_longitude", "office_latitude", "other_longitude", "other_latitude",
            "home_enable", "office_enable", "other_enable", "incoming_call", "proximity", "volume", "map_location","tag_symbol", "custom_symbol",
            "buzzer", "map_load", "ringtone_uri", "timestamp"};


    /**
     * Later calls keep the first helper, so the context passed to them is ignored.
     */
    public static void init(Context context) {
        if(dbHelper == null) {
            dbHelper = new SQLiteHelper(context);
        }
    }

    /**
     * Synchronized on the class only for the getWritableDatabase call; the returned handle is used
     * after the lock is released.
     */
    private synchronized static SQLiteDatabase open() throws SQLException {
        return dbHelper.getWritableDatabase();
    }
    
    /**
     * Upsert keyed on address: an existing row is overwritten field by field, otherwise a new row
     * is added.
     */
    public static void addTag(TagData data)  {
        if(tagAlreadyExist(data)) {
            updateTag(data);
        }else {
            insertTag(data);
        }
    }


    /**
     * Any row count above zero counts as existing; the cursor is closed on both paths.
     */
    public static boolean tagAlreadyExist(TagData data) {
        SQLiteDatabase db = open();
        String[] selectionArgs = {data.getAddress()};
        // The address is passed as a bound argument, so its characters are matched literally.
        Cursor cursor = db.query("tags_table", databaseRow, "address = ?",
                selectionArgs, null, null, null);
        int count = cursor.getCount();
        if(count > 0) {
            Log.e(TAG, "sensor already exist");
            cursor.close();
            return true;
        } else {
            Log.e(TAG, "new sensor");
            cursor.close();
            return false;
        }
    }

    
    /**
     * Writes every stored column except address, which is the match key and stays as it is; if no
     * row matches, nothing changes.
     */
    public static void updateTag(TagData data)  {
        SQLiteDatabase db = open();
        Log.e(TAG, "Update tag begin!");
        // Row to update, matched by address
        String[] selectionArgs = {data.getAddress()};

        ContentValues values = new ContentValues();
        values.put("name", data.getName());
        values.put("device_id", data.getDeviceID());
        values.put("latitude", data.getLatitude());
        values.put("longitude", data.getLongitude());
        values.put("marker_latitude", data.getMarkerLatitude());
        values.put("marker_longitude", data.getMarkerLongitude());
        values.put("home_latitude", data.getHomeLatitude());
        values.put("home_longitude", data.getHomeLongitude());
        values.put("office_latitude", data.getOfficeLatitude());
        values.put("office_longitude", data.getOfficeLongitude());
        values.put("other_latitude", data.getOtherLatitude());
        values.put("other_longitude", data.getOtherLongitude());
        // Booleans are stored as 1 or 0; getAllTag reads only 1 back as true.
        values.put("home_enable", (data.isHomeGeoEnable() ? 1 : 0));
        values.put("office_enable", (data.isOfficeGeoEnable() ? 1 : 0));
        values.put("other_enable", (data.isOtherGeoEnable() ? 1 : 0));
        // These integer settings are stored as given, with no range check here.
        values.put("incoming_call", data.getIncomingCall());
        values.put("proximity", data.getProximity());
        values.put("volume", data.getVolume());
        values.put("map_location", data.getMapLocationSwitch());
        values.put("tag_symbol", data.getTagSymbol());
        values.put("custom_symbol",data.getCustomSymbol());
        values.put("buzzer",data.getBuzzerIncluded());
        values.put("map_load", data.getMapLoad());
        values.put("ringtone_uri", data.getRingtoneUri());
        values.put("timestamp", data.getTimeStamp());

        // Every row with this address gets the same values.
        db.update("tags_table", values, "address = ?", selectionArgs);
        // The handle is closed after each write; the next call reopens it through open.
        db.close(); 
        Log.e(TAG, "sensor updated!");
    }
    
    
    /**
     * Writes the same column set as updateTag plus address; addTag is the path that checks for an
     * existing row first.
     */
    public static void insertTag(TagData data)  {
        SQLiteDatabase db = open();
        ContentValues values = new ContentValues();
        values.put("name", data.getName());
        values.put("device_id", data.getDeviceID());
        values.put("address", data.getAddress());
        values.put("latitude", data.getLatitude());
        values.put("longitude", data.getLongitude());
        values.put("marker_latitude", data.getMarkerLatitude());
        values.put("marker_longitude", data.getMarkerLongitude());
        values.put("home_latitude", data.getHomeLatitude());
        values.put("home_longitude", data.getHomeLongitude());
        values.put("office_latitude", data.getOfficeLatitude());
        values.put("office_longitude", data.getOfficeLongitude());
        values.put("other_latitude", data.getOtherLatitude());
        values.put("other_longitude", data.getOtherLongitude());
        values.put("home_enable", (data.isHomeGeoEnable() ? 1 : 0));
        values.put("office_enable", (data.isOfficeGeoEnable() ? 1 : 0));
        values.put("other_enable", (data.isOtherGeoEnable() ? 1 : 0));
        values.put("incoming_call", data.getIncomingCall());
        values.put("proximity", data.getProximity());
        values.put("volume", data.getVolume());
        values.put("map_location", data.getMapLocationSwitch());
        values.put("tag_symbol", data.getTagSymbol());
        values.put("custom_symbol",data.getCustomSymbol());
        values.put("buzzer",data.getBuzzerIncluded());
        values.put("map_load", data.getMapLoad());
        values.put("ringtone_uri", data.getRingtoneUri());
        values.put("timestamp", data.getTimeStamp());

        db.insert("tags_table", null, values);
        db.close();
        Log.e(TAG, "Sensor added!");
    }

    public static void deleteTag(TagData data) {
        SQLiteDatabase db = open();
        // Removes every row whose address matches the tag's; the other fields of data are not
        // consulted.
        db.delete("tags_table", "address" + " = ?", new String[] { data.getAddress()});
        db.close();
        Log.e(TAG, "sensor has been removed from database!");
    }


    /**
     * The name is placed directly into the statement text, not bound as an argument.
     */
    public static void dropTable(String table) {
        SQLiteDatabase db = open();
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }
    
    /**
     * Returns an empty list when the table has no rows; the cursor is closed on both paths,
     * through finally when rows exist.
     */
    public static ArrayList<TagData> getAllTag()  {
        SQLiteDatabase db = open();
        ArrayList<TagData> tagList = new ArrayList<>();
        Cursor cursor = db.query("tags_table", databaseRow, null,
                null, null, null, null);
        int count = cursor.getCount();
        if(count > 0) {
            try {
                // Walks the rows in cursor order; moveToNext at the end of each pass moves toward
                // isAfterLast and ends the loop.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    TagData tag = new TagData();
                    // Stored fields are copied column by column, each looked up by name.
                    tag.setName(cursor.getString(cursor.getColumnIndex("name")));
                    tag.setDeviceID(cursor.getString(cursor.getColumnIndex("device_id")));
                    tag.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                    tag.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                    tag.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                    tag.setMarkerLatitude(cursor.getDouble(cursor.getColumnIndex("marker_latitude")));
                    tag.setMarkerLongitude(cursor.getDouble(cursor.getColumnIndex("marker_longitude")));
                    tag.setHomeLatitude(cursor.getDouble(cursor.getColumnIndex("home_latitude")));
                    tag.setHomeLongitude(cursor.getDouble(cursor.getColumnIndex("home_longitude")));
                    tag.setOfficeLatitude(cursor.getDouble(cursor.getColumnIndex("office_latitude")));
                    tag.setOfficeLongitude(cursor.getDouble(cursor.getColumnIndex("office_longitude")));
                    tag.setOtherLatitude(cursor.getDouble(cursor.getColumnIndex("other_latitude")));
                    tag.setOtherLongitude(cursor.getDouble(cursor.getColumnIndex("other_longitude")));
                    // Only a stored 1 becomes true; 0 or any other number is false.
                    tag.setHomeGeoEnable((cursor.getInt(cursor.getColumnIndex("home_enable")) == 1));
                    tag.setOfficeGeoEnable((cursor.getInt(cursor.getColumnIndex("office_enable")) == 1));
                    tag.setOtherGeoEnable((cursor.getInt(cursor.getColumnIndex("other_enable")) == 1));
                    tag.setIncomingCall(cursor.getInt(cursor.getColumnIndex("incoming_call")));
                    tag.setProximity(cursor.getInt(cursor.getColumnIndex("proximity")));
                    tag.setVolume(cursor.getInt(cursor.getColumnIndex("volume")));
                    tag.setMapLocationSwitch(cursor.getInt(cursor.getColumnIndex("map_location")));
                    tag.setTagSymbol(cursor.getInt(cursor.getColumnIndex("tag_symbol")));
                    tag.setCustomSymbol(cursor.getString(cursor.getColumnIndex("custom_symbol")));
                    tag.setMapLoad(cursor.getInt(cursor.getColumnIndex("map_load")));
                    tag.setRingtoneUri(cursor.getString(cursor.getColumnIndex("ringtone_uri")));
                    tag.setTimeStamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                    // From here to the threshold switch, runtime fields get fixed starting values
                    // rather than stored ones: ready to connect, marked as in the database, not in
                    // range, not scanned, alarms off, discovery on, RSSI level and counters at
                    // zero.
                    tag.setConnectionState(LeConstant.ConnectionState.PROXIMITY_DEVICE_READY);
                    tag.setDeviceState(LeConstant.DeviceState.DEVICE_READY_TO_CONNECT);
                    tag.setInDatabase(LeConstant.IN_DATABASE);
                    tag.setInRangeFlag(LeConstant.NOT_IN_RANGE);
                    tag.setScanned(LeConstant.TAG_NOT_SCANNED);
                    tag.setRemoteFindTagStatus(LeConstant.REMOTE_FIND_TAG_END);
                    tag.setMapLocationCheck(0);
                    tag.setLinkLossAlarm(LeConstant.LINK_LOSS_ALARM_OFF);                
                    tag.setAlarmSwitch(false);
                    tag.setEncrypted(false);
                    tag.setCallAlarmFlag(LeConstant.CALL_ALARM_OFF);
                    tag.setIncomingCallAlarm(LeConstant.INCOMING_CALL_ALARM_OFF);
                    tag.setDeviceDiscoveryFlag(LeConstant.DEVICE_DISCOVERY_ON);
                    // The buzzer column is read here, among the runtime defaults, but it is a
                    // stored value like those above.
                    tag.setBuzzerIncluded(cursor.getInt(cursor.getColumnIndex("buzzer")));
                    tag.setProximityRange(LeConstant.PROXIMITY_RANGE_OFF);
                    tag.setRssiLevel(0);
                    tag.setLocationUpdateCount(0);
                    // Names containing "_A" start with both flags true and all others with both
                    // false; for example, a name such as "Keys_A2" matches.
                    if(tag.getName().indexOf("_A") > -1) {
                        tag.setIgnoreFindPhone(true);
                        tag.setFindTagPressed(true);
                    }else {
                        tag.setIgnoreFindPhone(false);
                        tag.setFindTagPressed(false);
                    }
                    
                    tag.setLinkLossRead(false);
                    tag.setTagIndex(null);

                    //set threshold
                    int strength = cursor.getInt(cursor.getColumnIndex("proximity"));
                    // Maps the stored proximity setting to an RSSI threshold: off gives 0, and
                    // far, middle and near give their LeConstant RSSI values; any other stored
                    // number leaves the threshold as TagData had it after construction.
                    switch(strength) {
                        case LeConstant.PROXIMITY_OFF:
                            tag.setRssiThreshold(0);
                            break;
                        case LeConstant.PROXIMITY_FAR:
                            tag.setRssiThreshold(LeConstant.RSSI_FAR);
                            break;
                        case LeConstant.PROXIMITY_MIDDLE:
                            tag.setRssiThreshold(LeConstant.RSSI_MIDDLE);
                            break;
                        case LeConstant.PROXIMITY_NEAR:
                            tag.setRssiThreshold(LeConstant.RSSI_NEAR);
                            break;
                        default:
                            break;
                    }//end switch

                    tagList.add(tag);
                    cursor.moveToNext();
                }//end while
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return tagList;
    }
}
