/*
 * Drives tag control from MainActivity's list: the find button, tag presses that ring the phone,
 * the control popup opened by a tap and the settings popup opened by a long press. readyTag stores
 * one tag, starts the app and connects it, keeping the activity in a field that row(),
 * findButton() and open() read. Popup settings are saved when it is dismissed, except the symbol,
 * name and ringtone, which are saved at once. Checks read the live tag from CoreService, the
 * database row and resource ids of icons.
 */
package com.welvadex.vblocator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Find my tag, find my phone, control popup, settings popup, and the rules of
 * QuickAction, all from MainActivity's list.
 */
@RunWith(RobolectricTestRunner.class)
public class TagControlTest extends TagTestBase {

    static final String KEYS = "00:11:22:33:44:55";
    static final String BAG = "00:11:22:33:44:66";
    /**
     * Every symbol button the settings popup should show.
     */
    static final int[] SYMBOL_BUTTONS = {R.id.btn_unknown_symbol, R.id.btn_key_symbol, R.id.btn_phone_symbol,
            R.id.btn_backpack_symbol, R.id.btn_male_symbol, R.id.btn_female_symbol, R.id.btn_purse_symbol, R.id.btn_pet_symbol};

    /**
     * Set by readyTag or startApp; the view helpers below read it.
     */
    MainActivity activity;

    /** The app runs with one stored tag, connected and ready. */
    TagData readyTag() {
        storeTag("Keys", KEYS, LeConstant.PROXIMITY_FAR);
        activity = startApp();
        reportServiceAdded();
        connectPlainTag(KEYS);
        return CoreService.getInstance().getTagFromList(KEYS);
    }

    View row(int position) {
        // The position is a child index among the list's laid-out rows.
        return ((ListView) activity.findViewById(R.id.tag_list)).getChildAt(position);
    }

    Button findButton() {
        return row(0).findViewById(R.id.btn_find_tag);
    }

    /** Taps (or long-presses) a row and returns the content of the popup it opens. */
    View open(int position, boolean longPress) {
        ListView list = activity.findViewById(R.id.tag_list);
        // A long press calls the listener directly, since the list has no perform method for it.
        if (longPress) {
            list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
        } else {
            list.performItemClick(row(position), position, position);
        }
        idle();
        // Every opening must show a popup; its content view is what the tests query.
        assertTrue(popup().isShowing());
        return popup().getContentView();
    }

    PopupWindow popup() {
        // The latest popup the app showed.
        return shadowOf(app).getLatestPopupWindow();
    }

    static int background(View popup, int id) {
        // The icon's resource id, read from the view's background.
        return shadowOf(popup.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static TagData stored() {
        // The first database row; each test using it stores a single tag.
        return DeviceDbAdapter.getAllTag().get(0);
    }

    @Test
    public void findAlertsTheTagAtItsVolumeAndSilenceStopsTagAndRingtone() {
        readyTag();

        findButton().performClick();
        idle();
        // Find writes the high alert to the tag and the button switches to "Silence".
        assertArrayEquals(LeConstant.HIGH_ALERT, written(KEYS));
        assertEquals("Silence", findButton().getText().toString());

        // While finding, a tag press also rings the phone; one tap on "Silence" then stops both.
        pressTag(KEYS);
        assertTrue(ringing(KEYS));

        findButton().performClick();
        idle();
        assertArrayEquals(LeConstant.NO_ALERT, written(KEYS));
        assertFalse(ringing(KEYS));
        assertEquals("Find", findButton().getText().toString());
    }

    @Test
    public void tagPressRingsThePhoneAndASecondPressStopsIt() {
        readyTag();
        assertFalse(ringing(KEYS));

        pressTag(KEYS);
        assertTrue(ringing(KEYS));
        // A press rings the phone, broadcasts ACTION_GATT_FIND_ME and turns the find button to
        // "Silence".
        assertTrue(broadcast(LeConstant.ACTION_GATT_FIND_ME));
        assertEquals("Silence", findButton().getText().toString());

        // A second press stops the ringtone and also silences the tag.
        pressTag(KEYS);
        assertFalse(ringing(KEYS));
        assertArrayEquals(LeConstant.NO_ALERT, written(KEYS));
        assertEquals("Find", findButton().getText().toString());

        // A device the app holds no tag for writes too: nothing rings.
        pressTag("AA:BB:CC:DD:EE:09");
        assertFalse(ringing(KEYS));
    }

    @Test
    public void controlPopupKeepsSettingsAndRemovesATagOnlyWhenDisconnected() {
        readyTag();
        // Waits 32 seconds for the battery level, 90, which shows as the top icon.
        idleFor(32);
        View popup = open(0, false);
        assertEquals(R.mipmap.battery_level5, background(popup, R.id.img_battery_level));
        // Removing is disabled while the tag is connected.
        assertFalse(popup.findViewById(R.id.btn_remove_tag_popup).isClickable());
        assertEquals(R.mipmap.remove_tag_disabled, background(popup, R.id.btn_remove_tag_popup));

        // From far, a tap sets proximity off.
        popup.findViewById(R.id.btn_proximity_popup).performClick();
        assertEquals(R.mipmap.proximity_off, background(popup, R.id.btn_proximity_popup));
        ToggleButton volume = popup.findViewById(R.id.toggle_volume_popup);
        // The volume starts checked, which is high; the tap sets low.
        assertTrue(volume.isChecked());
        volume.performClick();
        popup.findViewById(R.id.toggle_lost_location).performClick();
        // Dismissing the popup saves the changed settings to the database.
        popup().dismiss();
        idle();
        TagData stored = stored();
        assertEquals(LeConstant.PROXIMITY_OFF, stored.getProximity());
        assertEquals(LeConstant.BEEP_VOLUME_LOW, stored.getVolume());
        assertEquals(LeConstant.MAP_LOCATION_SWITCH_ON, stored.getMapLocationSwitch());

        // After the link drops, remove becomes clickable.
        shadowOf(gatt(KEYS)).notifyDisconnection(KEYS);
        idle();
        popup = open(0, false);
        assertTrue(popup.findViewById(R.id.btn_remove_tag_popup).isClickable());
        // Removing closes the popup and drops the tag from the database, the list, CoreService and
        // the service's GATT list.
        popup.findViewById(R.id.btn_remove_tag_popup).performClick();
        idle();
        assertFalse(popup().isShowing());
        assertTrue(DeviceDbAdapter.getAllTag().isEmpty());
        assertEquals(0, ((ListView) activity.findViewById(R.id.tag_list)).getAdapter().getCount());
        assertNull(CoreService.getInstance().getTagFromList(KEYS));
        assertTrue(service.mDeviceBleGattList.isEmpty());
    }

    @Test
    public void controlPopupOpensMapAndCameraAndPicksTheRingtone() {
        TagData tag = readyTag();
        ShadowActivity screen = shadowOf(activity);

        // The map button closes the popup and starts MapsActivity with the tag's address.
        open(0, false).findViewById(R.id.btn_map_popup).performClick();
        assertFalse(popup().isShowing());
        Intent map = screen.getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(KEYS, map.getStringExtra("TAG_ADDRESS"));

        open(0, false).findViewById(R.id.btn_camera_popup).performClick();
        // The camera button starts CameraBackActivity and switches the tag's remote type to
        // camera.
        assertEquals(CameraBackActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        assertEquals(LeConstant.REMOTE_TYPE_CAMERA, tag.getRemoteType());
        popup().dismiss();

        open(0, false).findViewById(R.id.btn_select_ringtone).performClick();
        idle();
        assertFalse(popup().isShowing());
        ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
        // The ringtone picker is started for a result with request code 1, after the popup closes.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(1, picker.requestCode);
        assertEquals(LeConstant.REMOTE_TYPE_RINGTONE_MENU, tag.getRemoteType());

        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        // Returning a picked URI stores it on the tag and in the database, sets it as the tag's
        // ringtone and restores the proximity remote type.
        screen.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        idle();
        assertEquals(picked.toString(), tag.getRingtoneUri());
        assertEquals(picked.toString(), stored().getRingtoneUri());
        assertEquals(picked, ringtone(KEYS).getUri());
        assertEquals(LeConstant.REMOTE_TYPE_PROXIMITY, tag.getRemoteType());
    }

    @Test
    public void settingsPopupSavesAndListsTheSymbolAndTheName() {
        readyTag();
        View popup = open(0, true);
        // The long press opens settings: symbols and name shown, proximity hidden.
        for (int id : SYMBOL_BUTTONS) {
            assertEquals(View.VISIBLE, popup.findViewById(id).getVisibility());
        }
        EditText name = popup.findViewById(R.id.editTagName);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("Keys", name.getText().toString());
        assertEquals(View.GONE, popup.findViewById(R.id.btn_proximity_popup).getVisibility());
        assertEquals(R.mipmap.key_symbol_selected, background(popup, R.id.btn_key_symbol));

        // Picking a symbol swaps the selected icons, saves it and updates the row's icon at once.
        popup.findViewById(R.id.btn_pet_symbol).performClick();
        idle();
        assertEquals(R.mipmap.pet_symbol_selected, background(popup, R.id.btn_pet_symbol));
        assertEquals(R.mipmap.key_symbol, background(popup, R.id.btn_key_symbol));
        assertEquals(LeConstant.SYMBOL_PET, stored().getTagSymbol());
        ImageView symbol = row(0).findViewById(R.id.img_tag_symbol);
        assertEquals(R.mipmap.pet_symbol, shadowOf(symbol.getDrawable()).getCreatedFromResId());

        // Editing the name is applied to the row and the database without any confirm step.
        name.setText("Wallet");
        idle();
        assertEquals("Wallet", ((TextView) row(0).findViewById(R.id.txt_tag_name)).getText().toString());
        assertEquals("Wallet", stored().getName());
    }

    @Test
    public void proximityVolumeAndLostLocationFollowTheTagsState() {
        // Keys starts off and Bag near; Keys is set to low volume with lost location on, and Bag
        // has no buzzer but a stored position.
        storeTag("Keys", KEYS, LeConstant.PROXIMITY_OFF);
        storeTag("Bag", BAG, LeConstant.PROXIMITY_NEAR);
        activity = startApp();
        TagData keys = CoreService.getInstance().getTagFromList(KEYS);
        keys.setVolume(LeConstant.BEEP_VOLUME_LOW);
        keys.setMapLocationSwitch(LeConstant.MAP_LOCATION_SWITCH_ON);
        TagData bag = CoreService.getInstance().getTagFromList(BAG);
        bag.setBuzzerIncluded(LeConstant.BUZZER_NOT_INCLUDED);
        bag.setLatitude(52.1);
        bag.setLongitude(4.3);

        // Off goes to far; low beep to high; lost location on goes off.
        View popup = open(0, false);
        assertEquals(R.mipmap.proximity_off, background(popup, R.id.btn_proximity_popup));
        // With proximity off the tag counts as in range.
        assertEquals(1, keys.getInRangeFlag());
        // One tap from off sets far, and the threshold becomes -85.
        popup.findViewById(R.id.btn_proximity_popup).performClick();
        assertEquals(LeConstant.PROXIMITY_FAR, keys.getProximity());
        assertEquals(-85, keys.getRssiThreshold());
        assertEquals(R.mipmap.proximity_far, background(popup, R.id.btn_proximity_popup));
        ToggleButton volume = popup.findViewById(R.id.toggle_volume_popup);
        // Low volume shows unchecked; the tap sets high.
        assertFalse(volume.isChecked());
        volume.performClick();
        assertEquals(LeConstant.BEEP_VOLUME_HIGH, keys.getVolume());
        ToggleButton lostLocation = popup.findViewById(R.id.toggle_lost_location);
        assertTrue(lostLocation.isChecked());
        // The checked lost-location toggle turns the switch off.
        lostLocation.performClick();
        assertEquals(LeConstant.MAP_LOCATION_SWITCH_OFF, keys.getMapLocationSwitch());
        popup().dismiss();

        // Near stays near; no buzzer: no volume; a stored position refuses the switch.
        popup = open(1, false);
        assertEquals(R.mipmap.proximity_near, background(popup, R.id.btn_proximity_popup));
        assertEquals(-75, bag.getRssiThreshold());
        // Near stays near on a tap; its threshold is -75.
        popup.findViewById(R.id.btn_proximity_popup).performClick();
        assertEquals(LeConstant.PROXIMITY_NEAR, bag.getProximity());
        assertEquals(R.mipmap.proximity_near, background(popup, R.id.btn_proximity_popup));
        volume = popup.findViewById(R.id.toggle_volume_popup);
        assertFalse(volume.isChecked());
        // With no buzzer the volume toggle is unchecked, not clickable and shown disabled.
        assertFalse(volume.isClickable());
        assertEquals(R.mipmap.beep_disabled, background(popup, R.id.toggle_volume_popup));
        assertEquals(R.mipmap.lost_location_disabled, background(popup, R.id.toggle_lost_location));
        // With a stored position the switch stays off and a toast asks to remove the marker first.
        popup.findViewById(R.id.toggle_lost_location).performClick();
        assertEquals(LeConstant.MAP_LOCATION_SWITCH_OFF, bag.getMapLocationSwitch());
        assertEquals(app.getString(R.string.remove_marker_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batteryIconShowsTheLevelInBucketsOfTwenty() {
        storeTag("Keys", KEYS, LeConstant.PROXIMITY_FAR);
        activity = startApp();
        TagData tag = CoreService.getInstance().getTagFromList(KEYS);
        // Pairs of level and expected icon at each bucket edge: 80 to 100 give level 5, 60 to 79
        // level 4, 40 to 59 level 3, 20 to 39 level 2, 1 to 19 level 1 and 0 level 0. For example
        // 79 falls below 80 and gives level 4.
        int[][] levelIcons = {{100, R.mipmap.battery_level5}, {80, R.mipmap.battery_level5}, {79, R.mipmap.battery_level4},
                {60, R.mipmap.battery_level4}, {59, R.mipmap.battery_level3}, {40, R.mipmap.battery_level3},
                {39, R.mipmap.battery_level2}, {20, R.mipmap.battery_level2}, {19, R.mipmap.battery_level1},
                {1, R.mipmap.battery_level1}, {0, R.mipmap.battery_level0}};
        for (int[] levelIcon : levelIcons) {
            tag.setBatteryLevel(levelIcon[0]);
            // The popup is opened anew for each level, so the icon reflects the level set just
            // before.
            assertEquals("level " + levelIcon[0], levelIcon[1], background(open(0, false), R.id.img_battery_level));
            popup().dismiss();
        }
    }
}
