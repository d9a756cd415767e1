/*
 * Builds the request that deletes favorites at /del. postObject accepts either a single
 * CollectionItem or a list of them and turns it into an array of their sortid values. That array,
 * not the items, is what it hands to the base class.
 */
package com.welnora.minecloud.net.cloudadd;

import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseRequest;
import com.welnora.minecloud.net.model.CollectionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * des:   删除收藏项.
 */
public class DeleteCollectionItemRequest extends BaseRequest {
	public static final String TAG = DeleteCollectionItemRequest.class.getSimpleName();

	private final int version = 1;

	public DeleteCollectionItemRequest() {
		super(ApiEndpoints.favorBaseUrl + "/del", false);
	}

	@Override
	public int getApiVersion() {
		return version;
	}

	@Override
	public void postObject(Object object, String cacheKey) {
		long[] sortids;
		// A lone item is wrapped in a one-element list so both cases go through toSortIds.
		if(object instanceof CollectionItem){
			List<CollectionItem> list = new ArrayList<CollectionItem>();
			list.add((CollectionItem) object);
			sortids = toSortIds(list);
		}else{
			// Anything that is not a CollectionItem is cast to a list; an empty list yields an
			// empty array.
			sortids = toSortIds((List<CollectionItem>) object);
		}
		super.postObject(sortids, cacheKey);
	}

	public long[] toSortIds(List<CollectionItem> items) {
		// Keeps list order: sortids[i] is the sortid of items.get(i), e.g. items with sortids 12
		// and 5 give {12, 5}.
		long[] sortids = new long[items.size()];
		for(int i=0; i<items.size(); i++){
			sortids[i] = items.get(i).sortid;
		}
		return sortids;
	}

	@Override
	protected Object parseResult() {
		return parseResponse();
	}

	protected Void parseResponse() {
		return null;
	}

}
