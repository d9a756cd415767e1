/*
 * Wraps one Android View in a public final field set at construction.
 */
package com.welnora.minecloud.manager.event;

import android.view.View;

import com.welnora.minecloud.base.ApiResponse;

public class ViewHolder extends ApiResponse {
    public final View view;

    public ViewHolder(View view) {
        this.view = view;
    }
}
