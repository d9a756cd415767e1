package com.welnora.minecloud.ui.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welnora.minecloud.R;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;
import com.cyvolio.yueyangvod.vodplayer.customplayer.view.CustomVideoPlayerView;
import com.github.chrisbanes.photoview.PhotoView;
import com.welnora.minecloud.ui.storage.album.activity.AlbumsActivity;
import com.welnora.minecloud.ui.storage.album.gallery.GalleryActivity;
import com.welnora.minecloud.ui.storage.doc.DocActivity;
import com.welnora.minecloud.ui.storage.doc.OpenFileActivity;
import com.welnora.minecloud.ui.storage.video.SeriesVideoActivity;
import com.welnora.minecloud.ui.storage.video.VideoMainPageActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.OfficeApp;

/** Jobs on the box's media from the home screen: the album, the gallery, videos, documents and music. */
public class StorageMediaTest extends StorageHost {

    private static final long DAY = 86400_000L;

    /** Photos grouped by day, each group named after the place it was taken. */
    @Test
    public void photosByDayWithPlaceNames() throws Exception {
        long now = System.currentTimeMillis();
        photo("/mnt/sda1/DCIM/louvre.jpg", 40, 30, now - 2 * DAY);
        photo("/mnt/sda1/DCIM/seine.jpg", 40, 30, now - 2 * DAY - 60_000L);
        photo("/mnt/sda1/DCIM/garden.jpg", 40, 30, now - 5 * DAY);
        box.setPlace("/mnt/sda1/DCIM/louvre.jpg", 48.8606, 2.3376);
        box.setPlace("/mnt/sda1/DCIM/seine.jpg", 48.8610, 2.3380);
        cloud.media().addPlace(48.8606, 2.3376, "Paris, France");
        home();
        tap("Photos");
        top(AlbumsActivity.class);
        see("Paris, France");
        see("3 photos");

        tap("Paris, France");
        waitFor(() -> screen() != null && "Paris, France".equals(
                this.<android.widget.TextView>find(R.id.title_text_view).getText().toString()));
        see("2 photos");
    }

    /** The gallery from the album: swipe to the next photo, zoom in, and fetch the original picture. */
    @Test
    public void galleryWithZoomAndTheOriginal() throws Exception {
        long now = System.currentTimeMillis();
        photo("/mnt/sda1/DCIM/first.jpg", 400, 300, now - DAY);
        File second = photo("/mnt/sda1/DCIM/second.jpg", 300, 400, now - DAY - 60_000L);
        home();
        tap("Photos");
        top(AlbumsActivity.class);
        see("2 photos");
        waitFor(() -> this.<android.widget.ImageView>find(R.id.albums_time_thumbnail_1_image_view).getDrawable() != null);
        tap(find(R.id.albums_time_cell_1_layout));
        GalleryActivity gallery = top(GalleryActivity.class);
        ViewPager pages = gallery.findViewById(R.id.gallery_view_pager);
        pages.setCurrentItem(1);
        idle(500);
        View page = pageView(pages);
        PhotoView photo = page.findViewById(R.id.item_gallery_image_view);
        waitFor(() -> photo.getDrawable() != null && !page.findViewById(R.id.item_gallery_progress_bar).isShown());
        doubleTap(photo);
        assertTrue(photo.getScale() > 1f);

        tap(R.id.gallery_view_original_image_bar);
        File original = new File(GalleryActivity.originalImageDir, "second.jpg");
        waitFor(original::isFile);
        assertTrue(Arrays.equals(Files.readAllBytes(second.toPath()), Files.readAllBytes(original.toPath())));
    }

    /** A photo ticked, then its whole day, then the photo unticked again: deleting spares that photo. */
    @Test
    public void deleteSparesAPhotoUntickedAfterItsDay() throws Exception {
        long now = System.currentTimeMillis();
        File first = photo("/mnt/sda1/DCIM/first.jpg", 40, 30, now - DAY);
        File second = photo("/mnt/sda1/DCIM/second.jpg", 40, 30, now - DAY - 60_000L);
        home();
        tap("Photos");
        top(AlbumsActivity.class);
        see("2 photos");
        tap(R.id.edit_image_view);
        tap(find(R.id.albums_time_cell_1_layout));
        tap(((View) find(R.id.albums_time_cell_1_layout).getParent().getParent()).findViewById(R.id.albums_header_layout));
        tap(find(R.id.albums_time_cell_1_layout));
        tap(R.id.root_layout);
        tap(R.id.btn_delete);
        tap(R.id.btn_confirm);
        waitFor(() -> !second.exists());
        assertTrue(first.exists());
    }

    private static View pageView(ViewPager pages) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            if (page.getLeft() - pages.getScrollX() == 0) {
                return page;
            }
        }
        throw new AssertionError("no page shown");
    }

    /** The file names a page lists, top down. */
    private static java.util.List<String> names(View page) {
        java.util.List<String> out = new java.util.ArrayList<>();
        android.widget.ListView list = page.findViewById(R.id.list_view_doc);
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.tv_file_name)).getText().toString());
        }
        return out;
    }

    private void doubleTap(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        for (long at : new long[]{t, t + 100}) {
            v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle(0);
    }

    /** The video home lists the box's videos with their length; a series plays, and the next visit resumes where it stopped. */
    @Test
    public void videosPlayAndResume() throws Exception {
        box.putVideo("/mnt/sda1/Movies/Big Trip.mp4", 20000);
        home();
        tap("Videos");
        top(VideoMainPageActivity.class);
        see("Big Trip");
        see("20 s");
        // the category entries show their icon and label whole
        assertTrue(readable(findText("Camera videos")));
        tap("Big Trip");
        top(SeriesVideoActivity.class);
        see("Not watched");
        tap("Big Trip.mp4");
        top(CustomVideoPlayerActivity.class);
        idle(8000);
        back();
        top(SeriesVideoActivity.class);
        see("Watched 26%");
        back();
        top(VideoMainPageActivity.class);
        tap("Continue Big Trip (25% watched)");
        int from = top(CustomVideoPlayerActivity.class).getIntent().getIntExtra("video_position_key", 0);
        assertTrue("resumes at " + from, from >= 5000 && from <= 5500);
    }

    /**
     * A box video's subtitles, found online by the video's cid and length from the player's
     * settings; the chosen one is downloaded and shown.
     */
    @Test
    public void videoSubtitlesFoundOnline() throws Exception {
        File video = box.putVideo("/mnt/sda1/Movies/Harbour Walk.mp4", 20000);
        String cid = standin.BoxServer.sha1(video);
        cloud.media().addSubtitle(cid, "walk.en.srt", "srt", "1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes("UTF-8"), "en");
        home();
        tap("Videos");
        top(VideoMainPageActivity.class);
        tap("Harbour Walk");
        top(SeriesVideoActivity.class);
        tap("Harbour Walk.mp4");
        CustomVideoPlayerActivity player = top(CustomVideoPlayerActivity.class);
        CustomVideoPlayerView view = player.findViewById(com.cyvolio.yueyangvod.R.id.vod_player_layout);
        waitFor(() -> !view.isFirstLoadingShowing());

        // the settings' subtitle tab lists what the subtitle service found for the video
        tap(player.findViewById(com.cyvolio.yueyangvod.R.id.vod_player_setting_btn));
        ListView subtitles = player.findViewById(com.cyvolio.yueyangvod.R.id.lv_vod_video_subtitle);
        waitFor(() -> subtitles.getAdapter() != null && subtitles.getAdapter().getCount() == 1);
        assertEquals(cid, cloud.requests("/oracle/subtitle").get(0).param("cid"));
        assertEquals("20000", cloud.requests("/oracle/subtitle").get(0).param("duration"));
        assertEquals("walk.en", subtitles.getAdapter().getItem(0));

        // subtitles on, the found one chosen: the phone downloads it and the player shows it.
        // The system's download service numbers downloads from 1 and, for an app built for API 23
        // (legacy shared storage), takes any folder; Robolectric's numbers from 0 and takes only
        // standard folders: an earlier download and the app's folder among them stand in for that.
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        downloads.enqueue(new DownloadManager.Request(Uri.parse(cloud.baseUrl() + "/earlier")));
        String[] standardDirs = ReflectionHelpers.getStaticField(Environment.class, "STANDARD_DIRECTORIES");
        standardDirs[standardDirs.length - 1] = "/onething/minecloud/cache/subtitle";
        tap(player.findViewById(com.cyvolio.yueyangvod.R.id.video_player_setting_subtitle_switch));
        shadowOf(subtitles).performItemClick(0);
        DownloadManager.Request request = shadowOf(downloads).getRequest(1);
        File file = new File(Environment.getExternalStorageDirectory(), shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        try (java.io.InputStream in = new java.net.URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath());
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        idle(0);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "onething/minecloud/cache/subtitle/walk.en.srt").isFile());
        shadowOf(subtitles).populateItems();
        assertTrue(((CheckBox) subtitles.getChildAt(0).findViewById(com.cyvolio.yueyangvod.R.id.cb_video_setting_item)).isChecked());
    }

    /**
     * The document list sorts by time or name; a document opens in the office app, and what the
     * user saves there goes back to the box. The music list lists the box's music.
     */
    @Test
    public void documentsInTheOfficeAppAndMusic() throws Exception {
        long now = System.currentTimeMillis();
        put("/mnt/sda1/docs/b-report.docx", "draft".getBytes(), now - 3 * DAY);
        put("/mnt/sda1/docs/a-plan.txt", "plan".getBytes(), now - DAY);
        put("/mnt/sda1/docs/c-budget.xlsx", "1,2,3".getBytes(), now - 2 * DAY);
        put("/mnt/sda1/music/tune.mp3", "tune".getBytes(), now - DAY);
        home();
        OfficeApp office = installOffice();
        tap("Documents");
        top(DocActivity.class);
        ViewPager pages = top(DocActivity.class).findViewById(R.id.doc_view_pager);
        waitFor(() -> names(pageView(pages)).size() == 3);
        // the count is a footer under the last row, not on it
        View lastIcon = inRow("b-report.docx", R.id.iv_file_icon);
        int[] footer = new int[2], icon = new int[2];
        findText("3 files").getLocationOnScreen(footer);
        lastIcon.getLocationOnScreen(icon);
        assertTrue(footer[1] >= icon[1] + lastIcon.getHeight());
        assertEquals(Arrays.asList("a-plan.txt", "c-budget.xlsx", "b-report.docx"), names(pageView(pages)));
        tap(R.id.search_image_view);
        tap(R.id.tv_sort_by_name);
        assertEquals(Arrays.asList("a-plan.txt", "b-report.docx", "c-budget.xlsx"), names(pageView(pages)));

        tap("b-report.docx");
        top(OpenFileActivity.class);
        tap("Open in the office app");
        waitFor(() -> !handedOver.isEmpty());
        awayAndBack(() -> {
            office.open(handedOver.get(handedOver.size() - 1));
            try {
                office.save(RuntimeEnvironment.getApplication(), "final report".getBytes());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        toast("Saved");
        assertEquals("final report", new String(Files.readAllBytes(box.file("/mnt/sda1/docs/b-report.docx").toPath())));

        back();
        back();
        top(com.welnora.minecloud.ui.main.home.MainActivity.class);
        tap("Music");
        top(DocActivity.class);
        see("tune.mp3");
        assertTrue(findText("a-plan.txt") == null);
    }
}
