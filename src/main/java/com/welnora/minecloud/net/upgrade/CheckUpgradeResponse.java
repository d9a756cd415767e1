/*
 * Gson model of the JSON-RPC reply to an upgrade check, whose result array holds a numeric code
 * followed by an object with app and description. The result list is private and is read only
 * through getResultCode, getApp and getDescription. These decode it on each call and fall back to
 * negative codes or null instead of throwing. The error object is read the same way through
 * getErrorCode and getErrorMsg.
 */
package com.welnora.minecloud.net.upgrade;

import com.google.gson.internal.LinkedTreeMap;
import com.welnora.minecloud.net.BaseResponse;

import java.util.List;

public class CheckUpgradeResponse extends BaseResponse {
    /**
     * id : 0
     * jsonrpc : string
     * result : [0,{"app":"app","description":"description"}]
     * error : {"code":0,"message":"message"}
     */

    private int id;
    private String jsonrpc;
    /**
     * Declared as List<Object> because the array mixes a number and an object, so Gson fills it
     * with a Double and a LinkedTreeMap.
     */
    private List<Object> result;

    private ErrorBean error;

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

    /**
     * 错误码
     */
    static public class ErrorBean extends BaseResponse {
        /**
         * code : 0
         * message : message
         */

        private int code;
        private String message;


        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * jsonrpc报文中的错误码
     */
    public int getErrorCode() {
        return error == null ? 0 : error.getCode();
    }

    public String getErrorMsg() {
        return error == null ? null : error.getMessage();
    }

    // -4=没有回复result字段 ，-5=解析result字段出错
    public int getResultCode() {
        if (null != result && !result.isEmpty()) {
            try {
                Object object = result.get(0);
                // Gson delivers JSON numbers as Double, so [0,{...}] yields 0.0, which rounds to
                // 0. A string element such as "3" goes through Integer.valueOf, and a null or
                // non-numeric element ends in -5.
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

    public String getApp() {
        String app = null;

        // At least two elements are needed, so a reply of just [0] leaves app null. A second
        // element that is not a map, or that lacks the key, is caught and also gives null.
        if (null != result && !result.isEmpty() && result.size() != 1) {
            try {
                app = ((LinkedTreeMap) result.get(1)).get("app").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return app;
    }

    public String getDescription() {
        String description = null;

        if (null != result && !result.isEmpty() && result.size() != 1) {
            try {
                description = ((LinkedTreeMap) result.get(1)).get("description").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return description;
    }
}
