/*
 * Holds one reporting record that pairs the user, device, app version and network type with the
 * client clock time, a client counter and the device IP, plus whether the report request
 * succeeded. It is a plain bean filled through setters. sys starts as "Android" and has no setter
 * here, and dver has a setter but no getter in this class.
 */
package com.welnora.stat.model;

public class StatTsModel extends StatBaseModel {
    /**
     * The values meant for rs: RS_SUC for a successful report request and RS_FAIL for a failed
     * one. setRs stores whatever int it is given.
     */
    public static final int RS_SUC = 0;
    public static final int RS_FAIL = -1;
    /**
     * rt : 日志发生时间
     */
    private String rt;
    /**
     * uid : 用户ID
     */
    private String uid;
    /**
     * dsn : 设备序列号
     */
    private String dsn;
    /**
     * dver : 设备型号
     */
    private String dver;
    /**
     * cver : 版本号
     */
    private String cver;
    /**
     * sys : 操作系统 例：Android
     */
    private String sys = "Android";
    /**
     * nc : 网络类型
     */
    private String nc;
    /**
     * ctt : 客户端时间，精确至毫秒
     */
    private String ctt;
    /**
     * ctr : 客户端计数器
     */
    private String ctr;
    /**
     * tip：设备ip
     */
    private String tip;
    /**
     * rs,上报请求状态，0成功，-1失败
     */
    private int rs;

    public String getCtr() {
        return ctr;
    }

    public String getCtt() {
        return ctt;
    }

    public String getCver() {
        return cver;
    }

    public String getDsn() {
        return dsn;
    }

    public String getNc() {
        return nc;
    }

    public int getRs() {
        return rs;
    }

    public String getRt() {
        return rt;
    }

    public String getTip() {
        return tip;
    }

    public String getUid() {
        return uid;
    }

    public void setCtr(String ctr) {
        this.ctr = ctr;
    }

    public void setCtt(String ctt) {
        this.ctt = ctt;
    }

    public void setCver(String cver) {
        this.cver = cver;
    }

    public void setDsn(String dsn) {
        this.dsn = dsn;
    }

    public void setDver(String dver) {
        this.dver = dver;
    }

    public void setNc(String nc) {
        this.nc = nc;
    }

    public void setRs(int rs) {
        this.rs = rs;
    }

    public void setRt(String rt) {
        this.rt = rt;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
