/*
 * Decodes an image file at a power-of-two sample size and writes it to a file in a chosen format
 * and quality. decodeSampledBitmap first reads only the bounds, passes them to
 * calculateInSampleSize, then decodes the pixels. compressBitmap calls it, creates the
 * destination's parent folders and streams the compressed bitmap there.
 */
package com.welnora.minecloud.util.compress;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class BitmapUtils {

    private BitmapUtils() {
        // This class is not publicly instantiable
    }

    /**
     * Doubles the sample size while halving still leaves both dimensions at or above the request.
     * Take a 4000x3000 image with a 612x816 request: the halves are 2000 and 1500. At a size of 1,
     * 1500 >= 816 and 2000 >= 612, so it becomes 2. At 2, 750 < 816, so it stops and returns 2,
     * about 2000x1500.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 高宽
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // 压缩比率取整数
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * @return A bitmap sampled down from the original with the same aspect ratio and dimensions that are equal to or
     * greater than the requested height and width.
     */
    static Bitmap decodeSampledBitmap(File imageFile, int reqWidth, int reqHeight) {
        // 仅仅读取图片尺寸
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        // 截取需求的尺寸的.

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Cleared so that this second decode returns pixels scaled by the chosen sample size; it
        // gives null if the file cannot be decoded.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
    }


    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    static File compressBitmap(
            File imageFile,
            int reqWidth,
            int reqHeight,
            Bitmap.CompressFormat compressFormat,
            int quality,
            String destinationPath
    ) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            // 截取需求的尺寸的.
            Bitmap bitmap = decodeSampledBitmap(imageFile, reqWidth, reqHeight);
            // A failed decode throws before any stream is opened, so no empty destination file is
            // created.
            if (bitmap == null) {
                throw new IOException("Cannot decode image: " + imageFile.getAbsolutePath());
            }
            File parentFile = new File(destinationPath).getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            // FileOutputStream truncates an existing file, so repeated calls overwrite earlier
            // output.
            fileOutputStream = new FileOutputStream(destinationPath);
            bitmap.compress(
                    compressFormat,
                    quality,
                    fileOutputStream
            );
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        }

        return new File(destinationPath);
    }
}
