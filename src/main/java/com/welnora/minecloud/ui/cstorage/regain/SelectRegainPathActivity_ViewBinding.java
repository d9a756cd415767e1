/*
 * Binds the views and clicks of SelectRegainPathActivity. The constructor looks up each view by id
 * from the given root, fills the activity's fields, and attaches click listeners that call
 * goNewFolder, goRegain and goBack. The three clickable views are also kept here so unbind can
 * remove their listeners; unbind clears everything and may be called only once.
 */
package com.welnora.minecloud.ui.cstorage.regain;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welnora.minecloud.R;

public class SelectRegainPathActivity_ViewBinding implements Unbinder {
  private SelectRegainPathActivity target;

  private View view2131755192;

  private View view2131755193;

  private View view2131755194;

  @UiThread
  public SelectRegainPathActivity_ViewBinding(SelectRegainPathActivity target) {
    // Uses the window's decor view as the root, so the activity's content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SelectRegainPathActivity_ViewBinding(final SelectRegainPathActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, and names the field in its message.
    target.mTitleBar = Utils.findRequiredView(source, R.id.title_bar, "field 'mTitleBar'");
    target.mBottomLayout = Utils.findRequiredView(source, R.id.bottom_layout, "field 'mBottomLayout'");
    view = Utils.findRequiredView(source, R.id.text_selected_info, "field 'mNewFolder' and method 'goNewFolder'");
    target.mNewFolder = Utils.castView(view, R.id.text_selected_info, "field 'mNewFolder'", TextView.class);
    view2131755192 = view;
    // DebouncingOnClickListener drops repeat clicks until the main loop runs its reset, so a quick
    // double tap runs goNewFolder only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goNewFolder();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_done, "field 'mTextDone' and method 'goRegain'");
    target.mTextDone = Utils.castView(view, R.id.btn_done, "field 'mTextDone'", TextView.class);
    view2131755193 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goRegain();
      }
    });
    // The back button has no field; only its view is kept, so unbind can remove the listener.
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'goBack'");
    view2131755194 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectRegainPathActivity target = this.target;
    // A second unbind fails here instead of touching views that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBar = null;
    target.mBottomLayout = null;
    target.mNewFolder = null;
    target.mTextDone = null;

    view2131755192.setOnClickListener(null);
    view2131755192 = null;
    view2131755193.setOnClickListener(null);
    view2131755193 = null;
    view2131755194.setOnClickListener(null);
    view2131755194 = null;
  }
}
