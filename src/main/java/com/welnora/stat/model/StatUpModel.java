/*
 * Carries one report: the action and its status, the device, model, system, app version and
 * network it came from, a time and a UUID, the cookies as a nested StatCookies, and the GET and
 * POST parameters as string maps. It extends StatBaseModel and is a plain bean with no logic, so
 * every field stays null until its setter is called.
 */
package com.welnora.stat.model;

import java.util.Map;

/**
 * 上报用的模型
 */
public class StatUpModel extends StatBaseModel {

    private String action;
    private StatCookies cookies;
    private String device_id;
    private Map<String, String> gets;
    private String model;
    private String net;
    private Map<String, String> posts;
    private String status;
    private String sys;
    private String sys_ver;
    private String tm;
    private String uuid;
    private String ver;

    public String getAction() {
        return action;
    }

    public StatCookies getCookies() {
        return cookies;
    }

    public String getDevice_id() {
        return device_id;
    }

    public Map<String, String> getGets() {
        return gets;
    }

    public String getModel() {
        return model;
    }

    public String getNet() {
        return net;
    }

    public Map<String, String> getPosts() {
        return posts;
    }

    public String getStatus() {
        return status;
    }

    public String getSys() {
        return sys;
    }

    public String getSys_ver() {
        return sys_ver;
    }

    public String getTm() {
        return tm;
    }

    public String getUuid() {
        return uuid;
    }

    public String getVer() {
        return ver;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Keeps a reference to the given StatCookies object, so edits made to that object afterwards
     * are seen here.
     */
    public void setCookies(StatCookies cookies) {
        this.cookies = cookies;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes to that map show up in this
     * model. setPosts behaves the same way.
     */
    public void setGets(Map<String, String> gets) {
        this.gets = gets;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNet(String net) {
        this.net = net;
    }

    public void setPosts(Map<String, String> posts) {
        this.posts = posts;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSys(String sys) {
        this.sys = sys;
    }

    public void setSys_ver(String sys_ver) {
        this.sys_ver = sys_ver;
    }

    public void setTm(String tm) {
        this.tm = tm;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }
}
