/*
 * Adapts an Android Bitmap to ZXing's luminance input by keeping one byte per pixel, stored row by
 * row.
 */
package com.welnora.minecloud.ui.main.qrcode.util;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public class BitmapLuminanceSource extends LuminanceSource {

    private byte bitmapPixels[];

    protected BitmapLuminanceSource(Bitmap bitmap)
    {
        super(bitmap.getWidth(), bitmap.getHeight());

        // 首先，要取得该图片的像素数组内容
        int[] data = new int[bitmap.getWidth() * bitmap.getHeight()];
        this.bitmapPixels = new byte[bitmap.getWidth() * bitmap.getHeight()];
        // The stride equals the width, so pixel (x, y) lands at index y * width + x.
        bitmap.getPixels(data, 0, getWidth(), 0, 0, getWidth(), getHeight());

        // 将int数组转换为byte数组，也就是取像素值中蓝色值部分作为辨析内容
        for (int i = 0; i < data.length; i++) {
            // The cast keeps the lowest 8 bits of each ARGB pixel, which is the blue channel, used
            // as the brightness value.
            this.bitmapPixels[i] = (byte) data[i];
        }
    }

    @Override
    public byte[] getRow(int y, byte[] row)
    {
        // 从bitmap的像素值中按行取数据
        System.arraycopy(bitmapPixels, y * getWidth(), row, 0, getWidth());
        return row;
    }

    @Override
    public byte[] getMatrix()
    {
        // 返回正在辨析图像全部像素值
        return bitmapPixels;
    }
}
