package com.cyvolio.yueyangvod.vodplayer.mediaplayer;

/**
 * The system's own MediaPlayer, used when the soft player libraries are not loaded.
 */
public class SystemMediaPlayer extends OriginalMediaPlayer {
}
