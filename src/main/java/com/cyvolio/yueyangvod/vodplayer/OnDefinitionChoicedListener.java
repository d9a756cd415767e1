/*
 * Receives the picked definition: 1, 2 or 3 from PopupDefinitionChoiceView.
 */
package com.cyvolio.yueyangvod.vodplayer;

public interface OnDefinitionChoicedListener {
	 void onDefinitionChoiced(int definition);
}
