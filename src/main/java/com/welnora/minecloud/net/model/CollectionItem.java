/*
 * A saved link with a name, an icon and a sort id, plus a comparator that puts larger sort ids
 * first.
 */
package com.welnora.minecloud.net.model;

import com.welnora.minecloud.net.BaseResponse;

import java.util.Comparator;

public class CollectionItem extends BaseResponse {
    public long sortid;
    public String name;
    public String link;
    public String icon;

    public CollectionItem(long sortid, String name, String link, String icon) {
        this.sortid = sortid;
        this.name = name;
        this.link = link;
        this.icon = icon;
    }

    /** Orders items by descending sort id. */
    public static class SortIdComparator implements Comparator<CollectionItem> {
        @Override
        public int compare(CollectionItem lhs, CollectionItem rhs) {
            // Example: sortid 9 against 3 gives -1, so 9 sorts before 3. Equal ids give 0, so a
            // stable sort such as Collections.sort keeps their existing order.
            int result = 0;
            // Explicit comparisons avoid casting a long difference to int, which could overflow.
            if (lhs.sortid > rhs.sortid) {
                result = -1;
            } else if (lhs.sortid < rhs.sortid) {
                result = 1;
            }
            return result;
        }
    }
}
