/*
 * Decodes a barcode from a still Bitmap, using the shared reader that QrDecodeHelper configures
 * with its format list.
 */
package com.welnora.minecloud.ui.main.qrcode.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.welnora.minecloud.util.XLLog;

public class BitmapDecoder {
	private static final String TAG = BitmapDecoder.class.getSimpleName();
	MultiFormatReader reader;
	public BitmapDecoder(Context context) {
		// Fetching the reader here also creates it in QrDecodeHelper, which that class's decode
		// method needs before it returns results.
		reader = QrDecodeHelper.getInstance().getMultiFormatReader();
		
	}
	
	public Result decodeBitmap(Bitmap bitmap) {
		XLLog.c(TAG, "getRawResult bitmap width , height : " + (bitmap == null ? "-1" : bitmap.getWidth() + " , " + bitmap.getHeight()));
		// A null bitmap or a NotFoundException both yield null, so callers cannot tell them apart
		// by the return value.
		if (bitmap == null){
			return null;
		} else {
			Result rawResult = null;
			try{
				rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new BitmapLuminanceSource(bitmap))));
			} catch (NotFoundException e){
				XLLog.d(TAG, "getRawResult NotFoundException!!!");
				XLLog.c(TAG, e.getLocalizedMessage());
				e.printStackTrace();
			}
			return rawResult;
		}	
	}
				
}
