/* A small replacement, written for this project, of the download library's play session info: when the player first asked for the local URL and how many bytes it was sent. */
package com.cyvolio.downloadlib.parameter;

public class XLSessionInfo {
    public long mStartTime;
    public long mSendByte;
}
