/*
 * Creates and opens a SQLite database with a single table of tags. Each row holds a tag's name,
 * identifiers, positions and alert settings. Upgrading drops that table and creates it again, so
 * every stored tag is lost.
 */
package com.welvadex.vbsmarttag;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "tag_database";
	public static final int DATABASE_VERSION = 4;
	public static final String TAGS_TABLE = "tags_table";
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_DEVICE_ID = "device_id";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_MARKER_LATITUDE = "marker_latitude";
	public static final String KEY_MARKER_LONGITUDE = "marker_longitude";
	public static final String KEY_INCOMING_CALL = "incoming_call";
	public static final String KEY_PROXIMITY = "proximity";
	public static final String KEY_VOLUME = "volume";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_MAP_LOCATION = "map_location";
	public static final String KEY_TAG_SYMBOL = "tag_symbol";
	public static final String KEY_CUSTOM_SYMBOL = "custom_symbol";
	public static final String KEY_BUZZER = "buzzer";
	public static final String KEY_MAP_LOAD = "map_load";
	public static final String KEY_RINGTONE_URI = "ringtone_uri";
	
	private final String TAG = "SQLiteHelper";

	/**
	 * The literal column names match the KEY_ constants above, so queries built from those
	 * constants refer to these columns.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TAGS_TABLE
			+ "("
			+ "id integer primary key autoincrement, "
			+ "name text, "
			+ "device_id text, "
			+ "address text, "
			+ "latitude double, "
			+ "longitude double, "
			+ "marker_latitude double, "
			+ "marker_longitude double, "
			+ "incoming_call int, "
			+ "proximity int, "
			+ "volume int, "
			+ "map_location int, "
			+ "tag_symbol int, "
			+ "custom_symbol text, "
			+ "buzzer int, "
			+ "map_load int, "
			+ "ringtone_uri string, "
			+ "timestamp text);";

	public SQLiteHelper(Context context) {
		// Passing version 4 makes SQLiteOpenHelper call onCreate for a new file, or onUpgrade when
		// the file has a lower version.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.e(TAG, "SQLiteHelper(context)");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e(TAG, "onCreate(db)");
		db.execSQL(DATABASE_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e(TAG, "upgrading database from old version " + oldVersion + "to new version "
				+ newVersion + "");
		// For example, going from version 3 to 4 deletes all rows, and onCreate then recreates the
		// empty table with the current columns.
		db.execSQL("DROP TABLE IF EXISTS " + TAGS_TABLE);
		onCreate(db);
	}

}
