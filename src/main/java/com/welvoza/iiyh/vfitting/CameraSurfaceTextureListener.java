/*
 * Opens the default camera when the TextureView's surface appears, streams the preview onto that
 * surface and releases the camera when the surface is destroyed; getCamera exposes the open camera
 * in the meantime.
 */
package com.welvoza.iiyh.vfitting;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;

/**
 * Opens the camera when the preview surface becomes available, previews on it and releases the
 * camera when the surface goes away.
 */
public class CameraSurfaceTextureListener implements TextureView.SurfaceTextureListener, CameraHelper {
    private final Activity mActivity;
    private Camera mCamera;

    public CameraSurfaceTextureListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public Camera getCamera() {
        // Null before the surface is available, after it is destroyed and after a failed open.
        return mCamera;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            mCamera = Camera.open();
            mCamera.setPreviewTexture(surface);
            mCamera.startPreview();
        } catch (Exception e) {
            // Any failure to open or start is logged, and whatever was opened is released.
            Log.e(CameraTextureScreen.TAG, "Camera unavailable on " + mActivity, e);
            release();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        release();
        // Returning true lets the TextureView release the SurfaceTexture, as nothing draws on it
        // after this.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private void release() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
