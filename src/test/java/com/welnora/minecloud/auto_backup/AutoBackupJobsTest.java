package com.welnora.minecloud.auto_backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.upload.UploadHost;
import com.welnora.minecloud.ui.upload.autobackup.AutoBackupActivity;
import com.welnora.minecloud.ui.upload.autobackup.ChooseAlbumsActivity;
import com.welnora.minecloud.ui.upload.tasklist.TaskListActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

/**
 * Auto backup: the switches and album choice of the Mine tab's auto backup screen, and
 * the backup service (its own process on a phone, bound by the app here as there) that uploads the
 * phone's new photos and videos to the box stand-in, skips what is done, stops off Wi-Fi and on
 * low battery, and reports its state to the app's transfer list.
 */
public class AutoBackupJobsTest extends UploadHost {

    /** Where the box keeps this phone's backup: the backup folder, the user's phone, the model. */
    private static final String BACKUP = "/mnt/sda1/onecloud/mobilebackup/" + PHONE + "/HS-8/";

    /**
     * Photos and videos switched on: the phone's photos and videos go to the box; a photo taken
     * later goes on its own, what is done is not sent again; the transfer list shows the backup
     * done.
     */
    @Test
    public void newPhotosAndVideosAreBackedUpOnce() throws Exception {
        MainActivity main = home();
        File beach = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "beach.jpg", jpeg(Color.BLUE));
        File sunset = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "sunset.jpg", jpeg(Color.RED));
        File clip = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies", "party.mp4", new byte[70000]);

        AutoBackupActivity settings = openMine(main, R.id.rl_mine_auto_backup, AutoBackupActivity.class);
        settings.findViewById(R.id.auto_backup_album_item_photo_switch).performClick();
        settings.findViewById(R.id.auto_backup_album_item_video_switch).performClick();
        backedUp(beach, "Camera");
        backedUp(sunset, "Camera");
        backedUp(clip, "Movies");

        File later = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "later.jpg", jpeg(Color.GREEN));
        backedUp(later, "Camera");
        assertEquals("each file sent once", 4, box.requests("/fmgr").stream().filter(r -> "upload".equals(r.param("opt"))).count());

        settings.findViewById(R.id.btn_back).performClick();
        ListView list = transfersList(main);
        waitFor(() -> status(list).startsWith("Backed up at "));
    }

    /** Only the albums chosen are backed up. */
    @Test
    public void onlyChosenAlbumsAreBackedUp() throws Exception {
        MainActivity main = home();
        File beach = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "beach.jpg", jpeg(Color.BLUE));
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Screenshots", "shot.jpg", jpeg(Color.GRAY));

        AutoBackupActivity settings = openMine(main, R.id.rl_mine_auto_backup, AutoBackupActivity.class);
        settings.findViewById(R.id.auto_backup_choose_albums).performClick();
        ChooseAlbumsActivity albums = waitForScreen(ChooseAlbumsActivity.class);
        RecyclerView grid = albums.findViewById(R.id.choose_albums_recycler_view);
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 2);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("Screenshots".equals(((TextView) grid.getChildAt(i).findViewById(R.id.item_choose_albums_text_view)).getText().toString())) {
                grid.getChildAt(i).performClick();
            }
        }
        albums.findViewById(R.id.choose_albums_ok_text_view).performClick();
        waitForScreen(AutoBackupActivity.class);
        settings.findViewById(R.id.auto_backup_album_item_photo_switch).performClick();

        backedUp(beach, "Camera");
        ListView list = transfersList(main);
        waitFor(() -> status(list).startsWith("Backed up at "));
        assertFalse(box.file(BACKUP + "Screenshots").exists());
    }

    /** An album chosen before, below the rows on screen, is saved again on OK with no change. */
    @Test
    public void albumsChosenBeforeAreKeptOnOk() throws Exception {
        MainActivity main = home();
        for (int i = 0; i < 12; i++) {
            media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Album" + i, "p" + i + ".jpg", jpeg(Color.BLUE));
        }
        AppConfig.getInstance().putAutoBackupAlbumIds(DeviceManager.getInstance().getDeviceSn(),
                Collections.singletonList(String.valueOf("Pictures/Album11".hashCode())));

        AutoBackupActivity settings = openMine(main, R.id.rl_mine_auto_backup, AutoBackupActivity.class);
        settings.findViewById(R.id.auto_backup_choose_albums).performClick();
        ChooseAlbumsActivity albums = waitForScreen(ChooseAlbumsActivity.class);
        RecyclerView grid = albums.findViewById(R.id.choose_albums_recycler_view);
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        albums.findViewById(R.id.choose_albums_ok_text_view).performClick();
        assertEquals("Albums saved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A backup under way stops when the battery runs low and goes on when it is charged; it
     * stops off Wi-Fi and goes on back on Wi-Fi; the transfer list shows each state.
     */
    @Test
    public void backupStopsOnLowBatteryAndOffWifi() throws Exception {
        byte[] big = new byte[3 << 20];
        new Random(14).nextBytes(big);
        MainActivity main = home();
        File photo = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "big.jpg", big);
        box.hold(true);
        AutoBackupActivity settings = openMine(main, R.id.rl_mine_auto_backup, AutoBackupActivity.class);
        settings.findViewById(R.id.auto_backup_album_item_photo_switch).performClick();
        settings.findViewById(R.id.btn_back).performClick();
        ListView list = transfersList(main);
        waitFor(() -> status(list).equals("1 of 1 left to back up"));

        battery(10);
        waitFor(() -> status(list).equals("Paused: the battery is low"));
        battery(80);
        waitFor(() -> status(list).equals("1 of 1 left to back up"));

        wifi(false);
        waitFor(() -> status(list).equals("Waiting for Wi-Fi"));
        box.hold(false);
        Thread.sleep(1000);
        assertFalse("stopped", box.file(BACKUP + "Camera/" + photo.getName()).exists());

        wifi(true);
        backedUp(photo, "Camera");
        waitFor(() -> status(list).startsWith("Backed up at "));
    }

    /** A box with less than 200 MB free takes no backup; the transfer list says why. */
    @Test
    public void aFullBoxTakesNoBackup() throws Exception {
        box.setCapacity(100 << 20);
        MainActivity main = home();
        File photo = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "beach.jpg", jpeg(Color.BLUE));
        AutoBackupActivity settings = openMine(main, R.id.rl_mine_auto_backup, AutoBackupActivity.class);
        settings.findViewById(R.id.auto_backup_album_item_photo_switch).performClick();
        settings.findViewById(R.id.btn_back).performClick();
        ListView list = transfersList(main);
        waitFor(() -> status(list).equals(main.getString(R.string.disk_space_not_enough)));
        assertFalse(box.file(BACKUP + "Camera/" + photo.getName()).exists());
    }

    // ------------------------------------------------------------------ the phone and the box

    /** Waits until the box holds the photo's copy in the backup folder of its album. */
    private void backedUp(File photo, String album) throws Exception {
        File copy = box.file(BACKUP + album + "/" + photo.getName());
        waitFor(copy::isFile);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
    }

    private ListView transfersList(MainActivity main) {
        TaskListActivity transfers = openMine(main, R.id.rl_mine_task_list, TaskListActivity.class);
        return (ListView) transfers.uploadFragment.getView().findViewById(R.id.lv_download_list);
    }

    /** The state the auto backup row of the transfer list shows. */
    private static String status(ListView list) {
        return rowOf(list, "Photo auto backup") < 0 ? ""
                : ((TextView) row(list, "Photo auto backup").findViewById(R.id.tv_task_status)).getText().toString();
    }

    private static void battery(int level) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }
}
