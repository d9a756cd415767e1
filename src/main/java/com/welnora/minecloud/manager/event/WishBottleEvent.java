/*
 * Records where a wish-bottle push event came from: PUSH_RECEIVED when the message arrives,
 * PUSH_CLICKED when its notification is tapped.
 */
package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;

public class WishBottleEvent extends ApiResponse{
	public static final int PUSH_RECEIVED = 1;
	public static final int PUSH_CLICKED = 2;
	
	private int source;
	
	public WishBottleEvent(int source) {
		this.source = source;
	}
	
	public int getSource() {
		return source;
	}
}
