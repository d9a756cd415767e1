/*
 * Abstract comparator for AdapterItem that also holds an item list, which subclasses can adjust
 * before sorting. The list starts empty, and setItems replaces the reference.
 */
package com.welnora.minecloud.ui.cstorage.sort;

import com.welnora.minecloud.ui.cstorage.pathselector.AdapterItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 用于排序的一个基类
 */

public abstract class BaseItemComparator implements Comparator<AdapterItem> {

    protected List<AdapterItem> items = new ArrayList<>();

    public void setItems(List<AdapterItem> items) {
        this.items = items;
    }
}
