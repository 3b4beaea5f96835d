/*
 * Checks MapLocation's handling of location updates under each set of location permissions. It
 * also checks the security encoding: a seeded round trip, and a hand-built frame decoded by both
 * the vblocator and vbsmarttag copies of DeviceUtilities. The four-byte integer conversion is
 * checked in both copies too.
 */
package com.welvadex.vblocator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

/**
 * Device location (vblocator MapLocation) and security encoding.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest extends TagTestBase {

    /** A fix two seconds after the last: updates were asked for at most once a second. */
    private void fix(double latitude, double longitude) {
        idleFor(2);
        phoneAt(latitude, longitude);
    }

    @Test
    public void requestLocationFollowsTheLatestFixOnlyWithALocationPermission() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        MapLocation both = new MapLocation(app);
        both.requestLocation();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapLocation coarse = new MapLocation(app);
        coarse.requestLocation();
        // The count is taken after both requestLocation calls, the second made with fine location
        // denied.
        assertEquals(2, shadowOf(manager).getLocationUpdateListeners().size());

        fix(48.85, 2.35);
        fix(40.5, -3.5);
        // Each instance holds the latest fix (40.5, -3.5), not the first one, including the
        // instance made without fine permission.
        assertEquals(40.5, both.getLocation().getLatitude(), 0);
        assertEquals(-3.5, coarse.getLocation().getLongitude(), 0);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MapLocation none = new MapLocation(app);
        none.requestLocation();
        fix(41.5, 2.5);
        // With no location permission left, the third instance adds no listener, so the count
        // stays at two and its location stays null after the fix.
        assertEquals(2, shadowOf(manager).getLocationUpdateListeners().size());
        assertNull(none.getLocation());
    }

    @Test
    public void securityDataDecodesToItsInput() {
        // The encoding draws a random table offset each time.
        Random random = new Random(18);
        byte[] input = new byte[4];
        for (int i = 0; i < 200; i++) {
            random.nextBytes(input);
            assertArrayEquals(input, DeviceUtilities.decodeSecurityData(DeviceUtilities.encodeSecurityData(input)));
        }
    }

    /**
     * A frame whose hidden table offset is 61: the table is read at 61, 62 and 63, then from the
     * start again at 3, as the encoder does.
     */
    @Test
    public void securityFramesNearTheEndOfTheTableDecodeInBothVersions() {
        byte[] input = {0x7d, 'A', 'U', '2'};
        int[] offsets = {61, 62, 63, 3};
        int hidden = 61;
        byte[] frame = new byte[8];
        for (int i = 0; i < 8; i++) {
            int key = LeConstant.SECURITY_TABLE[offsets[i / 2]];
            // Even frames carry the high nibble of the byte XOR its key, odd frames the low
            // nibble. The mask below keeps four bits, so sign extension from a negative byte does
            // no harm.
            int nibble = i % 2 == 0 ? (input[i / 2] ^ key) >> 4 : input[i / 2] ^ key;
            // The six bits of the hidden offset go into bit 0x40 of frames 0 to 5, most
            // significant first. 61 is 111101, so frame 4 alone among them lacks it; frames 6 and
            // 7 carry none.
            boolean bit = i < 6 && (hidden & (0x20 >> i)) != 0;
            frame[i] = (byte) ((nibble & 0x0f) | (bit ? 0x40 : 0));
        }
        assertArrayEquals(input, DeviceUtilities.decodeSecurityData(frame));
        assertArrayEquals(input, com.welvadex.vbsmarttag.DeviceUtilities.decodeSecurityData(frame));
    }

    @Test
    public void fourBytesConvertToTheirBigEndianIntInBothVersions() {
        byte[] bytes = {0, 1, 2, (byte) 0xff};
        // Read big-endian, 0, 1, 2, 0xff is 65536 + 512 + 255 = 66303. This holds only if 0xff
        // counts as 255, not -1.
        assertEquals(0x000102ff, DeviceUtilities.convertByteToInt(bytes));
        assertEquals(0x000102ff, com.welvadex.vbsmarttag.DeviceUtilities.convertByteToInt(bytes));
    }
}
