/*
 * Maps numeric upload error codes to user-facing text from the app's string resources, and holds
 * the status values and size limits that upload tasks use. getErrorMessage switches on the code. A
 * code with its own meaning gets its own string. The many generic upload failures share
 * backup_upload_fail, with the code passed in as its format argument. Any code not listed falls to
 * backup_unknow_error. Every lookup goes through AppApplication.getInstance(), so the application
 * object must exist before a message is requested.
 */
package com.welnora.minecloud.device.protocol.upload;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;

/**
 * Holds only static constants and one static method, and keeps no state between calls.
 */
public class UploadErrorCodes {
    //网络错误
    public static final int NETWORK_ERROR = 49;
    //连接失败
    public static final int CONNECT_ERROR = 50;
    //文件出错
    public static final int FILE_ERROR = 51;
    //设备出错
    public static final int DEVICE_ERROR = 52;
    //备份文件失败
    public static final int UPLOAD_FAILED_53 = 53;
    //手机网络错误
    public static final int PHONE_NETWORK_ERROR = 4901;
    //提醒仅wifi下上传
    public static final int BACKUP_ONLY_WIFI = 4902;
    //备份上传出错4903
    public static final int UPLOAD_FAILED_4903 = 4903;
    //备份上传出错4904
    public static final int UPLOAD_FAILED_4904 = 4904;
    //备份上传出错4905
    public static final int UPLOAD_FAILED_4905 = 4905;
    //备份上传出错4906
    public static final int UPLOAD_FAILED_4906 = 4906;
    //备份上传出错4907
    public static final int UPLOAD_FAILED_4907 = 4907;
    //备份上传出错5001
    public static final int UPLOAD_FAILED_5001 = 5001;
    //备份上传出错5002
    public static final int UPLOAD_FAILED_5002 = 5002;
    //备份上传出错5003
    public static final int UPLOAD_FAILED_5003 = 5003;
    //备份上传出错5101
    public static final int UPLOAD_FAILED_5101 = 5101;
    //备份上传出错5102
    public static final int UPLOAD_FAILED_5102 = 5102;
    //备份上传出错5201
    public static final int UPLOAD_FAILED_5201 = 5201;
    //设备已切换
    public static final int DEVICE_CHANGED_5202 = 5202;
    //设备离线
    public static final int DEVICE_OFFLINE_5203 = 5203;
    //云机与硬盘断开连接
    public static final int DISK_CONNECT_ERROR_5204 = 5204;
    //硬盘空间不足
    public static final int DISK_SPACE_NOT_ENOUGH_5205 = 5205;
    //备份上传出错5206
    public static final int UPLOAD_FAILED_5206 = 5206;
    //备份上传出错5207
    public static final int UPLOAD_FAILED_5207 = 5207;
    //设备未连接
    public static final int DEVICE_DISCONNECTED_5208 = 5208;
    //备份上传出错5301
    public static final int UPLOAD_FAILED_5301 = 5301;
    //备份上传出错5302
    public static final int UPLOAD_FAILED_5302 = 5302;
    //电量低暂停备份
    public static final int POWER_LOW_5303 = 5303;

    /**
     * The status values 65 to 71 are plain ints like the error codes but are not cases in
     * getErrorMessage, so passing one there yields the unknown-error text.
     */
    public static final int STATUS_65 = 65;
    /**
     * UploadTaskInfo.createUploadTask gives every new task this status.
     */
    public static final int STATUS_WAITING_66 = 66;
    public static final int STATUS_67 = 67;
    public static final int STATUS_68 = 68;
    public static final int STATUS_69 = 69;
    public static final int STATUS_70 = 70;
    public static final int STATUS_71 = 71;


    //最大能够上传文件的大小
    public static final long MAX_UPLOAD_FILE_SIZE = 1024 * 1024 * 1024 * 10L;

    /**
     * Equals MAX_UPLOAD_FILE_SIZE. That value is 1024 * 1024 * 1024 = 1073741824, computed in int
     * where it fits, then multiplied by 10L in long arithmetic to give 10737418240 bytes. The L on
     * the last factor is what keeps the product from overflowing int.
     */
    public static final long MAX_SINGLE_FILE_SIZE = MAX_UPLOAD_FILE_SIZE;

    /**
     * 200 * 1024 * 1024 = 209715200 is computed in int, where it fits, and only then widened to
     * long. A factor of 2048 or more megabytes here would overflow before the widening.
     */
    public static final long LARGE_FILE_THRESHOLD = 200 * 1024 * 1024;  //200M

    /**
     * 获取错误码对应的提示文案
     */
    public static String getErrorMessage(int errorCode){
        // The initial empty value is never what gets returned, because every case, including
        // default, assigns message before breaking.
        String message = "";
        switch (errorCode){
            //网络错误
            case NETWORK_ERROR:
                // Codes with a dedicated meaning load a fixed string with no format arguments.
                message = AppApplication.getInstance().getString(R.string.network_error);
                break;
            //连接失败
            case CONNECT_ERROR:
                message = AppApplication.getInstance().getString(R.string.connect_error);
                break;
            //文件出错
            case FILE_ERROR:
                message = AppApplication.getInstance().getString(R.string.file_error);
                break;
            //设备出错
            case DEVICE_ERROR:
                message = AppApplication.getInstance().getString(R.string.device_error);
                break;
            //备份文件失败
            case UPLOAD_FAILED_53:
                // Generic failures pass errorCode as the format argument, so the displayed text
                // carries the number itself; for example, 53 yields backup_upload_fail formatted
                // with 53.
                message = AppApplication.getInstance().getString(R.string.backup_upload_fail, errorCode);
                break;
            //手机网络错误
            case PHONE_NETWORK_ERROR:
                message = AppApplication.getInstance().getString(R.string.phone_network_error);
                break;
            //提醒仅wifi下上传
            case BACKUP_ONLY_WIFI:
                message = AppApplication.getInstance().getString(R.string.backup_only_wifi);
                break;
            //备份上传出错4903
            case UPLOAD_FAILED_4903:
                // 4903 to 4907, 5001 to 5003, 5101, 5102, 5201, 5206, 5207, 5301 and 5302 all take
                // this same shared path. Adding another generic code only needs a case that
                // repeats this call.
                message = AppApplication.getInstance().getString(R.string.backup_upload_fail, errorCode);
                break;
            //备份上传出错4904
            case UPLOAD_FAILED_4904:
                message = AppApplication.getInstance().getString(R.string.backup_upload_fail, errorCode);
                break;
            //备份上传出错4905
            case UPLOAD_FAILED_4905:
                message = AppApplication.getInstance().getString(R.string.backup_upload_fail, errorCode);
                break;
            //备份上传出错4906
            case UPLOAD_FAILED_4906:
                message = AppApplication.getInstance().getString(R.string.backup_upload_fail, errorCode);
                break;
            //备份上传出错4907
            case UPLOAD_FAILED_4907:
                message = AppApplication.getInstance().getString(R.string.backup_upload_fail, errorCode);
                break;
            //备份上传出错5001
            case UPLOAD_FAILED_5001:
                message = AppApplication.getInstance().getString(R.string.backup_upload_fail, errorCode);
                break;
            //备份上传出错5002
            case UPLOAD_FAILED_5002:
                message = AppApplication.getInstance().getString(R.string.backup_upload_fail, errorCode);
                break;
            //备份上传出错5003
            case UPLOAD_FAILED_5003:
                message = AppApplication.getInstance().getString(R.string.backup_upload_fail, errorCode);
                break;
            //备份上传出错5101
            case UPLOAD_FAILED_5101:
                message = AppApplication.getInstance().getString(R.string.backup_upload_fail, errorCode);
                break;
            //备份上传出错5102
            case UPLOAD_FAILED_5102:
                message = AppApplication.getInstance().getString(R.string.backup_upload_fail, errorCode);
                break;
            //备份上传出错5201
            case UPLOAD_FAILED_5201:
                message = AppApplication.getInstance().getString(R.string.backup_upload_fail, errorCode);
                break;
            //设备已切换
            case DEVICE_CHANGED_5202:
                // 5202 to 5205 each load their own resource, even though they sit among the
                // generic codes.
                message = AppApplication.getInstance().getString(R.string.device_change);
                break;
            //设备离线
            case DEVICE_OFFLINE_5203:
                message = AppApplication.getInstance().getString(R.string.backup_device_offline);
                break;
            //云机与硬盘断开连接
            case DISK_CONNECT_ERROR_5204:
                message = AppApplication.getInstance().getString(R.string.disk_connect_error);
                break;
            //硬盘空间不足
            case DISK_SPACE_NOT_ENOUGH_5205:
                message = AppApplication.getInstance().getString(R.string.disk_space_not_enough);
                break;
            //备份上传出错5206
            case UPLOAD_FAILED_5206:
                message = AppApplication.getInstance().getString(R.string.backup_upload_fail, errorCode);
                break;
            //备份上传出错5207
            case UPLOAD_FAILED_5207:
                message = AppApplication.getInstance().getString(R.string.backup_upload_fail, errorCode);
                break;
            //设备未连接
            case DEVICE_DISCONNECTED_5208:
                // 5208 is shown with the check_urlconstantsdevice_isconnected resource.
                message = AppApplication.getInstance().getString(R.string.check_urlconstantsdevice_isconnected);
                break;
            //备份上传出错5301
            case UPLOAD_FAILED_5301:
                message = AppApplication.getInstance().getString(R.string.backup_upload_fail, errorCode);
                break;
            //备份上传出错5302
            case UPLOAD_FAILED_5302:
                message = AppApplication.getInstance().getString(R.string.backup_upload_fail, errorCode);
                break;
            //电量低暂停备份
            case POWER_LOW_5303:
                // 5303 gets its own pause message instead of the generic failure text.
                message = AppApplication.getInstance().getString(R.string.power_low_cause_pause);
                break;
            // Any code not listed ends here, including 0 and the status values.
            default:
                //未知错误
                message = AppApplication.getInstance().getString(R.string.backup_unknow_error);
                break;
        }
        return message;
    }
}
