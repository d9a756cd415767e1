/*
 * Holds one shared MultiFormatReader limited to a fixed list of 2D, product and industrial barcode
 * formats, and decodes camera frames with it. The reader is created lazily by
 * getMultiFormatReader, and decode returns null until that has been called, so the getter must run
 * first. After every camera-frame attempt the reader is reset.
 */
package com.welnora.minecloud.ui.main.qrcode.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.welnora.minecloud.util.XLLog;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

public class QrDecodeHelper {
    private static QrDecodeHelper instance;

    /**
     * Lazy singleton without synchronization, so it should be reached from one thread.
     */
    public static QrDecodeHelper getInstance(){
        if(instance == null){
            instance = new QrDecodeHelper();
        }
        return instance;
    }

    private static final String TAG = QrDecodeHelper.class.getSimpleName();

    /**
     * Two-dimensional codes, then product and industrial bar codes.
     */
    private static final Collection<BarcodeFormat> PRIMARY_FORMATS = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX);
    private static final Collection<BarcodeFormat> SECONDARY_FORMATS = Arrays.asList(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);
    /**
     * Listing order is the order the formats are added to the hint list.
     */
    private static final Collection<BarcodeFormat> TERTIARY_FORMATS = Arrays.asList(BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);

    private QrDecodeHelper() {

    }

    private MultiFormatReader multiFormatReader;

    private Vector<BarcodeFormat> decodeFormats;

    /**
     * Hints are set once when the reader is built; later changes to decodeFormats do not reach an
     * existing reader.
     */
    public MultiFormatReader getMultiFormatReader(){
        XLLog.c(TAG, "getMyMultiFormatReader...");
        if (multiFormatReader == null) {
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, getDecodeFormats());
            multiFormatReader = new MultiFormatReader();
            multiFormatReader.setHints(hints);
        }
        return multiFormatReader;
    }

    public Vector<BarcodeFormat> getDecodeFormats() {
        // The list is rebuilt only when null or empty, so it holds 13 formats: 2 primary, 6
        // secondary and 5 tertiary.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.addAll(PRIMARY_FORMATS);
            decodeFormats.addAll(SECONDARY_FORMATS);
            decodeFormats.addAll(TERTIARY_FORMATS);
        }
        XLLog.c(TAG, "getBarcodeFormat mDecodeFormats size : " + (decodeFormats == null ? -1 : decodeFormats.size()));
        XLLog.d(TAG, "getBarcodeFormat contains CODE_39 : " + (decodeFormats == null ? null : decodeFormats.contains(BarcodeFormat.CODE_39)));
        return decodeFormats;
    }

    /**
     * 解码一帧亮度数据，解码器尚未创建或解码失败时返回 null
     */
    public Result decode(PlanarYUVLuminanceSource source) {
        Result rawResult = null;
        XLLog.e(TAG, "decode source != null : " + (source != null));
        if (source != null) {
            // A reader that has not yet been created leads straight to the null return, even for a
            // valid frame.
            if(multiFormatReader != null) {
                if (source != null) {
                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                    XLLog.c(TAG, "decode bitmap.getWidth()  : " + bitmap.getWidth() + " , bitmap.getHeight() : " + bitmap.getHeight());
                    try {
                        // decodeWithState keeps the hints set at creation instead of resetting
                        // them on each call.
                        rawResult = getMultiFormatReader().decodeWithState(bitmap);
                    } catch (NotFoundException re) {
                        XLLog.d(TAG, "NotFoundException!!!");
                        XLLog.d(TAG, "Exception : " + re.getLocalizedMessage());
                    } finally {
                        // Reset runs whether or not a code was found, so each frame starts
                        // decoding from a clean reader state.
                        multiFormatReader.reset();
                    }
                }
            }
        }
        return rawResult;
    }

}
