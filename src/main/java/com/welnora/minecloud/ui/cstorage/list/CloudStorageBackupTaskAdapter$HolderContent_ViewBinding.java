/*
 * Connects one task-list row's HolderContent to the child views inside its inflated layout, and
 * later detaches them. The constructor looks up each view by id in source and stores it in the
 * matching holder field. Utils fails with the quoted field description when an id is missing or
 * has the wrong view type. unbind clears every field and can only run once per binding.
 */
package com.welnora.minecloud.ui.cstorage.list;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welnora.minecloud.R;

public class CloudStorageBackupTaskAdapter$HolderContent_ViewBinding implements Unbinder {
  private CloudStorageBackupTaskAdapter.HolderContent target;

  @UiThread
  public CloudStorageBackupTaskAdapter$HolderContent_ViewBinding(CloudStorageBackupTaskAdapter.HolderContent target,
      View source) {
    // The holder is kept so unbind can null the same fields that were filled here.
    this.target = target;

    target.layoutContent = Utils.findRequiredView(source, R.id.layout_content, "field 'layoutContent'");
    target.layoutDownloadStatus = Utils.findRequiredView(source, R.id.layout_status, "field 'layoutDownloadStatus'");
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.cb_select_file, "field 'checkBox'", CheckBox.class);
    target.imageStatus = Utils.findRequiredViewAsType(source, R.id.iv_status, "field 'imageStatus'", ImageView.class);
    target.imageMore = Utils.findRequiredViewAsType(source, R.id.ibtn_more, "field 'imageMore'", ImageView.class);
    target.imageDivideLine = Utils.findRequiredViewAsType(source, R.id.view_divide_line, "field 'imageDivideLine'", ImageView.class);
    target.textFileName = Utils.findRequiredViewAsType(source, R.id.tv_file_name, "field 'textFileName'", TextView.class);
    target.textStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'textStatus'", TextView.class);
    target.textThunder = Utils.findRequiredViewAsType(source, R.id.tv_thunder, "field 'textThunder'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CloudStorageBackupTaskAdapter.HolderContent target = this.target;
    // A second unbind call throws, because target was set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layoutContent = null;
    target.layoutDownloadStatus = null;
    target.checkBox = null;
    target.imageStatus = null;
    target.imageMore = null;
    target.imageDivideLine = null;
    target.textFileName = null;
    target.textStatus = null;
    target.textThunder = null;
  }
}
