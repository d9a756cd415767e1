package com.welnora.minecloud.ui.main.qrcode;

/**
 * Receives scanner mode changes, camera status and decoded results.
 */
public interface ScannerCallback {
	
	enum ScannerType {
		SCANNER_TYPE_CAMERA,	//摄像头扫码
		SCANNER_TYPE_LOCAL,		//本地图片识别
	}
	
	enum ScannerStatus {
		SCANNER_STATUS_SUCC,
		SCANNER_STATUS_FAILED_OPEN_CAMERA,
	}
	
	/**
	 * Only SCAN_ERRORCODE_SUCC means the result text is usable.
	 */
	enum ScanErrorCode {
		SCAN_ERRORCODE_SUCC,
		SCAN_ERRORCODE_FAILED,
	}
	
	/**
	 * 扫描方式变化
	 */
	void onScannerChanged(ScannerType oldType, ScannerType newType);
	
	/**
	 * 扫描器状态发生变化
	 * @param scannerStatus 扫描器状态 
	 */
	void onScannerStatusChanged(ScannerStatus scannerStatus);
	
	/**
	 * 扫描结果
	 * @param errorCode 扫描结果错误码，SCAN_ERRORCODE_SUCC 为扫描成功，SCAN_ERRORCODE_FAILED 为扫描失败
	 * @param result 扫描的文本内容
	 */
	void onScanResult(ScanErrorCode errorCode, String result, boolean reStart);
}
