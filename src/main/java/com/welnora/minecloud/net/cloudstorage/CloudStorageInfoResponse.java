package com.welnora.minecloud.net.cloudstorage;

import com.welnora.minecloud.net.BaseResponse;

/**
 * Reply fields that Gson fills by JSON key. The constructor builds a response with only a code and
 * a message, leaving the other fields at 0.
 */
public class CloudStorageInfoResponse extends BaseResponse { //应答包

    public CloudStorageInfoResponse(int rtn, String msg) {
        this.rtn = rtn;
        this.msg = msg;
    }

    public int rtn;
    public String msg;


    public float price;
    public float balance;
    public int status;
    public int remain;
    public int type;
    public float estimate;

    public float used;
    public long trial_remain;
    public long trial_beg;

}
