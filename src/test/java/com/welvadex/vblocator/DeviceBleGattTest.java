package com.welvadex.vblocator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of DeviceBleGatt driven by the RSSI readings of a connected, ready tag: the range decision,
 * the link-loss disconnect and the end of a proximity alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBleGattTest extends TagTestBase {

    static final String KEYS = "00:11:22:33:44:55";

    /** Proximity far gives a threshold of -85. */
    private TagData readyTag() {
        storeTag("Keys", KEYS, LeConstant.PROXIMITY_FAR);
        startApp();
        reportServiceAdded();
        connectPlainTag(KEYS);
        return CoreService.getInstance().getTagFromList(KEYS);
    }

    private void alarmOn() {
        rssi(KEYS, -60, -90, -91, -92, -93, -94);
        assertTrue(broadcast(LeConstant.ACTION_GATT_PROXIMITY_ALARM_ON));
    }

    @Test
    public void rangeDecisionTakesASteadyFallButNotHoveringUnderTheThreshold() {
        readyTag().setRssiThreshold(-80);
        // A first reading under the threshold is no removal yet.
        rssi(KEYS, -89);
        assertFalse(broadcast(LeConstant.ACTION_GATT_PROXIMITY_ALARM_ON));
        rssi(KEYS, -60, -89, -84, -85, -86, -87);
        assertFalse(broadcast(LeConstant.ACTION_GATT_PROXIMITY_ALARM_ON));
        // Four of five readings under the threshold are not enough.
        rssi(KEYS, -60, -89, -90, -91, -92);
        assertFalse(broadcast(LeConstant.ACTION_GATT_PROXIMITY_ALARM_ON));
        rssi(KEYS, -93);
        assertTrue(broadcast(LeConstant.ACTION_GATT_PROXIMITY_ALARM_ON));
    }

    @Test
    public void unchangedWeakSignalDropsTheLink() {
        TagData tag = readyTag();
        rssi(KEYS, -65, -65, -65, -65, -65, -65);
        // A change restarts the count.
        rssi(KEYS, -75, -75, -75, -75, -76, -76, -76, -76, -76);
        assertEquals(LeConstant.ConnectionState.PROXIMITY_DEVICE_CONNECTED, tag.getConnectionState());
        rssi(KEYS, -76);
        assertEquals(LeConstant.ConnectionState.PROXIMITY_DEVICE_DISCONNECTED, tag.getConnectionState());
    }

    @Test
    public void alarmEndsAfterFifteenReadingsThatAreNoLongerARemoval() {
        readyTag();
        alarmOn();
        // -86/-88 stay under -85 but swing, which the range decision does not take as a removal.
        for (int i = 0; i < 7; i++)
            rssi(KEYS, -86, -88);
        assertTrue(ringing(KEYS));
        assertFalse(broadcast(LeConstant.ACTION_GATT_PROXIMITY_ALARM_OFF));
        rssi(KEYS, -86);
        assertTrue(broadcast(LeConstant.ACTION_GATT_PROXIMITY_ALARM_OFF));
        assertFalse(ringing(KEYS));
        assertArrayEquals(LeConstant.NO_ALERT, written(KEYS));
    }

    @Test
    public void readingAtTheThresholdKeepsTheAlarmAndOneAboveEndsIt() {
        readyTag();
        alarmOn();
        rssi(KEYS, -85);
        assertTrue(ringing(KEYS));
        rssi(KEYS, -84);
        assertTrue(broadcast(LeConstant.ACTION_GATT_PROXIMITY_ALARM_OFF));
        assertFalse(ringing(KEYS));
    }
}
