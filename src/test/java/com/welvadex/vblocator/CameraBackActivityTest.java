/*
 * Runs the whole remote camera path in one test. The tag's control popup switches it to the camera
 * remote type and starts CameraBackActivity, whose preview is brought up by firing the surface
 * callbacks by hand. A press while the screen is resumed saves exactly one picture without
 * alerting the tag or ringing the phone. After pause and loss of the surface the same press rings
 * the phone, and destroying the screen releases the camera and puts the tag back to proximity.
 */
package com.welvadex.vblocator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welvadex.vbsmarttag.CameraDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Remote camera: the camera button of a tag's control popup opens CameraBackActivity, and the
 * tag's button works as its shutter.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraBackActivityTest extends TagTestBase {

    static final String KEYS = "00:11:22:33:44:55";

    @Test
    public void tagPressTakesAPictureInFrontAndRingsThePhoneInBackground() {
        storeTag("Keys", KEYS, LeConstant.PROXIMITY_FAR);
        MainActivity main = startApp();
        reportServiceAdded();
        connectPlainTag(KEYS);
        TagData tag = CoreService.getInstance().getTagFromList(KEYS);

        ListView list = main.findViewById(R.id.tag_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_camera_popup).performClick();
        assertEquals(LeConstant.REMOTE_TYPE_CAMERA, tag.getRemoteType());

        ActivityController<CameraBackActivity> screen =
                Robolectric.buildActivity(CameraBackActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        SurfaceView preview = (SurfaceView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(preview instanceof CameraDisplay);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric creates no surface on its own, so the test calls the callbacks itself;
        // surfaceCreated starts the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The opened camera is only reachable through the screen.
        Camera camera = ReflectionHelpers.getField(screen.get(), "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(holder, shadowOf(camera).getPreviewDisplay());

        File pictures = screen.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The directory starts empty, so a count of one after the press proves exactly one picture
        // was saved.
        assertEquals(0, pictures.listFiles().length);
        pressTag(KEYS);
        assertEquals(1, pictures.listFiles().length);
        // The press leaves the tag at no alert; it works as a shutter and not as a find.
        assertArrayEquals(LeConstant.NO_ALERT, written(KEYS));
        assertFalse(ringing(KEYS));

        // In the background the surface goes away and the press finds the phone instead.
        screen.pause();
        // Losing the surface stops the preview, as happens when the screen goes to the background.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        idle();
        assertFalse(shadowOf(camera).isPreviewing());
        pressTag(KEYS);
        assertTrue(ringing(KEYS));
        // Still one file: the press in the background took no picture.
        assertEquals(1, pictures.listFiles().length);

        // Stopping and then destroying runs onDestroy, which releases the camera and resets the
        // remote type.
        screen.stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(LeConstant.REMOTE_TYPE_PROXIMITY, tag.getRemoteType());
    }
}
