/*
 * Shows a full-screen Google map for one tag, lets the user pin the tag at the phone's current
 * position, and lets the user remove that pin. onCreate checks for Play services, builds the
 * location request and client, gets the map and wires the pin button. onResume reads the tag's
 * saved coordinates from the launching intent. It then either draws the pin or schedules a camera
 * move to the phone's position. Location updates keep mCurrentLocation fresh while the client is
 * connected. Adding or removing a pin is reported through DeviceUtilities.broadcastUpdate with the
 * tag address.
 */
package com.welvadex.vbsmarttag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.welvadex.vblocator.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapLocationActivity extends Activity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	/**
	 * These are compile-time constants, so using MILLISECONDS_PER_SECOND before its declaration is
	 * legal: 5 * 1000 = 5000 ms here, and 1000 * 1 = 1000 ms for the fastest interval below.
	 */
	public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_SECONDS * MapLocationActivity.MILLISECONDS_PER_SECOND;

	public static final int FAST_CEILING_IN_SECONDS = 1;
	public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = MapLocationActivity.MILLISECONDS_PER_SECOND
			* FAST_CEILING_IN_SECONDS;

	public static final int MILLISECONDS_PER_SECOND = 1000;

	/**
	 * Used both as the requested update interval and as the delay before the camera jumps to the
	 * phone's position.
	 */
	static final int MapLocationChangeInterval = 5000; // 5 seconds

	static final String TAG = "BLE";

	private Marker mMarker;
	private Button mSetMarker;
	private GoogleMap googleMap;
	private LocationClient mLocationClient;
	private Location mCurrentLocation;
	private LocationRequest mLocationRequest;
	private ProgressDialog mMapLoadingProgress;
	private boolean mCurrentLocationUpdate;
	boolean mUpdatesRequested = false;
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * Created during construction on the main thread, so the runnables posted to it run on the UI
	 * thread and may touch the map.
	 */
	private Handler mMapHandle = new Handler();
	/**
	 * A coordinate of exactly 0 means "no pin": onResume draws a pin only when both values are
	 * non-zero, and removing the pin resets both to 0.
	 */
	private double mTagLongitude = 0, mTagLatitude = 0;
	private String mTagAddress, mTagTimestamp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.device_map_activity);
		mCurrentLocationUpdate = false;
		showMapLoadingDialog();

		// Any result other than SUCCESS stops setup.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

		if (resultCode != ConnectionResult.SUCCESS) {
			Log.e(TAG, "Google play services are not available");
			int requestCode = 10;
			// The error dialog offers the user a way to resolve the problem, and 10 is the request
			// code it is started with.
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, requestCode);
			dialog.show();
			// Returning here leaves the client, map and button null, which is why the lifecycle
			// methods and onResume check them.
			return;
		}

		// Any exception during setup is only printed, and the activity stays open with whatever
		// was built before it.
		try {
			initializeLocationRequest();
			initializeMap();
			initiateSetMarker();

			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					// Zeroing both coordinates puts the activity back into the "no pin" state, so
					// the button is shown again for a new pin.
					mTagLongitude = 0;
					mTagLatitude = 0;
					marker.remove();
					mSetMarker.setVisibility(View.VISIBLE);
					DeviceUtilities.broadcastUpdate(MapLocationActivity.this,
							"com.arditech.findmystuff.ACTION_MAP_REMOVE_LAST_LOCATION", mTagAddress);

				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "MapLocationActivity | onStart");
		
		// The client is built in initializeLocationRequest; onConnected then starts the periodic
		// updates. Without Play services onCreate built none.
		if (mLocationClient != null)
			mLocationClient.connect();
		
	}

	@Override
	protected void onStop() {
		if (mLocationClient != null)
			mLocationClient.disconnect();
		Log.v(TAG, "MapLocationActivity | onStop");
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The client is also disconnected here, so updates stop whenever the activity leaves the
		// foreground; onResume connects it again.
		if (mLocationClient != null)
			mLocationClient.disconnect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "MapLocationActivity | onResume");
		if (mLocationClient != null)
			mLocationClient.connect();
		
		// Extras come from the launching intent. They are read on the first resume only, so a
		// marker removed or set since then stays as it is; without Play services there is no
		// screen to fill.
		Bundle extras = getIntent().getExtras();
		
		// mTagAddress is null until the first successful read, so later resumes skip this block.
		if (extras != null && mTagAddress == null && mSetMarker != null) {
			mTagLongitude = extras.getDouble("TAG_LONGITUDE");
			mTagLatitude = extras.getDouble("TAG_LATITUDE");
			mTagAddress = extras.getString("TAG_ADDRESS");
			mTagTimestamp = extras.getString("TAG_TIMESTAMP");
			
			Log.e(TAG, "mMapBtn | TAG_LONGITUDE: " + mTagLongitude);
			Log.e(TAG, "mMapBtn | TAG_LATITUDE: " + mTagLatitude);
		
			// For example, latitude 52.1 with longitude 0 counts as unset and falls through to the
			// timer branch.
			if (mTagLatitude != 0 && mTagLongitude != 0) {
				Log.e(TAG, "showItemLocationMarker");
				mSetMarker.setVisibility(View.GONE);
				showItemLocationMarker();
				moveCameraTo(mTagLatitude, mTagLongitude);
				
			} else {
				// Waits 5000 ms so the connected client has time to deliver a position.
				getCurrentLocationTimer();
			}
		}
		
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e(TAG, "MapLocationActivity | onConnectionFailed");
		
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Seeds mCurrentLocation with the last known fix, which may be null, before the periodic
		// updates start replacing it.
		mCurrentLocation = mLocationClient.getLastLocation();
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
		
	}

	@Override
	public void onDisconnected() {
		
	}

	/**
	 * Only stores the fix; the camera is moved by the timer or by the pin flow, not here.
	 */
	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		
	}
	
	/*
	 * Set marker based on current location of device
	 */
	private void initiateSetMarker() {
		mSetMarker = (Button) findViewById(R.id.btn_set_marker);
		
		if(mTagLongitude != 0 && mTagLatitude != 0) {
			mSetMarker.setVisibility(View.GONE);
		}

		mSetMarker.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Reads the client's last fix directly instead of using mCurrentLocation, and with
				// no fix yet the click does nothing.
				mCurrentLocation = mLocationClient.getLastLocation();
				if (mCurrentLocation == null)
					return;
				// The coordinates and timestamp are stored before the dialog, so they keep these
				// values even if the user answers no.
				mTagLatitude = mCurrentLocation.getLatitude();
				mTagLongitude = mCurrentLocation.getLongitude();
				mTagTimestamp =	DeviceUtilities.getCurrentDateTime();

				LatLng latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation
						.getLongitude());
				
				addPinConfirmation(latLng);
				
			}
		});

	}
	/*
	 * Display confirmation dialog
	 * When user accept, set tag reference into Google map
	 * When user decline, does nothing
	 */
	private void addPinConfirmation(final LatLng latLng) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.add_pin_confirmation))
				.setMessage(getString(R.string.add_pin))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Double position_longitude = latLng.longitude;
								Double position_latitude = latLng.latitude;

								mSetMarker.setVisibility(View.GONE);

								showItemLocationMarker();
								moveCameraTo(position_latitude, position_longitude);
								
								// Joined with "::", for example 52.1 and 4.3 give "52.1::4.3::"
								// followed by the timestamp.
								String temp = position_latitude.toString() +
										"::" + position_longitude.toString() + "::" + mTagTimestamp;
								
								// Passes the tag address, 0 and the joined string to
								// DeviceUtilities.broadcastUpdate under the marker-update action.
								DeviceUtilities.broadcastUpdate(MapLocationActivity.this,
										"com.arditech.findmystuff.ACTION_MAP_UPDATE_MARKER", mTagAddress,
										0, temp);
								

							}
						}).setNegativeButton(android.R.string.no, null).show();
	}
	/*
	 * Display progress dialog while Google Map is loading
	 */
	private void showMapLoadingDialog() {

		// Not cancelable, so only the skip button or the map-loaded callback closes it.
		mMapLoadingProgress = new ProgressDialog(this);
		mMapLoadingProgress.setIndeterminate(true);
		mMapLoadingProgress.setCancelable(false);
		mMapLoadingProgress.setMessage(getString(R.string.prepare_googlemap));

		mMapLoadingProgress.setButton(DialogInterface.BUTTON_NEUTRAL,
				getString(R.string.skip),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						hideMapLoadingDialog();
					}
				});

		mMapLoadingProgress.show();

	}
	
	/*
	 * Destroy map loading progress dialog
	 */
	private void hideMapLoadingDialog() {
		mMapLoadingProgress.dismiss();
	}
	
	/*
	 * Google Play Service : Initialize location request
	 */
	private void initializeLocationRequest() {
		mLocationRequest = LocationRequest.create();
		// Updates arrive about every 5000 ms but no more often than every 1000 ms.
		mLocationRequest.setInterval(MapLocationChangeInterval); // 5 seconds
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);

		// The activity serves as the context, the connection callback and the failure listener, so
		// onConnected runs after each connect.
		mLocationClient = new LocationClient(this, this, this);
		
	}

	private void initializeMap() {

		if (googleMap == null) {
			// getMap can return null; then the map stays null and the camera and marker methods
			// return early.
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

			if (googleMap != null) {
				googleMap.setMyLocationEnabled(true);
				// The callback field is set when the activity is constructed, so it already exists
				// when it is registered here.
				googleMap.setOnMapLoadedCallback(onMapLoadedCallBack);
				googleMap.getUiSettings().setCompassEnabled(true);
				googleMap.getUiSettings().setMyLocationButtonEnabled(true);
				googleMap.getUiSettings().setRotateGesturesEnabled(true);
			
			} else {
				Toast.makeText(getApplicationContext(), R.string.create_map_failed, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
	
	public void moveCameraTo(double item_latitude, double item_longigude) {
		if (googleMap == null)
			return;
		
		LatLng userLatLng = new LatLng(item_latitude, item_longigude);
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target( new LatLng(item_latitude, item_longigude))
				.zoom(18)
				.build();
		// Jumps to the target at the current zoom, then animates to zoom 18 at the same point.
		googleMap.moveCamera(CameraUpdateFactory.newLatLng(userLatLng));
		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		
	}
	
	public void showItemLocationMarker() {
		if (googleMap == null)
			return;
		// Built from the stored tag fields, not from any arguments, so callers set mTagLatitude,
		// mTagLongitude and mTagTimestamp first.
		MarkerOptions markerItemLocation = new MarkerOptions().position(
				new LatLng(mTagLatitude, mTagLongitude))
				.title(getString(R.string.last_location) + " (" + mTagTimestamp + ")");
		markerItemLocation.icon(BitmapDescriptorFactory.defaultMarker
		(BitmapDescriptorFactory.HUE_RED));
		
		markerItemLocation.snippet(getString(R.string.tap_remove_marker));
		
		mMarker = googleMap.addMarker(markerItemLocation);
	}
	
	/*
	 * Move the camera to the current location after a delay
	 */
	private void getCurrentLocationTimer() {
		mMapHandle.postDelayed(new Runnable() {

			public void run() {
				// If no fix has arrived yet, the null location throws here, the catch swallows it,
				// and the camera stays where it is.
				try {

					moveCameraTo(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());

				} catch (Exception e) {
					e.getMessage();
				}
			}
		}, MapLocationChangeInterval);
		
	}
	
	/**
	 * Fires once the map has rendered: it closes the loading dialog and announces the loaded map.
	 */
	private final GoogleMap.OnMapLoadedCallback onMapLoadedCallBack = new GoogleMap.OnMapLoadedCallback() {
		
		@Override
		public void onMapLoaded() {
			hideMapLoadingDialog();
			DeviceUtilities.broadcastUpdate(MapLocationActivity.this, "com.arditech.findmystuff.ACTION_MAP_LOADED");
			Log.e(TAG, "onMapLoaded | map is loaded");
		}
	};

}
