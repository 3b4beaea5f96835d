package com.welvadex.vbsmarttag;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class CameraDisplay extends SurfaceView
{
    public CameraDisplay(Context context, Camera mCamera)
    {
        super(context);

    }

    public CameraDisplay(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Layout inflation calls this constructor, passing the XML attributes declared for the view.
     */
    public CameraDisplay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
