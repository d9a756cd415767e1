/*
 * Callback a screen implements to receive video group data as a string.
 */
package com.cyvolio.yueyangvod.vod.ui;

public interface IVodView {
    void updateVideoGroups(String data);
}
