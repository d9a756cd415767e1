/*
 * Connects each field of a CloudAddTaskAdapter.HolderContent to the view with the matching id
 * inside one inflated row, and later breaks those links. The constructor does every lookup at
 * once, so a row layout that lacks any of these ids fails when the row is bound rather than when
 * the view is first used. unbind then nulls each field and can run only once per binding object.
 */
package com.welnora.minecloud.ui.cadd.list;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welnora.minecloud.R;
import com.welnora.minecloud.ui2.customview.FlikerProgressBar;
import com.welnora.minecloud.ui2.customview.RoundProgressBar;

public class CloudAddTaskAdapter$HolderContent_ViewBinding implements Unbinder {
    /**
     * Holder being filled; unbind sets it to null, and that null is how a second unbind is
     * detected.
     */
    private CloudAddTaskAdapter.HolderContent target;

    @UiThread
    public CloudAddTaskAdapter$HolderContent_ViewBinding(CloudAddTaskAdapter.HolderContent target, View source) {
        this.target = target;

        // The three layout fields are stored as plain View, so any view type works at those ids.
        // The quoted text names the field in the error that a missing id produces.
        target.layoutTitle = Utils.findRequiredView(source, R.id.layout_title, "field 'layoutTitle'");
        target.layoutContent = Utils.findRequiredView(source, R.id.layout_content, "field 'layoutContent'");
        target.layoutDownloadStatus = Utils.findRequiredView(source, R.id.layout_status, "field 'layoutDownloadStatus'");
        target.textLeft = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textLeft'", TextView.class);
        target.textRight = Utils.findRequiredViewAsType(source, R.id.text_status, "field 'textRight'", TextView.class);
        // The typed lookups check the found view against the given class, so the layout must
        // declare these exact widget classes, including the app's own RoundProgressBar and
        // FlikerProgressBar, at these ids.
        target.roundProgressBar = Utils.findRequiredViewAsType(source, R.id.circle_progress, "field 'roundProgressBar'", RoundProgressBar.class);
        target.checkBox = Utils.findRequiredViewAsType(source, R.id.cb_select_file, "field 'checkBox'", CheckBox.class);
        target.imageStatus = Utils.findRequiredViewAsType(source, R.id.iv_status, "field 'imageStatus'", ImageView.class);
        target.imageMore = Utils.findRequiredViewAsType(source, R.id.ibtn_more, "field 'imageMore'", ImageView.class);
        target.imageDivideLine = Utils.findRequiredViewAsType(source, R.id.view_divide_line, "field 'imageDivideLine'", ImageView.class);
        target.textFileName = Utils.findRequiredViewAsType(source, R.id.tv_file_name, "field 'textFileName'", TextView.class);
        target.textStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'textStatus'", TextView.class);
        target.textSpeed = Utils.findRequiredViewAsType(source, R.id.tv_speed, "field 'textSpeed'", TextView.class);
        target.textDownloaded = Utils.findRequiredViewAsType(source, R.id.tv_downloaded, "field 'textDownloaded'", TextView.class);
        target.textThunder = Utils.findRequiredViewAsType(source, R.id.tv_thunder, "field 'textThunder'", TextView.class);
        target.layoutClickLoadMore = Utils.findRequiredViewAsType(source, R.id.layout_cloud_add_click_load_more, "field 'layoutClickLoadMore'", RelativeLayout.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.cloud_add_loading_more, "field 'progressBar'", ProgressBar.class);
        target.loadMoreIv = Utils.findRequiredViewAsType(source, R.id.cloud_add_load_more_iv, "field 'loadMoreIv'", ImageView.class);
        target.loadMoreTv = Utils.findRequiredViewAsType(source, R.id.cloud_add_load_more_tv, "field 'loadMoreTv'", TextView.class);
        target.progressBarHorizon = Utils.findRequiredViewAsType(source, R.id.progress_horizontal, "field 'progressBarHorizon'", FlikerProgressBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        CloudAddTaskAdapter.HolderContent target = this.target;
        // A second unbind throws instead of quietly nulling a holder that is already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is dropped before the fields are cleared, so this binding no longer holds
        // the holder even if a later line fails.
        this.target = null;

        // Nulling each field removes the holder's references to the row's views.
        target.layoutTitle = null;
        target.layoutContent = null;
        target.layoutDownloadStatus = null;
        target.textLeft = null;
        target.textRight = null;
        target.roundProgressBar = null;
        target.checkBox = null;
        target.imageStatus = null;
        target.imageMore = null;
        target.imageDivideLine = null;
        target.textFileName = null;
        target.textStatus = null;
        target.textSpeed = null;
        target.textDownloaded = null;
        target.textThunder = null;
        target.layoutClickLoadMore = null;
        target.progressBar = null;
        target.loadMoreIv = null;
        target.loadMoreTv = null;
        target.progressBarHorizon = null;
    }
}
