package com.welnora.minecloud.ui.cstorage.list;

import com.hannesdorfmann.mosby3.mvp.a_2;

/**
 * Declares no members of its own; only binds its base type to CloudStorageTaskListView.
 */
public class CloudStorageTaskListPresenter extends a_2<CloudStorageTaskListView> {

}
