/*
 * Exercises MapsActivity, opened with a TAG_ADDRESS extra as the control popup does. A loading
 * dialog shows until the map answers or the tag's link drops. The stored position is drawn as a
 * marker that a tap removes. The set-marker button, after confirmation, places one at the phone's
 * fix. The home, office and other zone buttons take the phone's position, and their switches turn
 * each zone on. Changes reach the live tag from CoreService and the database through the service.
 * stored() is shared with the other map tests.
 */
package com.welvadex.vblocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Map screen, opened as the control popup opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest extends TagTestBase {

    static final String KEYS = "00:11:22:33:44:55";

    private MapsActivity openMap() {
        // Only created at first, so the loading dialog can be seen before the map answers; then it
        // is started, resumed and made visible.
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class,
                new Intent(app, MapsActivity.class).putExtra("TAG_ADDRESS", KEYS)).create();
        // The loading dialog shows until the map answers.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return controller.start().resume().visible().get();
    }

    /** The stand-in map shows each marker as a label inside the map fragment's view. */
    private static ViewGroup markers(MapsActivity map) {
        // Each marker is a child of the map fragment's view.
        return (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /**
     * Searches the database rows by address and returns null when none matches; a fresh read, so
     * it shows what was persisted rather than the live tag.
     */
    static TagData stored(String address) {
        for (TagData tag : DeviceDbAdapter.getAllTag()) {
            if (tag.getAddress().equals(address))
                return tag;
        }
        return null;
    }

    @Test
    public void storedPositionIsMarkedRemovedAndSetAgainAtThePhone() {
        TagData keys = storeTag("Keys", KEYS, LeConstant.PROXIMITY_FAR);
        keys.setLatitude(51.5);
        keys.setLongitude(-0.12);
        keys.setTimeStamp("3/4/2026 10:30");
        DeviceDbAdapter.updateTag(keys);
        startApp();
        TagData tag = CoreService.getInstance().getTagFromList(KEYS);

        MapsActivity map = openMap();
        Dialog loading = ShadowDialog.getLatestDialog();
        idle();
        assertFalse(loading.isShowing());
        assertEquals(1, markers(map).getChildCount());
        TextView marker = (TextView) markers(map).getChildAt(0);
        assertEquals("Last location (3/4/2026 10:30)\nTap to remove the marker", marker.getText().toString());
        // The set-marker button stays hidden while a marker exists.
        assertEquals(View.GONE, map.findViewById(R.id.btn_set_marker).getVisibility());

        marker.performClick();
        idle();
        assertEquals(0, markers(map).getChildCount());
        // Removing the marker zeroes both the live tag and the stored row.
        assertEquals(0, tag.getLatitude(), 0);
        assertEquals(0, stored(KEYS).getLongitude(), 0);

        phoneAt(48.85, 2.35);
        map.findViewById(R.id.btn_set_marker).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, markers(map).getChildCount());
        // The timestamp reaches the tag only through the service's ACTION_MAP_UPDATE_MARKER.
        String time = tag.getTimeStamp();
        // The new marker's label uses that same timestamp.
        assertEquals("Last location (" + time + ")\nTap to remove the marker", ((TextView) markers(map).getChildAt(0)).getText().toString());
        TagData saved = stored(KEYS);
        assertEquals(48.85, saved.getLatitude(), 0);
        assertEquals(2.35, saved.getLongitude(), 0);
        assertEquals(time, saved.getTimeStamp());
        assertEquals(48.85, tag.getLatitude(), 0);
    }

    @Test
    public void setMarkerWaitsForAFixAndADisconnectForTheMap() {
        storeTag("Keys", KEYS, LeConstant.PROXIMITY_FAR);
        startApp();
        // Not made visible, and the receiver is reached by reflection to deliver the disconnect
        // before the map answers.
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class,
                new Intent(app, MapsActivity.class).putExtra("TAG_ADDRESS", KEYS)).create().start().resume().get();
        // The tag's link drops before the map has answered.
        ((BroadcastReceiver) ReflectionHelpers.getField(map, "mMapReceiver")).onReceive(map,
                new Intent(LeConstant.ACTION_GATT_DISCONNECTED));
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The disconnect alone dismisses the loading dialog.
        assertFalse(loading.isShowing());

        // No fix yet: the button sets nothing.
        map.findViewById(R.id.btn_set_marker).performClick();
        assertSame(loading, ShadowDialog.getLatestDialog());
        // Nothing was stored, since no fix exists.
        assertEquals(0, stored(KEYS).getLatitude(), 0);
    }

    @Test
    public void zonesAreSetAtThePhoneAndTheirSwitchesKept() {
        storeTag("Keys", KEYS, LeConstant.PROXIMITY_FAR);
        startApp();
        TagData tag = CoreService.getInstance().getTagFromList(KEYS);
        phoneAt(48.85, 2.35);
        MapsActivity map = openMap();
        idle();

        Switch home = map.findViewById(R.id.home_switch);
        // A zone's switch is disabled until that zone's position has been set.
        assertFalse(home.isEnabled());
        map.findViewById(R.id.btn_set_home).performClick();
        assertTrue(home.isEnabled());
        assertFalse(home.isChecked());
        idle();
        // Set but still switched off, the home zone does not count the phone as inside.
        assertFalse(tag.isIsInGeofence());
        home.performClick();
        idle();
        // The service got the switched-on zone and finds the phone inside it.
        assertTrue(tag.isIsInGeofence());

        // Each pair is a set button then its switch, so office and other are set at the phone and
        // switched on.
        for (int[] zone : new int[][] {{R.id.btn_set_office, R.id.office_switch}, {R.id.btn_set_other, R.id.other_switch}}) {
            map.findViewById(zone[0]).performClick();
            map.findViewById(zone[1]).performClick();
        }
        idle();
        TagData saved = stored(KEYS);
        assertEquals(48.85, saved.getHomeLatitude(), 0);
        assertEquals(2.35, saved.getHomeLongitude(), 0);
        assertEquals(48.85, saved.getOfficeLatitude(), 0);
        assertEquals(2.35, saved.getOfficeLongitude(), 0);
        assertEquals(48.85, saved.getOtherLatitude(), 0);
        assertEquals(2.35, saved.getOtherLongitude(), 0);
        // All three zones keep the phone's position and their switches on in the database.
        assertTrue(saved.isHomeGeoEnable() && saved.isOfficeGeoEnable() && saved.isOtherGeoEnable());
    }
}
