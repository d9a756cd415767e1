/*
 * Lists the phone's local media albums for one selection type, then opens FileSelectActivity for
 * the album the user taps. The type arrives as an intent extra, sets the title, and is passed to
 * MediaScanner.getImageBuckets on an AsyncTask, whose result fills a FileAlbumAdapter. The remote
 * directory extra is passed through unchanged to the file selection screen.
 */
package com.welnora.minecloud.ui.activity;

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
import com.welnora.minecloud.ui.adapter.FileAlbumAdapter;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.selectFile.MediaScanner;

import java.util.List;

public class FileAlbumListActivity extends BaseActivity {
    private final String TAG = FileAlbumListActivity.class.getSimpleName();
    public static final String SELECT_TYPE_EXTRA = "SELECT_TYPE";
    public static final String REMOTE_DIR_EXTRA = "REMOTE_DIR";

    private TextView backButton;
    private TextView titleText;
    private ListView albumListView;

    private int selectType;
    private String remoteDir;
    private FileAlbumAdapter albumAdapter;

    /**
     * A raw AsyncTask: it shows a loading dialog, scans albums off the UI thread and hands the
     * list to the adapter on the UI thread.
     */
    class AlbumLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast relies on loadAlbums passing an Integer[] to execute.
            return queryAlbums((Integer[]) params);
        }

        protected List<MediaScanner.ImageBucket> queryAlbums(Integer... params) {
            // Anything other than exactly one type yields null, and a null result leaves the list
            // unchanged.
            if (params != null && params.length == 1) {
                return MediaScanner.getImageBuckets(FileAlbumListActivity.this, params[0], false, false);
            } else {
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.showLoadingDialog("", true);
        }

        @Override
        protected void onPostExecute(Object o) {
            showAlbums((List<MediaScanner.ImageBucket>) o);
        }

        protected void showAlbums(List<MediaScanner.ImageBucket> result) {
            super.onPostExecute(result);
            activity.dismissLoadingDialog();
            XLLog.info(TAG, "onPostExecute result size : " + (result != null ? result.size() : -1));
            if (result != null && albumListView != null) {
                // The adapter is created on the first result; later loads replace its data
                // instead.
                if (albumAdapter == null) {
                    albumAdapter = new FileAlbumAdapter(FileAlbumListActivity.this, result, selectType);
                    albumListView.setAdapter(albumAdapter);
                } else {
                    albumAdapter.setData(result);
                }
            }
        }
    }

    /**
     * The selection type doubles as the request code, so the caller can tell which kind of
     * selection returned a result. The screen slides in from the bottom, and finish slides it out
     * the same way.
     */
    public static void start(Activity activity, int type, String remoteDir) {
        Intent intent = new Intent(activity, FileAlbumListActivity.class);
        intent.putExtra(SELECT_TYPE_EXTRA, type);
        intent.putExtra(REMOTE_DIR_EXTRA, remoteDir);
        activity.startActivityForResult(intent, type);
        activity.overridePendingTransition(R.anim.activity_bottom_in, 0);
    }

    private AlbumLoadTask albumLoadTask;

    /**
     * Cancels any running scan so an older result cannot overwrite a newer one.
     */
    private void cancelAlbumLoad(){
        if (albumLoadTask != null){
            albumLoadTask.cancel(true);
            albumLoadTask = null;
        }
    }
    private void loadAlbums(int selectType) {
        cancelAlbumLoad();
        albumLoadTask = new AlbumLoadTask();
        albumLoadTask.execute(new Integer[]{selectType});
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.activity_bottom_out);
    }

    private void initViews() {
        backButton = (TextView) ButterKnife.findById(activity, R.id.btn_back);
        titleText = (TextView) ButterKnife.findById(activity, R.id.tv_title);
        albumListView = (ListView) ButterKnife.findById(activity, R.id.lv_file_album);

        backButton.setOnClickListener(this);

        // Types 21 and 22 use inline title strings, 23 and 24 use string resources, and any other
        // value uses the "all" title.
        switch (selectType) {
            case 21:
                titleText.setText("相薄");
                break;
            case 22:
                titleText.setText("视频集");
                break;
            case 23:
                titleText.setText(getString(R.string.file_album_title_doc));
                break;
            case 24:
                titleText.setText(getString(R.string.file_album_title_music));
                break;
            default:
                titleText.setText(getString(R.string.file_album_title_all));
                break;
        }

        albumListView.setEmptyView(findViewById(R.id.list_empty_view));
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap beyond the loaded data still opens the selection screen, with a null
                // bucket id. A null adapter throws, which the catch reports as a stack trace.
                try{
                    List buckets = albumAdapter.getData();
                    MediaScanner.ImageBucket imageBucket = null;
                    if (buckets != null && buckets.size() > position){
                        imageBucket = (MediaScanner.ImageBucket) buckets.get(position);
                    }
                    String bucketId = null;
                    if (imageBucket != null){
                        bucketId = imageBucket.getId();
                    }
                    XLLog.info(TAG, "onItemClick position : " + position + " , mType : " + selectType + " , bucketId : " + bucketId);
                    FileSelectActivity.start2(FileAlbumListActivity.this, selectType, bucketId, remoteDir);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Routes back through the same click handler, so both exits get the bottom-out animation from
     * finish.
     */
    @Override
    public void onBackPressed() {
        backButton.performClick();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_album_list);

        // The type must be read before initViews, whose title switch depends on it.
        selectType = getIntent().getExtras().getInt(SELECT_TYPE_EXTRA);
        remoteDir = getIntent().getStringExtra(REMOTE_DIR_EXTRA);
        XLLog.info(TAG, "onCreate mType : " + selectType);
        initViews();
        loadAlbums(selectType);
    }

}
