/*
 * Sends requests to the favorites service for the current device: list, add, reorder and delete
 * collection items. Every request puts the device peer id, v=1 and ct=COLLECTION_TYPE in the URL,
 * tags the request with TAG, and passes the caller's BaseCallBack straight to OkGo. Exceptions
 * thrown while building a request, such as a null current device, are caught and reported through
 * notifyError as onError followed by onAfter, so callers see one failure path either way.
 */
package com.welnora.minecloud.net.cloudadd;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.BaseResponse;
import com.welnora.minecloud.net.model.CollectionItem;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;
import java.util.List;

public class CloudAddCollectionRequest {
    /**
     * Sent as the ct query parameter on every favorites request.
     */
    public static final int COLLECTION_TYPE = 32;
    /**
     * Also used as the OkGo request tag, which puts all requests from this class under one tag.
     */
    public static final String TAG = CloudAddCollectionRequest.class.getSimpleName();


    public static void queryCollections(BaseCallBack callBack) {
        // A null device throws inside the try; the exception is printed and passed to the
        // callback's onError.
        try {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
            XLLog.d(TAG, "pid = " + device.getPeerId());
            // A GET with no body; the list is returned to the caller's callback unparsed.
            OkGo.<String>get(ApiEndpoints.favorBaseUrl+ "/querylist?pid=" + device.getPeerId() +"&v=1&ct="+COLLECTION_TYPE)
                    .tag(TAG)
                    .execute(callBack);

        } catch (Exception e) {
            e.printStackTrace();
            notifyError(callBack, e);
        }

    }

    public static void addCollection(CollectionItem collectionItem, BaseCallBack callBack) {
        try {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
            XLLog.d(TAG, "pid = " + device.getPeerId());
            // The whole item is serialized and sent as a plain string body.
            String requestBody = new Gson().toJson(collectionItem);
            XLLog.d(TAG, "add requestbody = " + requestBody);
            OkGo.<String>post(ApiEndpoints.favorBaseUrl + "/add?pid=" + device.getPeerId() +"&v=1&ct="+CloudAddCollectionRequest.COLLECTION_TYPE)
                    .upString(requestBody)
                    .tag(TAG)
                    .execute(callBack);

        } catch (Exception e) {
            e.printStackTrace();
            notifyError(callBack, e);
        }
    }

    /**
     * Overwrites each item's sortid in place before sending, so the caller's list reflects the new
     * order afterwards; an empty list sends "[]".
     */
    public static void updateSortOrder(List<CollectionItem>collectionItem, BaseCallBack callBack) {
        try {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
            XLLog.d(TAG, "pid = " + device.getPeerId());
            // Renumber descending from the first item's sort id
            for (int i = 0; i < collectionItem.size(); i++) {
                // Item 0 keeps its value because at i = 0 it is assigned itself, and later items
                // read it again: a first sortid of 100 across three items gives 100, 99, 98.
                collectionItem.get(i).sortid = collectionItem.get(0).sortid - i;
            }
            String requestBody = new Gson().toJson(collectionItem);
            XLLog.d(TAG, "update request body = " + requestBody);
            OkGo.<String>post(ApiEndpoints.favorBaseUrl + "/updatelist?pid=" + device.getPeerId()+"&v=1&ct="+CloudAddCollectionRequest.COLLECTION_TYPE)
                    .upString(requestBody)
                    .tag(TAG)
                    .execute(callBack);

        } catch (Exception e) {
            e.printStackTrace();
            notifyError(callBack, e);
        }
    }

    public static void deleteCollection(CollectionItem collectionItem, BaseCallBack callBack) {
        List<CollectionItem> list = new ArrayList<>();
        list.add(collectionItem);
        // Wrapped in a one-item list so that single and batch deletes share one request format.
        deleteCollections(list, callBack);
    }

    public static void deleteCollections(List<CollectionItem> collectionItems, BaseCallBack callBack) {
        try {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
            XLLog.d(TAG, "pid = " + device.getPeerId());
            // Only the sort ids are sent; items with sortids 7 and 9 produce the body [7,9].
            long[] sortIds = new long[collectionItems.size()];
            for (int i = 0; i < collectionItems.size(); i++) {
                sortIds[i] = collectionItems.get(i).sortid;
            }
            String requestBody = new Gson().toJson(sortIds);
            XLLog.d(TAG, "delete collection = " + requestBody);
            OkGo.<String>post(ApiEndpoints.favorBaseUrl + "/del?pid=" + device.getPeerId() +"&v=1&ct="+CloudAddCollectionRequest.COLLECTION_TYPE)
                    .upString(requestBody)
                    .tag(TAG)
                    .execute(callBack);

        } catch (Exception e) {
            e.printStackTrace();
            notifyError(callBack, e);
        }
    }

    /**
     * Reports a request that could not be sent, as a failed one: onError, then onAfter.
     */
    static void notifyError(BaseCallBack callBack, Exception e) {
        // A null callback means the failure is only printed.
        if (callBack == null) {
            return;
        }
        // No call or response exists when building fails, so both are passed as null and only the
        // exception is given.
        callBack.onError(null, null, e);
        callBack.onAfter(null, e);
    }




    /**
     * Reply shape with the rtn code and msg text; the requests here leave parsing to the caller's
     * callback.
     */
    public static class Response extends BaseResponse {
        public int rtn;
        public String msg;
    }

}
