/*
 * Callbacks from the path selector: list reloads with the level's type, row clicks, and check
 * toggles with the selected paths and an over-limit flag.
 */
package com.welnora.minecloud.ui.cstorage.pathselector;

import android.view.View;

import java.util.List;

public interface PathSelectorListener {

	void onPathListChanged(int dirType, List<AdapterItem> items);

	void onItemClick(AdapterItem item, View view, int position);

	void onItemAction(AdapterItem item, List<String> paths, boolean checked, boolean overLimit);

}
