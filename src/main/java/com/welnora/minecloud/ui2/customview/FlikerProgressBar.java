/*
 * Draws a rounded progress bar whose filled part carries a moving highlight image while it runs.
 * The first onMeasure call builds the paints, the inset rectangle and an offscreen cache bitmap,
 * then starts a worker thread. That thread's run() steps flickerX across the filled width and
 * calls postInvalidate. onDraw paints the grey track and copies the cache into the rounded
 * rectangle through a BitmapShader. progress, stopped and finished are shared between the UI
 * thread and the worker: setStop(true) interrupts the worker and ends its loop, while
 * setStop(false) replaces it with a new thread.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.welnora.minecloud.R;
import com.welnora.minecloud.util.XLLog;

public class FlikerProgressBar extends View implements Runnable {

	BitmapShader shader;
	private int defaultHeightDp = 10; // 默认的高度
	private float progress = 0f;
	private float maxProgress = 100f;
	private int textSize;
	private Paint bgPaint;
	private Paint progressPaint;
	private Paint textPaint;
	private Rect textBounds;
	private int currentColor; // 当前的颜色
	private int stopColor;
	private int normalColor;
	/**
	 * The worker loop checks this on every pass, so setting it true ends the loop at its next
	 * check even without an interrupt.
	 */
	private boolean stopped;
	private int inset;
	private RectF progressRect; // 绘制背景的区域
	private Bitmap flickerBitmap;
	/**
	 * SRC_ATOP draws the highlight image only where the cache bitmap already has alpha, blending
	 * it over what is there.
	 */
	private PorterDuffXfermode xfermode = new PorterDuffXfermode(
			PorterDuff.Mode.SRC_ATOP);
	private boolean finished; // 是否传输完成
	private String progressText;
	/**
	 * Left edge of the highlight image in cache coordinates; it starts one image width left of
	 * zero so the image slides in from outside the view.
	 */
	private float flickerX;
	private Canvas cacheCanvas;
	/**
	 * Sized width minus inset by height minus inset; a non-null value also tells onMeasure that
	 * initialization has already run.
	 */
	private Bitmap cacheBitmap;
	private int cornerRadius;
	private Thread progressThread;

	public FlikerProgressBar(Context context) {
		this(context, null, 0);
	}

	public FlikerProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlikerProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle); // 利用自定义属性集
		initAttributes(attrs);

	}

	private void drawBackground(Canvas canvas) {
		bgPaint.setColor(Color.parseColor("#e6e6e6"));
		canvas.drawRoundRect(progressRect, cornerRadius, cornerRadius, bgPaint);
	}

	private void initAttributes(AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
				R.styleable.FlikerProgressBar);
		try {
			// Attributes are read by index 0 to 4: text size, normal color, stop color, corner
			// radius and inset; both colors share the same default, and radius and inset default
			// to 0.
			textSize = (int) typedArray.getDimension(0, 12);
			normalColor = typedArray.getColor(1,
					Color.parseColor("#3CA8FF"));
			stopColor = typedArray.getColor(2,
					Color.parseColor("#3CA8FF"));
			cornerRadius = (int) typedArray.getDimension(3, 0);
			inset = (int) typedArray.getDimension(4, 0);
		} finally {
			typedArray.recycle();
		}
	}

	// 绘制圆角矩形
	private void drawProgress(Canvas canvas) {
		progressPaint.setColor(currentColor);
		// Filled width in pixels, e.g. progress 40 of 100 on a 300 px view gives 120.
		float left = progress / maxProgress * getMeasuredWidth();
		// 缓存一次的作用矩形
		cacheCanvas.save(Canvas.CLIP_SAVE_FLAG);
		// Repainting the whole cache grey erases the previous frame's fill and highlight position.
		cacheCanvas.drawColor(Color.parseColor("#e6e6e6"));
		cacheCanvas.clipRect(0, 0, left, getMeasuredHeight());
		cacheCanvas.drawColor(currentColor);
		cacheCanvas.restore();

		if (!stopped) {
			progressPaint.setXfermode(xfermode);
			cacheCanvas.drawBitmap(flickerBitmap, flickerX, 0, progressPaint);
			progressPaint.setXfermode(null);
			XLLog.c("flicker", "left" + flickerX);
		}

		// CLAMP repeats the cache's edge pixels for any part of the rectangle outside the cache
		// bounds.
		shader = new BitmapShader(cacheBitmap,
				Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		progressPaint.setShader(shader);
		canvas.drawRoundRect(progressRect, cornerRadius, cornerRadius,
				progressPaint);
	}

	private void drawText(Canvas canvas) {
		textPaint.setColor(currentColor);
		progressText = getProgressText();

		textPaint.getTextBounds(progressText, 0, progressText.length(),
				textBounds);
		int textWidth = textBounds.width();
		int textHeight = textBounds.height();
		// The subtraction and halving are int arithmetic, so a remainder is dropped, e.g. (301 -
		// 50) / 2 gives 125.
		float textX = (getMeasuredWidth() - textWidth) / 2;
		float textY = (textHeight + getMeasuredHeight()) / 2;
		canvas.drawText(progressText, textX, textY, textPaint);
	}

	/**
	 * Reuses progressText and textBounds from the last drawText call and draws the text in white
	 * only where the fill overlaps it.
	 */
	private void drawClippedText(Canvas canvas) {
		textPaint.setColor(Color.WHITE);
		int textWidth = textBounds.width();
		int textHeight = textBounds.height();
		float textX = (getMeasuredWidth() - textWidth) / 2;
		float textY = (textHeight + getMeasuredHeight()) / 2;
		float left = progress / maxProgress * getMeasuredWidth();
		if (left > textX) {
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			float right = left;
			// 超过1.1倍，则仍然保持其长度
			right = Math.min(right, textWidth * 1.1f + textX);
			// e.g. textX 100 and textWidth 50: a fill edge at 130 clips to 100..130, while a fill
			// edge at 180 is capped at 155.
			canvas.clipRect(textX, 0, right, getMeasuredHeight());
			canvas.drawText(progressText, textX, textY, textPaint);
			canvas.restore();
		}
	}

	private int dipToPx(int dips) {
		return (int) (dips * getContext().getResources().getDisplayMetrics().density);
	}

	private void initPaints() {
		bgPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
		bgPaint.setStyle(Paint.Style.FILL);

		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(textSize);
		// 复用的，无需重复创建
		textBounds = new Rect();
		progressRect = new RectF(inset, inset, getMeasuredWidth() - inset,
				getMeasuredHeight() - inset);

		if (stopped) {
			currentColor = stopColor;
		} else {
			currentColor = normalColor;
		}

		flickerBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.flicker);

		flickerX = -flickerBitmap.getWidth();
		startThread();
	}

	// 创建缓存画布并开启线程
	private void startThread() {
		// The measured width and height must exceed inset, because Bitmap.createBitmap rejects
		// sizes of zero or less.
		cacheBitmap = Bitmap.createBitmap(getMeasuredWidth() - inset,
				getMeasuredHeight() - inset, Bitmap.Config.ARGB_8888);
		cacheCanvas = new Canvas(cacheBitmap);

		// Each call starts another thread running run(); reset relies on setStop(true) having
		// interrupted the previous one.
		progressThread = new Thread(this);
		progressThread.start();

	}

	private String getProgressText() {
		String progText = "";
		if (!finished) {
			if (!stopped) {
				progText = "下载中" + progress + "%";
			} else {
				progText = "继续";
			}

		} else {
			progText = "下载完成";
		}
		return progText;
	}

	public void togglePause() {
		// 传输完成的情况下点击不会执行动作
		if (!finished) {
			if (stopped) {
				setStop(false);
			} else {
				setStop(true);
			}
		}
	}

	public void finish() {
		finished = true;
		// finished is set first, so togglePause ignores any later calls.
		setStop(true);
	}

	public void reset() {
		// setStop(true) interrupts the running worker and sets the stop color; the lines below
		// then override that color and clear stopped before a new cache and thread are made.
		setStop(true);
		progress = 0;
		finished = false;
		stopped = false;
		currentColor = normalColor;
		progressText = "";
		// flickerBitmap is loaded in initPaints or run, so reset needs one of those to have run
		// first.
		flickerX = -flickerBitmap.getWidth();
		startThread();
	}

	public boolean isStopped() {
		return stopped;
	}

	public boolean isFinished() {
		return finished;
	}

	public float getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);
		drawProgress(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width is taken from the spec as given. Height falls back to defaultHeightDp for
		// AT_MOST and UNSPECIFIED; for example, 10 dp at density 3 is 30 px.
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = 0;
		int heightMod = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		switch (heightMod) {
		case MeasureSpec.EXACTLY:
			measuredHeight = heightSize;
			break;
		case MeasureSpec.AT_MOST:
			measuredHeight = dipToPx(defaultHeightDp);
			break;
		case MeasureSpec.UNSPECIFIED:
			measuredHeight = dipToPx(defaultHeightDp);
			break;
		}
		setMeasuredDimension(measuredWidth, measuredHeight);
		if (cacheBitmap == null) {
			initPaints();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (progressThread != null && !stopped) {
			progressThread.interrupt();
			progressThread = new Thread(this);
			progressThread.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (progressThread != null) {
			progressThread.interrupt();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void run() {
		// A thread started by setStop(false) before the first measure gets here before initPaints
		// has loaded the image.
		if (flickerBitmap == null) {
			flickerBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.flicker);
		}
		int bmpWidth = flickerBitmap.getWidth();
		try {
			while (!stopped && !progressThread.isInterrupted()) {
				flickerX += dipToPx(5);
				float left = progress / maxProgress * getMeasuredWidth();
				// Wraps once the image would pass the fill edge, e.g. with a 300 px fill and a 60
				// px wide image, at flickerX 240 it jumps back to -60.
				if (flickerX >= left - bmpWidth) {
					flickerX = -bmpWidth;
				}
				postInvalidate();
				// Sleep shrinks as progress grows: below 10 it is 200 ms, below 20 it is 150 ms,
				// below 50 it is 100 ms, otherwise 50 ms; each pass moves 5 dp.
				int sleep = 50;
				if (progress < 10) {
					sleep = 200;
				} else if (progress < 20) {
					sleep = 150;
				} else if (progress < 50) {
					sleep = 100;
				} 
				Thread.sleep(sleep);
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

	}

	public void setProgress(float progress) {
		if (!stopped) { // 当前未暂停状态
			// e.g. 120 with max 100 stores 100 and calls finish, which stops the bar.
			if (progress < maxProgress) {
				this.progress = progress;
			} else {
				this.progress = maxProgress;
				finish();
			}

			invalidate();
			XLLog.c(
					"fliker",
					"setprogress" + progress
							+ "  threadId"
							+ (progressThread == null ? "" : progressThread
									.getId()));
		} else if (progress != this.progress) {// 当前为暂停状态,但是进度部队立即终止
			// While stopped, only a changed value is stored and redrawn, with the same clamping.
			if (progress < maxProgress) {
				this.progress = progress;
			} else {
				this.progress = maxProgress;
				finish();
			}
			invalidate();
		}

	}

	public void setStop(boolean stopped) {
		this.stopped = stopped;
		if (this.stopped) {
			currentColor = stopColor;
			if (progressThread != null) {
				progressThread.interrupt();
			}
		} else {
			currentColor = normalColor;
			if (progressThread != null) {
				progressThread.interrupt();
				XLLog.c("fliker", "thread old");
			}
			progressThread = new Thread(this);
			progressThread.start();
			XLLog.c("fliker", "thread new");
		}
		invalidate();
	}


}
