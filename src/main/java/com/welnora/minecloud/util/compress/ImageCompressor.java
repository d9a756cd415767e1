/*
 * Holds compression settings that chained setters can change: at most 612x816, JPEG, quality 80,
 * output in a "Compressor" folder of the app cache. It hands them to BitmapUtils either to write a
 * compressed file or to return a sampled bitmap. Settings are read at each call, so a change
 * affects only later calls.
 */
package com.welnora.minecloud.util.compress;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

public class ImageCompressor {
    /**
     * 最大宽
     */
    private int maxWidth = 612;
    /**
     * 最大高
     */
    private int maxHeight = 816;
    /**
     * 压缩格式
     */
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * 压缩质量
     */
    private int quality = 80;
    /**
     * 目录地址
     */
    private String destinationDirectoryPath;

    public ImageCompressor(Context context) {
        // BitmapUtils.compressBitmap creates this folder on the first write.
        destinationDirectoryPath = context.getCacheDir().getPath() + File.separator + "Compressor";
    }

    /**
     * 最大宽
     *
     * @param maxWidth Max Width using which bitmap will be compressed.
     */
    public ImageCompressor setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    /**
     * 最大高
     *
     * @param maxHeight Max Height using which bitmap will be compressed.
     */
    public ImageCompressor setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    /**
     * 压缩格式
     */
    public ImageCompressor setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
        return this;
    }

    /**
     * 压缩质量
     */
    public ImageCompressor setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    /**
     * 目标地址
     */
    public ImageCompressor setDestinationDirectoryPath(String destinationDirectoryPath) {
        this.destinationDirectoryPath = destinationDirectoryPath;
        return this;
    }

    /**
     * 压缩得到文件
     */
    public File compressToFile(File imageFile) throws IOException {
        // Keeps the source name, even when compressFormat differs from its extension. Two sources
        // with the same name from different folders therefore write to the same destination, and
        // the second overwrites the first.
        return compressToNamedFile(imageFile, imageFile.getName());
    }

    /**
     * 压缩得到文件
     */
    public File compressToNamedFile(File imageFile, String toFileName) throws IOException {
        // maxWidth and maxHeight only steer the power-of-two sample size, so the written image can
        // be larger than them.
        return BitmapUtils.compressBitmap(
                imageFile,
                maxWidth,
                maxHeight,
                compressFormat,
                quality,
                destinationDirectoryPath + File.separator + toFileName
        );
    }

    /**
     * 压缩得到BITMAP
     */
    public Bitmap compressToBitmap(File imageFile) {
        // Returns the sampled bitmap without encoding or writing it, so format and quality do not
        // apply; null if undecodable.
        return BitmapUtils.decodeSampledBitmap(imageFile, maxWidth, maxHeight);
    }
}
