/* A small replacement, written for this project, of the download library's start-up parameters. */
package com.cyvolio.downloadlib.parameter;

public class InitParam {
    public String mAppVersion;
    public String mStatSavePath;
    public String mStatCfgSavePath;
    public int mPermissionLevel;
}
