/*
 * Carries a download notification on the event bus: a type code (changed, finished or error) and
 * the affected DownloadInfo, which may be null.
 */
package com.welnora.minecloud.device.protocol.download;

import android.support.annotation.Nullable;

import com.lzy.okserver.download.DownloadInfo;
import com.welnora.minecloud.base.ApiResponse;

public class DownloadEvent extends ApiResponse {

  public static final int TYPE_CHANGED = 0;
  public static final int TYPE_FINISHED = 1;
  public static final int TYPE_ERROR = 2;

  public int type;

  public @Nullable DownloadInfo downloadInfo;

  /**
   * A general change with no task attached, as the periodic refresh posts it.
   */
  public DownloadEvent() {
    this(TYPE_CHANGED, null);
  }

  public DownloadEvent(int type, DownloadInfo downloadInfo) {
    this.type = type;
    this.downloadInfo = downloadInfo;
  }
}
