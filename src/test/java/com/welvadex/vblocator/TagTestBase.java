/*
 * Sets up the app, Android's services and simulated tags for each Robolectric test. resetApp runs
 * before every test: it clears the program's static singletons, grants permissions, turns
 * Bluetooth and the ringer on and opens the tag database. A test then stores tags, calls startApp
 * and drives each tag through the helpers. startApp has to come before any helper that reads
 * service, because gattServer and ringtone reach into the running DeviceBleService by reflection.
 * reportServiceAdded and pressTag both use the first service on the app's GATT server. Every
 * helper that drives the app ends by draining the main looper, so the app's posted callbacks have
 * run before the test asserts.
 */
package com.welvadex.vblocator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * Plays Android, the Bluetooth stack and the tags for the tests: the app starts as MainActivity,
 * which runs DeviceBleService, and each tag answers through Robolectric's Bluetooth shadows.
 */
public abstract class TagTestBase {

    /**
     * The default-ringtone settings URI, not a media file, stored as each tag's sound by storeTag;
     * it resolves through Settings.System.RINGTONE, which resetApp sets.
     */
    static final String RINGTONE = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();

    Application app;
    /**
     * Set only by startApp and null before it, so gattServer, ringtone and every helper built on
     * them need startApp first.
     */
    DeviceBleService service;
    BluetoothAdapter adapter;

    @Before
    public void resetApp() {
        // Singletons of the program outlive a test inside one sandbox.
        ReflectionHelpers.setStaticField(CoreService.class, "_coreService", null);
        ReflectionHelpers.setStaticField(DeviceDbAdapter.class, "dbHelper", null);
        ReflectionHelpers.setStaticField(MapLocation.class, "_mapLocation", null);
        // The vbsmarttag package has its own MapLocation with a separately named singleton field,
        // so it is cleared too.
        ReflectionHelpers.setStaticField(com.welvadex.vbsmarttag.MapLocation.class, "adapterInstance", null);

        app = RuntimeEnvironment.getApplication();
        // Granted up front so the app's permission checks pass; a test can take one back with
        // denyPermissions, as UtilitiesTest does.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is reported as switched on in every test.
        shadowOf(adapter).setEnabled(true);
        // A phone with a default ringtone and its ringer on; every sound plays for a minute. A
        // stopped Ringtone plays again through Android's fallback ringtone, as Robolectric has no
        // system ringtone player.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/1");
        ((AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // The second argument is the prepare delay: 0 makes players ready at once instead of after
        // simulated time passes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Comes after dbHelper was cleared above, so the database helper is built anew for this
        // test's application.
        DeviceDbAdapter.init(app);
    }

    /**
     * Writes a tag whose name fills both name arguments, with incoming-call alerts on, high beep
     * volume, the key symbol and RINGTONE; the other numeric fields are zero and the three flags
     * false.
     */
    static TagData storeTag(String name, String address, int proximity) {
        TagData tagData = new TagData(name, name, address, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false,
                LeConstant.INCOMING_CALL_ON, proximity, LeConstant.BEEP_VOLUME_HIGH, 0, LeConstant.SYMBOL_KEY, "", 0, RINGTONE, "");
        DeviceDbAdapter.addTag(tagData);
        return tagData;
    }

    /** Launches MainActivity as Android does, with DeviceBleService behind its bindService. */
    MainActivity startApp() {
        // setupService runs the service's onCreate. Its binder is then registered, so
        // MainActivity's bindService connects to this same instance and the tests can read its
        // fields.
        service = Robolectric.setupService(DeviceBleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceBleService.class),
                service.onBind(new Intent(app, DeviceBleService.class)));
        // setup takes the activity through create, start and resume. idle then runs the work they
        // posted, such as the bound-service connection callback.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The stack reports the GATT server's immediate alert service added. */
    void reportServiceAdded() {
        BluetoothGattServer server = gattServer();
        // Reports success for the first service the app put on its server, so the app must have
        // added one by then.
        shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getServices().get(0));
        idle();
    }

    BluetoothGattServer gattServer() {
        // Read by reflection, so renaming this private field breaks every helper built on it.
        return ReflectionHelpers.getField(service, "mBluetoothGattServer");
    }

    BluetoothDevice device(String address) {
        return adapter.getRemoteDevice(address);
    }

    /** The newest connection the app opened to the tag. */
    BluetoothGatt gatt(String address) {
        List<BluetoothGatt> gatts = shadowOf(device(address)).getBluetoothGatts();
        // Each connectGatt call the app makes adds one entry, so the last is the newest. This
        // throws if the app never connected to the address.
        return gatts.get(gatts.size() - 1);
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, java.util.UUID uuid, int properties, byte[] value) {
        // Permissions are 0. The value may be null for a characteristic that is only written.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * A plain tag connects: link loss (readable alert level), immediate alert and battery (90 %)
     * services are discovered.
     */
    void connectPlainTag(String address) {
        BluetoothGatt gatt = gatt(address);
        BluetoothGattService linkLoss = new BluetoothGattService(LeConstant.UUID_LINK_LOSS_SERVICE, 0);
        characteristic(linkLoss, LeConstant.UUID_ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {1});
        BluetoothGattService immediateAlert = new BluetoothGattService(LeConstant.UUID_IMMEDIATE_ALERT_SERVICE, 0);
        characteristic(immediateAlert, LeConstant.UUID_ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
        BluetoothGattService battery = new BluetoothGattService(LeConstant.UUID_BATTERY_SERVICE, 0);
        // 0x5A is 90, the battery percentage the tag reports.
        characteristic(battery, LeConstant.UUID_BATTERY, BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {0x5A});
        shadowOf(gatt).addDiscoverableService(linkLoss);
        shadowOf(gatt).addDiscoverableService(immediateAlert);
        shadowOf(gatt).addDiscoverableService(battery);
        // The services are queued before the connection is reported, so a discovery started from
        // the app's connection callback finds all three.
        shadowOf(gatt).notifyConnection(address);
        idle();
    }

    /** The tag reports an RSSI reading. */
    void rssi(String address, int... readings) {
        BluetoothGatt gatt = gatt(address);
        for (int reading : readings) {
            // Each reading goes straight to the app's GATT callback as a successful read, in the
            // given order. The looper is drained once after all of them.
            shadowOf(gatt).getGattCallback().onReadRemoteRssi(gatt, reading, BluetoothGatt.GATT_SUCCESS);
        }
        idle();
    }

    /** The tag presses its button: a write to the phone's immediate alert characteristic. */
    void pressTag(String address) {
        BluetoothGattServer server = gattServer();
        // Request id 1, not a prepared write, no response needed, offset 0, value 1, on the alert
        // level of the server's first service.
        shadowOf(server).notifyOnCharacteristicWriteRequest(device(address), 1,
                server.getServices().get(0).getCharacteristic(LeConstant.UUID_ALERT_LEVEL), false, false, 0, new byte[] {1});
        idle();
    }

    void phoneAt(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Stamped with the current wall clock and elapsed realtime, so this fix is newer than any
        // earlier one.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        // Moves the main looper's clock forward by that many seconds, running delayed tasks as
        // they fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The ringtone the service plays on the phone for the tag. */
    Ringtone ringtone(String address) {
        // Both the lookup method and the mRingtone field are private and reached by reflection.
        DeviceBleGatt tagGatt = ReflectionHelpers.callInstanceMethod(service, "getDeviceBleGattUsingAddress",
                ReflectionHelpers.ClassParameter.from(String.class, address));
        return ReflectionHelpers.getField(tagGatt, "mRingtone");
    }

    boolean ringing(String address) {
        // Throws instead of returning false when the tag has no connection object or no ringtone
        // yet.
        return ringtone(address).isPlaying();
    }

    /** The last value the app wrote to the tag. */
    byte[] written(String address) {
        // Only the newest connection's last write is seen; writes through earlier connections are
        // not.
        return shadowOf(gatt(address)).getLatestWrittenBytes();
    }

    static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    static boolean broadcast(String action) {
        // True if any broadcast sent during the test had this action; it says nothing of how many
        // there were or in what order.
        for (Intent intent : broadcasts()) {
            if (action.equals(intent.getAction()))
                return true;
        }
        return false;
    }
}
