/*
 * Draws the scan overlay on top of the camera preview: a translucent mask around the framing
 * rectangle that the camera manager supplies, then either the last decoded image or a border, an
 * optional centre cross, corner brackets and a vertical laser line inside that rectangle. Each
 * draw without a result image schedules a redraw of only the frame area 100 ms later, so the
 * overlay keeps refreshing until setResultBitmap supplies an image. The border and cross switches
 * are static, so changing them affects every instance from its next draw onward.
 */
package com.welnora.minecloud.ui.main.qrcode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.welnora.minecloud.R;
import com.welnora.minecloud.ui.main.qrcode.zxing.camera.HimCameraManager;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.XLLog;

import java.util.Collection;
import java.util.HashSet;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it.
 */
public final class ViewfinderView extends View {
	private static final String TAG = ViewfinderView.class.getSimpleName();
	Context context;
	/**
	 * Static and shared by all instances; onDraw unboxes these, so they are read on every frame.
	 */
	private static Boolean showCross = true;
	private static Boolean showBorder = true;

	private static final int opaqueAlpha = 0xFF;
	/**
	 * Delay in milliseconds between the self-scheduled redraws at the end of onDraw.
	 */
	private static final long animationDelay = 100L; // 动画间隔

	private final Paint highlightPaint;

	private final int maskColor;
	private final int resultColor;
	private final int frameColor;
	private final int laserColor;
	/**
	 * Both corner colors are read from the same color resource in the constructor, so corners look
	 * the same with or without the cross.
	 */
	private final int crossCornerColor; //十字框四周的颜色
	private final int cornerColor;      //一般情况下四周的颜色

	/**
	 * When non-null, onDraw shows this image inside the frame instead of the border, cross,
	 * corners and laser, and stops scheduling redraws.
	 */
	private Bitmap resultBitmap;
	private float frameAlpha = 0.8f; // 扫描框透明度
	private Collection<ResultPoint> possibleResultPoints;
	private boolean laserVisible = true;
	/**
	 * Canvas width recorded by the last onDraw that found a framing rectangle; stays 0 until then.
	 */
	private int actualWidth;

	// This constructor is used when the class is built from an XML resource.
	public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Initialize these once for performance rather than calling them every time in onDraw().
        highlightPaint = new Paint();
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        frameColor = resources.getColor(R.color.viewfinder_frame);
        laserColor = resources.getColor(R.color.viewfinder_laser);
        crossCornerColor = resources.getColor(R.color.viewfinder_corner);
        cornerColor = resources.getColor(R.color.viewfinder_corner);
        possibleResultPoints = new HashSet<ResultPoint>(5);
    }

    public static void setShowBorder(Boolean showBorder) {
        ViewfinderView.showBorder = showBorder;
    }

    public static void setShowCross(Boolean showCross) {
        ViewfinderView.showCross = showCross;
    }

	/**
	 * Only flips the flag; the change shows on the next scheduled redraw, at most 100 ms later
	 * while scanning.
	 */
	public void toggleLaser() {
		if (laserVisible) {
			laserVisible = false;
		} else {
			laserVisible = true;
		}
	}

	public void setResultBitmap(Bitmap barcode) {
		this.resultBitmap = barcode;
		invalidate();
	}

	/**
	 * Clearing first keeps the set at a single element no matter how many points arrive.
	 */
	public void addPossibleResultPoint(ResultPoint point) {
		// The points are not drawn, so only the latest one is kept.
		possibleResultPoints.clear();
		possibleResultPoints.add(point);
	}

	/**
	 * Invalidating the whole view restarts the draw loop, because onDraw schedules the next frame
	 * only while no result image is set.
	 */
	public void clearResultBitmap() {
		this.resultBitmap = null;
		invalidate();
	}

    public int getActualWidth() {
        return actualWidth;
    }

	@Override
	public void onDraw(Canvas canvas) {
		HimCameraManager manager = HimCameraManager.get();
		// No camera manager or no framing rectangle yet means nothing is drawn and no redraw is
		// scheduled, so some other invalidate must start the loop.
		Rect frame = (manager != null) ? manager.getFramingRect() : null;
		if (frame == null) {
			return;
		}

        XLLog.d(TAG, "onDraw: frame.left = " + frame.left + ", frame.top = " + frame.top + ", frame.right = " + frame.right + ", frame.bottom = " + frame.bottom);

		int width = canvas.getWidth();
		int height = canvas.getHeight();
        actualWidth = width;

        XLLog.d(TAG, "onDraw: canvasWidth = " + width + ", canvasHeight = " + height);

		// The mask switches to resultColor while a decoded image is shown; the four rectangles
		// below cover everything outside the frame without overlapping it.
		highlightPaint.setColor(resultBitmap != null ? resultColor : maskColor);
		// 上
		canvas.drawRect(0, 0, width, frame.top, highlightPaint);
		// 左
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, highlightPaint);
		// 右
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, highlightPaint);
		// 下
		canvas.drawRect(0, frame.bottom, width, height, highlightPaint);

		if (resultBitmap != null) {
			//画出扫描后的图片
			highlightPaint.setAlpha(opaqueAlpha);
			canvas.drawBitmap(resultBitmap, frame.left, frame.top, highlightPaint);
		} else {
            highlightPaint.setColor(frameColor);       
            // 255 * 0.8 truncates to an alpha of 204 for the border and cross.
            highlightPaint.setAlpha((int)(opaqueAlpha * frameAlpha));

            if (showBorder) {
				//画出扫描框的四条边
				canvas.drawRect(frame.left, frame.top - 2, frame.right + 1, frame.top + 2, highlightPaint);
				canvas.drawRect(frame.left - 2, frame.top + 2, frame.left + 2, frame.bottom - 1, highlightPaint);
				canvas.drawRect(frame.right - 2, frame.top, frame.right + 2, frame.bottom - 1, highlightPaint);
				canvas.drawRect(frame.left, frame.bottom - 2, frame.right + 1, frame.bottom + 2, highlightPaint);
			}
			
            //在二维码中心显示十字
			if (showCross) { 
				// The cross is centred on the canvas width, not the frame centre, and on the
				// frame's vertical middle; each arm spans 50 px by 4 px.
				int xcenter = width / 2;
				int ycenter = frame.top + frame.height() / 2;
				canvas.drawRect(xcenter - 25, ycenter - 2, xcenter + 25, ycenter + 2, highlightPaint);
				canvas.drawRect(xcenter - 2, ycenter - 25, xcenter + 2, ycenter + 25, highlightPaint);
				//四个角的颜色
				highlightPaint.setColor(crossCornerColor);
			} else {
				highlightPaint.setColor(cornerColor);
			}
			
			//画四个角
			int thickness = ScreenUtils2.dipToPixels(context, 2f);
			int sub = ScreenUtils2.dipToPixels(context, 14f);						
			canvas.drawRect(frame.left, frame.top, frame.left + sub, frame.top + thickness, highlightPaint);
			canvas.drawRect(frame.left, frame.top, frame.left + thickness, frame.top + sub, highlightPaint);
			canvas.drawRect(frame.right - sub, frame.top, frame.right, frame.top + thickness, highlightPaint);
			canvas.drawRect(frame.right - thickness, frame.top, frame.right, frame.top + sub, highlightPaint);
			canvas.drawRect(frame.left, frame.bottom - sub, frame.left + thickness, frame.bottom, highlightPaint);
			canvas.drawRect(frame.left, frame.bottom - thickness, frame.left + sub, frame.bottom, highlightPaint);
			canvas.drawRect(frame.right - sub, frame.bottom - thickness, frame.right, frame.bottom, highlightPaint);
			canvas.drawRect(frame.right - thickness, frame.bottom - sub, frame.right, frame.bottom, highlightPaint);
			
			//画出扫描框中间的竖线
			highlightPaint.setColor(laserColor);
			// setColor resets alpha to the color's own, so the laser alpha is set back to fully
			// opaque here.
			highlightPaint.setAlpha(opaqueAlpha);
			
            if (laserVisible) {
				// Integer division gives the frame's horizontal middle; the laser runs 2 px wide,
				// from xIndex - 2 to xIndex, and stops 2 px short of the bottom edge.
				float xIndex = frame.left + (frame.right - frame.left) / 2;
				canvas.drawRect(xIndex - 2, frame.top, xIndex - 2 + 2, frame.bottom - 2, highlightPaint);
			}
			// 只刷新扫描框的内容，其他地方不刷新
			postInvalidateDelayed(animationDelay, frame.left, frame.top, frame.right, frame.bottom);
		}
	}
	
}
