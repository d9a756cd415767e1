/*
 * Holds one shared collection list: getResult parses JSON into a fresh object, and setData copies
 * that object's rtn and links into the instance getCollectionInfo returns.
 */
package com.welnora.minecloud.net.model;

import com.google.gson.Gson;
import com.welnora.minecloud.net.BaseResponse;

import java.util.ArrayList;

public class CollectionInfo extends BaseResponse {
    public long rtn;
    public ArrayList<CollectionItem> links = new ArrayList<>();

    private CollectionInfo() {
    }

    private static CollectionInfo sCollectionInfo = new CollectionInfo();

    public static CollectionInfo getCollectionInfo() {
        return sCollectionInfo;
    }


    /**
     * The links list is taken by reference, not copied, so later changes to the source's list also
     * show in the shared instance.
     */
    public void setData(CollectionInfo collection) {
        this.rtn = collection.rtn;
        this.links = collection.links;
    }

    /**
     * Parses a cached or fetched list; null or unparsable text gives an empty list.
     */
    public static CollectionInfo getResult(String json) {
        CollectionInfo info = null;
        try {
            info = new Gson().fromJson(json, CollectionInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info != null ? info : new CollectionInfo();
    }

}
