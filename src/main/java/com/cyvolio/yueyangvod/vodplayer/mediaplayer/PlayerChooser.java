package com.cyvolio.yueyangvod.vodplayer.mediaplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks how to play a path: decide() runs the action of the first alternative whose rule accepts
 * the path.
 */
public class PlayerChooser {

	public interface PlayerAlternative {
		boolean rule(String path);

		void action();
	}

	private final String mPath;
	private final List<PlayerAlternative> mAlternatives = new ArrayList<PlayerAlternative>();

	public PlayerChooser(String path) {
		mPath = path;
	}

	public PlayerChooser addAlternative(PlayerAlternative alternative) {
		mAlternatives.add(alternative);
		return this;
	}

	public void decide() {
		for (PlayerAlternative alternative : mAlternatives) {
			if (alternative.rule(mPath)) {
				alternative.action();
				return;
			}
		}
	}
}
