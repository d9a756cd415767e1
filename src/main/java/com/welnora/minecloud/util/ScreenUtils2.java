/*
 * Screen measurement, unit conversion, screenshot and image-size helpers built on Android display
 * metrics, the window decor view and EGL. Conversions use either AppApplication's resources or a
 * passed Context. captureContentArea cuts the status bar out of the decor view's drawing cache,
 * sized by screenWidth and screenHeight, and saveScreenshot writes that bitmap as a JPEG.
 * getMaxImageSize combines getMaxTextureSize with the screen's longer side to bound decoded image
 * sizes.
 */
package com.welnora.minecloud.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.welnora.minecloud.base.AppApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 屏幕、手机相关
 */
public class ScreenUtils2 {

    /**
     * Throwing here also blocks creation through reflection, so the class is used only through its
     * static methods.
     */
    private ScreenUtils2() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 将dp转换为与之相等的px<px>
     */
    public static int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 is
        // 27.5, plus 0.5 gives 28 px.
        return (int) (dp * AppApplication.getInstance().getResources()
                .getDisplayMetrics().density + 0.5F);
    }
    
    public static int getColor(@ColorRes int id){
    	return ContextCompat.getColor(AppApplication.getInstance(), id);
    }

    /**
     * 获得屏幕宽度
     *
     * @param context
     * @return
     */
    public static int screenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Returns 0 when no WindowManager is available, so callers that divide by or crop with the
        // width must handle 0.
        if (null == wm) {
            return 0;
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            return dm.widthPixels;
        }
    }

    public static int dipToPixels(Context context, float dp) {
        // The result is rounded like dpToPx.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5F);
    }

    static Bitmap captureFullScreen(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // The drawing cache must be enabled and built before getDrawingCache returns the rendered
        // view. It is destroyed only after createBitmap has copied the region.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache(), 0, 0,
                screenWidth(activity), screenHeight(activity));
        view.destroyDrawingCache();
        return bitmap;
    }

    /**
     * 截屏并保存
     *
     * @param saveFloder 保存目录，不存在时自动创建
     * @param fileName   文件名前缀，后接时间戳和.jpg
     * @return 是否保存成功
     */
    public static boolean saveScreenshot(Activity activity, File saveFloder, String fileName) {
        try {
            // If the folder cannot be created, a later file step throws and the method returns
            // false.
            if (!saveFloder.exists()) {
                saveFloder.mkdirs();
            }

            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            String timestamp = sdf.format(new Date());
            String suffix = ".jpg";
            String tmpFileName = timestamp + suffix;

            // The name is the prefix followed directly by a 14-digit timestamp and .jpg, so two
            // screenshots with the same prefix in the same second write to the same file.
            File saveFile = new File(saveFloder, fileName + tmpFileName);

            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }

            FileOutputStream oFStream = new FileOutputStream(saveFile);
            boolean written = false;
            try {
                Bitmap bitmap = captureContentArea(activity);
                // Quality 80 of 100. If capture or compression throws, written stays false, so the
                // finally block deletes the partial file before the exception reaches the outer
                // catch and false is returned.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, oFStream);
                written = true;
            } finally {
                oFStream.close();
                if (!written) {
                    saveFile.delete();
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获得屏幕高度
     *
     * @param context
     * @return
     */
    public static int screenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        if (null == wm) {
            return 0;
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            return dm.heightPixels;
        }
    }

    public static int dipToPixelsCompat(Context ctx, float dp) {
        // Gives the same result as dipToPixels, including its +0.5 rounding.
        return dipToPixels(ctx, dp);
    }

    public static Bitmap captureContentArea(Activity activity) {
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap drawingCache = view.getDrawingCache();
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top edge of the visible frame is taken as the status bar height in pixels.
        int statusBarHeight = frame.top;
        int width = screenWidth(activity);
        int height = screenHeight(activity);
        //去掉状态栏
        Bitmap bitmap = Bitmap.createBitmap(drawingCache, 0, statusBarHeight, width, height
                - statusBarHeight);
        view.destroyDrawingCache();
        return bitmap;
    }

    public static float pxToDp(Context ctx, float px) {
        float scale = getDensity(ctx);
        // Example: 84 px at density 3.0 gives 28.0 dp; unlike dpToPx, there is no rounding.
        return px / scale;
    }

    public static int statusBarHeight(Context ctx) {
        int statusBarHeight = -1;
        try {
            // Reads the framework's status_bar_height resource id by reflection, then resolves it
            // to pixels. Any failure leaves -1, which callers must treat as unknown.
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height")
                    .get(object).toString());
            statusBarHeight = ctx.getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    public static float pxToDpCompat(Context ctx, float px) {
        return pxToDp(ctx, px);
    }

    public static int navigationBarHeight(Context ctx) {
        int navigationBarHeight = -1;
        try {
            // Uses the same reflection lookup as statusBarHeight, for navigation_bar_height, and
            // returns -1 if any step fails.
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("navigation_bar_height")
                    .get(object).toString());
            navigationBarHeight = ctx.getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return navigationBarHeight;
    }

    /**
     * 是否是竖屏
     *
     * @param ctx
     * @return
     */
    public static boolean isPortrait(Context ctx) {
        Configuration config = ctx.getResources().getConfiguration();
        // A missing configuration counts as portrait; landscape and undefined orientations return
        // false.
        return null == config || config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Get screen density
     *
     * @param ctx
     * @return
     */
    public static float getDensity(Context ctx) {
        return ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * The largest texture side OpenGL ES takes on this phone, read from an offscreen EGL context;
     * 2048 when it cannot be read.
     */
    public static int getMaxTextureSize() {
        int maxSize = 0;
        try {
            // A temporary display, a 1x1 pbuffer surface and an ES 2.0 context are set up only so
            // that glGetIntegerv has a current context to answer the query.
            android.opengl.EGLDisplay display = android.opengl.EGL14.eglGetDisplay(android.opengl.EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            android.opengl.EGL14.eglInitialize(display, version, 0, version, 1);
            android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
            int[] count = new int[1];
            android.opengl.EGL14.eglChooseConfig(display, new int[]{android.opengl.EGL14.EGL_RENDERABLE_TYPE,
                    android.opengl.EGL14.EGL_OPENGL_ES2_BIT, android.opengl.EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0);
            // When no ES2 config is found, maxSize stays 0 and the method returns 2048.
            if (count[0] > 0) {
                android.opengl.EGLContext context = android.opengl.EGL14.eglCreateContext(display, configs[0],
                        android.opengl.EGL14.EGL_NO_CONTEXT, new int[]{android.opengl.EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                                android.opengl.EGL14.EGL_NONE}, 0);
                android.opengl.EGLSurface surface = android.opengl.EGL14.eglCreatePbufferSurface(display, configs[0],
                        new int[]{android.opengl.EGL14.EGL_WIDTH, 1, android.opengl.EGL14.EGL_HEIGHT, 1,
                                android.opengl.EGL14.EGL_NONE}, 0);
                android.opengl.EGL14.eglMakeCurrent(display, surface, surface, context);
                int[] size = new int[1];
                android.opengl.GLES20.glGetIntegerv(android.opengl.GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
                maxSize = size[0];
                // Releases the current context, then destroys the surface and the context, undoing
                // the setup before the display is terminated.
                android.opengl.EGL14.eglMakeCurrent(display, android.opengl.EGL14.EGL_NO_SURFACE,
                        android.opengl.EGL14.EGL_NO_SURFACE, android.opengl.EGL14.EGL_NO_CONTEXT);
                android.opengl.EGL14.eglDestroySurface(display, surface);
                android.opengl.EGL14.eglDestroyContext(display, context);
            }
            android.opengl.EGL14.eglTerminate(display);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return maxSize > 0 ? maxSize : 2048;
    }

    /**
     * The largest bitmap side worth decoding for full-screen viewing: the texture limit, capped
     * by twice the longer screen side.
     */
    public static int getMaxImageSize() {
        // Resources.getSystem() needs no Context. Example: a texture limit of 4096 on a 1080x2340
        // screen gives min(4096, 4680) = 4096.
        android.util.DisplayMetrics dm = android.content.res.Resources.getSystem().getDisplayMetrics();
        return Math.min(getMaxTextureSize(), 2 * Math.max(dm.widthPixels, dm.heightPixels));
    }
}
