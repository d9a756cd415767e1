/*
 * Carries a sort direction in a public int, with DESCENDING -1, NEUTRAL 0 and ASCENDING 1 as named
 * values.
 */
package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;

public class OrderCode extends ApiResponse {
    public static final int DESCENDING = -1;
    public static final int NEUTRAL = 0;
    public static final int ASCENDING = 1;
    public int order;

    public OrderCode(int order) {
        this.order = order;
    }
}
