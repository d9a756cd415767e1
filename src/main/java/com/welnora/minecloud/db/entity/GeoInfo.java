/*
 * Holds one cached GeoInfo row: a location string, the address found for it, and the id that
 * GeoInfoDao fills in after an insert and uses to tell stored rows from new ones.
 */
package com.welnora.minecloud.db.entity;

import com.welnora.minecloud.base.BaseJavaBean;

/**
 * Row of table "GeoInfo": place names of GPS locations, cached from the geocoder.
 */
public final class GeoInfo extends BaseJavaBean {
    private Long id;
    private String location;
    private String address;

    public GeoInfo() {
    }

    public GeoInfo(Long id, String location, String address) {
        this.id = id;
        this.location = location;
        this.address = address;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
