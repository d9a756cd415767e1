/*
 * Bean base class that carries an arbitrary tag object and renders itself, tag included, as JSON
 * through Gson.
 */
package com.welnora.minecloud.base;

import com.google.gson.Gson;

public abstract class BaseJavaBean extends BaseEntity {

    private Object objectTag;

    public Object getObjectTag() {
        return objectTag;
    }

    public void setObjectTag(Object objectTag) {
        this.objectTag = objectTag;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
