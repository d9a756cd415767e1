/*
 * Wires the list screen's views into fields of a CloudAddListActivity and later clears them. The
 * constructor looks up each view by id in a source view and assigns it straight into the
 * activity's fields. Lookups are required, so ButterKnife's Utils throws if an id is missing or
 * the view has the wrong type. unbind runs once: it drops the target first, then nulls every bound
 * field.
 */
package com.welnora.minecloud.ui.cadd.list;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welnora.minecloud.R;

public class CloudAddListActivity_ViewBinding implements Unbinder {

  private CloudAddListActivity target;

  @UiThread
  public CloudAddListActivity_ViewBinding(CloudAddListActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CloudAddListActivity_ViewBinding(CloudAddListActivity target, View source) {
    this.target = target;

    // The quoted text is only the description ButterKnife puts in the exception when a lookup
    // fails; it does not affect which view is found.
    target.imageMore = Utils.findRequiredViewAsType(source, R.id.edit_image_view, "field 'imageMore'",
        ImageView.class);
    target.mLayoutTitleRight = Utils.findRequiredView(source, R.id.layout_right, "field 'mLayoutTitleRight'");
    target.mImageBack = Utils.findRequiredViewAsType(source, R.id.back_image_view, "field 'mImageBack'",
        ImageView.class);
    target.mTextMainTitle = Utils.findRequiredViewAsType(source, R.id.title_text_view, "field 'mTextMainTitle'",
        TextView.class);
    target.mTextSubTitle = Utils
        .findRequiredViewAsType(source, R.id.small_title_text_view, "field 'mTextSubTitle'", TextView.class);
    target.mTextSelectAll = Utils
        .findRequiredViewAsType(source, R.id.select_all_text_view, "field 'mTextSelectAll'", TextView.class);
    target.mTextSubSelectedNum = Utils
        .findRequiredViewAsType(source, R.id.sub_title_text_view, "field 'mTextSubSelectedNum'", TextView.class);
    target.mTextSelectNull = Utils
        .findRequiredViewAsType(source, R.id.unselect_all_text_view, "field 'mTextSelectNull'", TextView.class);
    target.mTextCancel = Utils
        .findRequiredViewAsType(source, R.id.cancel_text_view, "field 'mTextCancel'", TextView.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", ListView.class);
    target.mListEmptyView = Utils.findRequiredView(source, R.id.list_empty_view, "field 'mListEmptyView'");
    target.mImageSetting = Utils.findRequiredView(source, R.id.setting_image_view, "field 'mImageSetting'");
    target.mDownloadPrivilege = Utils.findRequiredView(source, R.id.search_image_view, "field 'mDownloadPrivilege'");
  }

  @Override
  @CallSuper
  public void unbind() {
    CloudAddListActivity target = this.target;
    // A second unbind finds the target already null and throws, so callers must unbind exactly
    // once.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Clearing the target before the fields is what makes the guard above trip on any later call.
    this.target = null;

    // Nulling the fields stops the activity from holding views of a torn-down layout.
    target.imageMore = null;
    target.mLayoutTitleRight = null;
    target.mImageBack = null;
    target.mTextMainTitle = null;
    target.mTextSubTitle = null;
    target.mTextSelectAll = null;
    target.mTextSubSelectedNum = null;
    target.mTextSelectNull = null;
    target.mTextCancel = null;
    target.mListView = null;
    target.mListEmptyView = null;
    target.mImageSetting = null;
    target.mDownloadPrivilege = null;
  }
}
