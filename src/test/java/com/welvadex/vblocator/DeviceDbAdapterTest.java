/*
 * Checks that DeviceDbAdapter stores and returns every persisted TagData field unchanged through
 * add, update, listing and delete. It also checks that getAllTag derives an RSSI threshold from
 * the stored proximity and two flags from the name, and that a TagData written to a Parcel reads
 * back the same. Tags go in through TagTestBase's storeTag or DeviceDbAdapter directly. kept()
 * collects the persisted getters into one ordered list, so a single assertEquals compares every
 * field.
 */
package com.welvadex.vblocator;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Tag database, the rules getAllTag applies, and TagData's parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDbAdapterTest extends TagTestBase {

    /**
     * Shared by first() and second(), so updating with second() rewrites the row that first()
     * added.
     */
    static final String KEYS = "00:11:22:33:44:55";

    /** The fields the database and the parcel keep, in one comparable list. */
    private static List<Object> kept(TagData t) {
        // The buzzer flag is left out of this list, so the round-trip test asserts it on its own.
        return Arrays.<Object>asList(t.getName(), t.getDeviceID(), t.getAddress(), t.getLongitude(), t.getLatitude(),
                t.getMarkerLongitude(), t.getMarkerLatitude(), t.getHomeLongitude(), t.getHomeLatitude(),
                t.getOfficeLongitude(), t.getOfficeLatitude(), t.getOtherLongitude(), t.getOtherLatitude(),
                t.isHomeGeoEnable(), t.isOfficeGeoEnable(), t.isOtherGeoEnable(), t.getIncomingCall(), t.getProximity(),
                t.getVolume(), t.getMapLocationSwitch(), t.getTagSymbol(), t.getCustomSymbol(), t.getMapLoad(),
                t.getRingtoneUri(), t.getTimeStamp());
    }

    // Every value differs from the others, so a field stored in another's column shows.
    private static TagData first() {
        return new TagData("Keys", "dev1", KEYS, 1.5, 2.5, 3.5, 4.5, 5.5, 6.5, 7.5, 8.5, 9.5, 10.5, true, false, true,
                1, 2, 3, 4, 5, "symbol1", 6, "content://ringtone/1", "1/2/2026 3:04");
    }

    /**
     * Same address as first() but negative coordinates, flipped booleans and other numbers, so
     * every kept field changes on update.
     */
    private static TagData second() {
        return new TagData("Wallet", "dev2", KEYS, -1.25, -2.25, -3.25, -4.25, -5.25, -6.25, -7.25, -8.25, -9.25, -10.25,
                false, true, false, 11, 12, 13, 14, 15, "symbol2", 16, "content://ringtone/2", "5/6/2026 7:08");
    }

    @Test
    public void everyKeptFieldRoundTripsThroughAddUpdateListAndDelete() {
        // Stored first, so the tag under test lands at index 1; this checks that listing keeps
        // insertion order and that changes to KEYS leave this row alone.
        storeTag("Bag", "00:11:22:33:44:66", LeConstant.PROXIMITY_FAR);
        TagData keys = first();
        keys.setBuzzerIncluded(LeConstant.BUZZER_NOT_INCLUDED);
        DeviceDbAdapter.addTag(keys);
        List<TagData> tags = DeviceDbAdapter.getAllTag();
        assertEquals(2, tags.size());
        assertEquals(kept(keys), kept(tags.get(1)));
        assertEquals(LeConstant.BUZZER_NOT_INCLUDED, tags.get(1).getBuzzerIncluded());

        // second() is a new object carrying KEYS, so the row is matched by address, not by
        // instance.
        DeviceDbAdapter.updateTag(second());
        assertEquals(kept(second()), kept(DeviceDbAdapter.getAllTag().get(1)));

        // Adding a stored address again updates its row.
        DeviceDbAdapter.addTag(first());
        tags = DeviceDbAdapter.getAllTag();
        assertEquals(2, tags.size());
        assertEquals(kept(first()), kept(tags.get(1)));

        // A fresh first() deletes the row by address, leaving only "Bag", now at index 0.
        DeviceDbAdapter.deleteTag(first());
        tags = DeviceDbAdapter.getAllTag();
        assertEquals(1, tags.size());
        assertEquals("Bag", tags.get(0).getName());
    }

    @Test
    public void listedTagsGetTheirThresholdByProximityAndFlagsByName() {
        // Each name's index is also the proximity it is stored with; names containing "_A" should
        // come back with both flags set.
        String[] names = {"VB_A0", "VB_1", "Tag_A2", "VB_B3"};
        // Expected threshold per proximity: 0 for proximity 0, -85 for 1 and 2, -85 being the far
        // value, and -75 for 3.
        int[] thresholds = {0, -85, -85, -75};
        for (int proximity = 0; proximity < 4; proximity++) {
            // The final digit is the proximity, so the four addresses stay distinct.
            storeTag(names[proximity], "00:11:22:33:44:5" + proximity, proximity);
        }
        List<TagData> tags = DeviceDbAdapter.getAllTag();
        for (int i = 0; i < 4; i++) {
            TagData tag = tags.get(i);
            boolean aTag = names[i].contains("_A");
            // The name is the assertion message, so a failure names the row.
            assertEquals(names[i], thresholds[i], tag.getRssiThreshold());
            assertEquals(names[i], aTag, tag.getIgnoreFindPhone());
            assertEquals(names[i], aTag, tag.getFindTagPressed());
        }
    }

    @Test
    public void parcelKeepsTheStoredFields() {
        Parcel parcel = Parcel.obtain();
        first().writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        TagData copy = (TagData) TagData.CREATOR.createFromParcel(parcel);
        assertEquals(kept(first()), kept(copy));
        parcel.recycle();
    }
}
