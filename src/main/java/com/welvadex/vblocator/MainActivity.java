/*
 * Loads the stored tags into CoreService's shared list, which the row adapter displays directly.
 * It then starts and binds DeviceBleService, whose connection callback hands that list to the
 * service and starts its GATT server. A broadcast receiver turns service actions into service
 * calls or tag changes and redraws the list after each one. Row clicks open a QuickAction popup on
 * the chosen tag; dismissing it, or the ringtone picker's result, stores that tag. The add button
 * scans for unknown named devices and stores the one picked. mBleService stays null until
 * onServiceConnected runs.
 */
package com.welvadex.vblocator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Start screen: lists the stored tags, runs DeviceBleService and hands it the tags, opens the
 * QuickAction panels and adds new tags from an LE scan.
 */
public class MainActivity extends Activity {

    /**
     * Pictures by LeConstant symbol number; a custom symbol (0) shows as unknown.
     */
    private static final int[] SYMBOLS = {R.mipmap.unknown_symbol, R.mipmap.unknown_symbol, R.mipmap.key_symbol,
            R.mipmap.phone_symbol, R.mipmap.backpack_symbol, R.mipmap.male_symbol, R.mipmap.female_symbol,
            R.mipmap.purse_symbol, R.mipmap.pet_symbol};

    /**
     * The adapter, the receiver and the service all work on this singleton's tag list; changes
     * appear on screen only after notifyDataSetChanged.
     */
    private CoreService mCoreService = CoreService.getInstance();
    private DeviceBleService mBleService;
    private BluetoothAdapter mBluetoothAdapter;
    private ArrayAdapter<TagData> mTagAdapter;
    private QuickAction mQuickAction;
    /**
     * Tag of the most recently opened popup; the dismiss listener and onActivityResult both store
     * it.
     */
    private TagData mSelectedTag;
    /**
     * Runs the end of a scan on the main thread after SCAN_PERIOD.
     */
    private Handler mHandler = new Handler();

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = ((DeviceBleService.LocalBinder) service).getService();
            // The service gets its tag list and starts the GATT server only when initialize
            // succeeds.
            if (mBleService.initialize()) {
                mBleService.setTagList(mCoreService.getTagList());
                mBleService.initiateGattServer();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is read for an address, but the tag lookup may return null. Only the
            // branches that change a tag check for that.
            String address = intent.getStringExtra(LeConstant.EXTRA_DATA);
            TagData tagData = mCoreService.getTagFromList(address);

            if (LeConstant.ACTION_GATT_CONNECT_ALL_TAG.equals(action)) {
                // Passes each tag's position in the list as its index with the service.
                for (int i = 0; i < mCoreService.getTagList().size(); i++) {
                    mBleService.addTagToService(mCoreService.getTagList().get(i), i);
                }
            } else if (LeConstant.ACTION_GATT_CONNECT_TAG.equals(action)) {
                mBleService.connectTag(address);
            } else if (LeConstant.ACTION_GATT_READY.equals(action) && tagData != null) {
                tagData.setDeviceState(LeConstant.DeviceState.DEVICE_READY_TO_USE);
            } else if (LeConstant.ACTION_REMOVE_TAG.equals(action)) {
                // Closes the tag's GATT connection before the tag leaves the list.
                mBleService.shutDownTagGattConnection(address);
                mCoreService.removeTagFromList(address);
            } else if (LeConstant.ACTION_STOP_RINGTONE.equals(action)) {
                mBleService.silentMyTagWithoutBeepNow(address);
            } else if (LeConstant.ACTION_TAG_SYMBOL_CHANGED.equals(action) && tagData != null) {
                DeviceDbAdapter.updateTag(tagData);
            }
            // Redraws after every action, including those registered without a branch, such as
            // connecting or disconnected, so the state column stays current.
            mTagAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DeviceDbAdapter.init(this);
        // Loaded before the adapter is built, since the adapter wraps this list.
        mCoreService.setTagList(DeviceDbAdapter.getAllTag());
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // super.getView inflates the row and sets the name view from the item's toString; showTag
        // then fills every view of the row, the name included.
        mTagAdapter = new ArrayAdapter<TagData>(this, R.layout.tag_item, R.id.txt_tag_name, mCoreService.getTagList()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                showTag(view, getItem(position));
                return view;
            }
        };
        ListView tagList = (ListView) findViewById(R.id.tag_list);
        tagList.setAdapter(mTagAdapter);
        tagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A short click opens the control popup and a long click opens the settings popup.
                // Both index the CoreService list, which is the adapter's list.
                showQuickAction(view, mCoreService.getTagList().get(position), LeConstant.POPUP_TAG_CONTROL);
            }
        });
        tagList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showQuickAction(view, mCoreService.getTagList().get(position), LeConstant.POPUP_TAG_SETTING);
                // Returning true consumes the long press, so no short click follows it.
                return true;
            }
        });

        findViewById(R.id.btn_add_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanNewTags();
            }
        });

        mQuickAction = new QuickAction(this);
        // Saves whatever the popup changed on the selected tag and redraws.
        mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
                DeviceDbAdapter.updateTag(mSelectedTag);
                mTagAdapter.notifyDataSetChanged();
            }
        });

        IntentFilter filter = new IntentFilter();
        // Some of these actions have no branch in the receiver and only cause a redraw.
        for (String action : new String[] {LeConstant.ACTION_GATT_CONNECT_ALL_TAG, LeConstant.ACTION_GATT_CONNECT_TAG,
                LeConstant.ACTION_GATT_READY, LeConstant.ACTION_GATT_CONNECTING, LeConstant.ACTION_GATT_DISCONNECTED,
                LeConstant.ACTION_REMOVE_TAG, LeConstant.ACTION_STOP_RINGTONE, LeConstant.ACTION_TAG_SYMBOL_CHANGED,
                LeConstant.ACTION_CHANGE_TAG_NAME, LeConstant.ACTION_GATT_FIND_ME,
                LeConstant.ACTION_GATT_PROXIMITY_ALARM_ON, LeConstant.ACTION_GATT_PROXIMITY_ALARM_OFF}) {
            filter.addAction(action);
        }
        registerReceiver(mReceiver, filter);

        // Runtime permission requests exist from Android M on; on older versions the manifest
        // grants them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT}, 0);
        }

        Intent service = new Intent(this, DeviceBleService.class);
        // Started as well as bound, so the service keeps running after unbindService in onDestroy.
        startService(service);
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    /**
     * Fills one list row: symbol, name, state, and a control that finds the tag or silences it
     * while the tag or the phone is alarming.
     */
    private void showTag(View view, final TagData tagData) {
        ((ImageView) view.findViewById(R.id.img_tag_symbol)).setImageResource(SYMBOLS[tagData.getTagSymbol()]);
        ((TextView) view.findViewById(R.id.txt_tag_name)).setText(tagData.getName());

        // A ready tag shows the ready text. Otherwise the connection_states array is indexed by
        // the state's ordinal, so that array must list its strings in enum order.
        boolean ready = tagData.getDeviceState() == LeConstant.DeviceState.DEVICE_READY_TO_USE;
        ((TextView) view.findViewById(R.id.txt_tag_state)).setText(ready ? getString(R.string.state_ready)
                : getResources().getStringArray(R.array.connection_states)[tagData.getConnectionState().ordinal()]);

        // Alarming means the tag is signalling a call, a local find, or a find started from the
        // tag. In each case the button silences instead of finding.
        final boolean alarming = tagData.getCallAlarmFlag() == LeConstant.CALL_ALARM_ON || tagData.getFindTagSwitch() == 1
                || tagData.getRemoteFindTagStatus() == LeConstant.REMOTE_FIND_TAG_START;
        Button findButton = (Button) view.findViewById(R.id.btn_find_tag);
        findButton.setText(alarming ? R.string.silence_tag : R.string.find_tag);
        // Disabled only when the tag is neither ready nor alarming, so silencing still works on a
        // tag that is not ready.
        findButton.setEnabled(ready || alarming);
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // alarming is captured when the row is drawn; a click acts on the state shown at
                // that moment.
                if (alarming) {
                    mBleService.silentMyTagNow(tagData.getAddress());
                } else {
                    mBleService.findMyTagNow(tagData.getAddress());
                    // Setting the switch to 1 makes the next redraw show the silence label.
                    tagData.setFindTagSwitch(1);
                }
                mTagAdapter.notifyDataSetChanged();
            }
        });
    }

    private void showQuickAction(View anchor, TagData tagData, int type) {
        // Set before show, so the dismiss listener stores this tag.
        mSelectedTag = tagData;
        mQuickAction.setTagData(tagData);
        mQuickAction.configureQuickAction(type);
        mQuickAction.show(anchor);
    }

    /**
     * The ringtone picker opened from QuickAction answers here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the ringtone picker.
        if (requestCode != 1 || mSelectedTag == null)
            return;

        // A cancelled picker, or the silent choice, gives a null uri, and the stored ringtone is
        // then left as it was.
        Uri uri = (resultCode == RESULT_OK) ? (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) : null;
        if (uri != null) {
            mSelectedTag.setRingtoneUri(uri.toString());
            DeviceDbAdapter.updateTag(mSelectedTag);
            mBleService.setGattRingtone(mSelectedTag.getAddress());
        }
        // The remote type returns to proximity whether or not a tone was picked.
        mSelectedTag.setRemoteType(LeConstant.REMOTE_TYPE_PROXIMITY);
    }

    /**
     * Holds the service's own connecting while an LE scan looks for named tags not stored yet,
     * then offers them.
     */
    private void scanNewTags() {
        // Paired with unlockConnection in the dialog's dismiss listener, so the service stays
        // locked from the start of the scan until the dialog closes.
        mBleService.lockConnection();
        final ArrayList<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
        final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Keeps devices that report a name, are not stored yet and are not already found.
                // contains relies on BluetoothDevice equality, which compares addresses, so
                // repeated advertisements add a device only once.
                if (device.getName() != null && mCoreService.getTagFromList(device.getAddress()) == null
                        && !found.contains(device)) {
                    found.add(device);
                }
            }
        };
        mBluetoothAdapter.startLeScan(scanCallback);

        // After SCAN_PERIOD the scan stops and the names are listed in the order found, so the
        // clicked index maps straight to found.get(which).
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBluetoothAdapter.stopLeScan(scanCallback);
                String[] names = new String[found.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = found.get(i).getName();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.add_tag);
                // With nothing found, the dialog shows a message in place of the empty list.
                if (names.length == 0) {
                    builder.setMessage(R.string.no_new_tag);
                }
                builder.setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        storeTag(found.get(which));
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mBleService.unlockConnection();
                    }
                }).show();
            }
        }, LeConstant.SCAN_PERIOD);
    }

    /**
     * Stores a found tag with default settings, lists it as the database gives it back, and hands
     * it to the service.
     */
    private void storeTag(BluetoothDevice device) {
        String name = device.getName();
        // Defaults: incoming-call alert on, proximity far, high beep volume, map location off,
        // unknown symbol, and the system's default ringtone.
        TagData tagData = new TagData(name, name, device.getAddress(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false,
                LeConstant.INCOMING_CALL_ON, LeConstant.PROXIMITY_FAR, LeConstant.BEEP_VOLUME_HIGH,
                LeConstant.MAP_LOCATION_SWITCH_OFF, LeConstant.SYMBOL_UNKNOWN, "", LeConstant.MAP_NOT_LOADED,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString(), "");
        // Whether the tag has a buzzer is decided from its advertised name.
        tagData.setBuzzerIncluded(DeviceUtilities.isBuzzerIncluded(name) ? LeConstant.BUZZER_INCLUDED : LeConstant.BUZZER_NOT_INCLUDED);
        DeviceDbAdapter.addTag(tagData);

        // Looks up the tag as read back from the database. It is appended to the list and handed
        // to the service at index size - 1, the position it was just given.
        for (TagData stored : DeviceDbAdapter.getAllTag()) {
            if (stored.getAddress().equals(device.getAddress())) {
                mCoreService.addTagToList(stored);
                mBleService.addTagToService(stored, mCoreService.getTagList().size() - 1);
            }
        }
        mTagAdapter.notifyDataSetChanged();
    }
}
