/*
 * Hosts one VideosFragment, titled from a string resource, and lets it handle back presses first.
 */
package com.welnora.minecloud.ui.storage.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;

public class VideoMainPageActivity extends BaseActivity {

    private static final String TAG = VideoMainPageActivity.class.getName();

    private FragmentManager fragmentManager;
    private VideosFragment videosFragment;

    /**
     * A null context is ignored. NEW_TASK is added when the context is not an Activity, since
     * Android requires it for starting an activity from such a context.
     */
    public static void start(Context context) {
        if (null != context) {
            Intent intent = new Intent();
            intent.setClass(context, VideoMainPageActivity.class);
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // A true result means the fragment consumed the press. super is called only when the
        // fragment reports it did not.
        if (videosFragment != null) {
            boolean eliminated = videosFragment.onBackPressed();
            if (!eliminated) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_main_page);
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        videosFragment = VideosFragment.newInstance(getResources().getString(R.string.video_main_page_title));
        // Puts the fragment into the content container of the layout.
        ft.replace(R.id.content, videosFragment);
        ft.commit();
    }
}
