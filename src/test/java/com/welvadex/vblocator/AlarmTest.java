/*
 * Robolectric tests that store tags, start MainActivity and connect the tags through TagTestBase
 * helpers. They then drive RSSI readings, disconnects, phone location and call state, and check
 * the broadcasts sent, the alert level last written to the tag, and whether the phone rings. mark
 * writes a known byte, so that written() shows afterwards whether the app wrote anything since.
 * idleFor advances the clock, which fixes the timing of delayed alarms.
 */
package com.welvadex.vblocator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.UUID;

/**
 * Proximity alarm, link-loss alarm, geofence, incoming call.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends TagTestBase {

    static final String KEYS = "00:11:22:33:44:55";
    static final String BAG = "00:11:22:33:44:66";
    static final byte[] MARK = {9};

    /** Stored tags (proximity far, threshold -85) connected and ready. */
    private MainActivity ready(String... addresses) {
        // Names each tag after the last two characters of its address:
        // "00:11:22:33:44:55".substring(15) is "55", giving Tag55.
        for (String address : addresses)
            storeTag("Tag" + address.substring(15), address, LeConstant.PROXIMITY_FAR);
        // Tags are stored first, so that MainActivity loads them at startup.
        MainActivity activity = startApp();
        reportServiceAdded();
        for (String address : addresses)
            connectPlainTag(address);
        return activity;
    }

    static TagData tag(String address) {
        // Returns the live TagData that the app itself changes, not a copy from the database.
        return CoreService.getInstance().getTagFromList(address);
    }

    void disconnect(String address) {
        // Reports the link loss through the shadow GATT, then idles so the app handles it.
        shadowOf(gatt(address)).notifyDisconnection(address);
        idle();
    }

    /** Writes a marker through the stack, so that written() shows whether the app wrote since. */
    void mark(String address) {
        // Random UUIDs keep the marker clear of any service or characteristic the app knows.
        BluetoothGattService marker = new BluetoothGattService(UUID.randomUUID(), 0);
        shadowOf(gatt(address)).writeIncomingCharacteristic(
                characteristic(marker, UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, MARK));
    }

    ShadowTelephonyManager phone() {
        return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void proximityAlarmRingsAndAlertsTagUntilBackInRange() {
        ready(KEYS);
        // In range first, then five distinct falling readings under -85: removed.
        rssi(KEYS, -60, -90, -91, -92, -93, -94);
        assertTrue(broadcast(LeConstant.ACTION_GATT_PROXIMITY_ALARM_ON));
        // One tick lets the high alert write reach the tag.
        idleFor(1);
        assertArrayEquals(LeConstant.HIGH_ALERT, written(KEYS));
        // The ringtone starts with the next removed reading, once the alarm is armed.
        rssi(KEYS, -95);
        assertTrue(ringing(KEYS));

        rssi(KEYS, -60);
        assertTrue(broadcast(LeConstant.ACTION_GATT_PROXIMITY_ALARM_OFF));
        assertFalse(ringing(KEYS));
        assertArrayEquals(LeConstant.NO_ALERT, written(KEYS));
    }

    @Test
    public void linkLossRingsAFewTicksAfterDisconnect() {
        ready(KEYS);
        disconnect(KEYS);
        // Nothing rings two ticks after the disconnect, but it rings after the third, which pins
        // the link-loss delay between two and three ticks.
        idleFor(2);
        assertFalse(ringing(KEYS));
        idleFor(1);
        assertTrue(ringing(KEYS));
    }

    @Test
    public void linkLossWaitsWhileARingtoneIsPicked() {
        MainActivity activity = ready(KEYS);
        ListView list = activity.findViewById(R.id.tag_list);
        // Opens the control popup, whose ringtone button starts the picker for a result.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_select_ringtone).performClick();
        idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        disconnect(KEYS);
        // The tag is lost while the picker is open, and no alarm starts during five ticks.
        idleFor(5);
        assertFalse(ringing(KEYS));

        // Cancelling the picker releases the wait, and the link-loss alarm rings within three
        // ticks.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        idleFor(3);
        assertTrue(ringing(KEYS));
    }

    @Test
    public void zoneHoldsBackLinkLossButNotRemoteFindAndOutsideItRings() {
        ready(KEYS, BAG);
        // 0.00018 degrees of latitude is about 20 m north of the home point.
        phoneAt(52.00018, 4.0);
        // Home zone 20 m away, set and enabled as the map screen does it.
        for (String address : new String[] {KEYS, BAG}) {
            tag(address).setHomeLatitude(52.0);
            tag(address).setHomeLongitude(4.0);
            tag(address).setHomeGeoEnable(true);
        }
        // Sent the way the map screen does it, so the app recomputes each tag's geofence state.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(LeConstant.ACTION_MAP_UPDATE_GEOFENCE));
        idle();
        assertTrue(tag(KEYS).isIsInGeofence());

        // A tag press rings the phone even inside the zone, and a second press stops it.
        pressTag(KEYS);
        assertTrue(ringing(KEYS));
        pressTag(KEYS);
        assertFalse(ringing(KEYS));
        disconnect(BAG);
        idleFor(3);
        assertFalse(ringing(BAG));

        // 0.00036 degrees is about 40 m, outside the zone.
        phoneAt(52.00036, 4.0);
        assertFalse(tag(KEYS).isIsInGeofence());
        disconnect(KEYS);
        idleFor(3);
        assertTrue(ringing(KEYS));
    }

    @Test
    public void incomingCallBeepsTagEveryFiveSecondsAndHoldsBackTheRingtone() {
        ready(KEYS);
        phone().setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        // The buzzer task beeps on the first tick and every seventh; only the 5 s beep falls in (1 s, 5 s].
        idleFor(1);
        mark(KEYS);
        idleFor(4);
        assertArrayEquals(LeConstant.HIGH_ALERT, written(KEYS));
        mark(KEYS);
        idleFor(5);
        assertArrayEquals(LeConstant.HIGH_ALERT, written(KEYS));

        phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
        mark(KEYS);
        idleFor(10);
        // No write happened in ten ticks after the call ended, so the marker is still the last
        // value.
        assertArrayEquals(MARK, written(KEYS));

        // The tag is lost during a second call: no ringtone until the call ends.
        phone().setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        // The tag is lost while the phone is ringing for a call.
        disconnect(KEYS);
        idleFor(5);
        assertFalse(ringing(KEYS));
        phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
        idleFor(1);
        assertTrue(ringing(KEYS));
    }
}
