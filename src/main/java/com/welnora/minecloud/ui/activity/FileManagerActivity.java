/*
 * Deprecated host screen that embeds one FilesMainFragment and can open it at a given directory
 * and file taken from intent extras. Back presses and activity results go to the fragment first. A
 * new intent to a running instance reuses the same fragment.
 */
package com.welnora.minecloud.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.ui.fragment.FilesMainFragment;

/**
 * 已弃用
 */
@Deprecated
public class FileManagerActivity extends BaseActivity implements FileHostActivity {

    /**
     * Created in onCreate; every later callback here calls it without a null check.
     */
    private FilesMainFragment contentFragment;

    public static void openWithPath(Activity context, String targetDir, String targetFile) {
        launch(context, targetDir, targetFile);
    }

    public static void launchDefault(Context context) {
        // Passes null for both extras, so handleIntent does not open any directory.
        launch(context, null, null);
    }

    private static void launch(Context context, String targetDir, String targetFile) {
        Intent intent = new Intent(context, FileManagerActivity.class);
        intent.putExtra("fileDir", targetDir);
        intent.putExtra("fileName", targetFile);
        context.startActivity(intent);
    }

    private void handleIntent(Intent intent) {
        String targetDir = intent.getStringExtra("fileDir");
        final String targetFile = intent.getStringExtra("fileName");
        // Without a directory the fragment keeps its default view, and a file name on its own is
        // ignored.
        if (!TextUtils.isEmpty(targetDir)) {
            final String dir = targetDir;
            // The runnable is posted with a 300 ms delay. commit() does not run the transaction at
            // once, so calling the fragment right away could reach it before it is attached.
            AppApplication.b().postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentFragment.openDirectory(dir, targetFile);
                }
            }, 300);
        }
    }

    @Override
    public String getPageTitle() {
        return null;
    }

    @Override
    public void setCanGoBack(boolean isCanGoBack) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        contentFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance, and the activity closes only when the fragment does
        // not handle the press.
        if (!contentFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_content);

        contentFragment = FilesMainFragment.newInstance("");
        // The fragment must be set before handleIntent, whose delayed runnable calls it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, contentFragment).commit();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
}
