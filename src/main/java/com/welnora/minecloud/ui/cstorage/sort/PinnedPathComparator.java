/*
 * Sort order that puts items with a lower sortPst first and falls back to the SortComparator rules
 * when sortPst is equal. setItems gives the item whose path equals pinnedPath a sortPst of 0, so
 * it sorts ahead of any item with a positive sortPst.
 */
package com.welnora.minecloud.ui.cstorage.sort;

import com.welnora.minecloud.ui.cstorage.pathselector.AdapterItem;

import java.util.List;

public class PinnedPathComparator extends SortComparator {

    private String pinnedPath;

    public PinnedPathComparator(String pinnedPath) {
        // The no-argument parent constructor selects SORT_BY_TIME for ties.
        super();
        this.pinnedPath = pinnedPath;
    }

    @Override
    public int compareItems(AdapterItem item1, AdapterItem item2) {
        if (item1.sortPst > item2.sortPst){
            return 1;
        } else if (item1.sortPst < item2.sortPst) {
            return -1;
        }
        return super.compareItems(item1, item2);
    }

    @Override
    public void setItems(List<AdapterItem> items) {
        // A null list is ignored, and the previously stored list is kept. Items in a non-null list
        // are modified in place.
        if (items != null) {
            for (AdapterItem item : items) {
                if (item.path.equals(pinnedPath)) {
                    item.sortPst = 0;
                }
            }
            super.setItems(items);
        }
    }

    @Override
    public int compare(AdapterItem lhs, AdapterItem rhs) {
        return compareItems(lhs, rhs);
    }
}
