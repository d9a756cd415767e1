/*
 * Gson model of the JSON-RPC reply to an upgrade progress query, whose result array holds a
 * numeric code followed by an object with name and message. The list is private and is decoded on
 * each call by getResultCode, getName and getMessage, which return negative codes or null rather
 * than throw. The string constants give the stage names, and the failure states carry a failed_
 * prefix.
 */
package com.welnora.minecloud.net.upgrade;

import com.google.gson.internal.LinkedTreeMap;
import com.welnora.minecloud.net.BaseResponse;

import java.util.List;

public class UpgradeProgressResponse extends BaseResponse {


    /**
     * id : 0
     * jsonrpc : string
     * result : [0,{"name":"name","message":"message"}]
     */

    private int id;
    private String jsonrpc;
    /**
     * This is a mixed-type array, so Gson leaves the code as a Double and the second element as a
     * LinkedTreeMap.
     */
    private List<Object> result;

    public static final String NONE = "none";   // 空闲
    public static final String UNINSTALL = "uninstall"; // 卸载旧版本
    public static final String INSTALL = "install"; // 安装
    public static final String VERIFY = "verify";   // 校验
    public static final String READY = "ready"; // 准备进入新版本，需要重启
    public static final String SUCCESS = "success"; // 新版本运行成功
    public static final String DOWNLOAD = "download";   // 下载

    public static final String CHECKING = "checking";
    public static final String FAILED_VERIFY = "failed_verify"; // 校验失败
    public static final String FAILED_INSTALL = "failed_install";
    public static final String FAILED_CRC = "failed_crc";
    public static final String FAILED_NONE_FILE = "failed_none_file";
    public static final String FAILED_BAD_FILE = "failed_bad_file";

    public static final String FAILED_UNINSTALL = "failed_uninstall";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getJsonrpc() {
        return jsonrpc;
    }

    public void setJsonrpc(String jsonrpc) {
        this.jsonrpc = jsonrpc;
    }

    public String getName() {
        String name = null;

        // At least two elements are needed, so [0,{"name":"install"}] gives install. A reply of
        // just [0], a non-map second element or a missing name key gives null.
        if (null != result && !result.isEmpty() && result.size() != 1) {
            try {
                name = ((LinkedTreeMap) result.get(1)).get("name").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return name;
    }

    public String getMessage() {
        String msg = null;

        if (null != result && !result.isEmpty() && result.size() != 1) {
            try {
                msg = ((LinkedTreeMap) result.get(1)).get("message").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return msg;
    }

    // -4=没有回复result字段 ，-5=解析result字段出错
    public int getResultCode() {
        if (null != result && !result.isEmpty()) {
            try {
                Object object = result.get(0);
                // 1.0 rounds to 1 and a numeric string goes through Integer.valueOf. A null or
                // non-numeric element yields -5, and a missing or empty array yields -4.
                if (object instanceof Double) {
                    return (int) Math.round((Double) object);
                } else {
                    return Integer.valueOf(object.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -5;
            }
        } else {
            return -4;
        }
    }
}
