/*
 * Shows a search's keyword, one of the four STATE_ values, and results that replace or extend the
 * list.
 */
package com.welnora.minecloud.ui.storage.search;

import java.util.List;

public interface SearchResultView {

	int STATE_NONE = 0;
	int STATE_EMPTY = 1;
	int STATE_ERROR = 2;
	int STATE_LOADING = 3;

	void showKeyword(String keyWord);
	void showState(int state);
	void showResults(List<SearchFileData> results, boolean append);
	void clearResults();
}
