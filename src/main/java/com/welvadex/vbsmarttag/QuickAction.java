/*
 * Builds one popup for a single tag that shows one of two groups of controls. The control group
 * holds proximity, buzzer volume, incoming-call, map, camera, lost-location, ringtone, remove and
 * battery; the settings group holds eight symbol buttons and a name field. The constructor
 * inflates the layout once, hides every control and wires all listeners. Callers then set the tag
 * with setTagData, pick a group with configureQuickAction, and place the window with show.
 * Listeners write into the shared TagData and broadcast changes keyed by the tag address, and
 * onDismiss hides everything and saves the TagData.
 */
package com.welvadex.vbsmarttag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welvadex.vblocator.R;

/**
 * Relies on the inherited mWindow, mWindowManager, preShow and setContentView, and implements the
 * platform popup's dismiss callback so it can reset the controls and save the tag each time the
 * window closes.
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {

	private static final String TAG = "QuickAction";
	
	// Constants
	public static final int ANIM_GROW_FROM_LEFT 	= 1;
	public static final int ANIM_GROW_FROM_RIGHT 	= 2;
	public static final int ANIM_GROW_FROM_CENTER 	= 3;
	public static final int ANIM_REFLECT 			= 4;
	public static final int ANIM_AUTO 				= 5;

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	/**
	 * Inflated layout that holds every control below; it is built once in setRootViewId and reused
	 * for every show.
	 */
	private View mRootView;
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private ImageView mPopupFrame;
	
	private Button mUnknownSymbolBtn;
	private Button mKeySymbolBtn;
	private Button mPhoneSymbolBtn;
	private Button mBackpackSymbolBtn;
	private Button mMaleSymbolBtn;
	private Button mFemaleSymbolBtn;
	private Button mPurseSymbolBtn;
	private Button mPetSymbolBtn;
	private Button mCameraBtn;
	private Button mHelpBtn;
	private Button mRemoveTagBtn;
	private Button mProximityBtn;
	private Button mSelectRingtoneBtn;
	private Button mMapBtn;
	
	private ToggleButton mVolumeBtn;
	private ToggleButton mIncomingCallBtn;
	private ToggleButton mLostLocationBtn;

	private ImageView mBatteryLevel;
	
	private EditText mTagNameEdit;
	
	private Context mContext;
	
	private LayoutInflater mInflater;
	
	private int mAnimStyle;
	
	
	
//	 quick action listener for in/outside click 
	private OnDismissListener mDismissListener;

	
	/**
	 * Checked in onDismiss to decide whether the caller's dismiss listener is notified; show
	 * resets it to false on each display.
	 */
	private boolean mDidAction;

	/**
	 * The tag that every listener reads and edits at click time, so replacing it with setTagData
	 * changes which tag later clicks affect.
	 */
	private TagData mTagData;

	/**
	 * Used by the remove-tag listener to delete and by onDismiss to save the current tag.
	 */
	private DeviceDbAdapter mDeviceDbAdapter;

	/**
	 * Popup width, measured on the first show and reused by later shows; 0 means not measured yet.
	 */
	private int rootWidth = 0;

//---------------------------------------------------------------------------------
	
	
	// Constructor - inflates the popup layout and opens the database
 	public QuickAction(Context context) {

		// The superclass needs the context before setRootViewId can call setContentView on its
		// window.
		super(context);
		
		mContext = context;
		// The inflater must be assigned before setRootViewId, which inflates with it.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	setRootViewId(R.layout.device_popup);
    	
    	// Opens the database here so the remove-tag listener and onDismiss have an open adapter.
    	setDbAdapter();

	}

 	

	 /**
	  * Set tag data pointer
	  * @param tagData
	  */
	  public void setTagData(TagData tagData) 	   {
		 
		 // Must be called before configureQuickAction: the settings setup reads this tag without a
		 // null check, and all listeners read it when clicked.
		 this.mTagData = tagData;
		 
	 }
	 
	 /**
	  * Open databases for quick action popups
	  */
	 public void setDbAdapter()
	 {
		 
		 // Obtains the adapter through its static accessor and opens it with this popup's context.
		 mDeviceDbAdapter = DeviceDbAdapter.getDeviceDbAdapter();
		 mDeviceDbAdapter.open(mContext);
		 
	 }
	 
	 /**
	  * 
	  * @param popup - flag to identify which popup needs to be configured.
	  */
	 public void configureQuickAction(int popup)
	 {
	 	
		 // Any value other than the two popup flags leaves every control in the hidden state that
		 // setRootViewId and onDismiss give them.
		 switch (popup) {
		
		case DeviceDataAttributes.POPUP_TAG_CONTROL:
			setTagControlPopup();
			break;
			
		case DeviceDataAttributes.POPUP_TAG_SETTING:
			setTagSettingPopup();
			break;

		default:
			break;
		
		}
		 
	 }
	

	// configure tag setting popup
	 private void setTagSettingPopup() 
	 {
		 
		 // Only the eight symbol buttons and the name field become visible; the control group
		 // stays hidden from construction or the last dismiss.
		 mUnknownSymbolBtn.setVisibility(View.VISIBLE);
		 mKeySymbolBtn.setVisibility(View.VISIBLE);
		 mPhoneSymbolBtn.setVisibility(View.VISIBLE);
		 mBackpackSymbolBtn.setVisibility(View.VISIBLE);
		 mMaleSymbolBtn.setVisibility(View.VISIBLE);
		 mFemaleSymbolBtn.setVisibility(View.VISIBLE);
		 mPurseSymbolBtn.setVisibility(View.VISIBLE);
		 mPetSymbolBtn.setVisibility(View.VISIBLE);
		 // Marks the tag's current symbol as selected among the eight buttons; an id that matches
		 // no symbol leaves their backgrounds unchanged.
		 setTagSymbol(mTagData.getTagSymbol());
		 
		 mTagNameEdit.setVisibility(View.VISIBLE);
		 // Loads the stored name as editable text; the Enter key listener later copies the edited
		 // text back into the tag.
		 mTagNameEdit.setText(mTagData.getName(), TextView.BufferType.EDITABLE);
		 
	 }

	 // configure tag control popup
	 private void setTagControlPopup() 
	 {

		 // The help button is not made visible here, so it stays hidden in the control group.
		 mProximityBtn.setVisibility(View.VISIBLE);
		 mMapBtn.setVisibility(View.VISIBLE);
		 mVolumeBtn.setVisibility(View.VISIBLE);
		 mCameraBtn.setVisibility(View.VISIBLE);
		 mIncomingCallBtn.setVisibility(View.VISIBLE);
		 mRemoveTagBtn.setVisibility(View.VISIBLE);
		 mBatteryLevel.setVisibility(View.VISIBLE);
		 mLostLocationBtn.setVisibility(View.VISIBLE);
		 mSelectRingtoneBtn.setVisibility(View.VISIBLE);
		 
		 // Visibility is set before this check, so with no tag the controls appear with their
		 // layout defaults and only an error is logged.
		 if (mTagData != null) {
			 
			 DeviceDataAttributes.ConnectionState conState = mTagData.getConnectionState();
			 
			 Log.d(TAG, "*******************************");
			 Log.d(TAG, "setRootViewId | name: " + mTagData.getName());
			 Log.d(TAG, "setRootViewId |" + " address: " + mTagData.getAddress());
			 Log.d(TAG, "setRootViewId | longitude: " + mTagData.getLongitude());
			 Log.d(TAG, "setRootViewId | latitude: " + mTagData.getLatitude());
			 Log.d(TAG, "setRootViewId | timestamp: " + mTagData.getTimeStamp());
			 Log.d(TAG, "setRootViewId |\ttagIndex: " +  mTagData.getTagIndex());
			 Log.d(TAG, "setRootViewId | connectionState: " +  mTagData.getConnectionState());
			 Log.d(TAG, "setRootViewId | deviceState: " +  mTagData.getDeviceState());
			 Log.d(TAG, "setRootViewId | proximityLevel: " + mTagData.getProximity());
			 Log.d(TAG, "setRootViewId | volume: " + mTagData.getVolume());
			 Log.d(TAG, "setRootViewId | incoming call: " + mTagData.getIncomingCall());
			 Log.d(TAG, "setRootViewId | linkLossAlarm call: " + mTagData.getLinkLossAlarm());
			 Log.d(TAG, "setRootViewId | callAlarmFlag: " + mTagData.getCallAlarmFlag());
			 Log.d(TAG, "setRootViewId | findTagSwitch: " + mTagData.getFindTagSwitch());
			 Log.d(TAG, "setRootViewId | remoteType: " + mTagData.getRemoteType());
			 Log.d(TAG, "*******************************");
			 
			 /* set proximity button */
			 
			 int proximityLevel = mTagData.getProximity();
			 Log.d(TAG, "proximityLevel: " + proximityLevel);
			 
			 // Draws the button for the stored proximity level and applies its side effect: OFF
			 // sets the in-range flag, FAR and NEAR set the matching RSSI threshold. An unknown
			 // level leaves the button and tag as they are.
			 switch (proximityLevel) {
			 
				case DeviceDataAttributes.PROXIMITY_OFF:
					
					 mProximityBtn.setBackgroundResource(R.drawable.proximity_off);
					 mTagData.setInRangeFlag(DeviceDataAttributes.IN_RANGE);
					
					break;

				case DeviceDataAttributes.PROXIMITY_FAR:
					
					 mProximityBtn.setBackgroundResource(R.drawable.proximity_far);
					 mTagData.setRssiThreshold(DeviceDataAttributes.RSSI_FAR);
				
					break;

				case DeviceDataAttributes.PROXIMITY_NEAR:
					
					 mProximityBtn.setBackgroundResource(R.drawable.proximity_near);
					 mTagData.setRssiThreshold(DeviceDataAttributes.RSSI_NEAR);
					 break;

				default:
					break;
			}
			 
		      /* Set remove tag button. Should be disabled when tag is connected */
			 
			 if (conState == DeviceDataAttributes.ConnectionState.PROXIMITY_DEVICE_CONNECTED) {
				 
				 mRemoveTagBtn.setBackgroundResource(R.drawable.remove_tag_disabled);
				 mRemoveTagBtn.setClickable(false);
	    		   
	    	  } else {

				 mRemoveTagBtn.setBackgroundResource(R.drawable.remove_tag_btn_selector);
				 mRemoveTagBtn.setClickable(true);

	    	  }

				/* Lost location button */
				if ((mTagData.getLongitude() == 0) && (mTagData.getLatitude() == 0)) {

					mLostLocationBtn.setBackgroundResource(R.drawable.lost_location_toggle_selector);
					if (mTagData.getMapLocationSwitch() == DeviceDataAttributes.MAP_LOCATION_SWITCH_ON) {

						mLostLocationBtn.setChecked(true);

					} else {

						mLostLocationBtn.setChecked(false);

					}

				} else {

					mLostLocationBtn.setBackgroundResource(R.drawable.lost_location_disabled);

				}
			 
			 /* Buzzer settings should be disabled if tag does not have buzzer */
			 
			if (mTagData.getBuzzerIncluded() == DeviceDataAttributes.BUZZER_NOT_INCLUDED) {

				mVolumeBtn.setChecked(false);
				mVolumeBtn.setClickable(false);
				mVolumeBtn.setBackgroundResource(R.drawable.beep_disabled);
				mIncomingCallBtn.setChecked(false);
				mIncomingCallBtn.setClickable(false);

			} else {

				mVolumeBtn.setBackgroundResource(R.drawable.buzzer_volume_toggle_selector);
				mIncomingCallBtn.setClickable(true);
				mVolumeBtn.setClickable(true);

				// Only a volume of exactly 2 shows as checked, matching the listener, which stores
				// 2 when checked and 1 when unchecked.
				if (mTagData.getVolume() == 2) {

					mVolumeBtn.setChecked(true);

				} else {

					mVolumeBtn.setChecked(false);

				}

				if (mTagData.getIncomingCall() == DeviceDataAttributes.INCOMING_CALL_ON) {

					mIncomingCallBtn.setChecked(true);

				} else {

					mIncomingCallBtn.setChecked(false);

				}

			}
			 
			 // Set battery level
			 setBatteryLevel(mTagData.getBatteryLevel());
			 
			 
		} else {
			
			Log.e(TAG, "mTagData is null");
			
		}

	 }

	/**
	 * Inflate the popup layout, hide all controls and attach their listeners
	 * 
	 * @param id  layout resource id
	 */
	public void setRootViewId(int id) {

		// Inflating with a null parent means the root has no layout params of its own, so they are
		// set explicitly before setContentView at the end.
		mRootView 		= mInflater.inflate(id, null);
		mPopupFrame		= (ImageView) mRootView.findViewById(R.id.popup_frame);
		mProximityBtn	= (Button) mRootView.findViewById(R.id.btn_proximity_popup);
		mMapBtn			= (Button) mRootView.findViewById(R.id.btn_map_popup);
		mCameraBtn 		= (Button) mRootView.findViewById(R.id.btn_camera_popup);
		mVolumeBtn 		= (ToggleButton) mRootView.findViewById(R.id.toggle_volume_popup);
		mIncomingCallBtn = (ToggleButton) mRootView.findViewById(R.id.toggle_incoming_call_popup);
		mHelpBtn		= (Button) mRootView.findViewById(R.id.btn_help_popup);
		mRemoveTagBtn 	= (Button) mRootView.findViewById(R.id.btn_remove_tag_popup);
		mBatteryLevel	= (ImageView) mRootView.findViewById(R.id.img_battery_level);
		mArrowUp 		= (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowDown 		= (ImageView) mRootView.findViewById(R.id.arrow_down);
		
		mUnknownSymbolBtn = (Button) mRootView.findViewById(R.id.btn_unknown_symbol);
		mKeySymbolBtn 	= (Button) mRootView.findViewById(R.id.btn_key_symbol);
		mPhoneSymbolBtn = (Button) mRootView.findViewById(R.id.btn_phone_symbol);
		mBackpackSymbolBtn = (Button) mRootView.findViewById(R.id.btn_backpack_symbol);
		mMaleSymbolBtn 	= (Button) mRootView.findViewById(R.id.btn_male_symbol);
		mFemaleSymbolBtn = (Button) mRootView.findViewById(R.id.btn_female_symbol);
		mPurseSymbolBtn = (Button) mRootView.findViewById(R.id.btn_purse_symbol);
		mPetSymbolBtn 	= (Button) mRootView.findViewById(R.id.btn_pet_symbol);
		
		mTagNameEdit	= (EditText) mRootView.findViewById(R.id.editTagName);
		
		mLostLocationBtn = (ToggleButton) mRootView.findViewById(R.id.toggle_lost_location);
		mSelectRingtoneBtn = (Button) mRootView.findViewById(R.id.btn_select_ringtone);
		
		// setting invisible symbol buttons
		mUnknownSymbolBtn.setVisibility(View.GONE);
		mKeySymbolBtn.setVisibility(View.GONE);
		mPhoneSymbolBtn.setVisibility(View.GONE);
		mBackpackSymbolBtn.setVisibility(View.GONE);
		mMaleSymbolBtn.setVisibility(View.GONE);
		mFemaleSymbolBtn.setVisibility(View.GONE);
		mPurseSymbolBtn.setVisibility(View.GONE);
		mPetSymbolBtn.setVisibility(View.GONE);
		
		// setting invisible tag control buttons
		mProximityBtn.setVisibility(View.GONE);
		mMapBtn.setVisibility(View.GONE);
		mVolumeBtn.setVisibility(View.GONE);
		mCameraBtn.setVisibility(View.GONE);
		mIncomingCallBtn.setVisibility(View.GONE);
		mHelpBtn.setVisibility(View.GONE);
		mRemoveTagBtn.setVisibility(View.GONE);
		mBatteryLevel.setVisibility(View.GONE);
		// Starts from the empty battery image until setBatteryLevel runs in the control setup.
		mBatteryLevel.setBackgroundResource(R.drawable.battery_level0);
		mTagNameEdit.setVisibility(View.GONE);
		mLostLocationBtn.setVisibility(View.GONE);
		mSelectRingtoneBtn.setVisibility(View.GONE);
		
		
		// button proximity listener: cycles off -> low -> high -> off
		mProximityBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
			 // Each click advances the stored level OFF to FAR to NEAR and back to OFF. The button
			 // image and threshold are updated to match, the same way setTagControlPopup draws
			 // them, and a toast names the new sensitivity. For example, FAR becomes NEAR, with
			 // RSSI_NEAR as the threshold and the high-sensitivity toast.
			 int proximityState = 	mTagData.getProximity();
			 
			 switch (proximityState) {
			 
				case DeviceDataAttributes.PROXIMITY_OFF:
					
					 mProximityBtn.setBackgroundResource(R.drawable.proximity_far);
					 mTagData.setRssiThreshold(DeviceDataAttributes.RSSI_FAR);
					 mTagData.setProximity(DeviceDataAttributes.PROXIMITY_FAR);
					 Toast.makeText(mContext, R.string.sensitivity_low, Toast.LENGTH_SHORT).show();
					 
					break;

				case DeviceDataAttributes.PROXIMITY_FAR:
					
					 mProximityBtn.setBackgroundResource(R.drawable.proximity_near);
					 mTagData.setRssiThreshold(DeviceDataAttributes.RSSI_NEAR);
					 mTagData.setProximity(DeviceDataAttributes.PROXIMITY_NEAR);
					 Toast.makeText(mContext, R.string.sensitivity_high, Toast.LENGTH_SHORT).show();
					 
					break;

				case DeviceDataAttributes.PROXIMITY_NEAR:
					
					 mProximityBtn.setBackgroundResource(R.drawable.proximity_off);
					 mTagData.setInRangeFlag(DeviceDataAttributes.IN_RANGE);
					 mTagData.setProximity(DeviceDataAttributes.PROXIMITY_OFF);
					 Toast.makeText(mContext, R.string.sensitivity_off, Toast.LENGTH_SHORT).show();
					 
					break;

				default:
					break;
			}
			
			}
			
		});

		// button volume listener
		mVolumeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle has already flipped when onClick runs, so isChecked gives the new
				// state: checked stores volume 2, unchecked stores 1.
				if (mVolumeBtn.isChecked()) {

					mTagData.setVolume(2);
					Toast.makeText(mContext, R.string.beep_high, Toast.LENGTH_SHORT).show();

				} else {
					
					Toast.makeText(mContext, R.string.beep_low, Toast.LENGTH_SHORT).show();
					mTagData.setVolume(1);
					
				}
					
			}
			
		});

		//button map location listener
		mMapBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Closes the popup first, which triggers onDismiss and saves the tag, then opens
				// the map with the tag's last coordinates, address, timestamp and marker position
				// as extras.
				mWindow.dismiss();
				Intent showLocationIntent = new Intent(mContext, MapLocationActivity.class); 
    			showLocationIntent.putExtra("TAG_LONGITUDE", mTagData.getLongitude());
				showLocationIntent.putExtra("TAG_LATITUDE", mTagData.getLatitude());
				showLocationIntent.putExtra("TAG_ADDRESS", mTagData.getAddress());
				showLocationIntent.putExtra("TAG_TIMESTAMP", mTagData.getTimeStamp());
				showLocationIntent.putExtra("MARKER_LONGITUDE", mTagData.getMarkerLongitude());
				showLocationIntent.putExtra("MARKER_LATITUDE", mTagData.getMarkerLatitude());
				mContext.startActivity(showLocationIntent);
				
			}
			
		});
		
		//button camera listener
		mCameraBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The camera screen opens without dismissing the popup, and the tag's remote type
				// is set to camera.
				Intent intent = new Intent(mContext, CameraActivity.class); 
				mContext.startActivity(intent);
				mTagData.setRemoteType(DeviceDataAttributes.REMOTE_TYPE_CAMERA);
				
			}
			
		});
		
		//button incoming call listener
		mIncomingCallBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Stores the new checked state as the tag's incoming-call setting and shows the
				// matching toast.
				if (mIncomingCallBtn.isChecked()) {
					
					mTagData.setIncomingCall(DeviceDataAttributes.INCOMING_CALL_ON);
					Toast.makeText(mContext, R.string.incoming_call_on, Toast.LENGTH_SHORT).show();
					
				} else {
					
					mTagData.setIncomingCall(DeviceDataAttributes.INCOMING_CALL_OFF);
					Toast.makeText(mContext, R.string.incoming_call_off, Toast.LENGTH_SHORT).show();
					
				}
				
			}
			
		});
		
		// button remove tag listener
		mRemoveTagBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Marks the tag as no longer stored, deletes it, broadcasts the remove action with
				// the tag address and 0 as extra data, and only then closes the popup.
				mTagData.setInDatabase(DeviceDataAttributes.NOT_IN_DATABASE);
				mDeviceDbAdapter.deleteTag(mTagData);
				broadcastUpdate("com.arditech.findmystuff.ACTION_REMOVE_TAG", mTagData.getAddress(), 0);
				mWindow.dismiss();

			}
			
		});

		// battery level click listener
		mBatteryLevel.setOnClickListener(new View.OnClickListener() {

			// Empty on purpose, so the battery image can still receive a click without any effect.
			@Override
			public void onClick(View v) {
				// Does not do a thing
			}

		});
		
		// Unknown symbol button listener
		mUnknownSymbolBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Each of the eight symbol listeners follows the same three steps: store the
				// symbol on the tag, redraw the buttons so only that one looks selected, and
				// broadcast the symbol-changed action with the address and the symbol id as extra
				// data.
				mTagData.setTagSymbol(DeviceDataAttributes.SYMBOL_UNKNOWN);
				setTagSymbol(DeviceDataAttributes.SYMBOL_UNKNOWN);
				broadcastUpdate("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED", mTagData.getAddress(), DeviceDataAttributes.SYMBOL_UNKNOWN);
				
			}
			
		});
		
		// Key symbol button listener
		mKeySymbolBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mTagData.setTagSymbol(DeviceDataAttributes.SYMBOL_KEY);
				setTagSymbol(DeviceDataAttributes.SYMBOL_KEY);
				broadcastUpdate("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED", mTagData.getAddress(), DeviceDataAttributes.SYMBOL_KEY);
				
			}
			
		});
		
		// Phone symbol button listener
		mPhoneSymbolBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mTagData.setTagSymbol(DeviceDataAttributes.SYMBOL_PHONE);
				setTagSymbol(DeviceDataAttributes.SYMBOL_PHONE);
				broadcastUpdate("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED", mTagData.getAddress(), DeviceDataAttributes.SYMBOL_PHONE);
				
			}
			
		});
		
		// Backpack symbol button listener
		mBackpackSymbolBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mTagData.setTagSymbol(DeviceDataAttributes.SYMBOL_BACKPACK);
				setTagSymbol(DeviceDataAttributes.SYMBOL_BACKPACK);
				broadcastUpdate("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED", mTagData.getAddress(), DeviceDataAttributes.SYMBOL_BACKPACK);
				
			}
			
		});
		
		// Male symbol button listener
		mMaleSymbolBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mTagData.setTagSymbol(DeviceDataAttributes.SYMBOL_MALE);
				setTagSymbol(DeviceDataAttributes.SYMBOL_MALE);
				broadcastUpdate("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED", mTagData.getAddress(), DeviceDataAttributes.SYMBOL_MALE);
				
			}
			
		});
		
		// Female symbol button listener
		mFemaleSymbolBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mTagData.setTagSymbol(DeviceDataAttributes.SYMBOL_FEMALE);
				setTagSymbol(DeviceDataAttributes.SYMBOL_FEMALE);
				broadcastUpdate("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED", mTagData.getAddress(), DeviceDataAttributes.SYMBOL_FEMALE);
				
			}
			
		});
		
		// Purse symbol button listener
		mPurseSymbolBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mTagData.setTagSymbol(DeviceDataAttributes.SYMBOL_PURSE);
				setTagSymbol(DeviceDataAttributes.SYMBOL_PURSE);
				broadcastUpdate("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED", mTagData.getAddress(), DeviceDataAttributes.SYMBOL_PURSE);
				
			}
			
		});
		
		// Pet symbol button listener
		mPetSymbolBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mTagData.setTagSymbol(DeviceDataAttributes.SYMBOL_PET);
				setTagSymbol(DeviceDataAttributes.SYMBOL_PET);
				broadcastUpdate("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED", mTagData.getAddress(), DeviceDataAttributes.SYMBOL_PET);
				
			}
			
		});
		
		mTagNameEdit.setOnKeyListener(new View.OnKeyListener() {
	    	
	    	  @Override
	    	  public boolean onKey(View v, int keyCode, KeyEvent event) {
	    	  
	    	   // Enter on key-down copies the field's text into the tag and broadcasts the
	    	   // name-change action with 0 as extra data. Returning false in every case lets the
	    	   // EditText handle the key as well.
	    	   if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	    	     (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
	    	    
	    	    mTagData.setName(mTagNameEdit.getText().toString());
	    	    broadcastUpdate("com.arditech.findmystuff.ACTION_CHANGE_TAG_NAME", mTagData.getAddress(), 0);
	    	    Log.i("event", "captured");
	    	    
	    	    
	    	   } else if((event.getAction() == KeyEvent.ACTION_DOWN) &&
	     	     (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {

	     	    Log.i("Back event Trigered", "Back event");

	     	   }
	    	   
	    	   return false;
	    	   
	    	  }
	    	 });
		
		mLostLocationBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.e(TAG, "mLostLocationBtn | Longitude: " + mTagData.getLongitude());
				Log.e(TAG, "mLostLocationBtn | Latitude: " + mTagData.getLatitude());

				// Changes the map-location switch only while both stored coordinates are 0, the
				// same test used when the popup is set up. With a stored position it shows a toast
				// asking for the marker to be removed and changes nothing on the tag.
				if ((mTagData.getLatitude() == 0) && (mTagData.getLongitude() == 0)) {

					if (mLostLocationBtn.isChecked()) {
						
						mTagData.setMapLocationSwitch(DeviceDataAttributes.MAP_LOCATION_SWITCH_ON);
						Toast.makeText(mContext, R.string.map_location_on, Toast.LENGTH_SHORT).show();
						
					} else {

						mTagData.setMapLocationSwitch(DeviceDataAttributes.MAP_LOCATION_SWITCH_OFF);
						Toast.makeText(mContext, R.string.map_location_off, Toast.LENGTH_SHORT).show();
						
					}

				} else {
					
					Toast.makeText(mContext, R.string.remove_marker_first, Toast.LENGTH_SHORT).show();
					
				}
				
			}

		});
		
		mSelectRingtoneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Closes the popup and marks the remote type as the ringtone menu before the
				// picker opens. A tag that is ready to use is also told by broadcast to stop its
				// ringtone.
				mWindow.dismiss();
				mTagData.setRemoteType(DeviceDataAttributes.REMOTE_TYPE_RINGTONE_MENU);
				if (mTagData.getDeviceState() == DeviceDataAttributes.DeviceState.DEVICE_READY_TO_USE) {
					
					broadcastUpdate("com.arditech.findmystuff.ACTION_STOP_RINGTONE", mTagData.getAddress(), 0);
					
				}

				// Opens the system ringtone picker for ringtones only, offering a default entry
				// but no silent entry, preselected with the tag's stored URI. The cast requires
				// the context to be an Activity, which receives the choice under request code 1.
				Intent selectRingtoneAlarmIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				selectRingtoneAlarmIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone for alarm");
				selectRingtoneAlarmIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				selectRingtoneAlarmIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				selectRingtoneAlarmIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				selectRingtoneAlarmIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mTagData.getRingtoneUri()));
				((Activity) mContext).startActivityForResult(selectRingtoneAlarmIntent, 1);
				
			}
			
		});
		
		// Wrap-content params for both sides stand in for the null parent used when inflating.
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(mRootView);
		
	}

	/**
	 * Set battery level
	 * @param batteryValue percentage of battery
	 */
	private void setBatteryLevel(int batteryValue) {
		
		 // Maps a percentage to one of six images in steps of 20: for example, 85 gives level 5,
		 // 55 gives level 3, 1 gives level 1 and 0 gives level 0. A negative value matches no
		 // branch and leaves the current image.
		 if (batteryValue >= 80) {
				
			 mBatteryLevel.setBackgroundResource(R.drawable.battery_level5);
			 
		 } else if (batteryValue >= 60) {

			 mBatteryLevel.setBackgroundResource(R.drawable.battery_level4);

		 } else if (batteryValue >= 40) {

			 mBatteryLevel.setBackgroundResource(R.drawable.battery_level3);

		 } else if (batteryValue >= 20) {

			 mBatteryLevel.setBackgroundResource(R.drawable.battery_level2);

		 } else if (batteryValue > 0) {

			 mBatteryLevel.setBackgroundResource(R.drawable.battery_level1);

		 } else if (batteryValue == 0) {

			 mBatteryLevel.setBackgroundResource(R.drawable.battery_level0);
		 }
		
	}

	
	/**
	 * 
	 * @param symbolId identifier of symbol resources.  
	 */
	private void setTagSymbol(int symbolId) 
	{
		
		// Each case sets all eight backgrounds, so the previously selected symbol is cleared and
		// only the chosen one uses its selected image.
		switch (symbolId) {
		
		case DeviceDataAttributes.SYMBOL_UNKNOWN:
			
			mUnknownSymbolBtn.setBackgroundResource(R.drawable.unknown_symbol_selected);
			mKeySymbolBtn.setBackgroundResource(R.drawable.key_symbol);
			mPhoneSymbolBtn.setBackgroundResource(R.drawable.phone_symbol);
			mBackpackSymbolBtn.setBackgroundResource(R.drawable.backpack_symbol);
			mMaleSymbolBtn.setBackgroundResource(R.drawable.male_symbol);
			mFemaleSymbolBtn.setBackgroundResource(R.drawable.female_symbol);
			mPurseSymbolBtn.setBackgroundResource(R.drawable.purse_symbol);
			mPetSymbolBtn.setBackgroundResource(R.drawable.pet_symbol);
			
			break;
			
		case DeviceDataAttributes.SYMBOL_KEY:
			
			mUnknownSymbolBtn.setBackgroundResource(R.drawable.unknown_symbol);
			mKeySymbolBtn.setBackgroundResource(R.drawable.key_symbol_selected);
			mPhoneSymbolBtn.setBackgroundResource(R.drawable.phone_symbol);
			mBackpackSymbolBtn.setBackgroundResource(R.drawable.backpack_symbol);
			mMaleSymbolBtn.setBackgroundResource(R.drawable.male_symbol);
			mFemaleSymbolBtn.setBackgroundResource(R.drawable.female_symbol);
			mPurseSymbolBtn.setBackgroundResource(R.drawable.purse_symbol);
			mPetSymbolBtn.setBackgroundResource(R.drawable.pet_symbol);
			
			break;
			
		case DeviceDataAttributes.SYMBOL_PHONE:
			
			mUnknownSymbolBtn.setBackgroundResource(R.drawable.unknown_symbol);
			mKeySymbolBtn.setBackgroundResource(R.drawable.key_symbol);
			mPhoneSymbolBtn.setBackgroundResource(R.drawable.phone_symbol_selected);
			mBackpackSymbolBtn.setBackgroundResource(R.drawable.backpack_symbol);
			mMaleSymbolBtn.setBackgroundResource(R.drawable.male_symbol);
			mFemaleSymbolBtn.setBackgroundResource(R.drawable.female_symbol);
			mPurseSymbolBtn.setBackgroundResource(R.drawable.purse_symbol);
			mPetSymbolBtn.setBackgroundResource(R.drawable.pet_symbol);
			
			break;
			
		case DeviceDataAttributes.SYMBOL_BACKPACK:
			
			mUnknownSymbolBtn.setBackgroundResource(R.drawable.unknown_symbol);
			mKeySymbolBtn.setBackgroundResource(R.drawable.key_symbol);
			mPhoneSymbolBtn.setBackgroundResource(R.drawable.phone_symbol);
			mBackpackSymbolBtn.setBackgroundResource(R.drawable.backpack_symbol_selected);
			mMaleSymbolBtn.setBackgroundResource(R.drawable.male_symbol);
			mFemaleSymbolBtn.setBackgroundResource(R.drawable.female_symbol);
			mPurseSymbolBtn.setBackgroundResource(R.drawable.purse_symbol);
			mPetSymbolBtn.setBackgroundResource(R.drawable.pet_symbol);
			
			break;
			
		case DeviceDataAttributes.SYMBOL_MALE:
			
			mUnknownSymbolBtn.setBackgroundResource(R.drawable.unknown_symbol);
			mKeySymbolBtn.setBackgroundResource(R.drawable.key_symbol);
			mPhoneSymbolBtn.setBackgroundResource(R.drawable.phone_symbol);
			mBackpackSymbolBtn.setBackgroundResource(R.drawable.backpack_symbol);
			mMaleSymbolBtn.setBackgroundResource(R.drawable.male_symbol_selected);
			mFemaleSymbolBtn.setBackgroundResource(R.drawable.female_symbol);
			mPurseSymbolBtn.setBackgroundResource(R.drawable.purse_symbol);
			mPetSymbolBtn.setBackgroundResource(R.drawable.pet_symbol);
			
			break;
			
		case DeviceDataAttributes.SYMBOL_FEMALE:
			
			mUnknownSymbolBtn.setBackgroundResource(R.drawable.unknown_symbol);
			mKeySymbolBtn.setBackgroundResource(R.drawable.key_symbol);
			mPhoneSymbolBtn.setBackgroundResource(R.drawable.phone_symbol);
			mBackpackSymbolBtn.setBackgroundResource(R.drawable.backpack_symbol);
			mMaleSymbolBtn.setBackgroundResource(R.drawable.male_symbol);
			mFemaleSymbolBtn.setBackgroundResource(R.drawable.female_symbol_selected);
			mPurseSymbolBtn.setBackgroundResource(R.drawable.purse_symbol);
			mPetSymbolBtn.setBackgroundResource(R.drawable.pet_symbol);
			
			break;
			
		case DeviceDataAttributes.SYMBOL_PURSE:
			
			mUnknownSymbolBtn.setBackgroundResource(R.drawable.unknown_symbol);
			mKeySymbolBtn.setBackgroundResource(R.drawable.key_symbol);
			mPhoneSymbolBtn.setBackgroundResource(R.drawable.phone_symbol);
			mBackpackSymbolBtn.setBackgroundResource(R.drawable.backpack_symbol);
			mMaleSymbolBtn.setBackgroundResource(R.drawable.male_symbol);
			mFemaleSymbolBtn.setBackgroundResource(R.drawable.female_symbol);
			mPurseSymbolBtn.setBackgroundResource(R.drawable.purse_symbol_selected);
			mPetSymbolBtn.setBackgroundResource(R.drawable.pet_symbol);
			
			break;
			
		case DeviceDataAttributes.SYMBOL_PET:
			
			mUnknownSymbolBtn.setBackgroundResource(R.drawable.unknown_symbol);
			mKeySymbolBtn.setBackgroundResource(R.drawable.key_symbol);
			mPhoneSymbolBtn.setBackgroundResource(R.drawable.phone_symbol);
			mBackpackSymbolBtn.setBackgroundResource(R.drawable.backpack_symbol);
			mMaleSymbolBtn.setBackgroundResource(R.drawable.male_symbol);
			mFemaleSymbolBtn.setBackgroundResource(R.drawable.female_symbol);
			mPurseSymbolBtn.setBackgroundResource(R.drawable.purse_symbol);
			mPetSymbolBtn.setBackgroundResource(R.drawable.pet_symbol_selected);
			
			break;

		default:
			break;
			
		}
	
	}



	/**
	 * Show popup window. Popup is automatically positioned, on top or bottom of anchor view.
	 */
	public void show (View anchor) {
		
		// preShow runs first so the superclass can prepare the window before it is measured and
		// placed.
		preShow();

		mDidAction 				= false;

		int[] location 			= new int[2];

		anchor.getLocationOnScreen(location);

		// Screen rectangle of the anchor, used for both the horizontal and the vertical placement
		// below.
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]	+ anchor.getHeight());

		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight 			= mRootView.getMeasuredHeight();
		
		// Width is measured only on the first show and kept for later calls, while height is
		// remeasured every time.
		if (rootWidth == 0) 		{
			
			rootWidth 			= mRootView.getMeasuredWidth();
			
		}
		
		Point size = new Point();
		Display display = mWindowManager.getDefaultDisplay();

	    display.getSize(size);

	    int screenWidth = size.x;
	    int screenHeight = size.y;

		int xPos 				= anchorRect.left;
		
		int arrowPos 			= 0;

		// When the popup would run past the right edge, it shifts left so its right side ends 20
		// pixels past the anchor's right side, but never past x = 0. Example: screen 1080, anchor
		// at 900 with width 100, popup 400 gives xPos 900 - (400 - 100 - 20) = 620 and arrowPos
		// 950 - 620 = 330.
		if ((anchorRect.left + rootWidth) > screenWidth) 		{
			
			xPos 		 	= anchorRect.left - (rootWidth - anchor.getWidth() - 20);
			
			if (xPos < 0) {
				
				xPos = 0;
				
			}
			
			
			arrowPos 	 	= (anchorRect.centerX()-xPos);

		} else 		{
			
			// When it fits, the popup starts at the anchor's left edge, or is centred on the
			// anchor if the anchor is wider than the popup. The arrow offset is always the anchor
			// centre measured from the popup's left edge.
			if (anchor.getWidth() > rootWidth) 			{
				
				xPos = anchorRect.centerX() - (rootWidth/2);
				
			} 
			
			arrowPos 	 	= (anchorRect.centerX()-xPos);
			
			
					
		}

		int dyTop 				= anchorRect.top;
		int dyBottom 			= screenHeight - anchorRect.bottom;

		// The popup opens on the side with more room, choosing above when the space above is
		// strictly larger. Example: anchor top 1500 and bottom 1600 on a 1920-pixel screen gives
		// 1500 above against 320 below, so it opens above.
		boolean onTop 			= (dyTop > dyBottom) ? true : false;

		int yPos;
		
		if (onTop) 		{
			
			// Above the anchor, a popup taller than the space available is pinned 15 pixels from
			// the top instead of ending at the anchor's top; below the anchor, it simply starts at
			// the anchor's bottom.
			if (rootHeight > dyTop) 			{
				
				yPos 	 		= 15;
				
			} else 				{
				
				yPos	 		= anchorRect.top - rootHeight;
				
			}
			
		} else 		{
			
			yPos 		 		= anchorRect.bottom;
			
					
		}
		
		// A popup above the anchor shows the down arrow and one below shows the up arrow, so the
		// arrow faces the anchor in both cases.
		int whichArrow			= onTop ? R.id.arrow_down: R.id.arrow_up;

		showArrow(whichArrow, arrowPos);

		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
		
		
		
	}
	
	

	 
	/**
	 * Show arrow
	 * 
	 * @param whichArrow arrow type resource id
	 * @param requestedX distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		
		
		// Exactly one of the two arrows is visible after this call; the other is made invisible.
		final View showArrow 	= (whichArrow == R.id.arrow_up) 	? mArrowUp : mArrowDown;
		final View hideArrow 	= (whichArrow == R.id.arrow_up) 	? mArrowDown : mArrowUp;

		// Both arrows are offset using the up arrow's measured width.
		final int arrowWidth 	= mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param 	= (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();

		// Centres the arrow on the requested x: for requestedX 330 and an arrow 40 pixels wide,
		// the left margin becomes 310.
		param.leftMargin 		= requestedX - arrowWidth / 2;

		hideArrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Clears only this popup's reference; nothing is called on the adapter itself.
	 */
	public void cleanDbAdapter()
	{
		mDeviceDbAdapter = null;
	}
	
	/**
	 * Sends a broadcast with the given action, putting the tag address under the data key and the
	 * integer under the additional-data key; callers pass 0 when there is no extra value.
	 */
	private void broadcastUpdate(final String action, String address, int extra_data) {
		
		final Intent intent = new Intent(action);
		intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", address);
		intent.putExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_DATA", extra_data);
		mContext.sendBroadcast(intent);
		
	}
	
	/**
	 * Sends the action alone, with no extras.
	 */
	private void broadcastUpdate(final String action) {
		
		final Intent intent = new Intent(action);
		mContext.sendBroadcast(intent);
		
	}

	/**
	 * Set listener on window dismissed. 
	 * 
	 * @param listener
	 */
	public void setOnDismissListener(QuickAction.OnDismissListener listener) 	{
		
		// Because QuickAction does not implement its own nested OnDismissListener, this call with
		// this resolves to the overload taking PopupWindow.OnDismissListener rather than
		// recursing. That registers onDismiss below for the window's dismissal.
		setOnDismissListener(this);

		mDismissListener 	= listener;
		
	}

	@Override
	public void onDismiss() {

		// Restores the all-hidden state from setRootViewId, so the next configureQuickAction
		// starts from no visible group.
		mUnknownSymbolBtn.setVisibility(View.GONE);
		mKeySymbolBtn.setVisibility(View.GONE);
		mPhoneSymbolBtn.setVisibility(View.GONE);
		mBackpackSymbolBtn.setVisibility(View.GONE);
		mMaleSymbolBtn.setVisibility(View.GONE);
		mFemaleSymbolBtn.setVisibility(View.GONE);
		mPurseSymbolBtn.setVisibility(View.GONE);
		mPetSymbolBtn.setVisibility(View.GONE);
		
		// setting invisible tag control buttons
		mProximityBtn.setVisibility(View.GONE);
		mMapBtn.setVisibility(View.GONE);
		mVolumeBtn.setVisibility(View.GONE);
		mCameraBtn.setVisibility(View.GONE);
		mIncomingCallBtn.setVisibility(View.GONE);
		mHelpBtn.setVisibility(View.GONE);
		mRemoveTagBtn.setVisibility(View.GONE);
		mBatteryLevel.setVisibility(View.GONE);
		mTagNameEdit.setVisibility(View.GONE);
		mLostLocationBtn.setVisibility(View.GONE);
		mSelectRingtoneBtn.setVisibility(View.GONE);
		
		// Saves every change the listeners made to the tag during this showing, including after
		// map, ringtone and remove clicks, which dismiss the window themselves.
		mDeviceDbAdapter.updateTag(mTagData);

		// The caller's listener is told only when mDidAction is false and a listener was set
		// through setOnDismissListener.
		if (!mDidAction && mDismissListener != null) {
			
			mDismissListener.onDismiss();
			
		}
		
	}

	/**
	 * Listener for window dismiss
	 */
	public static interface OnDismissListener {
		/**
		 * Implemented by callers that want to know when the popup closes, and registered through
		 * setOnDismissListener.
		 */
		public abstract void onDismiss();
	}

	


}
