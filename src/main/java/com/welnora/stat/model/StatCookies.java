/*
 * Holds one set of cookie attributes, each kept as a string, as a plain bean of getters and
 * setters with no logic of its own. It extends StatBaseModel, and its field names serve as the
 * keys when Gson maps it to or from JSON.
 */
package com.welnora.stat.model;

import com.google.gson.annotations.SerializedName;

public class StatCookies extends StatBaseModel {

    private String domain;
    private String expires;
    /**
     * Gson uses the key "Max-Age" for this field, since a hyphen cannot appear in a Java field
     * name.
     */
    @SerializedName("Max-Age")
    private String MaxAge;
    private String origin;
    private String path;
    private String sessionid;
    private String userid;

    public String getDomain() {
        return domain;
    }

    public String getExpires() {
        return expires;
    }

    public String getMaxAge() {
        return MaxAge;
    }

    public String getOrigin() {
        return origin;
    }

    public String getPath() {
        return path;
    }

    public String getSessionid() {
        return sessionid;
    }

    public String getUserid() {
        return userid;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public void setMaxAge(String maxAge) {
        MaxAge = maxAge;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
