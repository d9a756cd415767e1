/* A small replacement, written for this project, of the download library's task parameters: the URL and the file it is saved to. */
package com.cyvolio.downloadlib.parameter;

public class P2spTaskParam {
    public String mFileName;
    public String mFilePath;
    public String mUrl;
    public String mRefUrl;
    public String mCookie;
    public String mUser;
    public String mPass;
    public int mCreateMode;
    public int mSeqId;

    public P2spTaskParam(String fileName, String filePath, String url, String refUrl, String cookie,
                         String user, String pass, int createMode, int seqId) {
        mFileName = fileName;
        mFilePath = filePath;
        mUrl = url;
        mRefUrl = refUrl;
        mCookie = cookie;
        mUser = user;
        mPass = pass;
        mCreateMode = createMode;
        mSeqId = seqId;
    }
}
