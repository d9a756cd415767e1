/*
 * Receives transfer-list mode changes and progress updates with running and waiting flags, counts
 * and selection state.
 */
package com.welnora.minecloud.util.transmitList;

public interface TransitListener {

	void onStateChanged(boolean isDeleteState, boolean isSelectAll);

	void onProgressChanged(boolean anyRunning, boolean anyWaiting, int delCount, int itemCount, boolean isDeleteState, boolean refreshVideoTaskNumber, boolean isSelectAll);
}
