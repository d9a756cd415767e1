package com.welnora.minecloud.ui.main.qrcode.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * The back camera for scanning: one instance between init and releaseInstance. It opens and
 * closes the camera, runs the preview with auto focus, hands single preview frames to a decoder
 * and gives the on-screen framing rect, which it asks from the CameraCallback.
 */
public final class HimCameraManager {

    /**
     * Gives the framing rect for a screen size and hears of torch changes.
     */
    public interface CameraCallback {
        Rect getFramingRect(Point screenResolution);

        void onTorchChanged(boolean on);
    }

    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    private static HimCameraManager instance;

    private final Context context;
    private final Point screenResolution;
    private Camera camera;
    private Camera.Size previewSize;
    private CameraCallback cameraCallback;
    private boolean previewing;
    private final Handler focusHandler = new Handler();

    private HimCameraManager(Context context) {
        this.context = context;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenResolution = new Point(dm.widthPixels, dm.heightPixels);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new HimCameraManager(context.getApplicationContext());
        }
    }

    public static synchronized HimCameraManager get() {
        return instance;
    }

    /**
     * Closes the camera, if open, and forgets the instance.
     */
    public static synchronized void releaseInstance() {
        if (instance != null) {
            instance.closeDriver();
            instance = null;
        }
    }

    /**
     * Opens the back camera; throws when it cannot be opened (no camera, or no permission).
     */
    public void openDriver() throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
        }
    }

    public void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public void setErrorCallback(Camera.ErrorCallback callback) {
        if (camera != null) {
            camera.setErrorCallback(callback);
        }
    }

    public void setCameraCallback(CameraCallback callback) {
        this.cameraCallback = callback;
    }

    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            camera.setPreviewDisplay(holder);
        }
    }

    /**
     * Sets the preview to the supported size closest to the screen and starts it.
     */
    public void resetCamera() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null && !sizes.isEmpty()) {
            Camera.Size best = sizes.get(0);
            long screenArea = (long) screenResolution.x * screenResolution.y;
            for (Camera.Size size : sizes) {
                if (Math.abs((long) size.width * size.height - screenArea) < Math.abs((long) best.width * best.height - screenArea)) {
                    best = size;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
        }
        previewSize = camera.getParameters().getPreviewSize();
        startPreview();
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        focusHandler.removeCallbacksAndMessages(null);
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Focuses now and again every two seconds while the preview runs.
     */
    public void requestAutoFocus() {
        if (camera == null) {
            return;
        }
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera cam) {
                    focusHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (previewing) {
                                requestAutoFocus();
                            }
                        }
                    }, AUTO_FOCUS_INTERVAL_MS);
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void turnOffFlashlight() {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (cameraCallback != null) {
            cameraCallback.onTorchChanged(false);
        }
    }

    /**
     * Asks for the next preview frame; handler gets message what with the data and the frame
     * size in arg1 and arg2.
     */
    public void requestPreviewFrame(final Handler handler, final int what) {
        if (camera == null || !previewing) {
            return;
        }
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                Camera.Size size = previewSize != null ? previewSize : cam.getParameters().getPreviewSize();
                handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
            }
        });
    }

    /**
     * The framing rect on screen, from the callback; null without one.
     */
    public Rect getFramingRect() {
        return cameraCallback == null ? null : cameraCallback.getFramingRect(screenResolution);
    }

    /**
     * The framing rect where the preview shows it; the preview fills the screen, so this is the
     * screen rect.
     */
    public Rect getFramingRectInPreview() {
        return getFramingRect();
    }

    /**
     * The luminance of a whole preview frame: a code reads in any orientation, so the frame is
     * not cropped or turned.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }
}
