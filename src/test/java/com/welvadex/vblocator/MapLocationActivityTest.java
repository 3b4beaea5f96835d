/*
 * Exercises MapLocationActivity, opened by an intent whose TAG_LATITUDE, TAG_LONGITUDE,
 * TAG_ADDRESS and TAG_TIMESTAMP extras give the tag's stored position. The screen shows that
 * position as a marker, removes it on tap and sets a new one at the phone's fix. Each change is
 * sent to the service as a broadcast. The service applies it to the live tag from CoreService and
 * to the database. The last test sends ACTION_MAP_UPDATE_MARKER directly to check which payloads
 * the service accepts.
 */
package com.welvadex.vblocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.LocationClient;
import com.welvadex.vbsmarttag.MapLocationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Old map screen, opened by intent with its TAG_* extras, and the service's handling of the
 * marker it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class MapLocationActivityTest extends TagTestBase {

    static final String KEYS = "00:11:22:33:44:55";

    /**
     * The position is written to the database before startApp, so the service loads it with the
     * tag.
     */
    private TagData storeKeysAt(double latitude, double longitude, String time) {
        TagData keys = storeTag("Keys", KEYS, LeConstant.PROXIMITY_FAR);
        keys.setLatitude(latitude);
        keys.setLongitude(longitude);
        keys.setTimeStamp(time);
        DeviceDbAdapter.updateTag(keys);
        return keys;
    }

    /**
     * Walks every sent broadcast and keeps the last one with the action; null when none was sent.
     */
    private static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : broadcasts()) {
            if (action.equals(intent.getAction()))
                last = intent;
        }
        return last;
    }

    @Test
    public void storedPositionIsMarkedRemovedAndSetAgainThroughTheService() {
        storeKeysAt(51.5, -0.12, "3/4/2026 10:30");
        startApp();
        TagData tag = CoreService.getInstance().getTagFromList(KEYS);

        // The extras match the stored position, as a caller would pass them.
        Intent open = new Intent(app, MapLocationActivity.class).putExtra("TAG_LATITUDE", 51.5).putExtra("TAG_LONGITUDE", -0.12)
                .putExtra("TAG_ADDRESS", KEYS).putExtra("TAG_TIMESTAMP", "3/4/2026 10:30");
        ActivityController<MapLocationActivity> controller = Robolectric.buildActivity(MapLocationActivity.class, open).setup();
        MapLocationActivity map = controller.get();
        // The loading dialog is taken before idling; idling lets the map answer and dismiss it.
        Dialog loading = ShadowDialog.getLatestDialog();
        idle();
        assertFalse(loading.isShowing());
        assertTrue(broadcast(LeConstant.ACTION_MAP_LOADED));
        // Markers are child views of the map fragment's view, so the child count is the marker
        // count.
        ViewGroup markers = (ViewGroup) map.getFragmentManager().findFragmentById(R.id.map).getView();
        assertEquals(1, markers.getChildCount());
        assertEquals("Last location (3/4/2026 10:30)\nTap to remove the marker", ((TextView) markers.getChildAt(0)).getText().toString());
        View setMarker = map.findViewById(R.id.btn_set_marker);
        // The set-marker button is hidden while a marker is shown.
        assertEquals(View.GONE, setMarker.getVisibility());

        // Tapping the marker broadcasts ACTION_MAP_REMOVE_LAST_LOCATION with the address; the
        // service then zeroes the live tag and the stored row.
        markers.getChildAt(0).performClick();
        idle();
        assertEquals(0, markers.getChildCount());
        assertEquals(KEYS, lastBroadcast(LeConstant.ACTION_MAP_REMOVE_LAST_LOCATION).getStringExtra(LeConstant.EXTRA_DATA));
        assertEquals(0, tag.getLatitude(), 0);
        assertEquals(0, MapsActivityTest.stored(KEYS).getLongitude(), 0);

        // Covered and uncovered again, as by the notification shade: the location client follows
        // again and the removed marker stays removed.
        controller.pause().resume();
        idle();
        // Reads the private location client by reflection to check it reconnected after resume.
        assertTrue(((LocationClient) ReflectionHelpers.getField(map, "mLocationClient")).isConnected());
        assertEquals(0, markers.getChildCount());
        assertEquals(View.VISIBLE, setMarker.getVisibility());

        phoneAt(48.85, 2.35);
        setMarker.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, markers.getChildCount());
        // The marker payload is latitude, longitude and timestamp joined by "::".
        String[] payload = lastBroadcast(LeConstant.ACTION_MAP_UPDATE_MARKER).getStringExtra(LeConstant.EXTRA_ADDITIONAL_MORE_DATA).split("::");
        // Compared as text, so the coordinates must be sent in their plain double form.
        assertEquals("48.85 2.35", payload[0] + " " + payload[1]);
        String time = payload[2];
        assertFalse(time.isEmpty());
        TagData saved = MapsActivityTest.stored(KEYS);
        assertEquals(48.85, saved.getLatitude(), 0);
        assertEquals(2.35, saved.getLongitude(), 0);
        // The stored timestamp is exactly the one the screen sent.
        assertEquals(time, saved.getTimeStamp());
        assertEquals(2.35, tag.getLongitude(), 0);
    }

    @Test
    public void setMarkerWithoutAFixSetsNothing() {
        // Zero coordinates and an empty timestamp give the screen no marker to show.
        storeKeysAt(0, 0, "");
        startApp();
        Intent open = new Intent(app, MapLocationActivity.class).putExtra("TAG_ADDRESS", KEYS);
        MapLocationActivity map = Robolectric.buildActivity(MapLocationActivity.class, open).setup().get();
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();

        map.findViewById(R.id.btn_set_marker).performClick();
        // Without a phone fix no confirmation dialog opens and nothing is broadcast.
        assertSame(loading, ShadowDialog.getLatestDialog());
        assertNull(lastBroadcast(LeConstant.ACTION_MAP_UPDATE_MARKER));
    }

    @Test
    public void serviceStoresOnlyWellFormedMarkersOfTheAddressedTag() {
        storeKeysAt(51.5, -0.12, "t0");
        storeTag("Bag", "00:11:22:33:44:66", LeConstant.PROXIMITY_FAR);
        startApp();
        TagData tag = CoreService.getInstance().getTagFromList(KEYS);

        // Rejected payloads: null, empty, only two parts, a non-numeric latitude, a non-numeric
        // longitude. After each, the tag keeps its stored values.
        for (String payload : new String[] {null, "", "48.85::2.35", "north::2.35::t1", "48.85::east::t1"}) {
            DeviceUtilities.broadcastUpdate(app, LeConstant.ACTION_MAP_UPDATE_MARKER, KEYS, 0, payload);
            idle();
            assertEquals(payload, 51.5, tag.getLatitude(), 0);
            assertEquals(payload, -0.12, tag.getLongitude(), 0);
            assertEquals(payload, "t0", tag.getTimeStamp());
        }

        // Three well-formed parts, the longitude negative, are accepted.
        DeviceUtilities.broadcastUpdate(app, LeConstant.ACTION_MAP_UPDATE_MARKER, KEYS, 0, "48.85::-2.35::5/6/2026 7:08");
        idle();
        assertEquals(-2.35, tag.getLongitude(), 0);
        TagData saved = MapsActivityTest.stored(KEYS);
        assertEquals(48.85, saved.getLatitude(), 0);
        assertEquals(-2.35, saved.getLongitude(), 0);
        assertEquals("5/6/2026 7:08", saved.getTimeStamp());
        // The update is addressed to KEYS only; the other stored tag keeps a zero latitude.
        assertEquals(0, MapsActivityTest.stored("00:11:22:33:44:66").getLatitude(), 0);
    }
}
