/*
 * Runs a barcode scanner in two modes: a live camera preview, or a picture file decoded on a
 * background thread. In camera mode, onViewCreated builds the views and calls openCamera.
 * surfaceCreated then starts the preview and a ScanCodeActivityHandler, and each decoded frame
 * arrives in handleAppDecode. Both modes post their results to messageHandler, which reports them
 * on its own looper thread to the attached ScannerCallback. The hasScanSucceeded latch lets only
 * one camera result through per scan session, and messages tagged with an out-of-date DecodeThread
 * are dropped. onPause and onResume close and reopen the camera, the surface and the wake lock as
 * a pair.
 */
package com.welnora.minecloud.ui.qrcode.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.ui.activity.QRCodeScannerActivity;
import com.welnora.minecloud.ui.dialog.OneButtonDialog;
import com.welnora.minecloud.ui.qrcode.util.BeepPlayer;
import com.welnora.minecloud.ui.qrcode.util.BitmapDecoder;
import com.welnora.minecloud.ui.qrcode.util.ScreenBitmapHelper;
import com.welnora.minecloud.ui.qrcode.zxing.ScanCodeActivityHandler;
import com.welnora.minecloud.ui.qrcode.zxing.ScanCodeCallback;
import com.welnora.minecloud.ui.qrcode.zxing.camera.HimCameraManager;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.PermissionChecker;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.NetworkUtil;

/**
 * 扫码界面
 */
public class ScannerFragment extends Fragment implements SurfaceHolder.Callback,
		View.OnClickListener, ScanCodeCallback, HimCameraManager.CameraCallback {

	private static final String TAG = ScannerFragment.class.getSimpleName();

	/**
	 * What codes messageHandler understands. DecodeThread sends SUCCESS, FAILED and
	 * SET_PREVIEW_BITMAP with itself as obj. The camera path sends SUCCESS with no obj and
	 * OPEN_CAMERA_FAILED with no obj.
	 */
	private static final int MSG_SCAN_SUCCESS = 0;
	private static final int MSG_SCAN_FAILED = 1;
	private static final int MSG_OPEN_CAMERA_FAILED = 2;
	private static final int MSG_SET_PREVIEW_BITMAP = 3;
	private static final String BUNDLE_KEY_BITMAP = "BundleKeyBitmap";
	private static final String BUNDLE_KEY_QRCODE_STRING = "BundleKeyQrcodeString";


	/**
	 * Keys of the success bundle. Both handleAppDecode and DecodeThread write them, and
	 * MSG_SCAN_SUCCESS reads them back, so the writers and the reader must stay in step.
	 */
	private static final String BUNDLE_KEY_CODE_CONTENT = "bundle_key_code_content";
	private static final String BUNDLE_KEY_CODE_TYPE_IS_QRCODE = "bundle_key_code_type_is_qrcode";

	/**
	 * Clamp bounds that computeScanSize applies to the scan region's side length. maxFrameHeight
	 * is static and not final; every onCreate overwrites it with 250dp in pixels, so the value is
	 * shared by all instances.
	 */
	private static final int MIN_FRAME_HEIGHT = 120;
	private static int maxFrameHeight = 480;
	
	// layout 
	private ImageView captureImage;
	private ImageView scanQrcodeImage;
	private ImageView scanAnimImage;
	private ImageView successTipImage;
	private ViewfinderView viewfinderView;
	private SurfaceView previewSurface;
	private ViewGroup captureLayout;
	private TextView lightToggleButton;

	private TextView scanFrameTipText;
	private TextView scanTipsText;
	private int scanFrameWidth, scanFrameHeight;
	private View deviceIconLayout;
	
	// size
	private int  screenWidth, screenHeight;
	private int  successTipWidth, successTipHeight;
	private int scanAnimWidth, scanAnimHeight;
	/**
	 * Stay -1 until measureScanAnim runs. calcFramingRect later overwrites the start and end
	 * values.
	 */
	private int scanAnimStartY = -1, scanAnimEndY = -1, scanLineCenterY = -1;
	
	// Data
	private Bitmap resultBitmap = null;
	private BeepPlayer beepPlayer;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Set true by surfaceCreated and false by surfaceDestroyed. startCameraPreview and
	 * showCameraPreview touch the camera only while it is true.
	 */
	private boolean surfaceReady;
	private ScreenBitmapHelper screenBitmapHelper;
	private SurfaceHolder surfaceHolder;
	private ScanCodeActivityHandler scanHandler;
	
	// Permissions
	private PermissionChecker permissionChecker;
	private boolean cameraPermissionRequested;
	
	// Animations
	private TranslateAnimation scanAnimation = null;
	
	// Dialogs
	private OneButtonDialog permissionDialog = null;
		
	// Parent
	private ScannerCallback scannerCallback = null;
	
	// State
	private ScannerCallback.ScannerType scannerType = ScannerCallback.ScannerType.SCANNER_TYPE_CAMERA;
	
	// Local decode thread
	private DecodeThread localDecodeThread = null; 
	/**
	 * Latch checked in handleAppDecode so only the first decoded frame of a session is handled.
	 * startScanHandler resets it.
	 */
	private boolean hasScanSucceeded = false;
	
	// Handlers
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			XLLog.d(TAG, "handleMessage: msg.what = " + msg.what);
			// Drops messages from a DecodeThread that is no longer current, either because
			// stopLocalDecode cleared the field or because a newer decodeLocalImage replaced it.
			// Camera-path messages carry no DecodeThread, so they always pass.
			if (msg.obj instanceof DecodeThread && msg.obj != localDecodeThread) {
				return;
			}
			switch (msg.what) {
			case MSG_SCAN_SUCCESS:
				// Success is reported only while a camera manager exists. The check also applies
				// to results from a local file decode.
				if (HimCameraManager.get() != null) {
					Bundle data = msg.getData();
					if (data != null) {
						String codeString = (String) data.get(BUNDLE_KEY_CODE_CONTENT);
						// Unboxing the Boolean needs the key to be present; both senders always
						// put it.
						boolean isQrcode = (Boolean) data.get(BUNDLE_KEY_CODE_TYPE_IS_QRCODE);
						XLLog.d(TAG, "handleMessage: codeString = " + codeString + " , isQrcode ： " + isQrcode);
						if (scannerCallback != null) {
							scannerCallback.onScanResult(ScannerCallback.ScanErrorCode.SCAN_ERRORCODE_SUCC, codeString, isQrcode);
						}
					}
				} 
				break;
			case MSG_SCAN_FAILED:
				if (scannerCallback != null) {
					scannerCallback.onScanResult(ScannerCallback.ScanErrorCode.SCAN_ERRORCODE_FAILED, null, false);
				}
				break;
			case MSG_OPEN_CAMERA_FAILED:
				// The dialog is built once and reused on every failure. It can't be cancelled, so
				// the only way out is its button, which finishes the host activity.
				if (permissionDialog == null) {
					OneButtonDialog dialog = new OneButtonDialog(getActivity());
					dialog.setCancelable(false);
					dialog.setMessageText("没有获得照相机权限，无法继续。\n请在系统设置中打开示例应用相机权限");
					dialog.setButtonText("我知道了");
					dialog.setOnButtonClickListener(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							getActivity().finish();
						}
					});
					permissionDialog = dialog;
				}
				permissionDialog.show();
				break;
			// Shows the down-sampled picture that DecodeThread decoded before it tries to read the
			// code.
			case MSG_SET_PREVIEW_BITMAP:
				Bundle data = msg.getData();
				if (data != null) {
					Bitmap bitmap = (Bitmap)data.get(BUNDLE_KEY_BITMAP);
					if (bitmap != null) {
						scanQrcodeImage.setImageBitmap(bitmap);
					}
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	public static ScannerFragment newInstance() {
		ScannerFragment ret = new ScannerFragment();
		return ret;
	}

	/**
	 * 设置手电筒的开关
	 * 
	 * @param sw true:开，false:关
	 */
	private void setFlashlightOn(boolean sw) {
		// Getting the camera can fail before a camera has been opened. Every exception here,
		// including a missing manager, is caught and only printed.
		try {
			Camera camera = HimCameraManager.get().getCamera();
			if (camera != null) {
				if (!sw) {
					Camera.Parameters parameters = camera.getParameters();
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(parameters);
				} else {
					Camera.Parameters parameters = camera.getParameters();
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(parameters);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses getView(), so it must run after onCreateView. measureScanAnim must come before
	 * layoutSuccessTip, which reads scanLineCenterY. screenWidth must already be set by onCreate.
	 */
	private void initViews() {
		viewfinderView = (ViewfinderView) getView().findViewById(R.id.bt_ca_scan_viewfinder);
		viewfinderView.setVisibility(View.VISIBLE);

		// 扫码动画
		scanAnimImage = (ImageView) getView().findViewById(R.id.scan_ani_imgview);
		measureScanAnim();
		
		// 扫码成功提示
		successTipImage = (ImageView) getView().findViewById(R.id.scancode_success_tip);
		
		scanFrameTipText = (TextView) getView().findViewById(R.id.bt_ca_scan_tiptext);

		layoutSuccessTip();

		captureImage = (ImageView) getView().findViewById(R.id.capture_img);
		captureImage.setOnClickListener(this);

		scanQrcodeImage = (ImageView) getView().findViewById(R.id.scan_qrcode_image);

		captureLayout = (ViewGroup) getView().findViewById(R.id.cupature_layout);

		// surface
		previewSurface = (SurfaceView) getView().findViewById(R.id.bt_ca_preview);
		surfaceHolder = previewSurface.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		lightToggleButton = (TextView) getView().findViewById(R.id.btn_turn_light);
		lightToggleButton.setOnClickListener(this);
		lightToggleButton.setSelected(false);
		// Resets the torch together with the button's unselected state. If no camera is open yet,
		// the call does nothing or its exception is caught.
		setFlashlightOn(false);

		deviceIconLayout = getView().findViewById(R.id.device_icon_layout);
		scanTipsText = (TextView) getView().findViewById(R.id.tv_scan_tips);
		// Mode 0 hides the device icon and mode 1 shows it, each with its own tip text. Any other
		// mode, or a different host activity, keeps the layout's defaults.
		if (getActivity() instanceof QRCodeScannerActivity) {
			QRCodeScannerActivity scannerActivity = (QRCodeScannerActivity) getActivity();
			switch (scannerActivity.getMode()) {
				case 0:
					deviceIconLayout.setVisibility(View.GONE);
					scanTipsText.setText("请将扫描框对准二维码");
					break;
				case 1:
					deviceIconLayout.setVisibility(View.VISIBLE);
					scanTipsText.setText("请将扫描框对准设备背部二维码");
					break;
			}
		}
	}

	// 扫码提示
	private void layoutSuccessTip() {
		// Measures the tip at its natural size and places it centred on the screen width, with its
		// vertical centre 10dp below scanLineCenterY. Example: screenWidth 1080, tip 200x100,
		// scanLineCenterY 657 and 10dp = 30px give x = 440 and y = 657 - 50 + 30 = 637. The parent
		// must be an AbsoluteLayout.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		successTipImage.measure(widthMeasureSpec, heightMeasureSpec);
		successTipWidth = successTipImage.getMeasuredWidth();
		successTipHeight = successTipImage.getMeasuredHeight();
		final ViewGroup.LayoutParams lp = successTipImage.getLayoutParams();
		AbsoluteLayout.LayoutParams absoluteParams = new AbsoluteLayout.LayoutParams(lp.width, lp.height, screenWidth / 2 - successTipWidth / 2,  
				scanLineCenterY - successTipHeight / 2 + DensityUtil.dip2px(getActivity().getApplicationContext(), 10.0F));
		successTipImage.setLayoutParams(absoluteParams);
	}

	// 扫码边框提示文字
	private void layoutFrameTipText() {
		// Sizes the tip text to cover the camera framing rect exactly. Nothing changes until the
		// manager exists and has a rect.
		if (scanFrameTipText != null) {
			final HimCameraManager mgr = HimCameraManager.get();
			if (mgr != null) {
				Rect rect = mgr.getFramingRect();
				if (rect != null) {
					AbsoluteLayout.LayoutParams absoluteParams = new AbsoluteLayout.LayoutParams(
							rect.right - rect.left, rect.bottom - rect.top, rect.left, rect.top);
					scanFrameTipText.setLayoutParams(absoluteParams);
					scanFrameTipText.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	// 测量扫码动画的参数:宽高，开始和结束移动的坐标
	private void measureScanAnim() {
		// measure(0, 0) is the same as passing two UNSPECIFIED specs, so this reads the image's
		// natural size.
		scanAnimImage.measure(0, 0);
		scanAnimWidth = scanAnimImage.getMeasuredWidth();
		scanAnimHeight = scanAnimImage.getMeasuredHeight();

		Point point = computeScanSize();
		final int startY = point.x, scanRegionHeight = point.y;
		// Example: computeScanSize returns (375, 600) and the image is 30px tall. Then start = 375
		// - 20 + 2 = 357, end = 357 + 600 - 7 + 2 = 952, and centre = 357 + 300 = 657.
		scanAnimStartY = startY - scanAnimHeight * 2 / 3 + 2;
		scanAnimEndY = scanAnimStartY + scanRegionHeight - scanAnimHeight * 1 / 4 + 2;
		scanLineCenterY = scanAnimStartY + scanRegionHeight / 2;
	}

	/**
	 * Returns a Point used as a pair, not as coordinates. x is the scan region's top offset (125dp
	 * in pixels) and y is the region's side length.
	 */
	private Point computeScanSize() {

		int frameWidth = scanAnimWidth;
		// Clamps the scan-line image's measured width to [MIN_FRAME_HEIGHT, maxFrameHeight].
		// Example: with maxFrameHeight 750, widths 100, 600 and 900 become 120, 600 and 750.
		frameWidth = frameWidth < MIN_FRAME_HEIGHT ? MIN_FRAME_HEIGHT : (frameWidth > maxFrameHeight ? maxFrameHeight : frameWidth);
		final int frameHeight = DensityUtil.dip2px(getActivity().getApplicationContext(), 125.0F);  
		
		return new Point(frameHeight, frameWidth);
	}

	// 开始移动扫码动画
	private void startScanAnimation() {
		// May only request the permission and return. The animation and beep player are set up
		// either way.
		openCamera();

		measureScanAnim();
		// Moves the scan line from scanAnimStartY to scanAnimEndY every 3 seconds, easing in and
		// out, restarting without end.
		scanAnimation = new TranslateAnimation(0, 0, scanAnimStartY, scanAnimEndY);
		scanAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		scanAnimation.setRepeatCount(Animation.INFINITE);
		scanAnimation.setRepeatMode(Animation.RESTART);
		scanAnimation.setDuration(3000);
		scanAnimation.startNow();

		// The scan line is attached only while the viewfinder is visible. calcFramingRect and
		// showCameraPreview use the same check.
		if (viewfinderView.getVisibility() == View.VISIBLE) {
			scanAnimImage.setVisibility(View.VISIBLE);
			scanAnimImage.setAnimation(scanAnimation);
		}

		if (successTipImage.getVisibility() == View.VISIBLE) {
			successTipImage.setVisibility(View.GONE);
		}

		beepPlayer = new BeepPlayer(getActivity());
		AudioManager audioService = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
		// Turns the beep off when the ringer is in silent or vibrate mode.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			beepPlayer.setBeepEnabled(false);
		}

	}

	/*
	 openCamera --> surfaceCreated --> startCameraPreview -->startScanHandler
	 */
	private void openCamera() {
		// The first call made without the permission asks for it once, with request code 110 (the
		// same code onActivityResult checks), and does not open the camera. Later calls open the
		// camera even if the permission is still missing, so openDriver fails and the dialog is
		// shown.
		if (!cameraPermissionRequested && permissionChecker.lacksPermission(Manifest.permission.CAMERA)) {
			final String[] permissions = PermissionChecker.CAMERA_PERMISSIONS;
			ActivityCompat.requestPermissions(getActivity(), permissions, 110);
			cameraPermissionRequested = true;
		} else {
			// If opening fails, MSG_OPEN_CAMERA_FAILED is posted one second later. pauseScanning
			// removes that message if it is still pending.
			HimCameraManager.init(getActivity());
			ViewfinderView.setShowCross(false);
			ViewfinderView.setShowBorder(false);
			try {
				HimCameraManager.get().openDriver();
			} catch (Exception e) {
				XLLog.d(TAG, "openCamera: openDriver throw exception, msg: " + e.getMessage());
				messageHandler.sendEmptyMessageDelayed(MSG_OPEN_CAMERA_FAILED, 1000);
				return;
			}
			// On a runtime camera error, the camera is released, the manager is reset, and the
			// same failure dialog is scheduled.
			HimCameraManager.get().setErrorCallback(new Camera.ErrorCallback() {
				public void onError(int error, Camera camera) {
					XLLog.d(TAG, "openCamera:onError: error = " + error);
					if (camera != null) {
						camera.release();
					}
					HimCameraManager.reset();
					messageHandler.sendEmptyMessageDelayed(MSG_OPEN_CAMERA_FAILED, 1000);
				}
			});

			// The scan handler starts here only when the guide flag is already false. On the very
			// first resume, markGuideShown clears the flag after this call, so the handler then
			// starts from surfaceCreated if the surface is created afterwards.
			if (!shouldShowGuide()) {
				startScanHandler();
			}
		}
	}

	/**
	 * Camera first, then the decode handler, then any pending failure dialog, then the wake lock
	 * acquired in onResume.
	 */
	private void pauseScanning() {
		closeCamera();
		stopScanHandler();
		messageHandler.removeMessages(MSG_OPEN_CAMERA_FAILED);
		wakeLock.release();
	}

	/**
	 * Reads the "guid" flag from the "scancode" preferences. It is true until markGuideShown
	 * writes false.
	 */
	private boolean shouldShowGuide() {
		SharedPreferences sharedPrefs = getActivity().getSharedPreferences("scancode",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			return sharedPrefs.getBoolean("guid", true);
		}
		return true;
	}

	private void markGuideShown() {
		SharedPreferences sharedPrefs = getActivity().getSharedPreferences("scancode",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			// commit writes synchronously, so the next shouldShowGuide call already sees false.
			sharedPrefs.edit().putBoolean("guid", false).commit();
		}
	}

	/**
	 * Resets the latch, registers this fragment as the camera callback, and synchronously quits
	 * any earlier handler before making a new one. This keeps a single handler feeding
	 * handleAppDecode.
	 */
	private void startScanHandler() {
		hasScanSucceeded = false;
		if (HimCameraManager.get() != null) {
			HimCameraManager.get().setCameraCallback(this);
		}
		if (scanHandler != null) {
			scanHandler.quitSynchronously();
		}
		scanHandler = new ScanCodeActivityHandler(this);
	}

	private void stopScanHandler() {
		if (scanHandler != null) {
			scanHandler.quitSynchronously();
			scanHandler = null;
		}
	}

	/**
	 * Preview and autofocus are stopped before the driver is closed.
	 */
	private void closeCamera() {
		if (HimCameraManager.get() != null) {
			HimCameraManager.get().stopPreview();
			HimCameraManager.get().stopAutoFocus();
			HimCameraManager.get().closeDriver();
		}
	}

	private void stopPreview() {
		if (HimCameraManager.get() != null) {
			HimCameraManager.get().stopPreview();
		}
	}

	/**
	 * The field is not cleared, so isRecycled keeps a repeated call harmless.
	 */
	private void recycleResultBitmap() {
		if (resultBitmap != null && !resultBitmap.isRecycled()) {
			resultBitmap.recycle();
		}
	}

	private void startCameraPreview() {
		// Needs both a created surface and a manager. An exception is swallowed and leaves the
		// preview not running.
		if (surfaceReady && HimCameraManager.get() != null) {
			try {
				HimCameraManager.get().setPreviewDisplay(surfaceHolder);
				HimCameraManager.get().startPreview();
				HimCameraManager.get().startAutoFocus();

			} catch (Exception e) {

			}
		}
	}

	@Override
	public Rect calcFramingRect(Point screenResolution) {
		// Returns null when the screen size or views are missing or the viewfinder is hidden.
		// Otherwise it returns a square centred horizontally. Example: width 1080, top 375, side
		// 600 give startX 240 and the rect (240, 375, 840, 975).
		Rect frame = null;
		if (screenResolution != null && this.viewfinderView != null
				&& scanAnimImage != null) {
			if (viewfinderView.getVisibility() == View.VISIBLE) {
				
				Point point = computeScanSize();
				final int startY = point.x, scanSize = point.y;
				
				final int startX = (screenResolution.x - scanSize) / 2; 
				frame = new Rect(startX, startY, startX + scanSize, startY + scanSize);
				
				// Widens the scan-line image to the square's side and replaces the animation
				// bounds that measureScanAnim set with the rect's top and bottom edges.
				final ViewGroup.LayoutParams lp = scanAnimImage.getLayoutParams();
				lp.width = scanSize;
				try {
					scanAnimImage.setLayoutParams(lp);
				} catch (Exception e) {
					e.printStackTrace();
				}
				scanAnimStartY = frame.top - scanAnimImage.getMeasuredHeight()/2;
				scanAnimEndY = frame.top + scanSize;                                             
			}
		}

		return frame;
	}

	@Override
	public void handleAppDecode(Result rawResult, Bitmap barcode) {
		XLLog.i(TAG, "handleAppDecode....mHasScanSuc : " + hasScanSucceeded);
		// Without network the frame is ignored and the latch stays false, so later frames can
		// still succeed. The latch is set before the null checks, so a null result ends the
		// session until startScanHandler runs again.
		if (NetworkUtil.isNetworkAvailable(AppApplication.getInstance()) && !hasScanSucceeded) {
			hasScanSucceeded = true;
			if (barcode != null) {
				// beepPlayer is created in startScanAnimation. It beeps only when a frame bitmap
				// comes with the result.
				beepPlayer.playBeep();
			}
			if (rawResult == null) {
				XLLog.d(TAG, "handleAppDecode rawResult == null");
				return;
			}
			ParsedResult parsedResult = ResultParser.parseResult(rawResult);
			if (parsedResult == null) {
				XLLog.d(TAG, "handleAppDecode parsedResult == null");
				return;
			}
			String msg = parsedResult.toString().trim();
			boolean isQrcode = (rawResult.getBarcodeFormat() == BarcodeFormat.QR_CODE);
			XLLog.i(TAG, "handleAppDecode msg : " + msg + " , format isQrCode : " + isQrcode);

			// Freezes the decoded frame on screen. Tapping captureImage calls showCameraPreview to
			// go back to scanning.
			resultBitmap = screenBitmapHelper.createDisplayBitmap(screenBitmapHelper.prepareBitmap(barcode));
			captureImage.setImageBitmap(resultBitmap);
			captureImage.setVisibility(View.VISIBLE);

			// Stops the preview and quits the handler so no further frames are decoded. The camera
			// driver itself stays open.
			stopPreview();
			stopScanHandler();

			successTipImage.setVisibility(View.VISIBLE);

			scanAnimImage.setAnimation(null);
			scanAnimImage.setVisibility(View.GONE);

			// Sent with no obj, so the stale-thread filter in messageHandler lets it through.
			Message message = messageHandler.obtainMessage();
			message.what = MSG_SCAN_SUCCESS;
			Bundle bundle = new Bundle();
			bundle.putString(BUNDLE_KEY_CODE_CONTENT, msg);
			bundle.putBoolean(BUNDLE_KEY_CODE_TYPE_IS_QRCODE, isQrcode);
			message.setData(bundle);

			messageHandler.sendMessage(message);
		}
	}

	public void setScannerType(ScannerCallback.ScannerType scannerType) {
		// Does nothing if the type is unchanged. The callback is told the old and new types only
		// after the views have been switched.
		if (scannerType != this.scannerType) {
			final ScannerCallback.ScannerType oldType = this.scannerType;
			this.scannerType = scannerType;
			if (ScannerCallback.ScannerType.SCANNER_TYPE_CAMERA == scannerType) {
				scanQrcodeImage.setVisibility(View.INVISIBLE);
				getView().findViewById(R.id.cupature_layout).setVisibility(View.VISIBLE);
				scanAnimImage.setVisibility(View.VISIBLE);
				showCameraPreview();
			} else { // SCANNER_TYPE_LOCAL
				scanQrcodeImage.setVisibility(View.VISIBLE);
				getView().findViewById(R.id.cupature_layout).setVisibility(View.INVISIBLE);
				scanAnimImage.setVisibility(View.INVISIBLE);
			}
			if (scannerCallback != null) {
				scannerCallback.onScannerChanged(oldType, this.scannerType);
			}
		}
	}

	/**
	 * 解析本地相册的二维码
	 * 
	 * @param path
	 *            Image path
	 */
	public void decodeLocalImage(final String path) {
		// Switches to local mode first, so scanQrcodeImage is visible when MSG_SET_PREVIEW_BITMAP
		// arrives. The new thread replaces the field, which makes messageHandler ignore any older
		// thread still running.
		setScannerType(ScannerCallback.ScannerType.SCANNER_TYPE_LOCAL);
		try {
			localDecodeThread = new DecodeThread(path);
			localDecodeThread.startDecoding();
		} catch (Exception e) {
			XLLog.d(TAG, ".............decodeQRCodeImage Exception : " + e.getLocalizedMessage());
		}
	}

	@Override
	public void handleScanCode(String codeString, Bitmap bitmap) {
		XLLog.i(TAG, "handleScanCode....mHasScanSuc : " + hasScanSucceeded);
	}

	@Override
	public void onTorchStateChanged(boolean isOn) {
	}

	public ScannerCallback.ScannerType getScannerType()
	{
		return this.scannerType;
	}
	
	public void showCameraPreview() {
		// Without network nothing changes. Otherwise it hides the frozen frame, restores the
		// preview and scan line, and starts a fresh scan handler if the surface and manager are
		// ready.
		if (NetworkUtil.isNetworkAvailable(AppApplication.getInstance())) {
			captureImage.setImageBitmap(null);
			captureImage.setVisibility(View.GONE);
			previewSurface.setVisibility(View.VISIBLE);
			if (viewfinderView.getVisibility() == View.VISIBLE) {
				scanAnimImage.setAnimation(scanAnimation);
				scanAnimImage.setVisibility(View.VISIBLE);
			}
			successTipImage.setVisibility(View.GONE);
			scanFrameTipText.setVisibility(View.GONE);
			if (surfaceReady && HimCameraManager.get() != null) {
				startScanHandler();
			}
		}
	}
	
	public void stopLocalDecode() {
		// Clearing the field makes messageHandler discard anything the old thread still posts. The
		// method then places the tip text over the framing rect and stops the scan line.
		if (localDecodeThread !=null) {
			localDecodeThread.interrupt();
			localDecodeThread = null;
		}
		layoutFrameTipText();
		if (scanAnimImage !=null) {
			scanAnimImage.setAnimation(null);
			scanAnimImage.setVisibility(View.GONE);
		}	
	}

	@Override
	public ViewfinderView getViewfinderView() {
		return this.viewfinderView;
	}

	@Override
	public void drawViewfinder() {
		this.viewfinderView.drawViewfinder();
	}

	@Override
	public void onPreviewReady() {		
	}

	@Override
	public View getScanPreviewView() {
		return null;
	}

	@Override
	public Handler getScanHandler() {
		return this.scanHandler;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 110 matches the request code used in openCamera. A resultCode of 1 finishes the
		// activity. Any other value calls openCamera again, which now skips the permission request
		// because the flag is set.
		switch (requestCode) {
			case 110: {
				if (resultCode == 1) {
					getActivity().finish();
				} else {  // allowed
					openCamera();
				}
				break;
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the host does not implement ScannerCallback, scan results and type changes are not
		// reported to anyone.
		if (activity instanceof ScannerCallback) {
			this.scannerCallback = (ScannerCallback) activity;
		}
	}
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.capture_img) {
			showCameraPreview(); // 显示扫码
		} else if (id == R.id.btn_turn_light) {
			// The button's selected state tracks the torch, and its label shows the next action.
			if (lightToggleButton.isSelected()) {
				lightToggleButton.setSelected(false);
				lightToggleButton.setText("打开手电筒");
				setFlashlightOn(false);
			} else {
				lightToggleButton.setSelected(true);
				lightToggleButton.setText("关闭手电筒");
				setFlashlightOn(true);
			}
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Caches the screen size. layoutSuccessTip reads it later from onViewCreated.
		screenBitmapHelper = ScreenBitmapHelper.getInstance(getActivity());

		screenWidth = screenBitmapHelper.getScreenWidth();
		screenHeight = screenBitmapHelper.getScreenHeight();
		
		// Overwrites the static upper bound used by computeScanSize.
		maxFrameHeight = DensityUtil.dip2px(getContext(), 250.0F);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_scanner, container, false);
		return ret;
	}
	
	@Override
	public void onDestroy() {
		recycleResultBitmap();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		// Removing the SurfaceView from its parent destroys its surface. onResume adds it back at
		// index 0 (behind the other children), so a new surface, and with it a new surfaceCreated,
		// follows.
		pauseScanning();
		captureLayout.removeView(previewSurface);
		super.onPause();
		lightToggleButton.setSelected(false);
		setFlashlightOn(false);
	}

	@Override
	public void onResume() {
		// Closes any camera left open before opening again. The wake lock acquired here is paired
		// with the release in pauseScanning.
		closeCamera();

		if (previewSurface.getParent() == null) {
			captureLayout.addView(previewSurface, 0);
		}
		wakeLock.acquire();
		openCamera();
		markGuideShown();

		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initViews();

		// Keeps the screen on twice over, with the window flag and a bright wake lock.
		// permissionChecker must exist before startScanAnimation calls openCamera.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		wakeLock = ((PowerManager) getActivity()
				.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
		permissionChecker = new PermissionChecker(getActivity());

		startScanAnimation();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Records that the surface is ready, starts the preview, and starts decoding unless the
		// guide flag is still set.
		surfaceReady = true;
		startCameraPreview();
		if (!shouldShowGuide()) {
			startScanHandler();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	/**
	 * A one-shot decode of a picture file. Every outcome is posted to messageHandler with this
	 * thread as obj, so that the handler can drop outcomes from threads that are no longer
	 * current.
	 */
	private class DecodeThread extends Thread {

		private String imagePath;

		public DecodeThread(String imagePath) {
			XLLog.d(TAG, "DecodeThread: imagePath = " + imagePath);
			this.imagePath = imagePath;
		}

		private Bitmap decodeSampledBitmap(String filePath, int srcWidth, int srcHeight) {
			// 目标尺寸
			int targetWidth = 800;
			int targetHeight = 480;
			// 处理
			int sampleSize;
			if (srcWidth * srcHeight < targetWidth * targetHeight) {
				sampleSize = 1;
			} else {
				float widthRatio = srcWidth / (float)targetWidth;
				float heightRatio = srcHeight / (float)targetHeight;
				float ratio = widthRatio > heightRatio ? widthRatio : heightRatio;
				if (ratio > (int) ratio) {
					sampleSize = (int) ratio + 1;
				} else {
					sampleSize = (int) ratio;
				}
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

			// 采样后仍然太大，处理的时间过长，需要进一步调整
			if (bitmap.getWidth() > targetWidth && bitmap.getHeight() > targetHeight) {
				sampleSize++;
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inSampleSize = sampleSize;
				bitmap = BitmapFactory.decodeFile(filePath, options);
			}

			return bitmap;
		}

		public void startDecoding() {
			// Starts the thread only from the NEW or TERMINATED state. decodeLocalImage always
			// passes a fresh thread.
			if (Thread.State.NEW == this.getState() || Thread.State.TERMINATED == this.getState()) {
				this.start();
			}
		}

		@Override
		public void run() {
			// A bounds-only pass fills outWidth and outHeight without loading pixels. Then comes
			// the sampled decode and the preview message. Any exception in these steps posts
			// MSG_SCAN_FAILED and ends the thread.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap bitmap = null;
			try {
				BitmapFactory.decodeFile(imagePath, options);
				bitmap = decodeSampledBitmap(imagePath, options.outWidth, options.outHeight);

				Message message = messageHandler.obtainMessage();
				message.what = MSG_SET_PREVIEW_BITMAP;
				message.obj = this;
				Bundle bundle = new Bundle();
				bundle.putParcelable(BUNDLE_KEY_BITMAP, bitmap);
				message.setData(bundle);
				messageHandler.sendMessage(message);

			} catch (Exception e) {
				e.printStackTrace();
				messageHandler.obtainMessage(MSG_SCAN_FAILED, this).sendToTarget();
				return;
			}

			// Decodes on this worker thread. A missing result or an unparseable one posts
			// MSG_SCAN_FAILED, and success uses the same bundle keys as handleAppDecode.
			Result rawResult = new BitmapDecoder(getActivity()).decode(bitmap);
			if (rawResult != null) {
				boolean isQrcode = (rawResult.getBarcodeFormat() == BarcodeFormat.QR_CODE);
				ParsedResult parsedResult = ResultParser.parseResult(rawResult);
				if (parsedResult != null) {
					XLLog.i(TAG, "DecodeThread parsedResult : " + parsedResult.toString().trim() + " , format isQrCode : " + isQrcode);
					Message message = messageHandler.obtainMessage();
					message.what = MSG_SCAN_SUCCESS;
					message.obj = this;
					Bundle bundle = new Bundle();
					bundle.putString(BUNDLE_KEY_CODE_CONTENT, parsedResult.toString().trim());
					bundle.putBoolean(BUNDLE_KEY_CODE_TYPE_IS_QRCODE, isQrcode);
					message.setData(bundle);
					messageHandler.sendMessage(message);
				} else {
					XLLog.i(TAG, "DecodeThread parsedResult : null , MSG_SCAN_FAILED");
					messageHandler.obtainMessage(MSG_SCAN_FAILED, this).sendToTarget();
				}
			} else { //rawResult == null
				XLLog.i(TAG, "DecodeThread result : null , MSG_SCAN_FAILED");
				messageHandler.obtainMessage(MSG_SCAN_FAILED, this).sendToTarget();
			}
			// This thread was built without a Runnable, so Thread.run does nothing here.
			super.run();
		}
	}
	
}
