/*
 * Mosby presenter bound to a CloudAddListView, holding one request object each for fetching a task
 * list, refreshing it, deleting a cloud task and device login.
 */
package com.welnora.minecloud.ui.cadd.list;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.welnora.minecloud.net.cloudadd.CloudTaskDeleteRequest;
import com.welnora.minecloud.net.cloudadd.DeviceLoginRequest;
import com.welnora.minecloud.net.cloudadd.GetTaskListRequest;

public class CloudAddListPresenter extends MvpBasePresenter<CloudAddListView> {

  public void loadData() {
  }

  private GetTaskListRequest taskListRequest;
  private CloudTaskDeleteRequest deleteRequest;
  private GetTaskListRequest refreshTaskListRequest;
  private DeviceLoginRequest loginRequest;
}
