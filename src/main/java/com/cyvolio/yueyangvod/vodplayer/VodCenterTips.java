package com.cyvolio.yueyangvod.vodplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A tip text over the player (center tips, left-corner subtitles).
 */
public class VodCenterTips extends TextView {

	public VodCenterTips(Context context) {
		super(context);
	}

	public VodCenterTips(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSpannableText(CharSequence spanText) {
		setText(spanText);
	}
}
