/*
 * Follows the app from launch to a ready tag through MainActivity, DeviceBleService and
 * CoreService. At start the stored tags are listed and a GATT server opens. Connections begin only
 * once the server's service is reported added, which broadcasts a connect-all. Adding a tag runs a
 * scan while connections are locked, then offers the new named devices found. A plain tag becomes
 * ready after reading its link-loss level. An encrypted tag gets its password written and becomes
 * ready on its first notification. A link that finishes no discovery is closed after a timeout.
 */
package com.welvadex.vblocator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Start, add a tag, connect and get ready, through MainActivity and DeviceBleService.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TagTestBase {

    static final String KEYS = "00:11:22:33:44:55";

    @Test
    public void startListsStoredTagsAndConnectsThemOnceTheServerServiceIsAdded() {
        // Stored as "Keys", so the row shows the key symbol, and "Not connected" until a link is
        // attempted.
        storeTag("Keys", KEYS, LeConstant.PROXIMITY_FAR);
        MainActivity activity = startApp();

        ListView list = activity.findViewById(R.id.tag_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Keys", ((TextView) list.getChildAt(0).findViewById(R.id.txt_tag_name)).getText().toString());
        assertEquals("Not connected", ((TextView) list.getChildAt(0).findViewById(R.id.txt_tag_state)).getText().toString());
        assertEquals(R.mipmap.key_symbol, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.img_tag_symbol)).getDrawable()).getCreatedFromResId());
        assertNotNull(gattServer());
        // Before the server service is added, no GATT client exists for the tag.
        assertTrue(shadowOf(device(KEYS)).getBluetoothGatts().isEmpty());

        reportServiceAdded();

        // reportServiceAdded triggers the connect-all broadcast and exactly one connectGatt for
        // the stored tag.
        assertTrue(broadcast(LeConstant.ACTION_GATT_CONNECT_ALL_TAG));
        assertEquals(LeConstant.ConnectionState.PROXIMITY_DEVICE_CONNECTING, CoreService.getInstance().getTagFromList(KEYS).getConnectionState());
        assertEquals(1, shadowOf(device(KEYS)).getBluetoothGatts().size());

        // The monitor scans for the tag, keeping the phone awake until the scan ends.
        idleFor(1);
        // The most recent wake lock is the scan's: held one second in, released two seconds later.
        PowerManager.WakeLock scanLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(scanLock.isHeld());
        idleFor(2);
        assertFalse(scanLock.isHeld());
    }

    @Test
    public void addTagOffersNewNamedTagsWhileTheServiceIsLockedAndStoresTheChosenOne() {
        storeTag("Keys", KEYS, LeConstant.PROXIMITY_FAR);
        MainActivity activity = startApp();
        reportServiceAdded();

        activity.findViewById(R.id.btn_add_tag).performClick();
        // The add button locks connecting while the scan runs.
        assertTrue(service.isConnectLocked());
        BluetoothDevice found = device("AA:BB:CC:DD:EE:01");
        shadowOf(found).setName("VB_B0001");
        shadowOf(device(KEYS)).setName("Keys");
        // Each registered scan callback sees three devices: a new one with a name, the
        // already-stored tag, and a new one without a name; only the first should be offered.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(found, -50, new byte[0]);
            callback.onLeScan(device(KEYS), -50, new byte[0]);
            callback.onLeScan(device("AA:BB:CC:DD:EE:02"), -50, new byte[0]);
        }
        // The scan window passes before the picker dialog appears.
        idleFor(2);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"VB_B0001"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(0);
        idle();

        // Choosing a device releases the lock, stores it, lists it and starts connecting to it.
        assertFalse(service.isConnectLocked());
        assertEquals(2, DeviceDbAdapter.getAllTag().size());
        TagData tag = CoreService.getInstance().getTagFromList("AA:BB:CC:DD:EE:01");
        assertEquals("VB_B0001", tag.getDeviceID());
        // A newly added tag is stored without a buzzer.
        assertEquals(LeConstant.BUZZER_NOT_INCLUDED, tag.getBuzzerIncluded());
        assertEquals(2, ((ListView) activity.findViewById(R.id.tag_list)).getAdapter().getCount());
        assertEquals(LeConstant.ConnectionState.PROXIMITY_DEVICE_CONNECTING, tag.getConnectionState());
        assertEquals(1, shadowOf(found).getBluetoothGatts().size());
    }

    @Test
    public void plainTagReadsLinkLossLevelThenIsReady() {
        storeTag("Keys", KEYS, LeConstant.PROXIMITY_FAR);
        MainActivity activity = startApp();
        reportServiceAdded();

        connectPlainTag(KEYS);

        TagData tag = CoreService.getInstance().getTagFromList(KEYS);
        // The link-loss level read is what moves a plain tag to ready.
        assertTrue(broadcast(LeConstant.ACTION_GATT_READY));
        assertEquals(LeConstant.DeviceState.DEVICE_READY_TO_USE, tag.getDeviceState());
        assertTrue(tag.getLinkLossRead());
        ListView list = activity.findViewById(R.id.tag_list);
        assertEquals("Ready", ((TextView) list.getChildAt(0).findViewById(R.id.txt_tag_state)).getText().toString());

        // The battery level, 90, is only known after 32 seconds.
        idleFor(32);
        assertEquals(90, tag.getBatteryLevel());
    }

    @Test
    public void encryptedTagGetsItsPasswordAndIsReadyOnItsFirstNotification() {
        // The name supplies the password: the digits after "VB_", here "1234", are what gets
        // written.
        storeTag("VB_1234", KEYS, LeConstant.PROXIMITY_FAR);
        MainActivity activity = startApp();
        reportServiceAdded();
        BluetoothGatt gatt = gatt(KEYS);
        BluetoothGattService encrypt = new BluetoothGattService(LeConstant.UUID_ENCRYPT_SERVICE, 0);
        BluetoothGattCharacteristic notify = characteristic(encrypt, LeConstant.UUID_NOTIFY_ENCRYPT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        notify.addDescriptor(new android.bluetooth.BluetoothGattDescriptor(java.util.UUID.fromString(LeConstant.CLIENT_CHARACTERISTIC_CONFIG), 0));
        characteristic(encrypt, LeConstant.UUID_WRITE_ENCRYPT, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).notifyConnection(KEYS);
        // The stack reports discovery after the connection is up.
        shadowOf(gatt).addDiscoverableService(encrypt);
        gatt.discoverServices();
        idle();

        TagData tag = CoreService.getInstance().getTagFromList(KEYS);
        assertTrue(tag.getEncrypted());
        // written() gives the last value written to the tag; decoded, it equals the bytes of
        // "1234".
        assertArrayEquals("1234".getBytes(), DeviceUtilities.decodeSecurityData(written(KEYS)));
        // Writing the password is not enough; ready waits for the tag to notify.
        assertFalse(broadcast(LeConstant.ACTION_GATT_READY));

        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idle();
        assertEquals(LeConstant.DeviceState.DEVICE_READY_TO_USE, tag.getDeviceState());

        // Find my tag sends the encrypted frame of the tag's volume.
        ((ListView) activity.findViewById(R.id.tag_list)).getChildAt(0).findViewById(R.id.btn_find_tag).performClick();
        assertArrayEquals(LeConstant.ENCRYPTED_HIGH_ALERT, DeviceUtilities.decodeSecurityData(written(KEYS)));
    }

    @Test
    public void linkNotReadyInTime() {
        storeTag("Keys", KEYS, LeConstant.PROXIMITY_FAR);
        startApp();
        reportServiceAdded();
        BluetoothGatt gatt = gatt(KEYS);
        shadowOf(gatt).notifyConnection(KEYS);

        // Connected but with no discovery finished: the link is still open at 20 seconds and
        // closed by 22, leaving the tag disconnected.
        idleFor(20);
        assertFalse(shadowOf(gatt).isClosed());
        idleFor(2);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(LeConstant.ConnectionState.PROXIMITY_DEVICE_DISCONNECTED, CoreService.getInstance().getTagFromList(KEYS).getConnectionState());

        // The stack reports the discovery failed after the link was shut down: no retry on it.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
    }
}
