/*
 * Hosts a single VideosFragment, titled from a string resource and placed in the R.id.content
 * container when the activity is created. Back presses go to that fragment first. launch starts
 * the activity from any context and adds a new-task flag when the context is not an Activity.
 */
package com.welnora.minecloud.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.ui.fragment.VideosFragment;

public class VideoMainPageActivity extends BaseActivity {

    private VideosFragment videosFragment;
    private FragmentManager fragmentManager;

    public static void launch(Context context) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setClass(context, VideoMainPageActivity.class);
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-Activity context such as an application or service context.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {                                   //重写文件返回的逻辑
        // The default back behaviour runs only when the fragment exists and reports that it did
        // not consume the press. While videosFragment is still null, a back press does nothing.
        if (videosFragment != null && !videosFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    private final static String TAG = VideoMainPageActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_main_page);

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        videosFragment = VideosFragment.newInstance(getResources().getString(R.string.video_main_page_title));
        // replace clears whatever fragment already sits in the container, so only this new
        // instance is shown.
        transaction.replace(R.id.content, videosFragment);
        transaction.commit();

    }

}
