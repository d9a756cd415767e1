/*
 * Hosts a single RegainFileFragment built from an optional directory path and name taken from the
 * intent, and forwards activity results and back presses to it. While it is alive it listens on
 * the default EventBus and closes itself on an EmptyNotice. Each finish posts a resetCloudStatus
 * message.
 */
package com.welnora.minecloud.ui.cstorage.regain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.manager.event.EmptyNotice;
import com.welnora.minecloud.manager.event.FormattedMessage;

import de.greenrobot.event.EventBus;

public class ShowRegainActivity extends BaseActivity<RegainView, RegainPresenter> implements RegainView {

    private RegainFileFragment fileFragment;

    public static void start(Context context) {
        // Starts with no directory and no name, so the fragment is built with two nulls.
        start(context, null, null);
    }

    public static void start(Context context, String dirPath, String name) {
        Intent intent = new Intent(context, ShowRegainActivity.class);
        intent.putExtra("fileDir", dirPath);
        intent.putExtra("fileName", name);
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        // Posted on every finish, including the one triggered by an EmptyNotice.
        EventBus.getDefault().post(new FormattedMessage("resetCloudStatus"));
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on to the fragment as well, whatever its request code.
        if(fileFragment != null) {
            fileFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void onBackPressed() {
        if (fileFragment != null) {
            // The fragment gets the first chance at the press; false from it means it did not
            // consume the press, so the activity handles it.
            if (!fileFragment.onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_content);
        String path = getIntent().getStringExtra("fileDir");
        String name = getIntent().getStringExtra("fileName");
        fileFragment = RegainFileFragment.newInstance(path, name);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, fileFragment).commit();
        // This registration is undone in onDestroy, so events stop arriving once the activity is
        // destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * By EventBus naming convention this runs on the main thread for any EmptyNotice posted while
     * the activity is registered.
     */
    public void onEventMainThread(EmptyNotice notice) {
        finish();
    }
}
