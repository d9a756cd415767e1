/*
 * Shows the user's media albums of one type and opens FileSelectActivity for the album tapped.
 * onCreate reads the type and remote directory from the Intent, or finishes at once if the Intent
 * has no extras; it then calls initView to set the title and click handling, and loadAlbums to
 * start AlbumLoadTask. The task scans buckets through MediaScanner off the main thread, with a
 * loading indicator around it, and puts the result into FileAlbumAdapter when it completes. Opened
 * through start, the screen slides in from the bottom, and it slides out on finish.
 */
package com.welnora.minecloud.ui.upload.selectalbum;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.ui.upload.selectfile.FileSelectActivity;
import com.welnora.minecloud.ui2.adapter.FileAlbumAdapter;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.selectFile.MediaScanner;
import com.welnora.minecloud.util.selectFile.MediaScanner.ImageBucket;

import java.lang.ref.WeakReference;
import java.util.List;

public class FileAlbumListActivity extends BaseActivity {
    public static final String SELECT_TYPE_KEY = "SELECT_TYPE";
    public static final String REMOTE_DIR_KEY = "REMOTE_DIR";

    private final String TAG = FileAlbumListActivity.class.getSimpleName();

    private TextView backButton;
    private TextView titleView;
    private ListView albumListView;
    private FileAlbumAdapter adapter;

    private AlbumLoadTask loadTask;
    private int selectType;//相册，视频，文档，音乐
    /**
     * Not used here except to be handed unchanged to FileSelectActivity.
     */
    private String remoteDir;


    public static void start(Activity activity, int selectType, String remoteDir) {
        Intent intent = new Intent(activity, FileAlbumListActivity.class);
        intent.putExtra(SELECT_TYPE_KEY, selectType);
        intent.putExtra(REMOTE_DIR_KEY, remoteDir);
        // selectType doubles as the request code, so the caller can tell in onActivityResult which
        // type returned.
        activity.startActivityForResult(intent, selectType);
        activity.overridePendingTransition(R.anim.activity_bottom_in, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_album_list);
        if (getIntent()!=null && getIntent().getExtras()!=null){
            // getInt yields 0 when the key is missing.
            selectType = getIntent().getExtras().getInt(SELECT_TYPE_KEY);
            remoteDir = getIntent().getStringExtra(REMOTE_DIR_KEY);
            XLLog.info(TAG, "onCreate mType : " + selectType);

            initView();
            loadAlbums(selectType);
        }else{
            finish();
        }

    }



    private void initView() {
        backButton = (TextView) ButterKnife.findById(activity, R.id.btn_back);
        titleView = (TextView) ButterKnife.findById(activity, R.id.tv_title);
        albumListView = (ListView) ButterKnife.findById(activity, R.id.lv_file_album);

        backButton.setOnClickListener(this);
        // Types 21 to 24 get their own titles; any other value, including 0 from a missing key,
        // falls to the all-files title.
        switch (selectType) {
            case 21:
                titleView.setText(getString(R.string.album));
                break;
            case 22:
                titleView.setText(getString(R.string.video_collection));
                break;
            case 23:
                titleView.setText(getString(R.string.file_album_title_doc));
                break;
            case 24:
                titleView.setText(getString(R.string.file_album_title_music));
                break;
            default:
                titleView.setText(getString(R.string.file_album_title_all));
                break;
        }
        albumListView.setEmptyView(findViewById(R.id.list_empty_view));
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {

                    ImageBucket bucket = null;
                    List<ImageBucket> buckets = adapter.getItems();
                    // A position with no matching bucket still opens FileSelectActivity, passing a
                    // null bucketId.
                    if (buckets != null && buckets.size() > position) {
                        bucket = buckets.get(position);
                    }
                    String bucketId = null;
                    if (bucket != null)
                        bucketId = bucket.getId();
                    XLLog.info(TAG, "onItemClick position : " + position + " , mType : " + selectType + " , bucketId : " + bucketId);
                    FileSelectActivity.start(FileAlbumListActivity.this, selectType, bucketId, remoteDir);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });
    }

    private void loadAlbums(int type) {
        // Cancels any running scan first, so only the newest task can fill the list.
        cancelLoading();
        loadTask = new AlbumLoadTask(this);
        loadTask.execute(type);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    private void cancelLoading() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every close, back included, plays the slide-down exit that matches the slide-in from
        // start.
        overridePendingTransition(0, R.anim.activity_bottom_out);
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the back button's click, which calls finish and so gets the exit
        // animation.
        backButton.performClick();
    }

    /**
     * Static and holding only a weak reference, so a pending scan does not keep a closed activity
     * alive. Each step checks the reference and skips its work once it has been cleared.
     */
    private static final class AlbumLoadTask extends AsyncTask<Integer, Object, List<ImageBucket>> {
        private WeakReference<FileAlbumListActivity> activityRef;

        AlbumLoadTask(FileAlbumListActivity activity) {
            activityRef = new WeakReference<FileAlbumListActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FileAlbumListActivity activity = activityRef.get();
            if (activity != null) {

                // The indicator shown here before the scan starts is dismissed in showBuckets.
                activity.showLoading("", true);
            }
        }

        @Override
        protected List<ImageBucket> doInBackground(Integer... params) {
            return loadBuckets(params);
        }

        protected List<ImageBucket> loadBuckets(Integer... params) {
            FileAlbumListActivity activity = activityRef.get();
            List<ImageBucket> lr = null;
            if (activity != null) {
                // Scans only when exactly one type was passed; otherwise, or if the activity is
                // gone, the result is null.
                if (params != null && params.length == 1) {
                    List<ImageBucket> result = MediaScanner.scanBuckets(activity, params[0], false, false);
                    lr = result;
                }
            }
            return lr;
        }

        @Override
        protected void onPostExecute(List<ImageBucket> result) {
            // AsyncTask calls onCancelled instead of this method for a cancelled task, so a
            // superseded scan never reaches the list.
            showBuckets(result);
        }


        protected void showBuckets(List<ImageBucket> result) {
            super.onPostExecute(result);
            FileAlbumListActivity activity = activityRef.get();
            if (activity != null) {
                activity.dismissLoading();
                XLLog.info(activity.TAG, "onPostExecute result size : " + (result != null ? result.size() : -1));
                // A null result keeps the current list; the first result creates the adapter, and
                // later ones replace its items.
                if (result != null && activity.albumListView != null) {
                    if (activity.adapter == null) {
                        activity.adapter = new FileAlbumAdapter(activity, result, activity.selectType);
                        activity.albumListView.setAdapter(activity.adapter);
                    } else {
                        activity.adapter.setItems(result);
                    }
                }
            }
        }


    }
}
