package com.cyvolio.yueyangvod.vodplayer.mediaplayer;

/**
 * Made by SoftMediaPlayer before its native setup. The codecs come with the native libraries
 * that MediaPlayerProxy.loadLibraries loads and initialises (native_init), so there is nothing
 * more to register from Java.
 */
public class RegisterCodec {
}
