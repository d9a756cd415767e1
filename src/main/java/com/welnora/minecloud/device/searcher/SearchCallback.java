/*
 * Callback contract reporting a search result count and asking whether the search was cancelled.
 */
package com.welnora.minecloud.device.searcher;

public interface SearchCallback {
    void onSearchResult(int count);

    boolean isCancelled();
}
