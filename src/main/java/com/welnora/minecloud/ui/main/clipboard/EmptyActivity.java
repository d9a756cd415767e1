/*
 * Resolves a download link passed in the intent and shows the result in a VideoInfoDialog.
 * onCreate builds the dialog before asking UrlResolvePresenter to handle the URL. The presenter
 * calls back into onResolveStart, onUrlResolved, onResolveFailed or onInvalidUrl, and each of
 * these uses the dialog or finishes the page. The activity lives only as long as the dialog:
 * closing it finishes the page unless its inner add dialog is still showing, and closing that
 * inner dialog finishes it too.
 */
package com.welnora.minecloud.ui.main.clipboard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.net.model.UrlResolveEntity;
import com.welnora.minecloud.ui2.dialog.VideoInfoDialog;

public class EmptyActivity extends BaseActivity implements UrlResolveView {

    private VideoInfoDialog tmpDialog;
    private String url;    // url类似 thunder://。。。，也可是磁力链，或者种子文件的http地址等

    /**
     * Key written by createIntent and read by onCreate.
     */
    private static final String EXTRA_URL = "extra_content";

    public static Intent createIntent(Activity activity, String url) {
        Intent intent = new Intent(activity, EmptyActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    public void onUrlResolved(final String url, boolean isFromToolBar, UrlResolveEntity entity) {
        dismissLoading();
        // If showing the entity throws, the same URL is reported as a failure, so the dialog shows
        // an error instead.
        try {
            tmpDialog.showVideoInfo(entity);
        } catch (Exception e) {
            e.printStackTrace();
            onResolveFailed(url, isFromToolBar);
        }
    }

    @Override
    public void onResolveFailed(String url, boolean isFromToolBar) {
        dismissLoading();
        tmpDialog.showError(url);
    }

    @Override
    public void onResolveStart() {
        showLoading(getString(R.string.cadd_adding), true);
    }

    @Override
    public void onInvalidUrl() {
        // An invalid URL shows no dialog and closes the screen.
        dismissLoading();
        finish();
    }


    public UrlResolvePresenter newPresenter() {
        return new UrlResolvePresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Without the extra there is nothing to resolve, so the page closes before the dialog is
        // built.
        if (intent == null || !intent.hasExtra(EXTRA_URL)) {
            finish();
            return;
        }

        tmpDialog = new VideoInfoDialog(this);
        tmpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 内部弹窗仍在显示时不结束页面
                if (tmpDialog.getAddInCloudDialog() == null || !tmpDialog.getAddInCloudDialog().isShowing()) {
                    finish();
                }
            }
        });
        tmpDialog.setOnInnerDialogDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        // The cast below relies on createPresenter returning a UrlResolvePresenter.
        url = intent.getStringExtra(EXTRA_URL);
        ((UrlResolvePresenter) getPresenter()).handleUrl(url);
    }

    @Override
    public MvpPresenter createPresenter() {
        return newPresenter();
    }

}
