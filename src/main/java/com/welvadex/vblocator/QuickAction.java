/*
 * A popup that displays and edits the settings of one tracked tag, in one of two modes. In the
 * settings mode it shows a symbol picker and a name editor; in the control mode it shows
 * proximity, volume, map, camera, lost-location, ringtone, remove and battery views. The
 * constructor inflates the layout through setRootViewId, which finds every view, hides it and
 * attaches listeners that all read and write the shared mTagData. Callers must therefore call
 * setTagData, then configureQuickAction, then show with an anchor view, in that order. Changes
 * leave through broadcasts and, for removal and renaming, through DeviceDbAdapter, and onDismiss
 * hides every view again so the next configuration starts from a blank layout.
 */
package com.welvadex.vblocator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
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

/**
 * Relies on the PopupWindows parent for mWindow, mWindowManager, preShow and setContentView, and
 * implements the platform dismiss callback so it can reset its views and forward the event to its
 * own listener type.
 */
public class QuickAction extends PopupWindows  implements PopupWindow.OnDismissListener{
	
	private static final String TAG = "QuickAction";
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private LayoutInflater mInflater;
	private ImageView mPopupFrame;
	private View mRootView;
	/**
	 * Caller-supplied listener, called from onDismiss only while mDidAction is false.
	 */
	private OnDismissListener mDismissListener;

	private Button mPhoneSymbolBtn;
	private Button mKeySymbolBtn;
	private Button mUnknownSymbolBtn;
	private Button mBackpackSymbolBtn;
	private Button mMaleSymbolBtn;
	private Button mFemaleSymbolBtn;
	private Button mPurseSymbolBtn;
	private Button mPetSymbolBtn;

	private Button mProximityBtn;
	private Button mMapBtn;
	private ToggleButton mVolumeBtn;
	private ToggleButton mLostLocationBtn;
	private Button mSelectRingtoneBtn;
	private Button mCameraBtn;
	private Button mHelpBtn;
	private Button mRemoveTagBtn;
	private ImageView mBatteryLevel;
	private EditText mTagNameEdit;

	
	/**
	 * Cleared at the start of every show; onDismiss forwards the dismissal to mDismissListener
	 * only while it is false.
	 */
	private boolean mDidAction;
	private int mAnimStyle;
	private Context mContext;

	/**
	 * The one tag that every view reflects and every listener mutates; the listeners use it
	 * without a null check, so it must be set before configureQuickAction or any click.
	 */
	private TagData mTagData;
	
	public final static int HORIZONTAL = 0;
	public final static int VERTICAL = 1;
	
	public final static int ANIM_AUTO = 5;
	public final static int ANIM_GROW_FROM_LEFT = 1;
	public final static int ANIM_GROW_FROM_RIGHT = 2;
	public final static int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	
	/**
	 * Popup width measured on the first show and reused on later shows; 0 means it has not been
	 * measured yet.
	 */
	private int rootWidth=0;
	

	/**
	 * Constructor
	 * 
	 * @param context  Context
	 */
	public QuickAction(Context context) {
		super(context);
		mContext = context;
		// Must be assigned before setRootViewId runs on the next line, because that method
		// inflates the layout with this inflater.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflates and wires the whole layout once per instance, so both popup modes share the
		// same views and listeners.
		setRootViewId(R.layout.device_popup);

		// Runs before any listener can fire, so the static deleteTag and updateTag calls made from
		// the remove button and the name editor come after it.
		DeviceDbAdapter.init(mContext);

	}

	/**
	 * Keeps the caller's object itself rather than a copy, so every listener edit is visible to
	 * whoever passed it in.
	 */
	public void setTagData(TagData tagData) {
		mTagData  = tagData;
	}

	/**
	 * Any type other than the two known constants changes nothing, leaving whatever visibility the
	 * views already have (all hidden after construction or after a dismiss).
	 */
	public void configureQuickAction(int type){
		switch (type) {
		case LeConstant.POPUP_TAG_CONTROL:
			setTagControlPopup();
			break;
		case LeConstant.POPUP_TAG_SETTING:
			setTagSettingPopup();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the eight symbol buttons and the name editor and hides the control views; mHelpBtn is
	 * not touched and stays hidden from setRootViewId or onDismiss.
	 */
	private void setTagSettingPopup(){
		mUnknownSymbolBtn.setVisibility(View.VISIBLE);
		mKeySymbolBtn.setVisibility(View.VISIBLE);
		mPhoneSymbolBtn.setVisibility(View.VISIBLE);
		mBackpackSymbolBtn.setVisibility(View.VISIBLE);
		mMaleSymbolBtn.setVisibility(View.VISIBLE);
		mFemaleSymbolBtn.setVisibility(View.VISIBLE);
		mPurseSymbolBtn.setVisibility(View.VISIBLE);
		mPetSymbolBtn.setVisibility(View.VISIBLE);
		// Highlights the stored symbol so exactly one of the eight buttons looks selected when the
		// picker opens.
		setTagSymbol(mTagData.getTagSymbol());


		mTagNameEdit.setVisibility(View.VISIBLE);
		// Setting the text fires the TextWatcher attached in setRootViewId, so opening this mode
		// writes the name back, calls DeviceDbAdapter.updateTag and sends the rename broadcast
		// even when the name is unchanged.
		mTagNameEdit.setText(mTagData.getName(), TextView.BufferType.EDITABLE);

		mProximityBtn.setVisibility(View.GONE);
		mMapBtn.setVisibility(View.GONE);
		mVolumeBtn.setVisibility(View.GONE);
		mCameraBtn.setVisibility(View.GONE);
		mRemoveTagBtn.setVisibility(View.GONE);
		mBatteryLevel.setVisibility(View.GONE);
		mLostLocationBtn.setVisibility(View.GONE);
		mSelectRingtoneBtn.setVisibility(View.GONE);
	}


	/**
	 * Hides the picker and editor, shows the control views, then paints each one from mTagData;
	 * mHelpBtn stays hidden here too.
	 */
	private void setTagControlPopup(){
		mUnknownSymbolBtn.setVisibility(View.GONE);
		mKeySymbolBtn.setVisibility(View.GONE);
		mPhoneSymbolBtn.setVisibility(View.GONE);
		mBackpackSymbolBtn.setVisibility(View.GONE);
		mMaleSymbolBtn.setVisibility(View.GONE);
		mFemaleSymbolBtn.setVisibility(View.GONE);
		mPurseSymbolBtn.setVisibility(View.GONE);
		mPetSymbolBtn.setVisibility(View.GONE);
		// Called even though the symbol buttons are hidden, which keeps their backgrounds current
		// for a later switch to the settings mode.
		setTagSymbol(mTagData.getTagSymbol());


		mTagNameEdit.setVisibility(View.GONE);
		// As in the settings mode, this setText fires the TextWatcher, so showing the control mode
		// also triggers a database update and a rename broadcast.
		mTagNameEdit.setText(mTagData.getName(), TextView.BufferType.EDITABLE);

		mProximityBtn.setVisibility(View.VISIBLE);
		mMapBtn.setVisibility(View.VISIBLE);
		mVolumeBtn.setVisibility(View.VISIBLE);
		mCameraBtn.setVisibility(View.VISIBLE);
		mRemoveTagBtn.setVisibility(View.VISIBLE);
		mBatteryLevel.setVisibility(View.VISIBLE);
		mLostLocationBtn.setVisibility(View.VISIBLE);
		mSelectRingtoneBtn.setVisibility(View.VISIBLE);
		int proximity;
		if (mTagData != null) {
			Log.d(TAG,"*******************************");

			Log.d(TAG,"setRootViewId | name: " + mTagData.getName());
			Log.d(TAG,"setRootViewId | address: " + mTagData.getAddress());
			Log.d(TAG,"setRootViewId | longitude: " + mTagData.getLongitude());
			Log.d(TAG,"setRootViewId | latitude: " + mTagData.getLatitude());
			Log.d(TAG,"setRootViewId | timestamp: " + mTagData.getTimeStamp());
			Log.d(TAG,"setRootViewId |\ttagIndex: " + mTagData.getTagIndex());
			Log.d(TAG,"setRootViewId | connectionState: " + mTagData.getConnectionState());
			Log.d(TAG,"setRootViewId | deviceState: " + mTagData.getDeviceState());
			Log.d(TAG,"setRootViewId | proximityLevel: " + mTagData.getProximity());
			Log.d(TAG,"setRootViewId | volume: " + mTagData.getVolume());
			Log.d(TAG,"setRootViewId | incoming call: " + mTagData.getIncomingCall());
			Log.d(TAG,"setRootViewId | linkLossAlarm call: " + mTagData.getLinkLossAlarm());
			Log.d(TAG,"setRootViewId | callAlarmFlag: " + mTagData.getCallAlarmFlag());
			Log.d(TAG,"setRootViewId | findTagSwitch: " + mTagData.getFindTagSwitch());
			Log.d(TAG,"setRootViewId | remoteType: " + mTagData.getRemoteType());
			Log.d(TAG,"*******************************");

			// Besides choosing the icon, this switch writes to the tag each time the popup opens:
			// OFF sets the in-range flag, FAR and NEAR set the matching RSSI threshold, and any
			// other value leaves both the tag and the button background as they were.
			proximity = mTagData.getProximity();
			Log.d(TAG,"proximityLevel: " + proximity);
			switch (proximity) {
			case LeConstant.PROXIMITY_OFF:
				mProximityBtn.setBackgroundResource(R.mipmap.proximity_off);
				mTagData.setInRangeFlag(LeConstant.IN_RANGE);
				break;
			case LeConstant.PROXIMITY_FAR:
				mProximityBtn.setBackgroundResource(R.mipmap.proximity_far);
				mTagData.setRssiThreshold(LeConstant.RSSI_FAR);
				break;
			case LeConstant.PROXIMITY_NEAR:
				mProximityBtn.setBackgroundResource(R.mipmap.proximity_near);
				mTagData.setRssiThreshold(LeConstant.RSSI_NEAR);
				break;
			default:
				break;
			}
			// A connected tag cannot be removed: the button gets the disabled background and is
			// made unclickable, and this runs after the click listener was attached in
			// setRootViewId, so the unclickable state holds.
			if (mTagData.getConnectionState() == LeConstant.ConnectionState.PROXIMITY_DEVICE_CONNECTED) {
				mRemoveTagBtn.setBackgroundResource(R.mipmap.remove_tag_disabled);
				mRemoveTagBtn.setClickable(false);
			} else {
				mRemoveTagBtn.setBackgroundResource(R.drawable.remove_tag_btn_selector);
				mRemoveTagBtn.setClickable(true);
			}

			// Latitude and longitude both 0 are taken to mean no stored location; only then is the
			// toggle painted as active and checked from the map-location switch, otherwise it gets
			// the disabled background and its checked state is left alone.
			if (mTagData.getLongitude() == 0 && mTagData.getLatitude() == 0) {
				mLostLocationBtn.setBackgroundResource(R.drawable.lost_location_toggle_selector);
				if (mTagData.getMapLocationSwitch() == LeConstant.MAP_LOCATION_SWITCH_ON) {
					mLostLocationBtn.setChecked(true);
				} else {
					mLostLocationBtn.setChecked(false);
				}
			} else {
				mLostLocationBtn.setBackgroundResource(R.mipmap.lost_location_disabled);
			}

			// A tag without a buzzer gets an unchecked, unclickable toggle; otherwise the toggle
			// is checked only for the high beep volume.
			if (mTagData.getBuzzerIncluded() == LeConstant.BUZZER_NOT_INCLUDED) {
				mVolumeBtn.setChecked(false);
				mVolumeBtn.setClickable(false);
				mVolumeBtn.setBackgroundResource(R.mipmap.beep_disabled);
			} else {
				mVolumeBtn.setBackgroundResource(R.drawable.buzzer_volume_toggle_selector);
				mVolumeBtn.setClickable(true);
				if (mTagData.getVolume() == LeConstant.BEEP_VOLUME_HIGH) {
					mVolumeBtn.setChecked(true);
				} else {
					mVolumeBtn.setChecked(false);
				}
			}

			int batteryLevel = mTagData.getBatteryLevel();
			setBatteryLevel(batteryLevel);

		} else {
			Log.e(TAG,"mTagData is null");
		}

	}
	/**
	 * Inflates with a null parent, so the root gets no layout params from a container; they are
	 * supplied near the end of this method before the view becomes the window content.
	 */
	public void setRootViewId(int id) {
		mRootView = mInflater.inflate(id, null);
		mPopupFrame = (ImageView) mRootView.findViewById(R.id.popup_frame);

		mProximityBtn = (Button) mRootView.findViewById(R.id.btn_proximity_popup);
		mMapBtn = (Button) mRootView.findViewById(R.id.btn_map_popup);
		mCameraBtn = (Button) mRootView.findViewById(R.id.btn_camera_popup);
		mVolumeBtn = (ToggleButton) mRootView.findViewById(R.id.toggle_volume_popup);
		mHelpBtn = (Button) mRootView.findViewById(R.id.btn_help_popup);
		mRemoveTagBtn = (Button) mRootView.findViewById(R.id.btn_remove_tag_popup);
		mBatteryLevel = (ImageView) mRootView.findViewById(R.id.img_battery_level);

		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);

		mUnknownSymbolBtn = (Button) mRootView.findViewById(R.id.btn_unknown_symbol);
		mKeySymbolBtn = (Button) mRootView.findViewById(R.id.btn_key_symbol);
		mPhoneSymbolBtn = (Button) mRootView.findViewById(R.id.btn_phone_symbol);
		mBackpackSymbolBtn = (Button) mRootView.findViewById(R.id.btn_backpack_symbol);
		mMaleSymbolBtn = (Button) mRootView.findViewById(R.id.btn_male_symbol);
		mFemaleSymbolBtn = (Button) mRootView.findViewById(R.id.btn_female_symbol);
		mPurseSymbolBtn = (Button) mRootView.findViewById(R.id.btn_purse_symbol);
		mPetSymbolBtn = (Button) mRootView.findViewById(R.id.btn_pet_symbol);
		mTagNameEdit = (EditText) mRootView.findViewById(R.id.editTagName);
		mLostLocationBtn = (ToggleButton) mRootView.findViewById(R.id.toggle_lost_location);

		mSelectRingtoneBtn = (Button) mRootView.findViewById(R.id.btn_select_ringtone);

		// Every view starts hidden, so nothing shows until configureQuickAction picks a mode.
		mUnknownSymbolBtn.setVisibility(View.GONE);
		mKeySymbolBtn.setVisibility(View.GONE);
		mPhoneSymbolBtn.setVisibility(View.GONE);
		mBackpackSymbolBtn.setVisibility(View.GONE);
		mMaleSymbolBtn.setVisibility(View.GONE);
		mFemaleSymbolBtn.setVisibility(View.GONE);
		mPurseSymbolBtn.setVisibility(View.GONE);
		mPetSymbolBtn.setVisibility(View.GONE);

		mProximityBtn.setVisibility(View.GONE);
		mMapBtn.setVisibility(View.GONE);
		mVolumeBtn.setVisibility(View.GONE);
		mCameraBtn.setVisibility(View.GONE);
		mHelpBtn.setVisibility(View.GONE);

		mRemoveTagBtn.setVisibility(View.GONE);
		mBatteryLevel.setVisibility(View.GONE);
		// Empty battery icon as the starting state, replaced by setBatteryLevel when the control
		// mode is configured.
		mBatteryLevel.setBackgroundResource(R.mipmap.battery_level0);

		mTagNameEdit.setVisibility(View.GONE);
		mLostLocationBtn.setVisibility(View.GONE);
		mSelectRingtoneBtn.setVisibility(View.GONE);

		// Toggles between OFF and FAR only: OFF becomes FAR with the far RSSI threshold, FAR
		// becomes OFF with the in-range flag set; a tag at NEAR, or any other value, is left
		// unchanged by a click.
		mProximityBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int proximity = mTagData.getProximity();
				switch (proximity) {
				case LeConstant.PROXIMITY_OFF:
					mProximityBtn.setBackgroundResource(R.mipmap.proximity_far);
					mTagData.setRssiThreshold(LeConstant.RSSI_FAR);
					mTagData.setProximity(LeConstant.PROXIMITY_FAR);
					Toast.makeText(mContext, R.string.sensitivity_low, Toast.LENGTH_SHORT).show();
					break;
				case LeConstant.PROXIMITY_FAR:
					mProximityBtn.setBackgroundResource(R.mipmap.proximity_off);
					mTagData.setInRangeFlag(LeConstant.IN_RANGE);
					mTagData.setProximity(LeConstant.PROXIMITY_OFF);
					Toast.makeText(mContext, R.string.sensitivity_off, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		});

		// A ToggleButton flips its checked state before onClick runs, so isChecked already gives
		// the new state: checked stores the high beep volume, unchecked the low one.
		mVolumeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVolumeBtn.isChecked()) {
					mTagData.setVolume(LeConstant.BEEP_VOLUME_HIGH);
					Toast.makeText(mContext, R.string.beep_high, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, R.string.beep_low, Toast.LENGTH_SHORT).show();
					mTagData.setVolume(LeConstant.BEEP_VOLUME_LOW);
				}
			}
		});


		// Closes the popup before opening the map screen and hands over the tag's address under
		// the TAG_ADDRESS extra.
		mMapBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWindow.dismiss();
				Intent intent = new Intent(mContext,MapsActivity.class);
				intent.putExtra("TAG_ADDRESS", mTagData.getAddress());
				mContext.startActivity(intent);
			}
		});

		// Opens the camera screen and then marks the tag's remote type as camera.
		mCameraBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,CameraBackActivity.class);
				mContext.startActivity(intent);
				mTagData.setRemoteType(LeConstant.REMOTE_TYPE_CAMERA);
			}
		});

		// Marks the tag as not in the database, deletes it, broadcasts the removal with the
		// address and an extra of 0, and then closes the popup.
		mRemoveTagBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTagData.setInDatabase(LeConstant.NOT_IN_DATABASE);
				DeviceDbAdapter.deleteTag(mTagData);
				broadcastUpdate("com.arditech.findmystuff.ACTION_REMOVE_TAG",mTagData.getAddress(),0);
				mWindow.dismiss();
			}
		});

		mBatteryLevel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Each of the eight symbol buttons follows the same three steps: store the symbol in the
		// tag, repaint the highlight through setTagSymbol, and broadcast the change with the tag's
		// address and the symbol value as the extra.
		mUnknownSymbolBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTagData.setTagSymbol(LeConstant.SYMBOL_UNKNOWN);
				setTagSymbol(LeConstant.SYMBOL_UNKNOWN);
				broadcastUpdate("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED",mTagData.getAddress(),LeConstant.SYMBOL_UNKNOWN);
			}
		});

		mKeySymbolBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTagData.setTagSymbol(LeConstant.SYMBOL_KEY);
				setTagSymbol(LeConstant.SYMBOL_KEY);
				broadcastUpdate("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED",mTagData.getAddress(),LeConstant.SYMBOL_KEY);
			}
		});

		mPhoneSymbolBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTagData.setTagSymbol(LeConstant.SYMBOL_PHONE);
				setTagSymbol(LeConstant.SYMBOL_PHONE);
				broadcastUpdate("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED",mTagData.getAddress(),LeConstant.SYMBOL_PHONE);
			}
		});

		mBackpackSymbolBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTagData.setTagSymbol(LeConstant.SYMBOL_BACKPACK);
				setTagSymbol(LeConstant.SYMBOL_BACKPACK);
				broadcastUpdate("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED",mTagData.getAddress(),LeConstant.SYMBOL_BACKPACK);
			}
		});

		mMaleSymbolBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTagData.setTagSymbol(LeConstant.SYMBOL_MALE);
				setTagSymbol(LeConstant.SYMBOL_MALE);
				broadcastUpdate("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED",mTagData.getAddress(),LeConstant.SYMBOL_MALE);
			}
		});

		mFemaleSymbolBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTagData.setTagSymbol(LeConstant.SYMBOL_FEMALE);
				setTagSymbol(LeConstant.SYMBOL_FEMALE);
				broadcastUpdate("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED",mTagData.getAddress(),LeConstant.SYMBOL_FEMALE);
			}
		});

		mPurseSymbolBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTagData.setTagSymbol(LeConstant.SYMBOL_PURSE);
				setTagSymbol(LeConstant.SYMBOL_PURSE);
				broadcastUpdate("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED",mTagData.getAddress(),LeConstant.SYMBOL_PURSE);
			}
		});

		mPetSymbolBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTagData.setTagSymbol(LeConstant.SYMBOL_PET);
				setTagSymbol(LeConstant.SYMBOL_PET);
				broadcastUpdate("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED",mTagData.getAddress(),LeConstant.SYMBOL_PET);
			}
		});


		// onTextChanged copies the full current text into the tag's name, then afterTextChanged
		// saves the tag and broadcasts the address and new name, so every single keystroke causes
		// one database update and one broadcast.
		mTagNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mTagData.setName (mTagNameEdit.getText().toString());
			}

			@Override
			public void afterTextChanged(Editable s) {

				DeviceDbAdapter.updateTag(mTagData);

				final Intent intent = new Intent("com.arditech.findmystuff.ACTION_CHANGE_TAG_NAME");
				intent.putExtra("com.arditech.findmystuff.EXTRA_DATA",mTagData.getAddress());
				intent.putExtra("TAG_NAME", mTagData.getName());
				mContext.sendBroadcast(intent);
			}
		});

		// The map-location switch may be changed only while the tag has no stored coordinates
		// (both 0); otherwise the switch value is left as it is and the user is shown a message.
		mLostLocationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTagData.getLatitude() == 0 && mTagData.getLongitude() == 0) {
					if (mLostLocationBtn.isChecked()) {
						mTagData.setMapLocationSwitch(LeConstant.MAP_LOCATION_SWITCH_ON);
						Toast.makeText(mContext, R.string.map_location_on, Toast.LENGTH_SHORT).show();
					} else {
						mTagData.setMapLocationSwitch(LeConstant.MAP_LOCATION_SWITCH_OFF);
						Toast.makeText(mContext, R.string.map_location_off, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(mContext, R.string.remove_marker_first, Toast.LENGTH_SHORT).show();
				}

			}
		});

		// Closes the popup and marks the remote type as the ringtone menu; the stop-ringtone
		// broadcast goes out only when the device state is ready to use.
		mSelectRingtoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWindow.dismiss();
				mTagData.setRemoteType(LeConstant.REMOTE_TYPE_RINGTONE_MENU);
				if (mTagData.getDeviceState() == LeConstant.DeviceState.DEVICE_READY_TO_USE) {
					broadcastUpdate("com.arditech.findmystuff.ACTION_STOP_RINGTONE",mTagData.getAddress(),0);
				}

				// Opens the system ringtone picker with silent hidden, default shown and the tag's
				// current ringtone preselected; the result comes back with request code 1, and the
				// cast requires mContext to be an Activity or it throws ClassCastException.
				Intent intent = new Intent( RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone for alarm");
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mTagData.getRingtoneUri()));
				((Activity)mContext).startActivityForResult(intent,1);
			}
		});

		// Supplies the WRAP_CONTENT params that the null-parent inflate did not provide, so the
		// popup sizes itself to its content.
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(mRootView);
	}

	/**
	 * Maps a percentage to one of six icons. For example, 85 gives level5, 65 gives level4, 20
	 * gives level2, 5 gives level1 and 0 gives level0; a negative value matches no branch and
	 * keeps the previous icon.
	 */
	private void setBatteryLevel(int value){
		if( value >= 80 )
			mBatteryLevel.setBackgroundResource(R.mipmap.battery_level5);
		else if( value >= 60 )
			mBatteryLevel.setBackgroundResource(R.mipmap.battery_level4);
		else if( value >= 40 )
			mBatteryLevel.setBackgroundResource(R.mipmap.battery_level3);
		else if( value >= 20 )
			mBatteryLevel.setBackgroundResource(R.mipmap.battery_level2);
		else if( value > 0 )
			mBatteryLevel.setBackgroundResource(R.mipmap.battery_level1);
		else if( value == 0)
			mBatteryLevel.setBackgroundResource(R.mipmap.battery_level0);
	}

	/**
	 * Gives the selected background to the button that matches value and the plain background to
	 * the other seven; a value outside the eight symbol constants changes no background.
	 */
	private void setTagSymbol(int value) {
		switch (value) {
		case LeConstant.SYMBOL_UNKNOWN:
			mUnknownSymbolBtn.setBackgroundResource(R.mipmap.unknown_symbol_selected);
			mKeySymbolBtn.setBackgroundResource(R.mipmap.key_symbol);
			mPhoneSymbolBtn.setBackgroundResource(R.mipmap.phone_symbol);
			mBackpackSymbolBtn.setBackgroundResource(R.mipmap.backpack_symbol);
			mMaleSymbolBtn.setBackgroundResource(R.mipmap.male_symbol);
			mFemaleSymbolBtn.setBackgroundResource(R.mipmap.female_symbol);
			mPurseSymbolBtn.setBackgroundResource(R.mipmap.purse_symbol);
			mPetSymbolBtn.setBackgroundResource(R.mipmap.pet_symbol);
			break;
		case LeConstant.SYMBOL_KEY:
			mUnknownSymbolBtn.setBackgroundResource(R.mipmap.unknown_symbol);
			mKeySymbolBtn.setBackgroundResource(R.mipmap.key_symbol_selected);
			mPhoneSymbolBtn.setBackgroundResource(R.mipmap.phone_symbol);
			mBackpackSymbolBtn.setBackgroundResource(R.mipmap.backpack_symbol);
			mMaleSymbolBtn.setBackgroundResource(R.mipmap.male_symbol);
			mFemaleSymbolBtn.setBackgroundResource(R.mipmap.female_symbol);
			mPurseSymbolBtn.setBackgroundResource(R.mipmap.purse_symbol);
			mPetSymbolBtn.setBackgroundResource(R.mipmap.pet_symbol);
			break;
		case LeConstant.SYMBOL_PHONE:
			mUnknownSymbolBtn.setBackgroundResource(R.mipmap.unknown_symbol);
			mKeySymbolBtn.setBackgroundResource(R.mipmap.key_symbol);
			mPhoneSymbolBtn.setBackgroundResource(R.mipmap.phone_symbol_selected);
			mBackpackSymbolBtn.setBackgroundResource(R.mipmap.backpack_symbol);
			mMaleSymbolBtn.setBackgroundResource(R.mipmap.male_symbol);
			mFemaleSymbolBtn.setBackgroundResource(R.mipmap.female_symbol);
			mPurseSymbolBtn.setBackgroundResource(R.mipmap.purse_symbol);
			mPetSymbolBtn.setBackgroundResource(R.mipmap.pet_symbol);
			break;
		case LeConstant.SYMBOL_BACKPACK:
			mUnknownSymbolBtn.setBackgroundResource(R.mipmap.unknown_symbol);
			mKeySymbolBtn.setBackgroundResource(R.mipmap.key_symbol);
			mPhoneSymbolBtn.setBackgroundResource(R.mipmap.phone_symbol);
			mBackpackSymbolBtn.setBackgroundResource(R.mipmap.backpack_symbol_selected);
			mMaleSymbolBtn.setBackgroundResource(R.mipmap.male_symbol);
			mFemaleSymbolBtn.setBackgroundResource(R.mipmap.female_symbol);
			mPurseSymbolBtn.setBackgroundResource(R.mipmap.purse_symbol);
			mPetSymbolBtn.setBackgroundResource(R.mipmap.pet_symbol);
			break;
		case LeConstant.SYMBOL_MALE:
			mUnknownSymbolBtn.setBackgroundResource(R.mipmap.unknown_symbol);
			mKeySymbolBtn.setBackgroundResource(R.mipmap.key_symbol);
			mPhoneSymbolBtn.setBackgroundResource(R.mipmap.phone_symbol);
			mBackpackSymbolBtn.setBackgroundResource(R.mipmap.backpack_symbol);
			mMaleSymbolBtn.setBackgroundResource(R.mipmap.male_symbol_selected);
			mFemaleSymbolBtn.setBackgroundResource(R.mipmap.female_symbol);
			mPurseSymbolBtn.setBackgroundResource(R.mipmap.purse_symbol);
			mPetSymbolBtn.setBackgroundResource(R.mipmap.pet_symbol);
			break;
		case LeConstant.SYMBOL_FEMALE:
			mUnknownSymbolBtn.setBackgroundResource(R.mipmap.unknown_symbol);
			mKeySymbolBtn.setBackgroundResource(R.mipmap.key_symbol);
			mPhoneSymbolBtn.setBackgroundResource(R.mipmap.phone_symbol);
			mBackpackSymbolBtn.setBackgroundResource(R.mipmap.backpack_symbol);
			mMaleSymbolBtn.setBackgroundResource(R.mipmap.male_symbol);
			mFemaleSymbolBtn.setBackgroundResource(R.mipmap.female_symbol_selected);
			mPurseSymbolBtn.setBackgroundResource(R.mipmap.purse_symbol);
			mPetSymbolBtn.setBackgroundResource(R.mipmap.pet_symbol);
			break;
		case LeConstant.SYMBOL_PURSE:
			mUnknownSymbolBtn.setBackgroundResource(R.mipmap.unknown_symbol);
			mKeySymbolBtn.setBackgroundResource(R.mipmap.key_symbol);
			mPhoneSymbolBtn.setBackgroundResource(R.mipmap.phone_symbol);
			mBackpackSymbolBtn.setBackgroundResource(R.mipmap.backpack_symbol);
			mMaleSymbolBtn.setBackgroundResource(R.mipmap.male_symbol);
			mFemaleSymbolBtn.setBackgroundResource(R.mipmap.female_symbol);
			mPurseSymbolBtn.setBackgroundResource(R.mipmap.purse_symbol_selected);
			mPetSymbolBtn.setBackgroundResource(R.mipmap.pet_symbol);
			break;
		case LeConstant.SYMBOL_PET:
			mUnknownSymbolBtn.setBackgroundResource(R.mipmap.unknown_symbol);
			mKeySymbolBtn.setBackgroundResource(R.mipmap.key_symbol);
			mPhoneSymbolBtn.setBackgroundResource(R.mipmap.phone_symbol);
			mBackpackSymbolBtn.setBackgroundResource(R.mipmap.backpack_symbol);
			mMaleSymbolBtn.setBackgroundResource(R.mipmap.male_symbol);
			mFemaleSymbolBtn.setBackgroundResource(R.mipmap.female_symbol);
			mPurseSymbolBtn.setBackgroundResource(R.mipmap.purse_symbol);
			mPetSymbolBtn.setBackgroundResource(R.mipmap.pet_symbol_selected);
			break;
		default:
			break;
		}
	}

	/**
	 * Places the popup next to the anchor: it measures the content, picks x from the screen width,
	 * picks above or below from the free space around the anchor, points the arrow at the anchor's
	 * centre and then opens the inherited window at that position.
	 */
	public void show (View anchor) {
		preShow();

		mDidAction = false;

		int xPos;

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] 
				+ anchor.getHeight());
		
		// Measuring here gives the measured sizes read below and the arrow width read later in
		// showArrow, so this must happen before both of them.
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight		= mRootView.getMeasuredHeight();

		if (rootWidth == 0) {
			rootWidth		= mRootView.getMeasuredWidth();
		}
		
		// automatically get X coord of popup (top left)
		Point size = new Point();
		mWindowManager.getDefaultDisplay().getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;

		// If the popup would pass the right screen edge, it is shifted so its right edge sits 20
		// px right of the anchor's right edge, but never past x = 0. For example, with a screen
		// 1080 wide, anchor left 900, anchor width 100 and popup width 400: 1300 > 1080, so xPos =
		// 900 - (400 - 100 - 20) = 620, and the right edge is at 1020.
		if ((anchorRect.left + rootWidth) > screenWidth) {
			xPos = anchorRect.left - (rootWidth-anchor.getWidth()-20) ;
			xPos = (xPos < 0) ? 0 : xPos;
		} else {
			// When it fits, an anchor wider than the popup gets the popup centred under it;
			// otherwise the popup starts at the anchor's left edge.
			if (anchor.getWidth() > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth/2);
			} else {
				xPos = anchorRect.left;
			}
		}

		// Arrow offset measured from the popup's left edge to the anchor's centre; in the example
		// above, 950 - 620 = 330.
		int arrowPos = anchorRect.centerX()-xPos;

		int dyTop			= anchorRect.top;
		int dyBottom		= screenHeight - anchorRect.bottom;

		// The popup goes above the anchor only when there is strictly more room above than below;
		// a tie places it below.
		boolean onTop		= (dyTop > dyBottom) ? true : false;

		int yPos;

		if (onTop) {
			// If the popup is taller than the room above, it is pinned at y = 15 instead of ending
			// at the anchor's top, and so may cover the anchor.
			if (rootHeight > dyTop) {
				yPos 			= 15;
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;
		}

		// A popup above the anchor points down at it with the down arrow; one below uses the up
		// arrow.
		showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), arrowPos);

		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

	}

	/**
	 * Show arrow
	 * 
	 * @param whichArrow arrow type resource id
	 * @param requestedX distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		// Both arrows are sized from mArrowUp's measured width, which is only valid after show has
		// measured the root view. The hidden arrow is made INVISIBLE rather than GONE, so it still
		// takes up its space in the layout.
		final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

		final int arrowWidth = mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();

		// A left margin of half the arrow width less than the target centres the arrow on
		// requestedX; for example, 330 with a 40-wide arrow gives a margin of 310.
		param.leftMargin = requestedX - arrowWidth / 2;

		hideArrow.setVisibility(View.INVISIBLE);
	}            
	/**
	 * Sends the action with the tag address under the EXTRA_DATA key and the integer under
	 * EXTRA_ADDITIONAL_DATA; the remove, symbol and stop-ringtone paths all use this form.
	 */
	private void broadcastUpdate(final String action, final String address,final int extraData) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.arditech.findmystuff.EXTRA_DATA",address);
		intent.putExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_DATA",extraData);
		mContext.sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Set listener on window dismissed. 
	 * 
	 * @param listener
	 */
	public void setOnDismissListener(QuickAction.OnDismissListener listener) {
		// Because this class implements only the platform PopupWindow.OnDismissListener, this call
		// goes to the parent's overload and registers onDismiss below for window closes; the
		// caller's listener is then kept for forwarding.
		setOnDismissListener(this);

		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		// Hides every view, including mHelpBtn, so the next configureQuickAction starts from the
		// same blank state that setRootViewId leaves; the caller is then notified only if
		// mDidAction is still false.
		mUnknownSymbolBtn.setVisibility(View.GONE);
		mKeySymbolBtn.setVisibility(View.GONE);
		mPhoneSymbolBtn.setVisibility(View.GONE);
		mBackpackSymbolBtn.setVisibility(View.GONE);
		mMaleSymbolBtn.setVisibility(View.GONE);
		mFemaleSymbolBtn.setVisibility(View.GONE);
		mPurseSymbolBtn.setVisibility(View.GONE);
		mPetSymbolBtn.setVisibility(View.GONE);
		mProximityBtn.setVisibility(View.GONE);
		mMapBtn.setVisibility(View.GONE);
		mVolumeBtn.setVisibility(View.GONE);
		mCameraBtn.setVisibility(View.GONE);
		mHelpBtn.setVisibility(View.GONE);
		mRemoveTagBtn.setVisibility(View.GONE);
		mBatteryLevel.setVisibility(View.GONE);
		mTagNameEdit.setVisibility(View.GONE);
		mLostLocationBtn.setVisibility(View.GONE);
		mSelectRingtoneBtn.setVisibility(View.GONE);
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	/**
	 * Listener for window dismiss
	 */
	public interface OnDismissListener {
		public abstract void onDismiss();
	}
}
