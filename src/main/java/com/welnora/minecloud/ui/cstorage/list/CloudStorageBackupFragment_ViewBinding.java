/*
 * Copies the four views behind CloudStorageBackupFragment's @BindView fields out of an inflated
 * layout into those fields, and sets the fields back to null on unbind.
 */
package com.welnora.minecloud.ui.cstorage.list;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welnora.minecloud.R;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class CloudStorageBackupFragment_ViewBinding implements Unbinder {
  private CloudStorageBackupFragment mTarget;

  @UiThread
  public CloudStorageBackupFragment_ViewBinding(CloudStorageBackupFragment target, View source) {
    mTarget = target;

    // Throws if the id is missing from the layout or the view has another type; the message names
    // the field.
    target.mPtrFrameLayout = Utils.findRequiredViewAsType(source, R.id.ptr_backuppage, "field 'mPtrFrameLayout'", PtrFrameLayout.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", ListView.class);
    target.mListEmptyView = Utils.findRequiredViewAsType(source, R.id.list_empty_view, "field 'mListEmptyView'", TextView.class);
    target.viewError = Utils.findRequiredView(source, R.id.list_error_view, "field 'viewError'");
  }

  @Override
  @CallSuper
  public void unbind() {
    CloudStorageBackupFragment target = mTarget;
    // A second unbind throws, because mTarget is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    mTarget = null;

    target.mPtrFrameLayout = null;
    target.mListView = null;
    target.mListEmptyView = null;
    target.viewError = null;
  }
}
