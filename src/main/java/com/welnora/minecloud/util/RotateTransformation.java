/*
 * A Glide bitmap transformation that rotates images by a fixed angle. The angle is expressed as an
 * EXIF orientation value so that TransformationUtils.rotateImageExif does the rotating. getId keys
 * Glide's cache by the angle.
 */
package com.welnora.minecloud.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * 扩展
 */
public final class RotateTransformation extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {

    private int degrees;

    public RotateTransformation(Context context, int degrees) {
        super(context);
        this.degrees = degrees;
    }

    /**
     * Maps the angle to EXIF orientation 6, 8 or 3. Any other value, such as 0 or 45, maps to 1,
     * the normal orientation, and leaves the image unrotated.
     */
    private int toExifOrientation(int degrees) {
        switch (degrees) {
            case 90:
                return 6;
            case 270:
                return 8;
            case 180:
                return 3;
            default:
                return 1;
        }
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are not used; the output size follows from the rotation alone.
        return TransformationUtils.rotateImageExif(toTransform, pool, this.toExifOrientation(degrees));
    }

    @Override
    public String getId() {
        // Different angles must give different ids, such as "rotate90", so that Glide keeps their
        // results apart.
        return "rotate" + degrees;
    }

}
