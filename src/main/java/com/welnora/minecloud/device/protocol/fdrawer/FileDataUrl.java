/*
 * Builds URLs for fetching a file's data from the device; no request is sent here. The two getters
 * differ only in the order value, 1 or 2, and both take the current user's id from UserCenter.
 * When encryption is available, a signature parameter is appended after the plain parameters.
 */
package com.welnora.minecloud.device.protocol.fdrawer;

import android.net.Uri;

import com.welnora.minecloud.device.manager.DevProtocolEncryptHelper;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.user.UserCenter;

public class FileDataUrl {

    public static String getFileDataUrl(String path, long size){
        String userId = UserCenter.getInstance().getUserId();
        return buildFileDataUrl(1, path, size, userId);
    }
    public static String getFileDataUrlSecondary(String path, long size){
        String userId = UserCenter.getInstance().getUserId();
        return buildFileDataUrl(2, path, size, userId);
    }

    public static String buildFileDataUrl(int order, String path, long size, String userId) {
        StringBuilder sb = new StringBuilder(UrlConstantsDevice.buildHttpUrl(0) + "/fdrawer?opt=getfiledata");
        sb.append("&order=").append(order);
        // Uri.encode also escapes "/". For path "/a b", size 10, user u and order 1, the
        // parameters are &order=1&path=%2Fa%20b&size=10&userid=u.
        sb.append("&path=").append(Uri.encode(path));
        sb.append("&size=").append(size);
        // userId is appended as is, without URL encoding.
        sb.append("&userid=").append(userId);

        String filedata = sb.toString();

        if(DevProtocolEncryptHelper.isEncryptionAvailable()) // 是否将参数加密
        {
            // the signature is computed over the unsigned URL
            sb.append("&").append(DevProtocolEncryptHelper.buildSignParam(filedata, 1));


        }
        return sb.toString();
    }


}
