/*
 * Builds the request that saves a reordered favorites list to /updatelist, renumbering the items'
 * sortid values just before they are posted.
 */
package com.welnora.minecloud.net.cloudadd;

import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseRequest;
import com.welnora.minecloud.net.model.CollectionItem;

import java.util.List;

/**
 * des:   更新收藏列表.
 */
public class UpdateCollectionItemRequest extends BaseRequest {
    public static final String TAG = UpdateCollectionItemRequest.class.getSimpleName();

    private int version = 1;

    public UpdateCollectionItemRequest() {
        super(ApiEndpoints.favorBaseUrl + "/updatelist", true);
    }

    @Override
    public int getApiVersion() {
        return version;
    }

    @Override
    public void postObject(Object object, String cacheKey) {
        // The object must be a List of CollectionItem; the items are changed in place, so the
        // caller's list sees the new sortids.
        List<CollectionItem> items = (List<CollectionItem>) object;
        // The first item keeps its sortid and each later one gets one less, e.g. a first sortid of
        // 100 with three items gives 100, 99, 98. Index 0 is assigned itself minus 0, so later
        // passes still read its original value.
        for(int i=0; i<items.size();i++){
            items.get(i).sortid=items.get(0).sortid - i;
        }
        super.postObject(object, cacheKey);
    }

    @Override
    protected Object parseResult() {
        return parseResponse();
    }

    protected Void parseResponse() {
        return null;
    }

}
