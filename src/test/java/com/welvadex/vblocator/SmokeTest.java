package com.welvadex.vblocator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceBleService service = Robolectric.setupService(DeviceBleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceBleService.class), service.onBind(new Intent()));
        DeviceDbAdapter.init(app);
        TagData t = new TagData("Tag_1", "VB_ABCD", "00:11:22:33:44:55", 0,0,0,0,0,0,0,0,0,0,false,false,false,1,1,2,0,2,"",0,"content://settings/system/ringtone","");
        DeviceDbAdapter.addTag(t);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        ListView list = a.findViewById(R.id.tag_list);
        assertEquals(1, list.getAdapter().getCount());
    }
}
