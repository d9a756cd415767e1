/*
 * Callbacks that report login-state changes and supply the current tab id.
 */
package com.welnora.minecloud.ui.main.home;

public interface MineFragmentListener {
  void onLoginStateChanged(boolean isLoggedIn);
  String getCurrentTabId();
}
