/*
 * Extends ApiResponse without adding state; callers distinguish it by class alone.
 */
package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;

public class EmptyState extends ApiResponse {
}
