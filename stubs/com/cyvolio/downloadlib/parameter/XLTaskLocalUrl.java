/* A small replacement, written for this project, of the download library's local play URL holder. */
package com.cyvolio.downloadlib.parameter;

public class XLTaskLocalUrl {
    public String mStrUrl;
}
