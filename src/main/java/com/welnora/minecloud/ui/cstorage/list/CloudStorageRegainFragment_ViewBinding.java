/*
 * Fills the fragment's four view fields from the inflated layout by id, and each one is required
 * to be present, with three also type-checked. unbind sets those fields back to null and forgets
 * the fragment.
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

public class CloudStorageRegainFragment_ViewBinding implements Unbinder {
  private CloudStorageRegainFragment target;

  @UiThread
  public CloudStorageRegainFragment_ViewBinding(CloudStorageRegainFragment target, View source) {
    this.target = target;

    target.mPtrFrameLayout = Utils.findRequiredViewAsType(source, R.id.ptr_backuppage, "field 'mPtrFrameLayout'", PtrFrameLayout.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", ListView.class);
    target.mListEmptyView = Utils.findRequiredViewAsType(source, R.id.list_empty_view, "field 'mListEmptyView'", TextView.class);
    target.viewError = Utils.findRequiredView(source, R.id.list_error_view, "field 'viewError'");
  }

  @Override
  @CallSuper
  public void unbind() {
    CloudStorageRegainFragment target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPtrFrameLayout = null;
    target.mListView = null;
    target.mListEmptyView = null;
    target.viewError = null;
  }
}
