/*
 * Stores and loads tag records in the "tags_table" SQLite table, using each tag's address string
 * as the key. A single shared adapter comes from getDeviceDbAdapter and must be opened with a
 * Context before any query, because every method uses the database handle that open sets. addTag
 * asks tagAlreadyExist and then either updates the matching row or inserts a new one. getAllTag
 * rebuilds TagData objects from every row and resets their runtime state to fixed starting values.
 * close drops the shared instance, so the next getDeviceDbAdapter call builds a fresh adapter that
 * must be opened again.
 */
package com.welvadex.vbsmarttag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

// DeviceDbAdapter allows user to add, delete, edit the tag in the database.
public class DeviceDbAdapter {
	private final String TAG = "DeviceDbAdapter";
	
	/**
	 * Set only by open, so it is null until then and any query before open throws a
	 * NullPointerException.
	 */
	private SQLiteDatabase database;
	/**
	 * Shared instance handed out by getDeviceDbAdapter and cleared again by close.
	 */
	private static DeviceDbAdapter adapterInstance;
	/**
	 * Created on the first open and reused by later open calls on the same adapter.
	 */
	private SQLiteHelper dbHelper;
	/**
	 * Columns requested by every query; getAllTag looks each one up by name with getColumnIndex,
	 * so their order here does not affect reading.
	 */
	private String[] databaseRow = new String[] {"id", "name", "device_id", "address", "latitude"
            , "longitude","marker_latitude", "marker_longitude", "incoming_call", "proximity", "volume"
            , "map_location", "tag_symbol", "custom_symbol", "buzzer", "map_load", "ringtone_uri", "timestamp"};

	/**
	 * Synchronized so that two threads calling at the same moment still receive one instance.
	 */
	public static synchronized DeviceDbAdapter getDeviceDbAdapter() {
		if(adapterInstance == null) {
			adapterInstance = new DeviceDbAdapter();
		}
		return adapterInstance;
	}

	/**
	 * Only the first call builds the helper; later calls reuse it and fetch the writable database
	 * again.
	 */
	public void open(Context context) throws SQLException {
		if(dbHelper == null)
			dbHelper = new SQLiteHelper(context);
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Closing the helper closes the database; because adapterInstance is cleared, the next
	 * getDeviceDbAdapter returns a new adapter whose database stays null until open is called on
	 * it.
	 */
	public void close() {
		dbHelper.close();
		adapterInstance = null;
	}

	/**
	 * Works as an upsert by address: a row with the same address is overwritten, otherwise a new
	 * row is added, and in both cases the in-memory object is then marked IN_DATABASE.
	 */
	public void addTag(TagData newTagData) throws Exception {
        if(tagAlreadyExist(newTagData)) {
		// if sensor already exist
			updateTag(newTagData);
		}
		else //if sensor not yet created, CreateSensor
			insertTag(newTagData);
		
		newTagData.setInDatabase(DeviceDataAttributes.IN_DATABASE);
	}
	
	/**
	 * Returns true when one or more rows share this address, so duplicates also count as existing;
	 * the cursor is closed on both branches before returning.
	 */
	public boolean tagAlreadyExist(TagData existTagData) {
		String where = "address = ?";
		String[] args = {existTagData.getAddress()};
		
		Cursor cursor = database.query("tags_table", databaseRow, where, args, null, null, null);
		
		if(cursor.getCount() > 0) {
        // if sensor already exist
    		Log.e(TAG, "sensor already exist");
			cursor.close();
			return true;
		}
		else {
            // new sensor
    		Log.e(TAG, "new sensor");
			cursor.close();
			return false;
		}
	}

	/**
	 * Rewrites every stored column except id and address for the matching rows; address serves
	 * only as the key, and when no row matches nothing is written.
	 */
	public void updateTag(TagData existTagData) {
	// Update values of sensor
		Log.e(TAG, "Update tag begin!");
		String where = "address = ?";
		String[] args = {existTagData.getAddress()};
	
		ContentValues values = new ContentValues();
		
		values.put("name", existTagData.getName());
		values.put("device_id", existTagData.getDeviceID());
		values.put("latitude", existTagData.getLatitude());
        values.put("longitude", existTagData.getLongitude());
        values.put("marker_latitude", existTagData.getMarkerLatitude());
        values.put("marker_longitude", existTagData.getMarkerLongitude());
		values.put("incoming_call", existTagData.getIncomingCall());
		values.put("proximity", existTagData.getProximity());
		values.put("volume", existTagData.getVolume());
		values.put("map_location", existTagData.getMapLocationSwitch());
        values.put("tag_symbol", existTagData.getTagSymbol());
        values.put("custom_symbol", existTagData.getCustomSymbol());
		values.put("buzzer", existTagData.getBuzzerIncluded());
        values.put("map_load", existTagData.getMapLoad());
        values.put("ringtone_uri", existTagData.getRingtoneUri());
		values.put("timestamp", existTagData.getTimeStamp());

		// All rows with this address are changed, so duplicate rows would all receive the same
		// values.
		database.update("tags_table", values, where, args);
		
		Log.e(TAG, "sensor updated!");
	}
	
	/**
	 * Unlike updateTag this also writes address, which later lookups depend on; id is not supplied
	 * here.
	 */
	private void insertTag(TagData tagData) { 
	// Create values of sensor

		ContentValues values = new ContentValues();
		values.put("name", tagData.getName());
		values.put("device_id", tagData.getDeviceID());
		values.put("address", tagData.getAddress());
		values.put("latitude", tagData.getLatitude());
		values.put("longitude", tagData.getLongitude());
        values.put("marker_latitude", tagData.getMarkerLatitude());
        values.put("marker_longitude", tagData.getMarkerLongitude());
		values.put("incoming_call", tagData.getIncomingCall());
		values.put("proximity", tagData.getProximity());
		values.put("volume", tagData.getVolume());
		values.put("map_location", tagData.getMapLocationSwitch());
        values.put("tag_symbol", tagData.getTagSymbol());
        values.put("custom_symbol", tagData.getCustomSymbol());
		values.put("buzzer", tagData.getBuzzerIncluded());
        values.put("map_load", tagData.getMapLoad());
        values.put("ringtone_uri", tagData.getRingtoneUri());
		values.put("timestamp", tagData.getTimeStamp());

		database.insert("tags_table", null, values);

		Log.e(TAG, "Sensor added!");
	}
	
	/**
	 * Removes every row with this address; when none matches the call changes nothing.
	 */
	public void deleteTag(TagData tagData) {
	// delete a sensor.
		String where = "address = ?";
		String[] args = {tagData.getAddress()};

		database.delete("tags_table", where, args);
		Log.e(TAG, "sensor has been removed from database!");
	}
	
	/**
	 * The name is joined straight into the SQL text, so it must be a plain table name; IF EXISTS
	 * keeps a missing table from raising an error.
	 */
	public void dropTable(String tableName) {
		database.execSQL("DROP TABLE IF EXISTS " + tableName);
	}
	
	/**
	 * Maps each row to one TagData and returns an empty list, never null, when the table has no
	 * rows.
	 */
	public ArrayList<TagData> getAllTag() {
	// Loads the previously saved tags from the database.

        ArrayList<TagData> tags = new ArrayList<TagData>();

		Cursor cursor = database.query("tags_table", databaseRow
                , null, null, null, null, null);

		// Both branches close the cursor; the finally block also closes it if mapping a row
		// throws.
		if (cursor.getCount() > 0) {
			try {
				cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    TagData tagData = new TagData();
                    tagData.setName(cursor.getString(cursor.getColumnIndex("name")));
                    tagData.setDeviceID(cursor.getString(cursor.getColumnIndex("device_id")));
                    tagData.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                    tagData.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                    tagData.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                    tagData.setMarkerLatitude(cursor.getDouble(cursor.getColumnIndex("marker_latitude")));
                    tagData.setMarkerLongitude(cursor.getDouble(cursor.getColumnIndex("marker_longitude")));
                    tagData.setIncomingCall(cursor.getInt(cursor.getColumnIndex("incoming_call")));
                    tagData.setProximity(cursor.getInt(cursor.getColumnIndex("proximity")));
                    tagData.setVolume(cursor.getInt(cursor.getColumnIndex("volume")));
                    tagData.setMapLocationSwitch(cursor.getInt(cursor.getColumnIndex("map_location")));
                    tagData.setTagSymbol(cursor.getInt(cursor.getColumnIndex("tag_symbol")));
                    tagData.setCustomSymbol(cursor.getString(cursor.getColumnIndex("custom_symbol")));
                    tagData.setMapLoad(cursor.getInt(cursor.getColumnIndex("map_load")));
                    tagData.setRingtoneUri(cursor.getString(cursor.getColumnIndex("ringtone_uri")));
                    tagData.setTimeStamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                    // These runtime fields are not stored in the table, so every loaded tag starts
                    // ready to connect, out of range, unscanned and with alarms off.
                    tagData.setConnectionState(DeviceDataAttributes.ConnectionState.PROXIMITY_DEVICE_READY);
                    tagData.setDeviceState(DeviceDataAttributes.DeviceState.DEVICE_READY_TO_CONNECT);
                    tagData.setInDatabase(DeviceDataAttributes.IN_DATABASE);
                    tagData.setInRangeFlag(DeviceDataAttributes.NOT_IN_RANGE);
                    tagData.setScanned(DeviceDataAttributes.TAG_NOT_SCANNED);
                    tagData.setRemoteFindTagStatus(DeviceDataAttributes.REMOTE_FIND_TAG_END);
                    tagData.setMapLocationCheck(0);
                    tagData.setLinkLossAlarm(DeviceDataAttributes.LINK_LOSS_ALARM_OFF);
                    tagData.setAlarmSwitch(false);
                    tagData.setEncrypted(false);
                    tagData.setCallAlarmFlag(DeviceDataAttributes.CALL_ALARM_OFF);
                    tagData.setIncomingCallAlarm(DeviceDataAttributes.INCOMING_CALL_ALARM_OFF);
                    tagData.setDeviceDiscoveryFlag(DeviceDataAttributes.DEVICE_DISCOVERY_ON);
                    tagData.setBuzzerIncluded(cursor.getInt(cursor.getColumnIndex("buzzer")));
                    tagData.setRssiLevel(0);

                    // A name containing "_A" sets both flags, for example "Key_A1" gives true and
                    // "Keys" gives false; a null name stored in the row makes indexOf throw.
                    if(tagData.getName().indexOf("_A") > -1) {
                        tagData.setIgnoreFindPhone(true);
                        tagData.setFindTagPressed(true);
                    }
                    else{
                        tagData.setIgnoreFindPhone(false);
                        tagData.setFindTagPressed(false);
                    }

                    tagData.setLinkLossRead(false);
                    tagData.setTagIndex(null);

                    // Proximity is read again to pick the RSSI threshold: OFF gives 0 and FAR,
                    // MIDDLE and NEAR give their matching RSSI constants, while any other stored
                    // value leaves the threshold as TagData already holds it.
                    int value = cursor.getInt(cursor.getColumnIndex("proximity"));
                    switch (value){
                        case DeviceDataAttributes.PROXIMITY_OFF:
                            tagData.setRssiThreshold(0);
                            break;
                        case DeviceDataAttributes.PROXIMITY_FAR:
                            tagData.setRssiThreshold(DeviceDataAttributes.RSSI_FAR);
                            break;
                        case DeviceDataAttributes.PROXIMITY_MIDDLE:
                            tagData.setRssiThreshold(DeviceDataAttributes.RSSI_MIDDLE);
                            break;
                        case DeviceDataAttributes.PROXIMITY_NEAR:
                            tagData.setRssiThreshold(DeviceDataAttributes.RSSI_NEAR);
                            break;
                    }

                    tags.add(tagData);

                    // Without this step isAfterLast never becomes true and the loop would not end.
                    cursor.moveToNext();
                }
			} finally {
				cursor.close();
			}
		} else {
			cursor.close();
		}
		
		return tags;
	}
}
