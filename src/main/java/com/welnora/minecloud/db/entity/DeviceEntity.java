/*
 * Holds one row of the DeviceEntity table as four nullable fields. DeviceEntityDao fills it either
 * through the four-argument constructor or through the setters, and reads it back through the
 * getters when it binds an insert or update.
 */
package com.welnora.minecloud.db.entity;

import com.welnora.minecloud.base.BaseJavaBean;

/**
 * Row of table "DeviceEntity": boxes known to this phone.
 */
public final class DeviceEntity extends BaseJavaBean {
    /**
     * Null until the row is inserted, when DeviceEntityDao writes the SQLite row id here; while it
     * is null, hasKey reports the entity as not yet stored.
     */
    private Long id;
    private String deviceId;
    private String userId;
    private String deviceName;

    public DeviceEntity() {
    }

    public DeviceEntity(Long id, String deviceId, String userId, String deviceName) {
        this.id = id;
        this.deviceId = deviceId;
        this.userId = userId;
        this.deviceName = deviceName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
