/*
 * Empty presenter bound to the task list view through Mosby.
 */
package com.welnora.minecloud.ui.cstorage.list;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

public class CloudStorageTaskListPresenter extends MvpBasePresenter<CloudStorageTaskListView> {

}
