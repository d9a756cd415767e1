package com.welnora.minecloud.ui.main.qrcode.zxing;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.google.zxing.Result;
import com.welnora.minecloud.ui.main.qrcode.ViewfinderView;

/**
 * The screen a ScanCodeActivityHandler decodes camera frames for.
 */
public interface ScanView {

    ViewfinderView getViewfinderView();

    void drawViewfinder();

    View getResultView();

    /**
     * The handler decoding runs through; null once scanning stopped.
     */
    Handler getHandler();

    void onResultPointsDrawn();

    /**
     * A code was read: result, and the frame it was read from.
     */
    void handleDecodeResult(Result result, Bitmap barcode);

    void handleScanCode(String msg, Bitmap bitmap);
}
