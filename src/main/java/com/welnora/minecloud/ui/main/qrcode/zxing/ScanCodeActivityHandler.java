package com.welnora.minecloud.ui.main.qrcode.zxing;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.welnora.minecloud.ui.main.qrcode.util.QrDecodeHelper;
import com.welnora.minecloud.ui.main.qrcode.zxing.camera.HimCameraManager;

/**
 * Runs the scan loop on the main thread: starts the preview, asks the camera for one frame at a
 * time, decodes each on a worker thread and hands the first code read to the view. quit() stops
 * the loop.
 */
public final class ScanCodeActivityHandler extends Handler {

    private static final int MSG_DECODE = 1;
    private static final int MSG_DECODE_SUCCEEDED = 2;
    private static final int MSG_DECODE_FAILED = 3;

    private final ScanView scanView;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private boolean running;

    public ScanCodeActivityHandler(ScanView scanView) {
        super(Looper.getMainLooper());
        this.scanView = scanView;
        decodeThread = new HandlerThread("ScanDecode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
        // The decoder must exist before the first frame, or QrDecodeHelper.decode gives null.
        QrDecodeHelper.getInstance().getMultiFormatReader();
        running = true;
        HimCameraManager manager = HimCameraManager.get();
        if (manager != null) {
            manager.startPreview();
            requestFrame();
        }
        scanView.drawViewfinder();
    }

    private void requestFrame() {
        HimCameraManager manager = HimCameraManager.get();
        if (running && manager != null) {
            manager.requestPreviewFrame(decodeHandler, MSG_DECODE);
        }
    }

    /**
     * On the decode thread: reads the frame's framing area and posts the result back.
     */
    private void decode(byte[] data, int width, int height) {
        HimCameraManager manager = HimCameraManager.get();
        PlanarYUVLuminanceSource source = manager == null || data == null ? null : manager.buildLuminanceSource(data, width, height);
        Result result = QrDecodeHelper.getInstance().decode(source);
        if (result != null) {
            int[] pixels = source.renderThumbnail();
            Bitmap barcode = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            obtainMessage(MSG_DECODE_SUCCEEDED, new Object[]{result, barcode}).sendToTarget();
        } else {
            obtainMessage(MSG_DECODE_FAILED).sendToTarget();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) {
            return;
        }
        switch (msg.what) {
            case MSG_DECODE_SUCCEEDED:
                running = false;
                Object[] decoded = (Object[]) msg.obj;
                scanView.handleDecodeResult((Result) decoded[0], (Bitmap) decoded[1]);
                break;
            case MSG_DECODE_FAILED:
                requestFrame();
                break;
            default:
                break;
        }
    }

    /**
     * Stops the loop and the decode thread; frames still in flight are dropped.
     */
    public void quit() {
        running = false;
        decodeThread.quit();
        removeMessages(MSG_DECODE_SUCCEEDED);
        removeMessages(MSG_DECODE_FAILED);
    }
}
