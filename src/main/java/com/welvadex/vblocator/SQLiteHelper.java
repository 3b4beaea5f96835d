/*
 * Creates and versions a single SQLite table of tags, whose columns hold each tag's name, device
 * id and address, several latitude/longitude pairs with enable flags, alarm and display settings,
 * a ringtone URI and a timestamp. SQLiteOpenHelper calls onCreate when the database is first
 * opened and does not yet exist, and onUpgrade when the stored version is lower than
 * DATABASE_VERSION.
 */
package com.welvadex.vblocator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {

    private final String TAG = SQLiteHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "tag_database";
    public static final String TAGS_TABLE ="tags_table";

    public static final String KEY_ID ="id";

    public static final String KEY_NAME ="name";
    public static final String KEY_DEVICE_ID ="device_id";
    public static final String KEY_ADDRESS ="address";
    public static final String KEY_LATITUDE ="latitude";
    public static final String KEY_LONGITUDE ="longitude";
    public static final String KEY_MARKER_LATITUDE ="marker_latitude";
    public static final String KEY_MARKER_LONGITUDE="marker_longitude";
    /**
     * Home, office and other pairs declare longitude before latitude, the reverse of the pairs
     * above, so any read by column index must follow this order.
     */
    public static final String KEY_HOME_LONGITUDE ="home_longitude";
    public static final String KEY_HOME_LATITUDE ="home_latitude";
    public static final String KEY_OFFICE_LONGITUDE ="office_longitude";
    public static final String KEY_OFFICE_LATITUDE ="office_latitude";
    public static final String KEY_OTHER_LONGITUDE ="other_longitude";
    public static final String KEY_OTHER_LATITUDE ="other_latitude";

    public static final String KEY_HOME_ENABLE ="home_enable";
    public static final String KEY_OFFICE_ENABLE ="office_enable";

    public static final String KEY_OTHER_ENABLE ="other_enable";

    public static final String KEY_INCOMING_CALL ="incoming_call";
    public static final String KEY_PROXIMITY ="proximity";
    public static final String KEY_VOLUME ="volume";
    public static final String KEY_MAP_LOCATION ="map_location";

    public static final String KEY_TAG_SYMBOL ="tag_symbol";
    public static final String KEY_CUSTOM_SYMBOL ="custom_symbol";

    public static final String KEY_BUZZER ="buzzer";

    public static final String KEY_MAP_LOAD ="map_load";
    public static final String KEY_RINGTONE_URI ="ringtone_uri";

    public static final String KEY_TIMESTAMP ="timestamp";

    /**
     * Raising this number makes an existing database run onUpgrade on its next open; going below
     * the stored version makes SQLiteOpenHelper's default onDowngrade throw.
     */
    public static final int DATABASE_VERSION = 6;

    /**
     * The id column autoincrements, so deleted ids are not reused. Declared types follow SQLite
     * affinity rules: double gives REAL, int gives INTEGER, and string matches no keyword and
     * gives NUMERIC.
     */
    private static final String DATABASE_CREATE = "create table "+TAGS_TABLE +"("+ KEY_ID + " integer primary key autoincrement, " + KEY_NAME + " text, "+KEY_DEVICE_ID+" text, "+KEY_ADDRESS+
            " text, "+KEY_LATITUDE+
            " double, "+KEY_LONGITUDE+
            " double, "+KEY_MARKER_LATITUDE+
            " double, "+KEY_MARKER_LONGITUDE+
            " double, "+KEY_HOME_LONGITUDE+
            " double, "+KEY_HOME_LATITUDE+
            " double, "+KEY_OFFICE_LONGITUDE+
            " double, "+KEY_OFFICE_LATITUDE+
            " double, "+KEY_OTHER_LONGITUDE+
            " double, "+KEY_OTHER_LATITUDE+
            " double, "+KEY_HOME_ENABLE+" int, "+KEY_OFFICE_ENABLE+" int, "
            +KEY_OTHER_ENABLE+" int, "+KEY_INCOMING_CALL+" int, "+KEY_PROXIMITY+" int, "
            +KEY_VOLUME+" int, "+KEY_MAP_LOCATION+" int, "+KEY_TAG_SYMBOL+" int, "
            +KEY_CUSTOM_SYMBOL+" text, "+KEY_BUZZER+" int, "+KEY_MAP_LOAD+" int, "
            +KEY_RINGTONE_URI+" string, "
            +KEY_TIMESTAMP  +" text"+");";

    public SQLiteHelper(Context context)
    {
        super(context, DATABASE_NAME,null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Every upgrade drops the table and rebuilds it empty whatever oldVersion was, so going
        // from version 5 to 6 loses all stored tags.
        db.execSQL("DROP TABLE IF EXISTS " + TAGS_TABLE);
        onCreate(db);
    }
}
