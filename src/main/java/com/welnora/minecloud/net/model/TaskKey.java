/*
 * Gson model of a search-history entry with plain getters and setters. Equality and hashCode use
 * only hash, so entries with the same input collapse in sets and match in list lookups, whatever
 * their path or type.
 */
package com.welnora.minecloud.net.model;

import android.text.TextUtils;

import com.welnora.minecloud.net.BaseResponse;

/**
 * 离线下载 搜索历史项: hash 为输入的链接或关键字, path 为解析得到的名称, type 0 链接 / 1 关键字.
 * Items are equal when their hash is.
 */
public class TaskKey extends BaseResponse {
    private String hash;
    private String path;
    private int type;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals treats two nulls as equal, so two keys with a null hash are equal. That
        // agrees with hashCode returning 0 for a null hash.
        return o instanceof TaskKey && TextUtils.equals(hash, ((TaskKey) o).hash);
    }

    @Override
    public int hashCode() {
        return hash == null ? 0 : hash.hashCode();
    }
}
