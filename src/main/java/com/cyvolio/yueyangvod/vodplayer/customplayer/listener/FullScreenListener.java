/*
 * Receives a flag telling the player whether to enter full screen or leave it.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.listener;

/**
 * 横竖屏切换接口
 */
public interface FullScreenListener {
    public void switchScreen(boolean to_full_screen);
}
