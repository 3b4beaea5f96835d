/*
 * Drives the lost-location path. A ready tag has its map-location switch turned on and saved, then
 * loses its GATT link. After a delay the service records the phone's position and a timestamp on
 * the live tag and in the database, and turns the switch off. The timing checks show nothing
 * recorded three seconds after the drop and the position present six seconds later. That holds
 * when the fix arrives after the disconnect, and after Bluetooth is switched off and on.
 */
package com.welvadex.vblocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Lost location: a disconnected tag with the lost-location switch on gets the phone's position.
 */
@RunWith(RobolectricTestRunner.class)
public class LostLocationTest extends TagTestBase {

    static final String KEYS = "00:11:22:33:44:55";

    /** A ready tag with the lost-location switch on, as the control popup sets it (saved when the popup closes). */
    private TagData watchedTag() {
        // The switch is set on the live instance from CoreService and then persisted. The returned
        // object is the one the service keeps, so the tests read its fields directly.
        storeTag("Keys", KEYS, LeConstant.PROXIMITY_FAR);
        startApp();
        reportServiceAdded();
        connectPlainTag(KEYS);
        TagData tag = CoreService.getInstance().getTagFromList(KEYS);
        tag.setMapLocationSwitch(LeConstant.MAP_LOCATION_SWITCH_ON);
        DeviceDbAdapter.updateTag(tag);
        return tag;
    }

    @Test
    public void disconnectedTagGetsThePhonesLocationAndTheSwitchGoesOff() {
        TagData tag = watchedTag();
        // The fix exists before the disconnect here; the second test supplies it only afterwards.
        phoneAt(48.85, 2.35);

        shadowOf(gatt(KEYS)).notifyDisconnection(KEYS);
        idleFor(3);
        // Three seconds after the drop nothing is recorded yet; the remaining six seconds pass
        // before the check.
        assertEquals(0, tag.getLatitude(), 0);
        idleFor(6);

        TagData saved = MapsActivityTest.stored(KEYS);
        assertEquals(48.85, saved.getLatitude(), 0);
        assertEquals(2.35, saved.getLongitude(), 0);
        assertFalse(saved.getTimeStamp().isEmpty());
        assertEquals(LeConstant.MAP_LOCATION_SWITCH_OFF, saved.getMapLocationSwitch());
        assertEquals(48.85, tag.getLatitude(), 0);
        assertEquals(LeConstant.MAP_LOCATION_SWITCH_OFF, tag.getMapLocationSwitch());
    }

    @Test
    public void aFixThatComesOnlyAfterTheTaskStartedIsRecorded() {
        TagData tag = watchedTag();
        shadowOf(gatt(KEYS)).notifyDisconnection(KEYS);
        idleFor(2);
        // Two seconds into the wait the phone gets its first fix, which is still picked up when
        // the position is recorded.
        phoneAt(48.85, 2.35);
        idleFor(6);
        assertEquals(48.85, MapsActivityTest.stored(KEYS).getLatitude(), 0);
        assertEquals(2.35, tag.getLongitude(), 0);
    }

    @Test
    public void bluetoothTurnedOffAndOnKeepsOneMonitorAndItsSchedule() {
        TagData tag = watchedTag();
        phoneAt(48.85, 2.35);
        // Bluetooth off then on again, one second apart, before any disconnect.
        shadowOf(adapter).setEnabled(false);
        idleFor(1);
        shadowOf(adapter).setEnabled(true);
        idleFor(1);
        // The monitor opened a new GATT server, and the stack reports its service added.
        reportServiceAdded();

        shadowOf(gatt(KEYS)).notifyDisconnection(KEYS);
        idleFor(3);
        assertEquals(0, tag.getLatitude(), 0);
        idleFor(6);
        // After the restart the three-second-then-six-second timing is the same as without it.
        assertEquals(48.85, tag.getLatitude(), 0);
    }
}
