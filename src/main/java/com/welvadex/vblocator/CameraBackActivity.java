/*
 * Opens the camera in onCreate, shows it through a CameraDisplay view and registers a receiver
 * that calls takePicture on every remote camera broadcast. The JPEG callback writes the bytes to a
 * file under the app's external pictures directory and restarts the preview. onResume and onPause
 * announce the screen's state through DeviceUtilities. onDestroy undoes onCreate in reverse order
 * before resetting the tags.
 */
package com.welvadex.vblocator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.welvadex.vbsmarttag.CameraDisplay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera screen with a remote shutter: a press on the tag (ACTION_GATT_REMOTE_CAMERA) takes and
 * saves a picture. The service hears whether this screen is in the foreground, and the tags get
 * their normal remote type back when it closes.
 */
public class CameraBackActivity extends Activity {

    static final String TAG = "CameraBackActivity";

    private Camera mCamera;

    private final Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Names each picture after the current time in milliseconds, as IMG_<millis>.jpg.
            File picture = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                out.write(data);
                Log.d(TAG, "picture saved: " + picture);
            } catch (IOException e) {
                Log.e(TAG, "picture not saved: " + e.getMessage());
            }
            // Taking a picture stops the preview, so it is restarted here whether or not the write
            // succeeded; the next press then finds a live camera.
            camera.startPreview();
        }
    };

    private final BroadcastReceiver mRemoteCameraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes no shutter or raw callback, so only the JPEG data reaches mPictureCallback.
            mCamera.takePicture(null, null, mPictureCallback);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCamera = Camera.open();
        setContentView(new CameraDisplay(this, mCamera));
        // Registered after Camera.open, so a press can only arrive once mCamera is set.
        registerReceiver(mRemoteCameraReceiver, new IntentFilter(LeConstant.ACTION_GATT_REMOTE_CAMERA));
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceUtilities.broadcastUpdate(this, LeConstant.ACTION_CAMERA_IN_FOREGROUND);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DeviceUtilities.broadcastUpdate(this, LeConstant.ACTION_CAMERA_IN_BACKGROUND);
    }

    @Override
    protected void onDestroy() {
        // The receiver goes first, so that no press can reach the camera after it is released.
        unregisterReceiver(mRemoteCameraReceiver);
        mCamera.release();
        // Every tag in CoreService's list is reset, not only the one that opened this screen.
        for (TagData tagData : CoreService.getInstance().getTagList()) {
            tagData.setRemoteType(LeConstant.REMOTE_TYPE_PROXIMITY);
        }
        super.onDestroy();
    }
}
