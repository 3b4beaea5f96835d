/*
 * Shows one tracked tag on a map and lets the user place its last-location pin and three geofence
 * centres: home, office and other. The tag's address comes from the launching intent and is the
 * key for each lookup in the shared CoreService list. Each edit is written to that TagData object,
 * saved through DeviceDbAdapter and announced by a broadcast. Device location updates feed the tag
 * coordinate fields that the pin and geofence buttons read. Map work waits for onMapReady, while
 * location updates and the receiver are active between onResume and onPause.
 */
package com.welvadex.vblocator;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.welvadex.vblocator.LocationManager.LocationManage;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

/**
 * Receives the map through OnMapReadyCallback and redraws the geofence circles from the stored tag
 * data each time the camera comes to rest.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener {
    private static final String TAG = "MapsActivity";
    /**
     * Created on the thread that builds the activity and used only for the delayed camera move.
     * onPause drops every pending post.
     */
    private Handler mMapHandle = new Handler();
    /**
     * Fetched once when the activity is built. Every tag read and write below goes through this
     * shared instance.
     */
    private CoreService coreService = CoreService.getInstance();

    private LocationManage mLocationManage;
    /**
     * Latest device fix from the location listener. It is null until the first update, and both
     * the set-marker click and the delayed camera move depend on it.
     */
    private Location mLocation;

    /**
     * Null means no pin is drawn. The info-window tap and the GATT ready event both reset it to
     * null.
     */
    private Marker mMarker;
    private Circle mHomeCircle;
    private Circle mOfficeCircle;
    private Circle mOtherCircle;

    /**
     * Coordinates that the pin and the geofence buttons use. Zero on either axis is read as not
     * set throughout the class. They start as the tag's stored position when the intent has
     * extras. Each location update overwrites them with the device position, and a tap on the
     * pin's info window resets them to zero.
     */
    private double mTagLongitude = 0, mTagLatitude = 0;
    /**
     * Key passed to getTagFromList. It is read from the TAG_ADDRESS extra in onResume and sent
     * with the pin broadcasts.
     */
    private String mTagAddress;
    private String mTagTimestamp;
    private Button mSetMarker;
    private Button mSetHomeBtn;
    private Button mSetOfficeBtn;
    private Button mSetOtherBtn;
    private Switch mHomeSwitch;
    private Switch mOfficeSwitch;
    private Switch mOtherSwitch;

    private ProgressDialog mMapLoadingProgress;
    private GoogleMap mMap;

    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    /**
     * 1000 * 60 * 1 evaluates to 60000 milliseconds.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady, which dismisses the loading dialog shown next, so
        // that dialog must exist before the callback runs.
        mapFragment.getMapAsync(this);
        showMapLoadingDialog();
        // Must run before any updateTag call from the click and switch handlers.
        DeviceDbAdapter.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        mTagAddress = getIntent().getStringExtra("TAG_ADDRESS");
        // initiateSetMarker reads mTagLongitude and mTagLatitude before the copy below. On the
        // first resume it therefore sees zero and leaves the set-marker button visible; onMapReady
        // hides the button later when the tag has a position.
        initiateSetMarker();

        Bundle extras = getIntent().getExtras();
        TagData tagData = coreService.getTagFromList(mTagAddress);

        // With extras, the fields take the tag's stored values. For example, a tag saved at
        // latitude 48.2, longitude 16.4 starts the pin there. The address is replaced by the one
        // stored in the tag.
        if (extras != null) {
            mTagLongitude = tagData.getLongitude();
            mTagLatitude = tagData.getLatitude();
            mTagAddress = tagData.getAddress();
            mTagTimestamp = tagData.getTimeStamp();
        }

        Log.d(TAG, "onCreate --------------------");
        Log.d(TAG, "longitude=" + tagData.getLongitude());
        Log.d(TAG, "latitude=" + tagData.getLatitude());

        Log.d(TAG, "isHomeGeoEnable=" + tagData.isHomeGeoEnable());
        Log.d(TAG, "getHomeLongitude=" + tagData.getHomeLongitude());
        Log.d(TAG, "getHomeLatitude=" + tagData.getHomeLatitude());

        Log.d(TAG, "isOfficeGeoEnable=" + tagData.isOfficeGeoEnable());
        Log.d(TAG, "getOfficeLongitude=" + tagData.getOfficeLongitude());
        Log.d(TAG, "getOfficeLatitude=" + tagData.getOfficeLatitude());

        Log.d(TAG, "isOtherGeoEnable=" + tagData.isOtherGeoEnable());
        Log.d(TAG, "getOtherLongitude=" + tagData.getOtherLongitude());
        Log.d(TAG, "getOtherLatitude=" + tagData.getOtherLatitude());

        mLocationManage = new LocationManage(this);
        // Each fix replaces mTagLongitude and mTagLatitude with the device position. A later
        // geofence button press or GATT disconnect therefore uses where the phone is now rather
        // than the stored tag position. The home and office checks only log their result.
        mLocationManage.setLocationManageListener(new LocationManage.LocationManageListener() {
            @Override
            public void onLocationUpdate(Location location) {
                mLocation = location;
                mTagLongitude = mLocation.getLongitude();
                mTagLatitude = mLocation.getLatitude();

                Log.d(TAG, "onLocationUpdate long=" + mLocation.getLongitude() + " lat=" + mLocation.getLatitude());

                // Zero on either coordinate means the centre is unset, so no distance is computed
                // for it.
                if ((tagData.getHomeLatitude() != 0) && (tagData.getHomeLongitude() != 0)) {
                    if (checkUserInProximity(mTagLongitude, mTagLatitude,
                            tagData.getHomeLongitude(), tagData.getHomeLatitude(),
                            LeConstant.PROXIMITY_RADIUS)) {
                        Log.d(TAG, "LocationManageListener User in proximity");
                    } else {
                        Log.d(TAG, "LocationManageListener User is not in proximity");
                    }
                }

                if ((tagData.getOfficeLongitude() != 0) && (tagData.getOfficeLatitude() != 0)) {
                    if (checkUserInProximity(mTagLongitude, mTagLatitude,
                            tagData.getOfficeLongitude(), tagData.getOfficeLatitude(),
                            LeConstant.PROXIMITY_RADIUS)) {
                        Log.d(TAG, "LocationManageListener User in proximity");
                    } else {
                        Log.d(TAG, "LocationManageListener User is not in proximity");
                    }
                }
            }
        });

        // A new LocationManage is built on each resume because onPause stops its updates and drops
        // the reference.
        mLocationManage.getLastKnownLocation();
        mLocationManage.startLocationUpdates();
        // Registered on every resume and unregistered in onPause, so the two calls must stay
        // paired.
        registerReceiver(mMapReceiver, mapsIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocationManage.stopLocationUpdates();
        mLocationManage = null;
        // Cancels the pending five-second camera move so it cannot run while the activity is
        // paused.
        mMapHandle.removeCallbacksAndMessages(null);
        unregisterReceiver(mMapReceiver);
    }

    @Override
    protected void onDestroy() {
        // Takes the circles off the map. The fields still hold them afterwards.
        removeHomeCircle();
        removeOfficeCircle();
        removeOtherCircle();
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady");
        mMap = googleMap;
        // Starts from an empty map before the listeners and the pin are set up.
        mMap.clear();
        mMap.setOnCameraIdleListener(this);
        hideMapLoadingDialog();
        // Without fine or coarse location permission the method stops here. In that case there are
        // no info-window or my-location handlers, no my-location layer, and no pin or camera move.
        // setMyLocationEnabled below needs one of the two permissions.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            // Tapping the pin's info window deletes the saved last location. The coordinates go
            // back to zero, the only marker is removed, the set-marker button returns, and the
            // removal is broadcast with the tag address.
            public void onInfoWindowClick(Marker marker) {
                mTagLongitude = 0;
                mTagLatitude = 0;
                mMarker.remove();
                mMarker = null;
                mSetMarker.setVisibility(View.VISIBLE);

                DeviceUtilities.broadcastUpdate(MapsActivity.this, "com.arditech.findmystuff.ACTION_MAP_REMOVE_LAST_LOCATION",
                        mTagAddress);
            }
        });

        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                Toast.makeText(MapsActivity.this, "MyLocation button clicked", Toast.LENGTH_SHORT).show();
                // Return false so that we don't consume the event and the default behavior still occurs
                // (the camera animates to the user's current position).
                return false;
            }
        });

        mMap.setOnMyLocationClickListener(new GoogleMap.OnMyLocationClickListener() {
            @Override
            public void onMyLocationClick(Location location) {
                Toast.makeText(MapsActivity.this, "Current location:\n" + location, Toast.LENGTH_LONG).show();
            }
        });

        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.setMyLocationEnabled(true);

        // A set position puts the pin there and zooms to it. Otherwise the camera follows the
        // device fix once, five seconds later.
        if ((mTagLatitude != 0) && (mTagLongitude != 0)) {
            mSetMarker.setVisibility(View.GONE);
            showItemLocationMarker();
            moveCameraTo(mTagLatitude, mTagLongitude);
        } else {
            getCurrentLocationTimer();
        }
    }

    @Override
    public void onCameraIdle() {
        Log.d(TAG, "onCameraIdle");
        TagData tagData = coreService.getTagFromList(mTagAddress);
        if ((tagData.getHomeLongitude() != 0) && (tagData.getHomeLatitude() != 0)) {
            Log.d(TAG, "onMapReady addHomeCircle lat=" + tagData.getHomeLatitude() + " long=" + tagData.getHomeLongitude());
            addHomeCircle(new LatLng(tagData.getHomeLatitude(), tagData.getHomeLongitude()));
        }
        if ((tagData.getOfficeLongitude() != 0) && (tagData.getOfficeLatitude() != 0)) {
            Log.d(TAG, "onMapReady addOfficeCircle lat=" + tagData.getOfficeLatitude() + " long=" + tagData.getOfficeLongitude());
            addOfficeCircle(new LatLng(tagData.getOfficeLatitude(), tagData.getOfficeLongitude()));
        }
        if ((tagData.getOtherLongitude() != 0) && (tagData.getOtherLatitude() != 0)) {
            Log.d(TAG, "onMapReady addOtherCircle lat=" + tagData.getOtherLatitude() + " long=" + tagData.getOtherLongitude());
            addOtherCircle(new LatLng(tagData.getOtherLatitude(), tagData.getOtherLongitude()));
        }
    }

    /**
     * Compares two points, given as longitude x and latitude y, by their distance on the earth in
     * metres. A point exactly on the radius counts as outside.
     */
    private boolean checkUserInProximity(double x, double y, double cx, double cy, double radius) {

        Log.d(TAG, "checkUserInProximity ---");
        Log.d(TAG, "x=" + x);
        Log.d(TAG, "y=" + y);
        Log.d(TAG, "cx=" + cx);
        Log.d(TAG, "cy=" + cy);
        Log.d(TAG, "radius=" + radius);

        // LatLng takes latitude first, so y and x swap places: x = 16.4, y = 48.2 becomes
        // LatLng(48.2, 16.4). The result is the great-circle distance in metres.
        double distance = SphericalUtil.computeDistanceBetween(new LatLng(y, x), new LatLng(cy, cx));
        return distance < radius;
    }

    /**
     * Removing first keeps one home circle at a time, and mMap must already be set. The fill
     * 0x220000ff is ARGB: alpha 0x22 (34 of 255) over pure blue, a faint tint.
     */
    private void addHomeCircle(LatLng point) {
        removeHomeCircle();
        mHomeCircle = mMap.addCircle(new CircleOptions()
                .center(point)
                .radius(LeConstant.PROXIMITY_RADIUS)
                .strokeWidth(1)
                .strokeColor(this.getResources().getColor(R.color.colorHome))
                .fillColor(0x220000ff));
    }

    /**
     * Same pattern as addHomeCircle, with the office stroke colour and field.
     */
    private void addOfficeCircle(LatLng point) {
        removeOfficeCircle();
        mOfficeCircle = mMap.addCircle(new CircleOptions()
                .center(point)
                .radius(LeConstant.PROXIMITY_RADIUS)
                .strokeWidth(1)
                .strokeColor(this.getResources().getColor(R.color.colorOffice))
                .fillColor(0x220000ff));
    }

    /**
     * Same pattern as addHomeCircle, with the other stroke colour and field.
     */
    private void addOtherCircle(LatLng point) {
        removeOtherCircle();
        mOtherCircle = mMap.addCircle(new CircleOptions()
                .center(point)
                .radius(LeConstant.PROXIMITY_RADIUS)
                .strokeWidth(1)
                .strokeColor(this.getResources().getColor(R.color.colorOther))
                .fillColor(0x220000ff));
    }

    /**
     * Removes the circle from the map only; mHomeCircle keeps referring to it.
     */
    private void removeHomeCircle() {
        if (mHomeCircle != null)
            mHomeCircle.remove();
    }

    private void removeOfficeCircle() {
        if (mOfficeCircle != null)
            mOfficeCircle.remove();
    }

    private void removeOtherCircle() {
        if (mOtherCircle != null)
            mOtherCircle.remove();
    }

    /**
     * Looks up the views and attaches all listeners. It runs on every resume, so each call
     * replaces the listeners set by the previous one.
     */
    private void initiateSetMarker() {
        Log.d(TAG, "initiateSetMarker");
        mSetMarker = (Button) findViewById(R.id.btn_set_marker);
        mSetHomeBtn = (Button) findViewById(R.id.btn_set_home);
        mSetOfficeBtn = (Button) findViewById(R.id.btn_set_office);
        mSetOtherBtn = (Button) findViewById(R.id.btn_set_other);
        mHomeSwitch = (Switch) findViewById(R.id.home_switch);
        mOfficeSwitch = (Switch) findViewById(R.id.office_switch);
        mOtherSwitch = (Switch) findViewById(R.id.other_switch);

        TagData tagData = coreService.getTagFromList(mTagAddress);

        // A switch can be used only once its centre has both coordinates non-zero.
        if ((tagData.getHomeLongitude() != 0) && (tagData.getHomeLatitude() != 0)) {
            mHomeSwitch.setEnabled(true);
        } else {
            mHomeSwitch.setEnabled(false);
        }

        if ((tagData.getOfficeLongitude() != 0) && (tagData.getOfficeLatitude() != 0)) {
            mOfficeSwitch.setEnabled(true);
        } else {
            mOfficeSwitch.setEnabled(false);
        }

        if ((tagData.getOtherLongitude() != 0) && (tagData.getOtherLatitude() != 0)) {
            mOtherSwitch.setEnabled(true);
        } else {
            mOtherSwitch.setEnabled(false);
        }

        if ((mTagLongitude != 0) && (mTagLatitude != 0)) {
            mSetMarker.setVisibility(View.GONE);
        }

        // setChecked triggers a change listener only if one is attached and the state changes. On
        // the first call none is attached yet, so nothing is written. On later resumes the
        // listener from the previous call can fire and save the same value again.
        mHomeSwitch.setChecked(tagData.isHomeGeoEnable());
        mOfficeSwitch.setChecked(tagData.isOfficeGeoEnable());
        mOtherSwitch.setChecked(tagData.isOtherGeoEnable());

        mSetMarker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The tag's coordinates are written to the service and the database before the
                // dialog is answered. Choosing "no" only skips the marker and the marker
                // broadcast. Before the first fix there is no position to set.
                if (mLocation == null)
                    return;
                // Both values come from the same fix, so the pin and the stored tag agree.
                mTagLatitude = mLocation.getLatitude();
                mTagLongitude = mLocation.getLongitude();
                mTagTimestamp = DeviceUtilities.getCurrentDateTime();

                final LatLng latLng = new LatLng(mTagLatitude, mTagLongitude);

                addPinConfirmation(latLng);

                // Only longitude and latitude are stored on the tag here. The timestamp stays in
                // mTagTimestamp and travels in the marker broadcast.
                coreService.getTagFromList(mTagAddress).setLongitude(mTagLongitude);
                coreService.getTagFromList(mTagAddress).setLatitude(mTagLatitude);
                DeviceDbAdapter.updateTag(coreService.getTagFromList(mTagAddress));
                //for updating data
                sendUpdateToService(coreService.getTagFromList(mTagAddress));
            }
        });

        mSetHomeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses whatever mTagLatitude and mTagLongitude hold now, which after any location
                // update is the device position. If the home switch was on, setChecked(false)
                // fires its listener, which clears the home enable flag and saves and broadcasts
                // once. The lines below then save and broadcast a second time.
                addHomeCircle(new LatLng(mTagLatitude, mTagLongitude));
                coreService.getTagFromList(mTagAddress).setHomeLatitude(mTagLatitude);
                coreService.getTagFromList(mTagAddress).setHomeLongitude(mTagLongitude);

                mHomeSwitch.setEnabled(true);
                mHomeSwitch.setChecked(false);
                DeviceDbAdapter.updateTag(coreService.getTagFromList(mTagAddress));
                //for updating data
                sendUpdateToService(coreService.getTagFromList(mTagAddress));
            }
        });

        mSetOfficeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same steps as the home button, applied to the office centre and switch.
                addOfficeCircle(new LatLng(mTagLatitude, mTagLongitude));
                coreService.getTagFromList(mTagAddress).setOfficeLatitude(mTagLatitude);
                coreService.getTagFromList(mTagAddress).setOfficeLongitude(mTagLongitude);
                mOfficeSwitch.setEnabled(true);
                mOfficeSwitch.setChecked(false);

                DeviceDbAdapter.updateTag(coreService.getTagFromList(mTagAddress));
                //for updating data
                sendUpdateToService(coreService.getTagFromList(mTagAddress));
            }
        });

        mSetOtherBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same steps as the home button, applied to the other centre and switch.
                addOtherCircle(new LatLng(mTagLatitude, mTagLongitude));
                coreService.getTagFromList(mTagAddress).setOtherLatitude(mTagLatitude);
                coreService.getTagFromList(mTagAddress).setOtherLongitude(mTagLongitude);
                mOtherSwitch.setEnabled(true);
                mOtherSwitch.setChecked(false);

                DeviceDbAdapter.updateTag(coreService.getTagFromList(mTagAddress));
                //for updating data
                sendUpdateToService(coreService.getTagFromList(mTagAddress));
            }
        });

        // Each toggle stores the flag on the shared tag, saves the tag and broadcasts it straight
        // away.
        mHomeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                coreService.getTagFromList(mTagAddress).setHomeGeoEnable(isChecked);
                DeviceDbAdapter.updateTag(coreService.getTagFromList(mTagAddress));
                //for updating data
                sendUpdateToService(coreService.getTagFromList(mTagAddress));
            }
        });

        mOfficeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                coreService.getTagFromList(mTagAddress).setOfficeGeoEnable(isChecked);
                DeviceDbAdapter.updateTag(coreService.getTagFromList(mTagAddress));
                //for updating data
                sendUpdateToService(coreService.getTagFromList(mTagAddress));
            }
        });

        mOtherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                coreService.getTagFromList(mTagAddress).setOtherGeoEnable(isChecked);
                DeviceDbAdapter.updateTag(coreService.getTagFromList(mTagAddress));
                //for updating data
                sendUpdateToService(coreService.getTagFromList(mTagAddress));
            }
        });
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app process see it.
     * putExtra accepts the TagData object only because its type is Parcelable or Serializable.
     */
    private void sendUpdateToService(TagData tagData) {
        Intent mIntent = new Intent("com.arditech.findmystuff.ACTION_MAP_UPDATE_GEOFENCE");
        mIntent.putExtra("TAG_DATA", tagData);
        LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
    }

    /**
     * A disconnect draws the pin at the current coordinates; showItemLocationMarker skips this if
     * a pin already exists or the map is not ready. A ready event removes the pin and nulls the
     * field, so the next disconnect can draw it again. The action strings must match
     * mapsIntentFilter exactly.
     */
    private final BroadcastReceiver mMapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.arditech.findmystuff.ACTION_GATT_DISCONNECTED".equals(action)) {
                showItemLocationMarker();
            } else if ("com.arditech.findmystuff.ACTION.GATT_READY".equals(action)) {
                if (mMarker != null) {
                    mMarker.remove();
                    mMarker = null;
                }
            }
        }
    };

    /**
     * Lists the two actions that mMapReceiver compares against; a string changed here must change
     * there too.
     */
    private static IntentFilter mapsIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.arditech.findmystuff.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.arditech.findmystuff.ACTION.GATT_READY");
        return intentFilter;
    }

    /**
     * The caller has already stored the coordinates, so this dialog only governs the marker, the
     * camera move and the marker broadcast. The no button has no listener and just closes the
     * dialog.
     */
    private void addPinConfirmation(final LatLng latLng) {
        Log.d(TAG, "addPinConfirmation");
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.add_pin_confirmation))
                .setMessage(getString(R.string.add_pin))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Boxed as Double so toString can build the payload: lat 48.2 and lng 16.4
                        // give "48.2::16.4::" followed by mTagTimestamp. The camera uses the
                        // captured latLng, while the marker reads the fields, which a location
                        // update may have changed while the dialog was open.
                        Double lng = latLng.longitude;
                        Double lat = latLng.latitude;
                        mSetMarker.setVisibility(View.GONE);
                        showItemLocationMarker();
                        moveCameraTo(lat, lng);
                        String data = lat.toString() + "::" + lng.toString() + "::" + mTagTimestamp;
                        DeviceUtilities.broadcastUpdate(MapsActivity.this, "com.arditech.findmystuff.ACTION_MAP_UPDATE_MARKER",
                                mTagAddress, 0, data);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    public void showItemLocationMarker() {
        Log.d(TAG, "showItemLocationMarker");
        // Keeps at most one item marker. Later calls do nothing until the marker has been removed
        // and set to null, and nothing is shown before the map is ready (onMapReady shows it).
        if (mMarker != null || mMap == null)
            return;

        // The title shows the timestamp in brackets, and the snippet invites a tap, which the
        // info-window listener in onMapReady handles.
        MarkerOptions item = new MarkerOptions()
                .position(new LatLng(mTagLatitude, mTagLongitude))
                .title(getString(R.string.last_location) + " (" + mTagTimestamp + ")");
        item.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        item.snippet(getString(R.string.tap_remove_marker));
        mMarker = mMap.addMarker(item);
    }

    public void moveCameraTo(double lat, double lng) {
        Log.d(TAG, "moveCameraTo");
        LatLng latLng = new LatLng(lat, lng);
        // Jumps to the target at the current zoom, then animates to zoom 18 on the same point.
        // Both calls need mMap set.
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(lat, lng)).zoom(18).build();

        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    private void getCurrentLocationTimer() {
        // After 5000 ms the camera moves to the last fix. If no fix has arrived, mLocation is
        // null, the exception is swallowed and the camera stays where it is.
        mMapHandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    moveCameraTo(mLocation.getLatitude(), mLocation.getLongitude());
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }, 5000);
    }

    private void hideMapLoadingDialog() {
        Log.d(TAG, "hideMapLoadingDialog");
        // Dismisses the dialog made in showMapLoadingDialog. It is called by onMapReady and by the
        // skip button.
        mMapLoadingProgress.dismiss();
    }

    private void showMapLoadingDialog() {
        Log.d(TAG, "showMapLoadingDialog");
        // Indeterminate and not cancellable, so back or an outside tap cannot close it. The
        // neutral skip button hides it while the map keeps loading.
        mMapLoadingProgress = new ProgressDialog(this);
        mMapLoadingProgress.setIndeterminate(true);
        mMapLoadingProgress.setCancelable(false);
        mMapLoadingProgress.setMessage(getString(R.string.prepare_googlemap));
        mMapLoadingProgress.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.skip),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        hideMapLoadingDialog();
                    }
                });
        mMapLoadingProgress.show();
    }
}
