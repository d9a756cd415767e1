/*
 * Opens the category page from any context. In onCreate it builds the VideoFragment from the
 * category id and name passed as extras and puts it in the layout's content container. Key events
 * and the player-focus query are then forwarded to that fragment.
 */
package com.cyvolio.yueyangvod.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.base.BaseVodActivity;

/**
 * The video page of one category: a VideoFragment (categories, video groups and the small player)
 * filling the screen. Keys go to the fragment first.
 */
public class VideoCategoryActivity extends BaseVodActivity {

	private static final String TARGET_CATEGORY_ID = "target_category_id";
	private static final String TARGET_CATEGORY_NAME = "target_category_name";

	private VideoFragment mVideoFragment;

	public static void startActivity(Context context, String categoryId, String categoryName) {
		Intent intent = new Intent(context, VideoCategoryActivity.class);
		intent.putExtra(TARGET_CATEGORY_ID, categoryId);
		intent.putExtra(TARGET_CATEGORY_NAME, categoryName);
		// On Android, starting an activity from a context that is not an Activity, such as the
		// Application or a service, needs FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vod_player_custom_activity);
		// Missing extras reach the fragment as null.
		mVideoFragment = VideoFragment.newInstance(getIntent().getStringExtra(TARGET_CATEGORY_ID),
				getIntent().getStringExtra(TARGET_CATEGORY_NAME));
		getSupportFragmentManager().beginTransaction().replace(R.id.content, mVideoFragment).commit();
	}

	public boolean isPlayerFocused() {
		// False until onCreate has created the fragment.
		return mVideoFragment != null && mVideoFragment.isPlayerFocused();
	}

	@Override
	public boolean dispatchKeyEventCustom(KeyEvent event) {
		// Only keys the fragment does not consume reach the base activity's handling.
		if (mVideoFragment != null && mVideoFragment.dispatchKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEventCustom(event);
	}
}
