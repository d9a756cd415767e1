package com.welnora.minecloud.ui.cstorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.cloudstorage.CloudStorageTaskListResponse;
import com.welnora.minecloud.ui.cstorage.backup.BackupPathChoiceActivity;
import com.welnora.minecloud.ui.cstorage.list.CloudStorageBackupTaskAdapter;
import com.welnora.minecloud.ui.cstorage.list.CloudStorageTaskListActivity;
import com.welnora.minecloud.ui.cstorage.regain.SelectRegainPathActivity;
import com.welnora.minecloud.ui.cstorage.regain.ShowRegainActivity;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.main.web.WebViewActivity;
import com.welnora.minecloud.util.JsInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Cloud storage (ui/cstorage): the box's folders backed up to the account's cloud storage and
 * restored from it. The screens are opened by the cloud-storage web page (from "me") through its
 * JS bridge; no script runs here, so each test plays the page's part by calling the bridge.
 */
public class CloudStorageTest extends AppHost {

    @Before
    public void offerCloudStorage() {
        cloud.setConfig("distributed_storage", true);
    }

    /**
     * A box folder backed up: over the plan's quota the pay page opens; once paid, the page creates
     * the task again, the task list opens and the folder is in the cloud.
     */
    @Test
    public void backupOverQuotaOpensPayPageThenUploads() throws Exception {
        cloud.setCloudStorage(PHONE, 1, 30, 1000);
        byte[] a = new byte[60000];
        Arrays.fill(a, (byte) 1);
        File photos = new File(box.root(), "mnt/sda1/Photos");
        photos.mkdirs();
        Files.write(new File(photos, "a.jpg").toPath(), a);
        Files.write(new File(photos, "b.jpg").toPath(), new byte[40000]);

        bridge(openCloudStoragePage()).jumpToCloudBackup();
        BackupPathChoiceActivity choose = waitForScreen(BackupPathChoiceActivity.class);
        ListView list = choose.findViewById(R.id.list_view);
        waitFor(() -> row(list, "Photos") != null);
        row(list, "Photos").findViewById(R.id.cb_select_file).performClick();
        View done = choose.findViewById(R.id.btn_done);
        waitFor(done::isEnabled);
        done.performClick();

        WebViewActivity pay = waitForScreen(WebViewActivity.class);
        assertEquals(String.format(ApiEndpoints.STORE_PAY_URL_FORMAT, "100000", 60703), loaded(pay));

        cloud.setCloudStorage(PHONE, 1, 30, 100000000);
        bridge(pay).createUploadTask();
        waitForScreen(CloudStorageTaskListActivity.class);
        File space = cloud.cloudStorage(userId);
        waitFor(() -> new File(space, "Photos/b.jpg").isFile());
        assertArrayEquals(a, Files.readAllBytes(new File(space, "Photos/a.jpg").toPath()));
    }

    /** Backups browsed: a file in a backed-up folder is restored into a box folder the user picks. */
    @Test
    public void fileIsRestoredToAChosenBoxFolder() throws Exception {
        cloud.setCloudStorage(PHONE, 1, 30, 100000000);
        File backup = new File(cloud.cloudStorage(userId), "Documents");
        backup.mkdirs();
        byte[] report = "quarterly report".getBytes();
        Files.write(new File(backup, "report.pdf").toPath(), report);
        Files.write(new File(backup, "notes.txt").toPath(), new byte[10]);
        new File(box.root(), "mnt/sda1/Restored").mkdirs();

        bridge(openCloudStoragePage()).jumpToCloudRecover();
        ShowRegainActivity regain = waitForScreen(ShowRegainActivity.class);
        waitFor(() -> row(list(regain), "Documents") != null);
        click(list(regain), "Documents");
        waitFor(() -> row(list(regain), "report.pdf") != null);
        assertTrue(texts(regain).contains("notes.txt"));
        row(list(regain), "report.pdf").findViewById(R.id.ibtn_more).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_regain_file).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.select_des_tv).performClick();

        SelectRegainPathActivity pick = waitForScreen(SelectRegainPathActivity.class);
        ListView folders = pick.findViewById(R.id.list_view);
        waitFor(() -> row(folders, "Restored") != null);
        click(folders, "Restored");
        waitFor(() -> row(folders, "Restored") == null);
        pick.findViewById(R.id.btn_done).performClick();

        waitForScreen(CloudStorageTaskListActivity.class);
        File restored = new File(box.root(), "mnt/sda1/Restored/report.pdf");
        waitFor(restored::isFile);
        assertArrayEquals(report, Files.readAllBytes(restored.toPath()));
        assertFalse(new File(box.root(), "mnt/sda1/Restored/notes.txt").exists());
    }

    /**
     * The task list: a backup that failed (its folder was gone) is restarted once the folder is
     * back and then reaches the cloud; a task is deleted from the list.
     */
    @Test
    public void taskListRestartsAndDeletesTasks() throws Exception {
        cloud.setCloudStorage(PHONE, 1, 30, 100000000);
        box("/cs/task/upload", "{\"userid\":\"" + userId + "\",\"src_paths\":[\"/mnt/sda1/Music/\"],\"dst_path\":\"\"}");
        File music = new File(box.root(), "mnt/sda1/Music");
        music.mkdirs();
        Files.write(new File(music, "song.mp3").toPath(), new byte[5000]);

        bridge(openCloudStoragePage()).jumpToCloudTaskList();
        CloudStorageTaskListActivity tasks = waitForScreen(CloudStorageTaskListActivity.class);
        waitFor(() -> row(list(tasks), "Music") != null);
        row(list(tasks), "Music").findViewById(R.id.ibtn_more).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_restart_task).performClick();
        File backedUp = new File(cloud.cloudStorage(userId), "Music/song.mp3");
        waitFor(backedUp::isFile);
        CloudStorageBackupTaskAdapter shown = (CloudStorageBackupTaskAdapter) list(tasks).getAdapter();
        waitFor(() -> shown.getTaskList().get(0).status == CloudStorageTaskListResponse.STATUS_DOWN);
        idle(100);

        row(list(tasks), "Music").findViewById(R.id.ibtn_more).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_clear_regain_record).performClick();
        waitFor(() -> row(list(tasks), "Music") == null);
        assertTrue(box("/cs/task/list", "{\"userid\":\"" + userId + "\"}").contains("\"tasks\":[]"));
    }

    // ---------------------------------------------------------------- as the user goes

    /** Calls the box's cloud-storage service as another client would (to set up or read its state). */
    private String box(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(box.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(reply, reply.startsWith("{\"rtn\":0"));
            return reply;
        }
    }


    /** The list of the folder shown on the restore screen (the folders under it are hidden). */
    private static ListView list(Activity regain) {
        return find(regain.getWindow().getDecorView(), ListView.class);
    }

    private static void click(ListView list, String name) {
        View row = row(list, name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }


    /** Me, cloud storage: the cloud-storage web page. */
    private WebViewActivity openCloudStoragePage() {
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        waitFor(UrlConstantsDevice::isAnyConnected);
        main.findViewById(R.id.rb_tab_2).performClick();
        idle(100);
        main.findViewById(R.id.rl_mine_cloud_storage).performClick();
        WebViewActivity page = waitForScreen(WebViewActivity.class);
        assertEquals(ApiEndpoints.CLOUDSPACE_URL, loaded(page));
        return page;
    }

    /** The JS bridge ("mc") the page's scripts call. */
    private JsInterface bridge(Activity page) {
        return (JsInterface) shadowOf(webView(page)).getJavascriptInterface("mc");
    }

    private String loaded(Activity page) {
        return shadowOf(webView(page)).getLastLoadedUrl();
    }

    private static WebView webView(Activity page) {
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        assertTrue(web != null);
        return web;
    }

    /** The first shown view of a class. */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (!v.isShown()) {
            return null;
        }
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of a list showing name (in its tv_file_name), or null. */
    private static View row(ListView list, String name) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tv_file_name);
            if (t != null && name.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
