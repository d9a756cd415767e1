/*
 * Single-screen host for FilesMainFragment that can be launched with an optional directory and
 * file name to jump to. Each intent, at creation or through onNewIntent, is read, and when it
 * carries a directory, navigation is posted to the main handler. Back presses and activity results
 * go to the fragment first.
 */
package com.welnora.minecloud.ui.storage.fmgr.oldpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.ui.main.home.MineFragmentListener;

@Deprecated
public class FileManagerActivity extends BaseActivity implements MineFragmentListener {

    private FilesMainFragment mainFragment;

    /**
     * Both entry points go through launch; this one carries a target directory and file name.
     */
    public static void start(Activity activity,String dirPath,String fileName){
        launch((Context) activity,dirPath,fileName);
    }

    public static void start(Context context){
        launch(context,null,null);
    }

    private static void launch(Context context,String dirPath,String fileName){
        Intent intent = new Intent(context, FileManagerActivity.class);
        // Extras are written even when null; handleIntent skips navigation when fileDir is empty
        // or missing.
        intent.putExtra("fileDir",dirPath);
        intent.putExtra("fileName",fileName);
        context.startActivity(intent);
    }


    @Override
    public void onLoginStateChanged(boolean isOnline) {
        // do nothing.
    }

    @Override
    public String getCurrentTabId() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mainFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets Back first, and the activity closes only when the fragment declines
        // it.
        if (!mainFragment.handleBackPressed()) {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_content);
        // Assigned before handleIntent runs, so the delayed navigation has a fragment to call.
        mainFragment = FilesMainFragment.newInstance("");
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, mainFragment).commit();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        final String dirPath = intent.getStringExtra("fileDir");
        final String fileName = intent.getStringExtra("fileName");
        // 延迟300毫秒后跳转到指定目录
        if (!TextUtils.isEmpty(dirPath)) {
            AppApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainFragment.navigateToDir(dirPath, fileName);
                }
            }, 300);
        }
    }

}
