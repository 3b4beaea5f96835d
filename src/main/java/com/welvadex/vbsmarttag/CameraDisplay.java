/*
 * Shows a live camera preview on a SurfaceView: the view listens to its own surface, starts the
 * given Camera's preview once the surface exists, and stops it when the surface is destroyed.
 */
package com.welvadex.vbsmarttag;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraDisplay extends SurfaceView implements SurfaceHolder.Callback
{
    private Camera mCamera;

    /**
     * Only this constructor stores a camera and registers the holder callbacks; the two layout
     * constructors below do neither.
     */
    public CameraDisplay(Context context, Camera mCamera)
    {
        super(context);
        this.mCamera = mCamera;
        getHolder().addCallback(this);
    }

    public CameraDisplay(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CameraDisplay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    // The preview runs while the surface exists.
    public void surfaceCreated(SurfaceHolder holder)
    {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            // An attach failure is logged and swallowed, so the view stays blank instead of
            // throwing out of the callback.
            Log.e("CameraDisplay", "preview failed: " + e.getMessage());
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        mCamera.stopPreview();
    }
}
