/*
 * Wires the add screen's views into fields of a CloudAddActivity and later clears them. Each
 * required lookup throws through ButterKnife's Utils if the id is absent or the view type does not
 * match. The activity calls ButterKnife.bind from initView after setContentView. unbind may run
 * only once.
 */
package com.welnora.minecloud.ui.cadd.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.flexbox.FlexboxLayout;
import com.welnora.minecloud.R;

public class CloudAddActivity_ViewBinding implements Unbinder {

  private CloudAddActivity target;

  @UiThread
  public CloudAddActivity_ViewBinding(CloudAddActivity target) {
    // Uses the decor view, so it must run after setContentView, as onCreate does before
    // initView binds.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CloudAddActivity_ViewBinding(CloudAddActivity target, View source) {
    // Assignment goes straight into the activity's package-visible fields, which is why they are
    // not private there.
    this.target = target;

    target.mBtnSearch = Utils.findRequiredViewAsType(source, R.id.btn_search, "field 'mBtnSearch'",
        TextView.class);
    target.mQrCodeScan = Utils.findRequiredView(source, R.id.image_qr_code, "field 'mQrCodeScan'");
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.title_text_view, "field 'mTitleTv'",
        TextView.class);
    // Bound although initView immediately hides it; the lookup still requires the id in the
    // layout.
    target.mSearchView = Utils.findRequiredView(source, R.id.search_image_view, "field 'mSearchView'");
    target.mEditIv = Utils.findRequiredViewAsType(source, R.id.edit_image_view, "field 'mEditIv'",
        ImageView.class);
    target.mEditInput = Utils
        .findRequiredViewAsType(source, R.id.edit_input, "field 'mEditInput'", EditText.class);
    target.mBackIv = Utils.findRequiredView(source, R.id.back_image_view, "field 'mBackIv'");
    target.mFlexSearch = Utils
        .findRequiredViewAsType(source, R.id.flex_layout_search, "field 'mFlexSearch'", FlexboxLayout.class);
    target.mLayoutCollection = Utils.findRequiredView(source, R.id.collection_view, "field 'mLayoutCollection'");
    target.mCollectionRecyclerView = Utils
        .findRequiredViewAsType(source, R.id.collection_recycler_view, "field 'mCollectionRecyclerView'",
            RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CloudAddActivity target = this.target;
    if (target == null) {
      // Guards against a second unbind, since the target is dropped below.
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    // Releasing the views lets the destroyed layout be collected even if this binding object lives
    // on.
    target.mBtnSearch = null;
    target.mQrCodeScan = null;
    target.mTitleTv = null;
    target.mSearchView = null;
    target.mEditIv = null;
    target.mEditInput = null;
    target.mBackIv = null;
    target.mFlexSearch = null;
    target.mLayoutCollection = null;
    target.mCollectionRecyclerView = null;
  }
}
