package com.welnora.minecloud.ui.cadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.ui.cadd.collect.CloudAddCollectionActivity;
import com.welnora.minecloud.ui.cadd.engine.CloudAddSearchEngineActivity;
import com.welnora.minecloud.ui.cadd.input.CloudAddInputActivity;
import com.welnora.minecloud.ui.cadd.list.CloudAddListActivity;
import com.welnora.minecloud.ui.cadd.list.CloudAddTaskAdapter;
import com.welnora.minecloud.ui.cadd.main.CloudAddActivity;
import com.welnora.minecloud.ui.cadd.search.CloudAddSearchActivity;
import com.welnora.minecloud.ui.cadd.setting.CloudAddSettingActivity;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.main.qrcode.QRCodeScannerActivity;
import com.welnora.minecloud.ui.storage.album.gallery.GalleryActivity;
import com.welnora.minecloud.ui2.customview.SlideSwitch;
import com.welnora.minecloud.ui2.dialog.CloudCollectionDialog;
import com.welnora.minecloud.ui2.dialog.ProcessDialog;
import com.welnora.minecloud.ui2.dialog.VideoInfoDialog;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Remote download (ui/cadd): the box downloads what the user hands it, through the cloud's
 * remote-download service; every job starts on the main screen.
 */
public class RemoteDownloadTest extends AppHost {

    /** A link pasted on the input page: resolved, shown, added; the box fetches it into its download folder. */
    @Test
    public void pastedLinkIsDownloadedIntoTheBox() throws Exception {
        byte[] movie = new byte[300000];
        Arrays.fill(movie, (byte) 7);
        cloud.putFile("/files/holiday.mkv", movie);
        CloudAddActivity home = openCloudAdd();

        CloudAddInputActivity input = openInput(home);
        type(input, cloud.baseUrl() + "/files/holiday.mkv");
        answerAssistWord(false);
        VideoInfoDialog info = waitForDialog(VideoInfoDialog.class);
        assertTrue(texts(input).contains("holiday.mkv"));
        info.findViewById(R.id.btn_download).performClick();

        waitFor(() -> remote().tasks().size() == 1 && Integer.valueOf(11).equals(remote().tasks().get(0).get("state")));
        File got = new File(box.root(), "mnt/sda1/onecloud/tddownload/holiday.mkv");
        assertTrue(Arrays.equals(movie, Files.readAllBytes(got.toPath())));

        // the same link again: the box has it already
        waitFor(() -> !info.isShowing());
        type(input, cloud.baseUrl() + "/files/holiday.mkv");
        waitForDialog(VideoInfoDialog.class).findViewById(R.id.btn_download).performClick();
        waitFor(() -> input.getString(R.string.add_in_cloud_list_already).equals(toast()));
        assertEquals(1, remote().tasks().size());
    }

    /** A magnet link: shown as a BT file, added as a BT task into the box's download folder. */
    @Test
    public void magnetLinkBecomesABtTask() {
        String hash = "0123456789abcdef0123456789abcdef01234567";
        CloudAddInputActivity input = openInput(openCloudAdd());
        type(input, "magnet:?xt=urn:btih:" + hash + "&dn=Series.S01");
        answerAssistWord(false);
        VideoInfoDialog info = waitForDialog(VideoInfoDialog.class);
        assertTrue(texts(input).contains("Series.S01"));
        info.findViewById(R.id.btn_download).performClick();

        waitFor(() -> remote().tasks().size() == 1);
        Map<String, Object> task = remote().tasks().get(0);
        assertEquals("magnet:?xt=urn:btih:" + hash, task.get("url"));
        assertEquals("/mnt/sda1/onecloud/tddownload", task.get("path"));
        waitFor(() -> !info.isShowing());
    }

    /**
     * A scanned QR code: a link in it is resolved and added; text that is no link is searched for
     * on the web page of the chosen engine.
     */
    @Test
    public void scannedCodeIsAddedOrSearched() throws Exception {
        byte[] song = new byte[2048];
        cloud.putFile("/files/song.mp3", song);
        CloudAddActivity home = openCloudAdd();

        scan(home, cloud.baseUrl() + "/files/song.mp3");
        VideoInfoDialog info = waitForDialog(VideoInfoDialog.class);
        info.findViewById(R.id.btn_download).performClick();
        waitFor(() -> remote().tasks().size() == 1 && Integer.valueOf(11).equals(remote().tasks().get(0).get("state")));
        assertTrue(new File(box.root(), "mnt/sda1/onecloud/tddownload/song.mp3").isFile());

        scan(home, "old films");
        CloudAddSearchActivity search = waitForScreen(CloudAddSearchActivity.class);
        String page = shadowOf(search.<WebView>findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(AppConfig.getInstance().getSearchUrl("old films "), page);
        search.finish();
        assertEquals(1, remote().tasks().size());
    }

    /**
     * A suggested word searches the web with the assist word the user keeps; the input page keeps
     * the words searched (newest first), searches one again when tapped, deletes one, clears them.
     */
    @Test
    public void inputPageKeepsHistoryAndSuggestsWords() {
        CloudAddActivity home = openCloudAdd();
        TextView word = (TextView) home.<ViewGroup>findViewById(R.id.flex_layout_search).getChildAt(0);
        word.performClick();
        Dialog assist = ShadowDialog.getLatestDialog();
        assist.<EditText>findViewById(R.id.edit_input).setText("1080p");
        answerAssistWord(true);
        assertEquals(AppConfig.getInstance().getSearchUrl(word.getText() + " 1080p"), searched(home));

        CloudAddInputActivity input = openInput(home);
        assertEquals(View.GONE, input.findViewById(R.id.clear_history).getVisibility());
        type(input, "cats");
        assertEquals(AppConfig.getInstance().getSearchUrl("cats 1080p"), searched(input));
        type(input, "dogs");
        searched(input);
        assertEquals(Arrays.asList("dogs", "cats"), history(input));

        row(input, "cats").performClick();
        assertEquals(AppConfig.getInstance().getSearchUrl("cats 1080p"), searched(input));
        assertEquals(Arrays.asList("cats", "dogs"), history(input));
        row(input, "dogs").findViewById(R.id.delete).performClick();
        idle(100);
        assertEquals(Arrays.asList("cats"), history(input));

        input.finish();
        input = openInput(waitForScreen(CloudAddActivity.class));
        assertEquals(Arrays.asList("cats"), history(input));
        input.findViewById(R.id.clear_history).performClick();
        idle(100);
        assertEquals(Arrays.asList(), history(input));
        assertEquals(View.GONE, input.findViewById(R.id.clear_history).getVisibility());
    }

    /** Words with an ampersand in them are searched for whole on the chosen engine's page. */
    @Test
    public void wordsWithAnAmpersandAreSearchedWhole() {
        CloudAddInputActivity input = openInput(openCloudAdd());
        type(input, "Tom & Jerry");
        answerAssistWord(false);
        Uri page = Uri.parse(searched(input));
        assertEquals("Tom & Jerry", page.getQueryParameter(page.getQueryParameter("q") != null ? "q" : "word"));
    }

    /**
     * The search page: a download link tapped on the page is added; the page is kept as a
     * favourite under the title the user gives it, and dropped again.
     */
    @Test
    public void searchPageAddsLinksAndKeepsFavourites() {
        CloudAddInputActivity input = openInput(openCloudAdd());
        type(input, "old films");
        answerAssistWord(false);
        CloudAddSearchActivity search = waitForScreen(CloudAddSearchActivity.class);
        WebView web = search.findViewById(R.id.web_view);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        String page = web.getUrl();

        // the page's link to a magnet: the web view hands it to the page's client
        String magnet = "magnet:?xt=urn:btih:89abcdef0123456789abcdef0123456789abcdef&dn=Old.Film";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, magnet));
        VideoInfoDialog info = waitForDialog(VideoInfoDialog.class);
        info.findViewById(R.id.btn_download).performClick();
        waitFor(() -> remote().tasks().size() == 1);
        assertEquals("Old.Film", remote().tasks().get(0).get("name"));

        View collect = search.findViewById(R.id.edit_image_view);
        collect.performClick();
        Dialog keep = waitForDialog(CloudCollectionDialog.class);
        assertEquals(page, keep.<EditText>findViewById(R.id.edit_web_address).getText().toString());
        keep.<EditText>findViewById(R.id.edit_input).setText("Film finder");
        keep.findViewById(R.id.text_collection).performClick();
        waitFor(collect::isSelected);
        assertEquals(1, remote().favourites().size());
        assertEquals("Film finder", remote().favourites().get(0).get("name"));
        assertEquals(page, remote().favourites().get(0).get("link"));

        collect.performClick();
        waitFor(() -> !collect.isSelected());
        assertEquals(0, remote().favourites().size());
    }

    /**
     * Favourites opened from the home page: the user drops one, keeps it again, then drops
     * another; the page kept again still shows as kept.
     */
    @Test
    public void searchPageDropsOnlyTheFavouriteShown() throws Exception {
        String films = "http://127.0.0.1/films", music = "http://127.0.0.1/music";
        callRemote("/favor/add", "{\"sortid\":20,\"name\":\"Films\",\"link\":\"" + films + "\",\"icon\":\"\"}");
        callRemote("/favor/add", "{\"sortid\":10,\"name\":\"Music\",\"link\":\"" + music + "\",\"icon\":\"\"}");
        CloudAddActivity home = openCloudAdd();
        RecyclerView kept = home.findViewById(R.id.collection_recycler_view);
        waitFor(() -> kept.getChildCount() == 2);
        kept.getChildAt(0).performClick();
        CloudAddSearchActivity search = waitForScreen(CloudAddSearchActivity.class);
        WebView web = search.findViewById(R.id.web_view);
        assertEquals(films, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(films);
        idle(100);
        View collect = search.findViewById(R.id.edit_image_view);
        assertTrue(collect.isSelected());

        collect.performClick();
        waitFor(() -> !collect.isSelected() && remote().favourites().size() == 1);
        collect.performClick();
        Dialog keep = waitForDialog(CloudCollectionDialog.class);
        keep.<EditText>findViewById(R.id.edit_input).setText("Films");
        keep.findViewById(R.id.text_collection).performClick();
        waitFor(() -> collect.isSelected() && remote().favourites().size() == 2);

        web.loadUrl(music);
        idle(100);
        assertTrue(collect.isSelected());
        collect.performClick();
        waitFor(() -> !collect.isSelected() && remote().favourites().size() == 1);
        assertEquals(films, remote().favourites().get(0).get("link"));

        web.loadUrl(films);
        idle(100);
        assertTrue(collect.isSelected());
    }

    /** All favourites: the user drags one to the top and deletes another; the cloud keeps the new list. */
    @Test
    public void favouritesAreReorderedAndDeleted() throws Exception {
        List<String> names = Arrays.asList("Films", "Music", "News");
        for (int i = 0; i < 3; i++) {
            callRemote("/favor/add", "{\"sortid\":" + (30 - i * 10) + ",\"name\":\"" + names.get(i)
                    + "\",\"link\":\"http://127.0.0.1/" + i + "\",\"icon\":\"\"}");
        }
        CloudAddActivity home = openCloudAdd();
        waitFor(() -> home.findViewById(R.id.collection_view).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.title_collection_all).performClick();
        CloudAddCollectionActivity all = waitForScreen(CloudAddCollectionActivity.class);
        DragSortListView list = all.findViewById(R.id.list_collect);
        idle(100);
        assertEquals(names, rowNames(list));

        all.findViewById(R.id.edit_image_view).performClick();
        idle(100);
        dragRow(list, 2, 0);
        List<String> moved = new ArrayList<>(Arrays.asList(names.get(2), names.get(0), names.get(1)));
        assertEquals(moved, rowNames(list));
        list.getChildAt(1).findViewById(R.id.btn_delete).performClick();
        idle(100);
        moved.remove(1);
        assertEquals(moved, rowNames(list));
        all.findViewById(R.id.cancel_text_view).performClick();

        waitFor(() -> remote().favourites().size() == 2 && cloud.requests("/favor/updatelist").size() == 1);
        List<String> kept = new ArrayList<>();
        for (Map<String, Object> f : remote().favourites()) {
            kept.add((String) f.get("name"));
        }
        assertEquals(moved, kept);
    }

    /**
     * The remote task list (from "me"): downloading and finished tasks; a waiting task is paused
     * and started again; a finished file opens; a task is deleted with its file; edit mode selects
     * all and none, and keeps its rows still when the app comes back from the background.
     */
    @Test
    public void taskListStartsPausesOpensAndDeletes() throws Exception {
        byte[] picture = new byte[4096];
        cloud.putFile("/files/beach.jpg", picture);
        callRemote("/createTask", "{\"path\":\"/mnt/sda1/onecloud/tddownload\",\"tasks\":[{\"url\":\""
                + cloud.baseUrl() + "/files/beach.jpg\",\"name\":\"beach.jpg\"}]}");
        callRemote("/createBtTask", "{\"infohash\":\"00112233445566778899aabbccddeeff00112233\",\"name\":\"Concert\","
                + "\"path\":\"/mnt/sda1/onecloud/tddownload\",\"btSub\":[]}");
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        callRemote("/createTask", "{\"path\":\"/mnt/sda1/onecloud/tddownload\",\"tasks\":[{\"url\":\""
                + cloud.baseUrl() + "/files/gone.zip\",\"name\":\"gone.zip\"}]}");
        waitFor(() -> Integer.valueOf(11).equals(remote().tasks().get(0).get("state")));
        File beach = new File(box.root(), "mnt/sda1/onecloud/tddownload/beach.jpg");
        assertTrue(beach.isFile());
        waitFor(UrlConstantsDevice::isAnyConnected);
        main.findViewById(R.id.rb_tab_2).performClick();
        idle(100);
        main.findViewById(R.id.rl_mine_remote_download).performClick();
        CloudAddListActivity list = waitForScreen(CloudAddListActivity.class);
        waitFor(() -> texts(list).contains("beach.jpg") && texts(list).contains("Concert"));

        CloudAddTaskAdapter tasks = (CloudAddTaskAdapter) list.<ListView>findViewById(R.id.list_view).getAdapter();
        taskRow(list, "Concert").findViewById(R.id.layout_status).performClick();
        waitFor(() -> Integer.valueOf(9).equals(remote().tasks().get(1).get("state")));
        waitFor(() -> tasks.getDownloadingTasks().get(0).state == 9);
        taskRow(list, "Concert").findViewById(R.id.layout_status).performClick();
        waitFor(() -> Integer.valueOf(8).equals(remote().tasks().get(1).get("state")));

        // a failed task is started again by a tap
        waitFor(() -> tasks.getDownloadingTasks().stream().anyMatch(k -> "gone.zip".equals(k.name) && k.state == 12));
        idle(100);
        click(list, "gone.zip");
        waitFor(() -> cloud.requests("/start").size() == 2);
        assertTrue(cloud.requests("/start").get(1).param("tasks").startsWith(remote().tasks().get(2).get("id") + "_"));

        click(list, "beach.jpg");
        waitForScreen(GalleryActivity.class).finish();
        waitFor(() -> screen() == list);

        taskRow(list, "beach.jpg").findViewById(R.id.ibtn_more).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_task).performClick();
        idle(100);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.<CheckBox>findViewById(R.id.dlg_delete_file).isChecked());
        confirm.findViewById(R.id.dlg_right_btn).performClick();
        waitFor(() -> remote().tasks().size() == 2 && !texts(list).contains("beach.jpg"));
        assertFalse(beach.exists());

        // edit mode: select all and unselect all show how many of the tasks are selected
        list.findViewById(R.id.edit_image_view).performClick();
        idle(100);
        list.findViewById(R.id.select_all_text_view).performClick();
        TextView count = list.findViewById(R.id.sub_title_text_view);
        assertEquals(list.getString(R.string.cloud_upload_with_count, 2, 2), count.getText().toString());
        list.findViewById(R.id.unselect_all_text_view).performClick();
        assertEquals(list.getString(R.string.cloud_upload_with_count, 0, 2), count.getText().toString());

        // the app sent to the background and brought back, still in edit mode: the rows are not
        // refreshed under the selection
        awayAndBack(() -> { });
        int polls = cloud.requests("/list").size();
        long later = System.currentTimeMillis() + 5000;
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(polls, cloud.requests("/list").size());
    }

    /**
     * Settings (from the task list): a speed limit set on the slider reaches the box's service on
     * leaving and is shown again next time; the search engine chosen is kept.
     */
    @Test
    public void settingsSaveSpeedLimitAndSearchEngine() {
        CloudAddSettingActivity settings = openSettings(true);
        SlideSwitch limit = settings.findViewById(R.id.speed_limit_switch);
        assertFalse(limit.isChecked());
        limit.performClick();
        idle(100);
        assertEquals("5MB/s", settings.<TextView>findViewById(R.id.speed_text).getText().toString());
        SeekBar bar = settings.findViewById(R.id.speed_limit_seek_bar);
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        float x = at[0] + bar.getWidth() / 2f, y = at[1] + bar.getHeight() / 2f;
        touch(bar, at, t, MotionEvent.ACTION_DOWN, x, y);
        touch(bar, at, t, MotionEvent.ACTION_UP, x, y);
        String shown = settings.<TextView>findViewById(R.id.speed_text).getText().toString();
        settings.findViewById(R.id.btn_back).performClick();
        waitFor(() -> remote().speedLimit() > 0 && remote().speedLimit() != 5 * 1024);
        assertEquals(remote().speedLimit() / 1024 + "MB/s", shown);

        settings = openSettings(false);
        assertTrue(settings.<SlideSwitch>findViewById(R.id.speed_limit_switch).isChecked());
        assertEquals(shown, settings.<TextView>findViewById(R.id.speed_text).getText().toString());

        String[] engines = settings.getResources().getStringArray(R.array.setting_default_search_engine_name_array);
        settings.findViewById(R.id.cadd_default_search_engine).performClick();
        CloudAddSearchEngineActivity choose = waitForScreen(CloudAddSearchEngineActivity.class);
        ListView list = choose.findViewById(R.id.lv_default_search_engine);
        idle(100);
        list.performItemClick(list.getChildAt(0), 0, 0);
        choose.findViewById(R.id.btn_back).performClick();
        waitFor(() -> screen() != choose);
        assertEquals(engines[0], screen().<TextView>findViewById(R.id.text_search_engine_name).getText().toString());
        assertEquals(0, AppConfig.getInstance().getSearchEngineIndex());
    }

    // ---------------------------------------------------------------- as the user goes

    /** Me, remote download, settings (first time from the start); waits for the settings to load. */
    private CloudAddSettingActivity openSettings(boolean first) {
        if (first) {
            start();
            MainActivity main = waitForScreen(MainActivity.class);
            waitFor(UrlConstantsDevice::isAnyConnected);
            main.findViewById(R.id.rb_tab_2).performClick();
            idle(100);
            main.findViewById(R.id.rl_mine_remote_download).performClick();
        }
        CloudAddListActivity list = waitForScreen(CloudAddListActivity.class);
        int loads = cloud.requests("/settings").size();
        list.findViewById(R.id.setting_image_view).performClick();
        CloudAddSettingActivity settings = waitForScreen(CloudAddSettingActivity.class);
        waitFor(() -> cloud.requests("/settings").size() > loads);
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProcessDialog) || !ShadowDialog.getLatestDialog().isShowing());
        return settings;
    }

    /** Calls the remote-download service as another client of the account (to set up its state). */
    private void callRemote(String path, String json) throws Exception {
        cloud.bindDevice(PHONE, deviceId);
        HttpURLConnection c = (HttpURLConnection) new URL(cloud.baseUrl() + path + "?pid=" + deviceId).openConnection();
        c.setRequestProperty("Cookie", "sessionid=" + cloud.signIn(PHONE) + ";userid=" + userId);
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("{\"rtn\":0"));
        }
    }

    private List<String> rowNames(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(list.getChildAt(i).<TextView>findViewById(R.id.tv_name).getText().toString());
        }
        return out;
    }

    /** Drags a row by its handle onto the place of another, as a finger does. */
    private void dragRow(DragSortListView list, int from, int to) {
        View handle = list.getChildAt(from).findViewById(R.id.ibtn_sort);
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        int[] listAt = new int[2];
        list.getLocationOnScreen(listAt);
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        float toY = listAt[1] + list.getChildAt(to).getTop() + 2;
        long t = SystemClock.uptimeMillis();
        touch(list, listAt, t, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            frames(1);
            touch(list, listAt, t, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 10);
        }
        touch(list, listAt, t, MotionEvent.ACTION_UP, x, toY);
        frames(60);
    }

    /** Lets n frames of 16 ms pass; the list's animations post themselves once a frame. */
    private static void frames(int n) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < n; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int task = 0; task < 20 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
        }
    }

    /** A touch at a point of the screen, delivered to a view at listAt. */
    private static void touch(View v, int[] at, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        e.offsetLocation(-at[0], -at[1]);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The text of the last toast (the app's toasts with an icon show it in a view of their own). */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : t.getView() instanceof TextView ? ((TextView) t.getView()).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    private void click(CloudAddListActivity list, String name) {
        ListView rows = list.findViewById(R.id.list_view);
        View row = taskRow(list, name);
        rows.performItemClick(row, rows.getPositionForView(row), 0);
    }

    /** The row of the task list showing a task's name. */
    private View taskRow(CloudAddListActivity list, String name) {
        ListView rows = list.findViewById(R.id.list_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.tv_file_name);
            if (t.isShown() && name.equals(t.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no task " + name + " in " + texts(list));
    }


    /** The web page the search opened (read from its web view); the user goes back to from. */
    private String searched(Activity from) {
        CloudAddSearchActivity search = waitForScreen(CloudAddSearchActivity.class);
        String page = shadowOf(search.<WebView>findViewById(R.id.web_view)).getLastLoadedUrl();
        search.findViewById(R.id.back_image_view).performClick();
        waitFor(() -> screen() == from);
        return page;
    }

    /** The words of the input page's history, top first. */
    private List<String> history(CloudAddInputActivity input) {
        RecyclerView list = input.findViewById(R.id.history_recycler_view);
        idle(100);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(list.getChildAt(i).<TextView>findViewById(R.id.title).getText().toString());
        }
        return out;
    }

    private View row(CloudAddInputActivity input, String title) {
        RecyclerView list = input.findViewById(R.id.history_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(list.getChildAt(i).<TextView>findViewById(R.id.title).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }


    /** Scans a QR code holding text from a picture in the gallery, as the scanner lets the user. */
    private void scan(CloudAddActivity home, String text) throws Exception {
        home.findViewById(R.id.image_qr_code).performClick();
        QRCodeScannerActivity scanner = waitForScreen(QRCodeScannerActivity.class);
        handedOver.clear();
        scanner.findViewById(R.id.tv_right_title).performClick();
        idle(100);
        Intent pick = handedOver.get(handedOver.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = qrCode(text);
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // the scanner closes; a search word may open the search page before home is on top again
        waitFor(() -> screen() != scanner);
    }


    private standin.RemoteDownload remote() {
        return cloud.remoteDownload(deviceId);
    }

    /** Main screen, "+", download from the net. */
    private CloudAddActivity openCloudAdd() {
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        waitFor(UrlConstantsDevice::isAnyConnected);
        main.findViewById(R.id.iv_tab_add).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_download_net).performClick();
        return waitForScreen(CloudAddActivity.class);
    }

    private CloudAddInputActivity openInput(CloudAddActivity home) {
        home.findViewById(R.id.edit_input).performClick();
        return waitForScreen(CloudAddInputActivity.class);
    }

    /** Types into the input page's box and presses the keyboard's search key. */
    private void type(Activity page, String text) {
        EditText edit = page.findViewById(R.id.edit_input);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(100);
    }

    /** The assist-word dialog comes once a week: confirm its word or cancel it. */
    private void answerAssistWord(boolean confirm) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(confirm ? R.id.text_confirm : R.id.text_cancel).performClick();
        idle(100);
    }

    private <T extends Dialog> T waitForDialog(Class<T> cls) {
        waitFor(() -> cls.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return cls.cast(ShadowDialog.getLatestDialog());
    }
}
