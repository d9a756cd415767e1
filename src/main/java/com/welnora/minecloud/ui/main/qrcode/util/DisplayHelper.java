/*
 * Caches the screen size in pixels read from an Activity and offers bitmap scaling, rotation,
 * clipboard, full-width to half-width text conversion and orientation helpers. The instance is a
 * process-wide singleton built from the first context passed in. The bitmap methods that build a
 * new bitmap recycle the input, so callers must continue only with the returned bitmap.
 */
package com.welnora.minecloud.ui.main.qrcode.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayHelper {
    private static DisplayHelper instance;
    
    /**
     * Later calls ignore their context argument and return the size captured the first time.
     */
    public synchronized static DisplayHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DisplayHelper(context);
        }
        return instance;
    }
    
    private int screenWidth;
    private int screenHeight;
    
    private DisplayHelper(Context context) {
        int[] wh = readScreenSize(context);
        screenWidth = wh[0];
        screenHeight = wh[1];
    }
    
    /**
     * Uniform scale that fills the screen, rotating landscape or square bitmaps by 90 degrees
     * first. Example: screen 1080x1920 and bitmap 2000x1000 rotate, giving xScale 1080/1000 = 1.08
     * and yScale 1920/2000 = 0.96; the larger, 1.08, is chosen, so the result is 1080x2160 and
     * overflows in height.
     */
    public Bitmap fitToScreen(Bitmap b) {
        if (b == null) {
            return b;
        }
        float xScaleSize = screenWidth;
        float yScaleSize = screenHeight;
        float bmpWidth = b.getWidth();
        float bmpHeight = b.getHeight();
        float xScale = xScaleSize / bmpWidth;
        float yScale = yScaleSize / bmpHeight;
        
        Matrix newMatrix = new Matrix();
        // After rotation the bitmap's width maps to screen height, so the two scale ratios swap
        // their divisors.
        if (b.getWidth() >= b.getHeight()) {
            newMatrix.setRotate(90, b.getWidth() / 2.0f, b.getHeight() / 2.0f);
            xScale = xScaleSize / bmpHeight;
            yScale = yScaleSize / bmpWidth;
        }
        float scale = (xScale > yScale) ? xScale : yScale;
        newMatrix.postScale(scale, scale);
        // createBitmap may return the same object when the matrix changes nothing; only a new
        // bitmap allows recycling the input.
        Bitmap tmpBmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), newMatrix, true);
        if (b != tmpBmp) {
            b.recycle();
            return tmpBmp;
        } else {
            return b;
        }
    }
    
    /**
     * Scales each axis separately to the exact width and height given, so the aspect ratio can
     * change.
     */
    public Bitmap scaleBitmap(Bitmap b, float width, float height) {
        Matrix newMatrix = new Matrix();
        float xScale = width / b.getWidth();
        float yScale = height / b.getHeight();
        newMatrix.setScale(xScale, yScale);
        Bitmap tmpBmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), newMatrix, true);
        if (b != tmpBmp) {
            b.recycle();
            return tmpBmp;
        } else {
            return b;
        }
    }
    
    public static void copyToClipboard(Context context, String string) {
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // Set text to clipboard
            clipboard.setText(string);
        }
    }
    
    /**
     * Maps the full-width space U+3000 to an ASCII space and U+FF01..U+FF5E down by 0xFEE0 to
     * U+0021..U+007E; for example full-width A (65313) becomes 65, 'A'.
     */
    public static String toHalfWidth(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            // 全角空格
            if (cs[i] == 12288) {
                cs[i] = (char) 32;     // 半角空格
            } else if (cs[i] > 65280 && cs[i] < 65375) {
                // 全角为\uff01-\uff5e
                // 半角为\u0021-\u007e
                // 减65248就可以将“全”转“半”了
                cs[i] = (char) (cs[i] - 65248);
            }
        }
        return new String(cs);
    }
    
    public static int getOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            // Equal width and height reports square; without a window service portrait is the
            // fallback.
            if (display.getWidth() == display.getHeight()) {
                return Configuration.ORIENTATION_SQUARE;
            }
            return display.getWidth() < display.getHeight() ? 
                    Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }


    /**
     * Only an Activity supplies metrics; any other context leaves both entries, and so the cached
     * size, at 0.
     */
    private int[] readScreenSize(Context context) {
        int[] wh = new int[2];
        if (context instanceof Activity) {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            wh[0] = screenWidth;
            wh[1] = screenHeight;
        }
        return wh;
    }
    
    public int getScreenWidth() {
        return screenWidth;
    }
    
    public int stringToInt(String str) {
        return 0;
    }
    
    public int getScreenHeight() {
        return screenHeight;
    }
    
    /**
     * Non-uniform scale to the exact screen size; on OutOfMemoryError the input is returned
     * unscaled and is not recycled.
     */
    public Bitmap stretchToScreen(Bitmap b) {
        Matrix newMatrix = new Matrix();
        float xScaleSize = screenWidth;
        float yScaleSize = screenHeight;
        
        float bmpWidth = b.getWidth();
        float bmpHeight = b.getHeight();
        
        float xScale = xScaleSize / bmpWidth;
        float yScale = yScaleSize / bmpHeight;

        newMatrix.setScale(xScale, yScale);
        try {
            Bitmap tmpBmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), newMatrix,
                    true);
            if (b != tmpBmp) {
                b.recycle();
                return tmpBmp;
            } else {
                return b;
            }
        } catch (OutOfMemoryError e) {
            return b;
        }
    }

    /**
     * Null input is returned as is; on OutOfMemoryError the original bitmap comes back unrotated.
     */
    public Bitmap rotateBy90(Bitmap b) {
        if (b != null) {
            Matrix newMatrix = new Matrix();
            newMatrix.setRotate(90, b.getWidth() / 2.0f, b.getHeight() / 2.0f);
            try {
                Bitmap tmpBmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
                        newMatrix, true);
                if (b != tmpBmp) {
                    b.recycle();
                    return tmpBmp;
                }
            } catch (OutOfMemoryError e) {
                return b;
            }
        }
        return b;
    }
   
}
