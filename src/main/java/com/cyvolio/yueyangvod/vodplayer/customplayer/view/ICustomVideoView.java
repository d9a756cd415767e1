/*
 * Declares one callback, addExtraVideoInfo, with no arguments and no result.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.view;

public interface ICustomVideoView {
	void addExtraVideoInfo();
}
