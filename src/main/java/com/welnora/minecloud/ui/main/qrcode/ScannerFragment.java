/*
 * Runs a barcode and QR code scanner screen. It drives a camera preview through HimCameraManager,
 * animates a scan line inside a square frame, lets the user toggle the torch, and can instead
 * decode an image file on a worker thread. Results reach handleDecodeResult, or come from
 * DecodeThread. Both post to messageHandler, which hands the text and a QR flag to the
 * ScannerCallback listener. The order of lifecycle calls matters: onCreate sizes the screen,
 * onViewCreated builds views and opens the camera, onResume reopens it, and onPause releases the
 * camera, the handler and the wake lock. A stored "guid" flag keeps the scan handler from starting
 * until onResume clears it.
 */
package com.welnora.minecloud.ui.main.qrcode;

import android.Manifest;
import android.app.Dialog;
import android.app.Service;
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
import android.provider.Settings;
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
import com.welnora.minecloud.manager.ThreadPoolManager;
import com.welnora.minecloud.ui.main.qrcode.util.BeepPlayer;
import com.welnora.minecloud.ui.main.qrcode.util.BitmapDecoder;
import com.welnora.minecloud.ui.main.qrcode.util.DisplayHelper;
import com.welnora.minecloud.ui.main.qrcode.zxing.ScanCodeActivityHandler;
import com.welnora.minecloud.ui.main.qrcode.zxing.ScanView;
import com.welnora.minecloud.ui.main.qrcode.zxing.camera.HimCameraManager;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.PermissionChecker;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.XLLog;

/**
 * Serves as surface callback, click listener, ScanView and camera callback at once, so the camera
 * and decoding code call back into this fragment for its frame rectangle, handler and results.
 */
public class ScannerFragment extends Fragment implements SurfaceHolder.Callback,
		View.OnClickListener,ScanView, HimCameraManager.CameraCallback {

	private static final String TAG = ScannerFragment.class.getSimpleName();

	/**
	 * These are the what codes for messageHandler. Local decode messages carry their DecodeThread
	 * in obj, while camera success messages carry none.
	 */
	private static final int MSG_SCAN_SUCCESS = 0;
	private static final int MSG_SCAN_FAILED = 1;
	private static final int MSG_SHOW_PERMISSION_DIALOG = 2;
	private static final int MSG_SHOW_BITMAP = 3;

	/**
	 * These are the bundle keys shared by the senders and messageHandler. A success message must
	 * hold both the content and the QR flag, because the handler casts the flag straight to a
	 * boolean.
	 */
	private static final String KEY_BITMAP = "BundleKeyBitmap";
	private static final String KEY_QRCODE_STRING = "BundleKeyQrcodeString";
	private static final String KEY_CODE_CONTENT = "bundle_key_code_content";
	private static final String KEY_CODE_IS_QRCODE = "bundle_key_code_type_is_qrcode";
	/**最小扫描区域**/
	private static final int MIN_SCAN_HEIGHT = 120;

	/**
	 * This is the upper bound in pixels for the scan frame side. It is static, so all instances
	 * share it, and onCreate replaces the 480 default with 250 dp converted to pixels.
	 */
	private static int maxScanSize = 480;

	private ViewGroup captureLayout;

	private ViewfinderView viewfinderView;

	private ImageView scanAnimImage;

	private ImageView captureImage;

	private ImageView successTipImage;

	private ImageView scanQrcodeImage;

	private TextView tipText;

	private DisplayHelper screenHelper;
	/**宽度**/
	private int screenWidth;
	/**高度**/
	private int screenHeight;

	private int successTipWidth;
	private int successTipHeight;
	/**扫描线宽度**/
	private int scanAnimWidth;
	/**扫描线的高度**/
	private int scanAnimHeight;

	private BeepPlayer beepPlayer;

	private PowerManager.WakeLock wakeLock;

	/**
	 * True while the preview surface exists. initCamera and restartScan only touch the camera when
	 * it is set.
	 */
	private boolean surfaceReady;

	private PermissionChecker permissionUtil;
	/**
	 * Becomes true after the first permission request or after a failed open. From then on
	 * openCamera skips the permission check and goes straight to opening the driver.
	 */
	private boolean permissionRequested;

	private SurfaceView previewSurface;
	private SurfaceHolder surfaceHolder;

	private ScanCodeActivityHandler scanHandler;

	private TextView lightButton;

	private ScannerCallback scanListener = null;

	/**
	 * Camera mode shows the live preview. Any other mode shows scanQrcodeImage instead; see
	 * setScanType.
	 */
	private ScannerCallback.ScannerType scanType = ScannerCallback.ScannerType.SCANNER_TYPE_CAMERA;

	/**
	 * Holds the rotated, screen-stretched copy of the last camera frame that decoded. It is
	 * recycled in onDestroy.
	 */
	private Bitmap scannedBitmap = null;

	/**
	 * 展示有关权限的对话框
	 */
	private Dialog permissionDialog = null;

	private View deviceIconLayout;
	private TextView tipsText;
	private int animStartY = -1;//扫描开始线的y坐标
	private int animEndY = -1;//扫描结束线的y坐标
	private int centerY = -1;//扫描区域的中间线的y坐标
	/**扫描动画**/
    private TranslateAnimation scanAnimation = null;

	/**
	 * The local decode whose messages are still wanted. Replacing or clearing it makes
	 * messageHandler drop messages from older threads.
	 */
	private DecodeThread decodeThread = null;

	/**
	 * Blocks a second decode result once one has been taken. Only startScanHandler resets it.
	 */
	private boolean hasScanSucceeded=false;

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the fragment. DecodeThread posts here instead of touching views itself. Every message is
	 * dropped once the fragment is no longer added.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			XLLog.d(TAG, "handleMessage: msg.what = " + msg.what);
			if (!isAdded() || getActivity() == null) {
				return;
			}
			// A message from a cancelled or superseded DecodeThread is ignored. Camera messages
			// have a null obj and pass this check.
			if (msg.obj instanceof DecodeThread && msg.obj != decodeThread) {
				return;
			}
			Bundle bundle;
			Bitmap bitmap;
			boolean isQrCode; //是否二维码，否则为一维条形码
			String msgName;
			switch (msg.what) {
				case MSG_SCAN_FAILED:
					if (null != scanListener) {
						scanListener.onScanResult(
								ScannerCallback.ScanErrorCode.SCAN_ERRORCODE_FAILED, null, false);
					}
					break;
				case MSG_SCAN_SUCCESS:
					// With no camera manager present, even a successful local decode is dropped
					// here.
					if (null == HimCameraManager.get()) {
						return;
					}
					bundle = msg.getData();
					if (null == bundle) {
						return;
					}
					msgName = (String) bundle.get(KEY_CODE_CONTENT);
					isQrCode = (Boolean) bundle.get(KEY_CODE_IS_QRCODE);
					XLLog.d(TAG, "handleMessage: codeString = " + msgName + " , isQrcode \uff1a " + isQrCode);
					if (null != scanListener) {
						scanListener.onScanResult(
								ScannerCallback.ScanErrorCode.SCAN_ERRORCODE_SUCC, msgName, isQrCode);
					}
					break;
				case MSG_SHOW_BITMAP:
					bundle = msg.getData();
					if (null == bundle) {
						return;
					}
					// Shows the sampled local image as soon as it is loaded, before barcode
					// decoding has finished.
					bitmap = (Bitmap) bundle.get(KEY_BITMAP);
					if (null != bitmap) {
						scanQrcodeImage.setImageBitmap(bitmap);
					}
					break;
				case MSG_SHOW_PERMISSION_DIALOG:
					// The dialog is built once and reused for later failures. Both buttons finish
					// the host activity; the left one opens system settings first.
					if (null == permissionDialog) {
						ConfirmDialog2 confirmDialog = new ConfirmDialog2(getActivity());
						confirmDialog.setCancelable(false);
						confirmDialog.setCanceledOnTouchOutside(false);
						confirmDialog.setContentRes(R.string.qr_code_camera_permission_lack);
						confirmDialog.setLeftButtonRes(R.string.qr_code_camera_permission_go_setting);
						confirmDialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent toSetting = new Intent(Settings.ACTION_SETTINGS);
								startActivity(toSetting);
								dialog.dismiss();
								getActivity().finish();
							}
						});

						confirmDialog.setRightButtonRes(R.string.cancel);
						confirmDialog.setRightButtonTextColor(getResources().getColor(R.color.color_333333));
						confirmDialog.setRightButtonListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								getActivity().finish();
							}
						});
						permissionDialog = confirmDialog;
					}
					permissionDialog.show();
					break;
			}
		}
	};

	public static ScannerFragment newInstance() {
		return new ScannerFragment();
	}

	/**
	 * 闪光灯的打开与关闭
	 * @param enabled 是否打开
	 * @return 是否成功
	 */
	private boolean setTorchEnabled(boolean enabled) {
		// Returns true only when a camera is open and its flash mode was set without an exception.
		// A missing manager or camera, or any exception from the parameters, gives false.
		boolean isSuc = false;
		try {
			Camera camera = HimCameraManager.get().getCamera();
			if (null != camera) {
				if (!enabled) {
					Camera.Parameters parameters = camera.getParameters();
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(parameters);
				} else {
					Camera.Parameters parameters = camera.getParameters();
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(parameters);
				}
				isSuc = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isSuc;
	}

	/**
	 * 初始化参数
	 */
	private void initViews() {
		// Needs getView(), so it must run from onViewCreated or later. calculateScanBounds runs
		// before layoutSuccessTip because the tip's top is derived from centerY.
		viewfinderView = (ViewfinderView) getView().findViewById(R.id.bt_ca_scan_viewfinder);
		viewfinderView.setVisibility(View.VISIBLE);

		scanAnimImage = (ImageView) getView().findViewById(R.id.scan_ani_imgview);
		calculateScanBounds();
		/**识别成功的小方框**/
		successTipImage = (ImageView) getView().findViewById(R.id.scancode_success_tip);

		tipText = (TextView) getView().findViewById(R.id.bt_ca_scan_tiptext);
		layoutSuccessTip();

		captureImage = (ImageView) getView().findViewById(R.id.capture_img);
		captureImage.setOnClickListener(this);

		scanQrcodeImage = (ImageView) getView().findViewById(R.id.scan_qrcode_image);

		captureLayout = (ViewGroup) getView().findViewById(R.id.cupature_layout);
		previewSurface = (SurfaceView) getView().findViewById(R.id.bt_ca_preview);
		surfaceHolder = previewSurface.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		lightButton = (TextView) getView().findViewById(R.id.btn_turn_light);
		lightButton.setOnClickListener(this);
		lightButton.setSelected(false);
		lightButton.setText(R.string.scanner_fragment_turn_on_light);

		// Starts with the torch off to match the unselected button. If no camera is open yet, this
		// quietly returns false.
		setTorchEnabled(false);

		//绑定的时候会展示设备的图标,另两种情况不展示
		deviceIconLayout = getView().findViewById(R.id.device_icon_layout);


		tipsText = (TextView) getView().findViewById(R.id.tv_scan_tips);
		// The scan mode only changes the icon and the tip text. Any other host activity keeps the
		// layout defaults.
		if (getActivity() instanceof QRCodeScannerActivity) {
			switch (((QRCodeScannerActivity)getActivity()).getScanMode()){
				//扫描模式,不展示图标
				case QRCodeScannerActivity.MODE_SCAN :
					deviceIconLayout.setVisibility(View.GONE);
					tipsText.setText(R.string.qr_code_scan_mode_tip);
					break;
				case  QRCodeScannerActivity.MODE_BIND :
					//绑定模式,展示图标
					deviceIconLayout.setVisibility(View.VISIBLE);
					tipsText.setText(R.string.qr_code_bind_mode_tip);
					break;
				case QRCodeScannerActivity.MODE_VERIFY :
					//找回密码模式,不展示图标,展示找回密码提示
					deviceIconLayout.setVisibility(View.GONE);
					getView().findViewById(R.id.tv_tip_find_pwd).setVisibility(View.VISIBLE);
					break;
			}
		}

	}

	/**
	 * 计算识别成功的小方框，居中
	 */
	private void layoutSuccessTip() {
		// Measuring with UNSPECIFIED gives the tip's natural size before layout has run. The tip
		// is then centred by absolute position: with a 1080 px screen and a 200 px tip, left is
		// 540 - 100 = 440, and top is centerY minus half the tip's height plus 10 dp.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
				0, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
				0, View.MeasureSpec.UNSPECIFIED);
		successTipImage.measure(widthMeasureSpec, heightMeasureSpec);
		successTipWidth = successTipImage.getMeasuredWidth();
		successTipHeight = successTipImage.getMeasuredHeight();
		ViewGroup.LayoutParams layoutParams = successTipImage
				.getLayoutParams();
		AbsoluteLayout.LayoutParams largs = new AbsoluteLayout.LayoutParams(
				layoutParams.width,
				layoutParams.height,
				screenWidth / 2 - successTipWidth / 2,
				centerY - successTipHeight/2+ ScreenUtils2.dipToPixels(getActivity().getApplicationContext(), 10));
		successTipImage.setLayoutParams(largs);
	}

	private void layoutTipText() {
		// Lays the tip text over the frame rectangle in preview coordinates. It does nothing if
		// the manager or the rectangle is not available yet.
		if (tipText != null) {
			HimCameraManager manager = HimCameraManager.get();
			if (null == manager) {
				return;
			}
			Rect rect = manager.getFramingRectInPreview();
			if (rect != null) {
				AbsoluteLayout.LayoutParams largs = new AbsoluteLayout.LayoutParams(
						rect.right - rect.left, rect.bottom - rect.top,
						rect.left, rect.top);
				tipText.setLayoutParams(largs);
				tipText.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * 计算扫描线的宽度和高度
	 */
	private void calculateScanBounds() {
		// Measures the scan line image at its natural size. getScanSize reads the resulting width,
		// so this measure must come first.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		scanAnimImage.measure(widthMeasureSpec, heightMeasureSpec);

		scanAnimWidth = scanAnimImage.getMeasuredWidth();
		scanAnimHeight = scanAnimImage.getMeasuredHeight();

		Point point = getScanSize();
		int pointX = point.x;//扫描区域顶部的y坐标
		int pointY = point.y;//扫描区域边长
		// Example, with integer division: a frame top of 375 px, a side of 480 px and a line
		// height of 30 px give animStartY = 375 - 60/3 + 2 = 357, animEndY = 357 + 480 - 30/4 + 2
		// = 832, and centerY = 357 + 240 = 597.
		animStartY = pointX - scanAnimHeight *2/3 + 2;//扫描开始线y坐标 = 减去扫描线的2/3高度  处于边框的上面一点点
		animEndY = animStartY + pointY - scanAnimHeight *  1/4 + 2;//扫描结束线y坐标 = 减去扫描线的1/4 高度   处于边框的下方一点点
		centerY = animStartY + pointY / 2;//扫描区域中间的线
	}

	/**
	 * 确定扫描区域的起点和大小
	 * @return x为扫描框顶部的y坐标，y为扫描框边长
	 */
	private Point getScanSize() {
		//扫描框的大小
		int width = scanAnimWidth;

		// Clamps the frame side to the range from 120 px to maxScanSize. For example, a 900 px
		// line with a 750 px cap gives a 750 px side.
		if (width < MIN_SCAN_HEIGHT) {
			width = MIN_SCAN_HEIGHT;
		} else if (width > maxScanSize) {
			width = maxScanSize;
		}
		//扫描框的起点
		int dtop = ScreenUtils2.dipToPixels(getActivity().getApplicationContext(), 125f);
		// The top is fixed at 125 dp. The Point packs the top into x and the side length into y;
		// it is not a coordinate pair.
		return new Point(dtop, width);
	}

	/**
	 * 开启扫描动画
	 */
	private void startScanAnimation() {
		//开启相机
		openCamera();
		//重新计算扫描线的位置接口
		calculateScanBounds();
		//创建扫描动画
		scanAnimation = new TranslateAnimation(0, 0, animStartY, animEndY);
		// The line moves from animStartY to animEndY over three seconds. The values come from the
		// calculateScanBounds call just made, which runs after openCamera.
		scanAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		scanAnimation.setRepeatCount(Animation.INFINITE);//一直循环
		scanAnimation.setRepeatMode(Animation.RESTART);//重新开始
		scanAnimation.setDuration(3000);
		scanAnimation.startNow();
		// The line is shown and animated only while the viewfinder is visible. The animation keeps
		// the start and end it was built with, even if getFramingRect later rewrites animStartY
		// and animEndY.
		if (viewfinderView.getVisibility() == View.VISIBLE) {
			scanAnimImage.setVisibility(View.VISIBLE);
			scanAnimImage.setAnimation(scanAnimation);//开启动画
		}

		if (successTipImage.getVisibility() == View.VISIBLE) {
			successTipImage.setVisibility(View.GONE);
		}
		//哔一声
		beepPlayer = new BeepPlayer(getActivity());

		// The beep is turned off when the ringer is silent or on vibrate. handleDecodeResult uses
		// this player.
		AudioManager audioService = (AudioManager) getActivity().getSystemService(Service.AUDIO_SERVICE);
		if (audioService != null) {
			if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
				beepPlayer.setPlayBeep(false);
			}
		}
	}

	/**
	 * 开启摄像头相机
	 */
	private void openCamera() {
		//申请权限
		if (!permissionRequested) {
			// Without camera permission, the first call only sends the request with code 110 and
			// returns. The camera opens on a later call.
			if (permissionUtil.lacksPermission(Manifest.permission.CAMERA)) {
				ActivityCompat.requestPermissions(getActivity(),
						PermissionChecker.CAMERA_PERMISSIONS, 110);
				permissionRequested = true;
				return;
			}
		}
		//打开相机
		HimCameraManager.init(getActivity().getApplication());
		ViewfinderView.setShowCross(false);
		ViewfinderView.setShowBorder(false);

		// If opening fails after a request was made but a camera object exists, this returns
		// quietly. Otherwise the permission dialog is posted after one second; stopScanning
		// cancels it if the fragment pauses first.
		try {
			//打开相机
			HimCameraManager.get().openDriver();
		} catch (Exception e) {
			XLLog.d(TAG, "openCamera: openDriver throw exception, msg: " + e.getMessage());
			if (permissionRequested) {
				if (null != HimCameraManager.get().getCamera()) {
					return;
				}
			}
			// 延时弹出权限对话框
			messageHandler.sendEmptyMessageDelayed(MSG_SHOW_PERMISSION_DIALOG, 1000);
			permissionRequested = true;
			return;
		}

		// On a camera error, the camera and the manager instance are released, then the same
		// delayed permission dialog is posted.
		HimCameraManager.get().setErrorCallback(new Camera.ErrorCallback() {
			@Override
			public void onError(int error, Camera camera) {
				XLLog.d(TAG, "openCamera:onError: error = " + error);
				if (null != camera) {
					camera.release();
				}
				//关闭
				HimCameraManager.releaseInstance();
				messageHandler.sendEmptyMessageDelayed(MSG_SHOW_PERMISSION_DIALOG, 1000);
			}
		});
		//开始
		if (!isGuideNeeded()) {
			// Skipped while the guide flag is still set. On the first run, onResume calls
			// openCamera before markGuideShown, so surfaceCreated or restartScan starts the
			// handler later.
			startScanHandler();
		}
	}

	/**
	 * 关闭相机，关闭handler、取消待弹出的权限框，释放唤醒锁
	 */
	private void stopScanning() {
		// Removing the queued dialog message keeps a pending permission dialog from appearing
		// after pause. The wake lock is not reference-counted, so one release undoes any number of
		// acquires.
		closeCamera();
		stopScanHandler();
		messageHandler.removeMessages(MSG_SHOW_PERMISSION_DIALOG);
		if (null != wakeLock) {
			wakeLock.release();
		}
	}

	private boolean isGuideNeeded() {
		SharedPreferences sp = getActivity().getSharedPreferences(
                "scancode", 0);
		// Defaults to true, so a fresh install counts as needing the guide until markGuideShown
		// writes false. Mode 0 is private storage.
		return sp != null ? sp.getBoolean("guid", true) : true;
	}

	private void markGuideShown() {
		SharedPreferences sp = getActivity().getSharedPreferences(
                "scancode", 0);
		if (sp != null) {
			sp.edit().putBoolean("guid", false).commit();
		}
	}

	/**
	 * 设置HimCameraManager的回调接口，以及初始化ScanCodeActivityHandler处理器
	 */
	private void startScanHandler() {
		//还原没有扫描成功标志
		hasScanSucceeded=false;
		// Clearing hasScanSucceeded first lets the new handler's first result through. The
		// previous handler is quit before getHandler starts returning the new one.
		if (null != HimCameraManager.get()) {
			//设置回调接口
			HimCameraManager.get().setCameraCallback(this);
		}
		if (null != scanHandler) {
			scanHandler.quit();
		}
		scanHandler = new ScanCodeActivityHandler(this);
	}

	/**
	 * After this, getHandler returns null until the next startScanHandler.
	 */
	private void stopScanHandler() {
		if (null != scanHandler) {
			scanHandler.quit();
			scanHandler = null;
		}
	}

	private void closeCamera() {
		// The order is preview off, torch off, then driver closed. Does nothing when no manager
		// exists.
		if (null != HimCameraManager.get()) {
			HimCameraManager.get().stopPreview();
			//关闭闪光灯
			HimCameraManager.get().turnOffFlashlight();
			//释放相机
			HimCameraManager.get().closeDriver();
		}
	}

	private void stopPreview() {
		// Stops only the preview and leaves the driver open, unlike closeCamera.
		if (null != HimCameraManager.get()) {
			HimCameraManager.get().stopPreview();
		}
	}

	private void recycleBitmap() {
		if (scannedBitmap != null && !scannedBitmap.isRecycled()) {
			scannedBitmap.recycle();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Marks the surface usable before initCamera, which checks this flag. The scan handler
		// also starts here once the guide flag is clear.
		surfaceReady = true;
		initCamera();
		if (!isGuideNeeded()) {
			startScanHandler();
		}
	}

	/**
	 * 初始化相机
	 */
	private void initCamera() {
		// Needs both a live surface and an existing manager, so it does nothing if the surface
		// appears before the camera opens. Camera exceptions are ignored.
		if (surfaceReady && null != HimCameraManager.get()) {
			try {
				//设置SurfaceView为camera的预览界面
				HimCameraManager.get().setPreviewDisplay(surfaceHolder);
				//自动聚焦
				HimCameraManager.get().requestAutoFocus();
				//重置相机
				HimCameraManager.get().resetCamera();
			} catch (Exception e) {
				//相机不可用时忽略
			}
		}
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// restartScan checks this flag before starting a handler.
		surfaceReady = false;
	}

	@Override
	public Rect getFramingRect(Point point) {

		Rect rect = null;
		// Returns null unless the point and views exist and the viewfinder is visible. The square
		// is centred horizontally: with point.x 1080 and a 480 px side, left is 300, giving
		// Rect(300, top, 780, top + 480). The next calculateScanBounds overwrites the line
		// positions set here.
		if (null != point && null != viewfinderView && null != scanAnimImage && viewfinderView.getVisibility() == View.VISIBLE) {
			//扫描框的起始高度和宽度，扫描框的左边和上边和要扫描码的大小
			Point scanSize = getScanSize();
			int frameTop = scanSize.x;
			int frameSize = scanSize.y;
			int x = (point.x - frameSize) / 2;
			rect = new Rect(x, frameTop, x + frameSize, frameTop + frameSize);
			//扫描线宽度与扫描框一致
			ViewGroup.LayoutParams imgLayout = scanAnimImage.getLayoutParams();
			imgLayout.width = frameSize;
			// A failure to apply the new width is only printed; the rectangle is still returned.
			try {
				scanAnimImage.setLayoutParams(imgLayout);
			} catch (Exception e) {
				e.printStackTrace();
			}
			//开始线的y坐标
			animStartY = rect.top - scanAnimImage.getMeasuredHeight()/2 ;
			//结束线的y坐标
			animEndY = rect.top + frameSize;
		}

		return rect;
	}

	/**
	 * 处理扫描结果
	 */
	@Override
	public void handleDecodeResult(Result result, Bitmap barcode) {
		XLLog.c(TAG, "handleAppDecode....mHasScanSuc : " + hasScanSucceeded);
		// Drops results while offline or after one has already been accepted. The flag is set
		// before the null checks, so a null or unparsable result still blocks further results
		// until restartScan resets it through startScanHandler.
		if (!WirelessUtils.isActiveNetworkConnected(AppApplication.getInstance())
				|| hasScanSucceeded) {

			return;
		}
		hasScanSucceeded = true;
		if (barcode != null) {
			// Beeps and vibrates only when a frame bitmap came with the result.
			beepPlayer.playBeepAndVibrate();
		}
		if (result == null) {
			XLLog.d(TAG, "handleAppDecode rawResult == null");
			return;
		}

		ParsedResult parsedResult = ResultParser.parseResult(result);

		if (parsedResult == null) {
			XLLog.d(TAG, "handleAppDecode parsedResult == null");
			return;
		}

		String msg = parsedResult.toString().trim();//msg为target(扫描码包含的信息),trim就是没有替换，只是去除了两端的空白符
		// Only QR_CODE counts as a QR code; every other zxing format gives false.
		boolean isQrCode = result.getBarcodeFormat() == BarcodeFormat.QR_CODE;
		XLLog.c(TAG, "handleAppDecode msg : " + msg + " , format isQrCode : " + isQrCode);

		//旋转90度，自适应屏幕
		scannedBitmap = screenHelper.stretchToScreen(screenHelper.rotateBy90(barcode));
		// The rotated, stretched frame replaces the live preview as a still image. Tapping it
		// calls restartScan.
		captureImage.setImageBitmap(scannedBitmap);
		captureImage.setVisibility(View.VISIBLE);
		//停止预览
		stopPreview();
		//停止handler
		stopScanHandler();
		//显示成功的小方框
		successTipImage.setVisibility(View.VISIBLE);
		//去除动画
		scanAnimImage.setAnimation(null);
		scanAnimImage.setVisibility(View.GONE);

		// Sent with a null obj, so messageHandler's DecodeThread filter lets it through. The
		// listener runs later, after this method has stopped the preview and the handler.
		Message message = messageHandler.obtainMessage();
		message.what = MSG_SCAN_SUCCESS;
		Bundle bundle = new Bundle();
		bundle.putString(KEY_CODE_CONTENT, msg);
		bundle.putBoolean(KEY_CODE_IS_QRCODE, isQrCode);
		message.setData(bundle);
		messageHandler.sendMessage(message);
	}

	@Override
	public void handleScanCode(String msg, Bitmap bitmap) {
		// Only logs. Camera results are handled in handleDecodeResult.
		XLLog.c(TAG, "handleScanCode....mHasScanSuc : " + hasScanSucceeded);
	}

	@Override
	public void onTorchChanged(boolean on) {

	}

	public void setScanType(ScannerCallback.ScannerType scanType) {
		// Setting the current type does nothing and does not notify the listener. Camera mode
		// restores the preview and scan line and restarts scanning. Other types hide them and show
		// scanQrcodeImage without closing the camera.
		if (scanType == this.scanType) {
			return;
		}
		ScannerCallback.ScannerType oldScanType = this.scanType;
		this.scanType = scanType;
		if (ScannerCallback.ScannerType.SCANNER_TYPE_CAMERA == this.scanType) {
			scanQrcodeImage.setVisibility(View.INVISIBLE);
			if (null != getView()) {
				getView().findViewById(R.id.cupature_layout).setVisibility(View.VISIBLE);
			}
			scanAnimImage.setVisibility(View.VISIBLE);
			restartScan();
		} else {
			scanQrcodeImage.setVisibility(View.VISIBLE);
			if (null != getView()) {
				getView().findViewById(R.id.cupature_layout).setVisibility(View.INVISIBLE);
			}
			scanAnimImage.setVisibility(View.INVISIBLE);
		}

		if (null != scanListener) {
			// The listener receives the old type first, then the new one.
			scanListener.onScannerChanged(oldScanType, scanType);
		}
	}

	public ScannerCallback.ScannerType getScanType() {
		return this.scanType;
	}

	public void setScanListener(ScannerCallback listener) {
		this.scanListener = listener;
	}

	/**
	 * 重新开始扫描
	 */
	public void restartScan() {
		// Offline, this does nothing and the frozen frame stays on screen. Otherwise it clears the
		// frame, reattaches the stored animation, and starts a fresh handler only if the surface
		// and the camera manager are ready.
		if (!WirelessUtils.isActiveNetworkConnected(AppApplication.getInstance())) {
			return;
		}
		captureImage.setImageBitmap(null);
		captureImage.setVisibility(View.GONE);
		previewSurface.setVisibility(View.VISIBLE);

		if (viewfinderView.getVisibility() == View.VISIBLE) {
			scanAnimImage.setAnimation(scanAnimation);//开启动画
			scanAnimImage.setVisibility(View.VISIBLE);
		}

		successTipImage.setVisibility(View.GONE);
		tipText.setVisibility(View.GONE);

		if (surfaceReady && null != HimCameraManager.get()) {
			startScanHandler();
		}

	}

	public void decodeLocalImage(String imagePath) {
		setScanType(ScannerCallback.ScannerType.SCANNER_TYPE_LOCAL);
		try {
			// Each call creates and stores a new thread, so messageHandler drops results from any
			// earlier local decode.
			decodeThread = new DecodeThread(imagePath);
			decodeThread.submitDecode();
		} catch (Exception e) {
			XLLog.d(TAG, ".............decodeQRCodeImage Exception : " + e.getLocalizedMessage());
		}
	}

	public void cancelLocalDecode() {
		// Clearing decodeThread makes messageHandler ignore any message this thread still sends.
		// The tip text is then laid over the frame and the scan line is stopped.
		if (null != decodeThread) {
			decodeThread.interrupt();
			decodeThread = null;
		}
		layoutTipText();
		if (null != scanAnimImage) {
			scanAnimImage.setAnimation(null);
			scanAnimImage.setVisibility(View.GONE);
		}
	}

	@Override
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	@Override
	public void drawViewfinder() {
		viewfinderView.clearResultBitmap();
	}

	@Override
	public View getResultView() {
		return null;
	}

	@Override
	public Handler getHandler() {
		// Null between stopScanHandler and the next startScanHandler.
		return scanHandler;
	}

	@Override
	public void onResultPointsDrawn() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 110 matches the permission request in openCamera. Result code 1 finishes
		// the host; any other result retries openCamera, which now skips the permission check.
		switch (requestCode) {
			case 110:
				if (resultCode == 1) {
					getActivity().finish();
				} else {
					openCamera();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		final int vId = v.getId();
		if (vId == R.id.capture_img) {
			restartScan();
		} else if (vId == R.id.btn_turn_light){
			// The label and selection change only when setTorchEnabled reports success, so a
			// failed toggle leaves the button as it was.
			if (lightButton.isSelected()) {
				if (setTorchEnabled(false)) {
					lightButton.setSelected(false);
					lightButton.setText(R.string.scanner_fragment_turn_on_light);
				}
			} else {
				if (setTorchEnabled(true)) {
					lightButton.setSelected(true);
					lightButton.setText(R.string.scanner_fragment_turn_off_light);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen size is read here, before onViewCreated, because layoutSuccessTip needs
		// screenWidth.
		screenHelper = DisplayHelper.getInstance(getActivity());
		screenWidth = screenHelper.getScreenWidth();
		screenHeight = screenHelper.getScreenHeight();

		maxScanSize = ScreenUtils2.dipToPixels(getContext(), 250);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scanner, container, false);
    }

    @Override
	public void onDestroy() {
		// Frees the pixels of the last captured frame before the fragment is destroyed.
		recycleBitmap();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		// Releases the camera, the handler, any pending dialog and the wake lock, then detaches
		// the preview SurfaceView so onResume can add it back. The torch and its button are reset
		// so the button reads "turn on" after resuming.
		stopScanning();
		captureLayout.removeView(previewSurface);

		lightButton.setSelected(false);
		lightButton.setText(R.string.scanner_fragment_turn_on_light);

		setTorchEnabled(false);

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		//做一些关闭摄像头的操作
		closeCamera();
		// Any camera left open is closed before reopening. The surface goes back at index 0, so it
		// is drawn beneath the other children of captureLayout.
		if (null == previewSurface.getParent()) {
			captureLayout.addView(previewSurface, 0);
		}
		if (null != wakeLock) {
			// wakeLock is created in onViewCreated, which runs before the first onResume.
			wakeLock.acquire();
		}
		//打开摄像头，并设定回调接口
		openCamera();
		//表示已经引导过
		markGuideShown();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		/**
		 * 初始化各种参数以及回调接口
		 */
		initViews();
		/**
		 * 该 Window 保持唤醒状态
		 */
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		/**
		 * 保持屏幕唤醒锁
		 */
		PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// This screen-bright lock is not reference-counted. It is acquired in onResume and
		// released in stopScanning.
		if (null != powerManager) {
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
			wakeLock.setReferenceCounted(false);
		}

		// Created before startScanAnimation because openCamera uses it for the permission check.
		permissionUtil = new PermissionChecker(getActivity());
		//开始扫描动画以及相机
		startScanAnimation();
	}

	/**
	 * Decodes an image file away from the main thread and reports through messageHandler with
	 * itself in obj. It sends MSG_SHOW_BITMAP first, then MSG_SCAN_SUCCESS or MSG_SCAN_FAILED. It
	 * is handed to ThreadPoolManager instead of being started as its own thread.
	 */
	private class DecodeThread extends Thread {

		private String imagePath;

		public DecodeThread(String imagePath) {
			XLLog.d(TAG, "DecodeThread: imagePath = " + imagePath);
			this.imagePath = imagePath;
		}

		private Bitmap decodeSampledBitmap(String path, int imageWidth, int imageHeight) {
			//通过计算图片的处理面积来确定压缩比例
			int mod = imageWidth * imageHeight;
			final int useDefaultSize = 800 * 480;
			final int useDefaultWidth = 800, useDefaultHeight = 480;
			int sampling;
			if (mod < useDefaultSize) {
				sampling = 1;
			} else {
				float rate1 = imageWidth / (float) useDefaultWidth;
				float rate2 = imageHeight / (float) useDefaultHeight;
				float rate = rate1 > rate2 ? rate1 : rate2;
				if (rate > (int) rate) {
					sampling = 1 + (int) rate;
				} else {
					sampling = (int) rate;
				}
			}

			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			newOpts.inJustDecodeBounds = false;
			newOpts.inSampleSize = sampling;
			Bitmap bitmap = BitmapFactory.decodeFile(path, newOpts);
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();

			// If the sampled bitmap is still larger than 800×480 on both sides, the file is
			// decoded again one sample step coarser.
			if (bitmapWidth > useDefaultWidth && bitmapHeight > useDefaultHeight) {
				newOpts = new BitmapFactory.Options();
				newOpts.inJustDecodeBounds = false;
				newOpts.inSampleSize = sampling + 1;
				bitmap = BitmapFactory.decodeFile(path, newOpts);
			}

			return bitmap;
		}

		public void submitDecode() {
			// Queues the task only while this thread's state is NEW or TERMINATED.
			if (State.NEW == getState() || State.TERMINATED == getState()) {
				ThreadPoolManager.getInstance().execute(this);
			}
		}

		@Override
		public void run() {
			Bitmap bmp;
			// Bounds-only decode reads outWidth/outHeight without allocating pixels, so the sample
			// size is known before the real decode. Any exception here posts MSG_SCAN_FAILED and
			// ends the task.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			try {
				BitmapFactory.decodeFile(imagePath, opts);
				bmp = decodeSampledBitmap(imagePath, opts.outWidth, opts.outHeight);
				Message message = messageHandler.obtainMessage();
				message.what = MSG_SHOW_BITMAP;
				// Putting this thread in obj lets messageHandler drop the image if the decode was
				// cancelled or replaced.
				message.obj = this;
				Bundle bundle = new Bundle();
				bundle.putParcelable(KEY_BITMAP, bmp);
				message.setData(bundle);
				messageHandler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
				messageHandler.obtainMessage(MSG_SCAN_FAILED, this).sendToTarget();
				return;
			}


			// Barcode decoding runs here on the worker. A null result or null parse sends
			// MSG_SCAN_FAILED; otherwise the trimmed text and the QR flag go out as
			// MSG_SCAN_SUCCESS.
			BitmapDecoder decoder = new BitmapDecoder(getActivity());
			Result result = decoder.decodeBitmap(bmp);
			if (result != null) {
				boolean isQrCode = result.getBarcodeFormat() == BarcodeFormat.QR_CODE;
				ParsedResult parsedResult = ResultParser.parseResult(result);
				if (parsedResult != null) {
					XLLog.c(TAG, "DecodeThread parsedResult : " + parsedResult.toString().trim()
							+ " , format isQrCode : " + isQrCode);
					Message message = messageHandler.obtainMessage();
					message.what = MSG_SCAN_SUCCESS;
					message.obj = this;
					Bundle bundle = new Bundle();
					bundle.putString(KEY_CODE_CONTENT, parsedResult.toString().trim());
					bundle.putBoolean(KEY_CODE_IS_QRCODE, isQrCode);
					message.setData(bundle);
					messageHandler.sendMessage(message);
				} else {
					XLLog.c(TAG, "DecodeThread parsedResult : null , MSG_SCAN_FAILED");
					messageHandler.obtainMessage(MSG_SCAN_FAILED, this).sendToTarget();
				}
			} else {
				XLLog.c(TAG, "DecodeThread result : null , MSG_SCAN_FAILED");
				messageHandler.obtainMessage(MSG_SCAN_FAILED, this).sendToTarget();
			}
			// Thread.run does nothing when there is no target Runnable, and this thread was built
			// without one.
			super.run();
		}
	}

}
