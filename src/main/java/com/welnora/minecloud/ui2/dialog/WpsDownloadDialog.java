/*
 * A non-cancelable dialog that shows a download in one of two layouts chosen by DownloadState: a
 * progress bar with byte counts and a cancel button, or retry and give-up buttons. The caller
 * feeds updateProgress and switches layouts with setState. Each button reports to
 * WpsDownloadListener, and every button resets the shown progress to zero while keeping the total.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.util.StorageInfo;

public class WpsDownloadDialog extends BaseDialog implements View.OnClickListener {
    protected LinearLayout loadingLayout;
    protected TextView cancelText;
    protected ProgressBar progressBar;
    protected TextView progressText;

    protected LinearLayout retryLayout;
    protected TextView retryLeftText;
    protected TextView retryRightText;

    private WpsDownloadListener listener;
    /**
     * Starts in DOWNLOADING, so the progress layout is what first appears.
     */
    private DownloadState state = DownloadState.DOWNLOADING;

    private long downloadedBytes;
    /**
     * The only one of these three stored values read back, by the resets in onClick, so the byte
     * text keeps the total after a reset.
     */
    private long totalBytes;
    private float progress;

    private Context context;

    public WpsDownloadDialog(Context context) {
        this(context, R.style.SimpleDialog);
    }

    public WpsDownloadDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        initView();
    }

    public WpsDownloadDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // The cancelable argument is overridden, because initView always calls
        // setCancelable(false).
        super(context, cancelable, cancelListener);
        this.context = context;
        initView();
    }

    private void initView() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_download_wps_dialog, null);
        setContentView(contentView);
        loadingLayout = ButterKnife.findById(contentView, R.id.dlg_wps_downloading_layout);
        cancelText = ButterKnife.findById(contentView, R.id.dlg_wps_downloading_cancel_tv);
        progressBar = ButterKnife.findById(contentView, R.id.dlg_wps_downloading_progress_bar);
        progressText = ButterKnife.findById(contentView, R.id.dlg_wps_downloading_progress_tv);

        retryLayout = ButterKnife.findById(contentView, R.id.dlg_wps_try_again_layout);
        retryLeftText = ButterKnife.findById(contentView, R.id.dlg_wps_try_again_left_tv);
        retryRightText = ButterKnife.findById(contentView, R.id.dlg_wps_try_again_right_tv);

        cancelText.setOnClickListener(this);
        retryLeftText.setOnClickListener(this);
        retryRightText.setOnClickListener(this);

        showStateLayout();
        setCancelable(false);
    }

    private void showStateLayout() {
        // Exactly one of the two layouts is made visible for either enum value.
        if (DownloadState.DOWNLOADING == state) {
            loadingLayout.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
        } else if (DownloadState.TRY_AGAIN == state) {
            loadingLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.VISIBLE);
        }
    }

    public void updateProgress(long downloadedBytes, long totalBytes, float progress) {
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.progress = progress;

        // The byte text is always updated, but the bar only moves for progress in 0..1, scaled and
        // truncated: 0.456 sets 45, while -1 leaves the bar unchanged.
        progressText.setText(StorageInfo.formatSizeWithPrecision(downloadedBytes, 0) + "/" + StorageInfo.formatSizeWithPrecision(totalBytes, 0));
        if (progress >= 0 && progress <= 1) {
            progressBar.setProgress((int) (progress * 100));
        }
    }

    public void setListener(WpsDownloadListener listener) {
        this.listener = listener;
    }

    public void setState(DownloadState state) {
        this.state = state;
        showStateLayout();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel and retry both reset the progress and close the dialog; give up resets the
            // progress but leaves the dialog open for the caller to close.
            case R.id.dlg_wps_downloading_cancel_tv:
                if (listener != null) {
                    listener.onCancel();
                }
                updateProgress(0, totalBytes, 0);
                dismiss();
                break;
            case R.id.dlg_wps_try_again_left_tv:
                if (listener != null) {
                    listener.onRetry();
                }
                updateProgress(0, totalBytes, 0);
                dismiss();
                break;
            case R.id.dlg_wps_try_again_right_tv:
                if (listener != null) {
                    listener.onGiveUp();
                }
                updateProgress(0, totalBytes, 0);
                break;
        }
    }

    public interface WpsDownloadListener {
        void onCancel();

        void onRetry();

        void onGiveUp();
    }

    /**
     * Chooses which of the two layouts showStateLayout makes visible.
     */
    public enum DownloadState {
        DOWNLOADING,
        TRY_AGAIN
    }
}
