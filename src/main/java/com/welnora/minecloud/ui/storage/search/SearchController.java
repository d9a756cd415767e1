/*
 * A search that can start, stop and report further pages, sending each batch to the set
 * ResultListener.
 */
package com.welnora.minecloud.ui.storage.search;

import java.util.List;

public interface SearchController {
	void setResultListener(ResultListener listener);
	boolean hasMore();
	void startSearch();
	void stopSearch();

	interface ResultListener {
		void onSearchResult(boolean append, List<SearchFileData> result, int errorCode, int requestId);
	}
}
