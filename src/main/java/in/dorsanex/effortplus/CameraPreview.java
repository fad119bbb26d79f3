package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows what the front camera sees, upright on the screen, while the check-in photo is taken. The
 * screen that opened the camera takes the picture and releases the camera; a camera that could not
 * be opened (null) shows nothing.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    /** A new size or format: the preview starts again on the surface. */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null || holder.getSurface() == null) {
            return;
        }
        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            // it was not running
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // the screen that opened the camera releases it
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            if (getContext() instanceof Activity) {
                camera.setDisplayOrientation(AppUtils.getCameraRotation((Activity) getContext(),
                        Camera.CameraInfo.CAMERA_FACING_FRONT, camera));
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            EffortApplication.log("CameraPreview", "Could not start the camera preview: " + e);
        }
    }
}
