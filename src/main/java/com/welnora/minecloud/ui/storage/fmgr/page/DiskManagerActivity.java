/*
 * Activity shell that shows a DiskManagerFragment in fl_content, built from optional fileDir and
 * fileName extras. Results delivered to the activity are passed on to the fragment. Back presses
 * go to the fragment first, and the activity only handles them itself when the fragment does not
 * consume them.
 */
package com.welnora.minecloud.ui.storage.fmgr.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;

public class DiskManagerActivity extends BaseActivity {
    private DiskManagerFragment diskFragment;

    /**
     * Starts without a folder: both extras are null, and they reach
     * DiskManagerFragment.newInstance as null.
     */
    public static void start(Context context) {
        start(context, null, null);
    }

    public static void startWithFileInfo(Context context, String fileDir, String fileName) {
        start(context, fileDir, fileName);
    }

    public static void start(Context context, String fileDir, String fileName) {
        Intent intent = new Intent(context, DiskManagerActivity.class);
        intent.putExtra("fileDir", fileDir);
        intent.putExtra("fileName", fileName);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(diskFragment!=null) {
            diskFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if(diskFragment==null || !diskFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_content);
        // After recreation, the fragment restored by the fragment manager is reused, so no second
        // copy is added; a new one is created only when none was found.
        if (savedInstanceState != null) {
            diskFragment = (DiskManagerFragment) getSupportFragmentManager().findFragmentById(R.id.fl_content);
        }
        if (diskFragment == null) {
            diskFragment = DiskManagerFragment.newInstance(getIntent().getStringExtra("fileDir"), getIntent().getStringExtra("fileName"));
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, diskFragment).commit();
        }
    }
}
