/*
 * Holds one record about a single network request: when it happened, who made it from which device
 * and app version, the domain and URI called, the network type, whether it succeeded, its error
 * code and how long it took. Most accessors are named for the meaning rather than the field, so
 * setDomain writes dm and getRequest_duration reads rst. Callers fill it through the setters, and
 * it has no logic besides toString.
 */
package com.welnora.stat.model;

public class StatRequestMonitorModel extends StatBaseModel {
    /**
     * The two values rs takes, per its field comment: RS_SUC when the request succeeded and
     * RS_FAIL when it failed.
     */
    public static final int RS_SUC = 0;
    public static final int RS_FAIL = -1;
    /**
     * rt：日志发生时间
     */
    private String rt;
    /**
     * uid：用户ID
     */
    private String uid;
    /**
     * dsn：设备序列号
     */
    private String dsn;
    /**
     * dver：设备型号
     */
    private String dver;

    /**
     * cver：版本号
     */
    private String cver;
    /**
     * sys：操作系统 例：Android
     */
    private String sys = "Android";
    /**
     * dm：请求域名
     */
    private String dm;
    /**
     * ruri：请求URI地址
     */
    private String ruri;
    /**
     * nc：网络类型
     */
    private String nc;
    /**
     * rr：请求结果摘要
     */
    private String rr;
    /**
     * rs：请求状态，0成功，-1失败
     */
    private int rs;
    /**
     * rtn：请求失败后的错误码
     */
    private int rtn;
    /**
     * rst：请求用时，单位ms
     */
    private String rst;

    public String getClient_Version() {
        return cver;
    }

    public String getDomain() {
        return dm;
    }

    public String getDsn() {
        return dsn;
    }

    public String getNc() {
        return nc;
    }

    public String getRequest_duration() {
        return rst;
    }

    public String getRequest_result() {
        return rr;
    }

    public String getRequest_time() {
        return rt;
    }

    public String getRequest_uri() {
        return ruri;
    }

    public int getRs() {
        return rs;
    }

    public int getRtn() {
        return rtn;
    }

    public String getUser_id() {
        return uid;
    }

    public void setClient_Version(String cver) {
        this.cver = cver;
    }

    public void setDomain(String dm) {
        this.dm = dm;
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

    public void setRequest_duration(String rst) {
        this.rst = rst;
    }

    public void setRequest_result(String rr) {
        this.rr = rr;
    }

    public void setRequest_time(String rt) {
        this.rt = rt;
    }

    public void setRequest_uri(String ruri) {
        this.ruri = ruri;
    }

    /**
     * Expects RS_SUC or RS_FAIL, but any int is stored unchanged.
     */
    public void setRs(int rs) {
        this.rs = rs;
    }

    public void setRtn(int rtn) {
        this.rtn = rtn;
    }

    public void setUser_id(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        // Prints only rt, uid, dm, ruri, rr, rst, cver and nc, so dsn, dver, sys, rs and rtn never
        // appear in this text even when they are set.
        return "StatRequestMonitorModel{" +
                "rt='" + rt + '\'' +
                ", uid='" + uid + '\'' +
                ", dm='" + dm + '\'' +
                ", ruri='" + ruri + '\'' +
                ", rr='" + rr + '\'' +
                ", rst='" + rst + '\'' +
                ", cver='" + cver + '\'' +
                ", nc='" + nc + '\'' +
                '}';
    }
}
