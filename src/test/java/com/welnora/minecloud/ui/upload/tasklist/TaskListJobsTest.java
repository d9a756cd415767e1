/*
 * Exercises the transfer list's upload and download tabs against the box, using UploadHost
 * helpers. Tasks are added straight through UploadManager or DownloadFileManager rather than
 * through the pickers. box.hold(true) keeps a transfer part-way so it can be paused, shown in edit
 * mode and resumed, and hold(false) lets it finish. Every transferred file is compared with BYTES,
 * and deletion is checked both in the list and in the managers' own task lists.
 */
package com.welnora.minecloud.ui.upload.tasklist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.lzy.okserver.download.DownloadManager;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.upload.UploadManager;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.upload.UploadHost;
import com.welnora.minecloud.ui2.dialog.DeleteConfirmDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * The transfer list, opened from the Mine tab: uploads and downloads with their
 * progress, paused, resumed and deleted while the box stand-in holds their bytes part-way; the SD
 * card backup's row.
 */
public class TaskListJobsTest extends UploadHost {

    /**
     * 4 << 20 is 4,194,304 bytes, which the rows show as "4.0MB".
     */
    private static final byte[] BYTES = new byte[4 << 20];

    static {
        // A fixed seed fills the block with the same varied pattern on each run, so a misplaced or
        // skipped range changes the compared bytes.
        new Random(14).nextBytes(BYTES);
    }

    /** An upload shows its progress, pauses, resumes to the end and is deleted from the list. */
    @Test
    public void uploadPausesResumesAndIsDeleted() throws Exception {
        File big = phoneFile("Download/big.bin", BYTES);
        MainActivity main = home();
        // From here the box holds the bytes part-way, so the upload shows progress without
        // finishing.
        box.hold(true);
        UploadManager.getInstance().addTask(UploadTaskInfo.createUploadTask(DeviceManager.getInstance().getDeviceId(),
                big.getPath(), "/mnt/sda1/onecloud/others", null, null));

        TaskListActivity transfers = openMine(main, R.id.rl_mine_task_list, TaskListActivity.class);
        ListView list = (ListView) transfers.uploadFragment.getView().findViewById(R.id.lv_download_list);
        // Waiting for a size other than "0B / 4.0MB" shows that some bytes went out before the
        // pause.
        waitFor(() -> rowShows(list, "big.bin", "Uploading") && !rowShows(list, "big.bin", "0B / 4.0MB"));

        // iv_operate toggles the task: this click pauses it, and after hold(false) the same click
        // resumes it.
        row(list, "big.bin").findViewById(R.id.iv_operate).performClick();
        waitFor(() -> rowShows(list, "big.bin", "Paused"));
        // in edit mode (the edit button) the row still shows
        transfers.findViewById(R.id.right_btn).performClick();
        // idle(0) runs the pending UI work so the list redraws in edit mode before its texts are
        // read; the next right_btn click leaves edit mode.
        idle(0);
        assertTrue(texts(transfers).contains("big.bin"));
        transfers.findViewById(R.id.right_btn).performClick();
        box.hold(false);
        row(list, "big.bin").findViewById(R.id.iv_operate).performClick();
        File sent = box.file("/mnt/sda1/onecloud/others/big.bin");
        waitFor(sent::isFile);
        assertArrayEquals(BYTES, Files.readAllBytes(sent.toPath()));
        waitFor(() -> texts(transfers).contains("Finished (1)"));

        // A long press selects the row, the bottom bar opens the delete dialog, and its delete
        // button removes the task.
        longPressRow(list, "big.bin");
        transfers.findViewById(R.id.transmit_view_bottom_tip_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_task).performClick();
        waitFor(() -> texts(transfers).contains("No uploads"));
        assertTrue(UploadManager.getInstance().getTaskList().isEmpty());
        assertTrue("a deleted task keeps the uploaded file", sent.isFile());
    }

    /** A download shows its progress, pauses, resumes where it stopped and is deleted. */
    @Test
    public void downloadPausesResumesAndIsDeleted() throws Exception {
        // The file is written on the box first so the download has 4 MiB to fetch.
        File film = box.file("/mnt/sda1/film.bin");
        Files.write(film.toPath(), BYTES);
        MainActivity main = home();
        box.hold(true);
        // A DiskFile with the device id, path and size is all createTask is given; the size is
        // what lets the row read "4.0MB".
        DiskFile file = new DiskFile();
        file.setDeviceId(DeviceManager.getInstance().getDeviceId());
        file.setPath("/mnt/sda1/film.bin");
        file.setSize(BYTES.length);
        DownloadFileManager.getInstance().createTask(file);

        TaskListActivity transfers = openMine(main, R.id.rl_mine_task_list, TaskListActivity.class);
        ((android.support.v4.view.ViewPager) transfers.findViewById(R.id.transmit_view_pager)).setCurrentItem(1);
        ListView list = (ListView) transfers.downloadFragment.getView().findViewById(R.id.lv_download_list);
        waitFor(() -> rowShows(list, "film.bin", "Downloading") && !rowShows(list, "film.bin", "0B / 4.0MB"));

        row(list, "film.bin").findViewById(R.id.iv_operate).performClick();
        waitFor(() -> rowShows(list, "film.bin", "Paused"));
        box.hold(false);
        row(list, "film.bin").findViewById(R.id.iv_operate).performClick();
        // The download lands under the same name in DownloadManager's target folder.
        File got = new File(DownloadManager.getInstance().getTargetFolder(), "film.bin");
        waitFor(got::isFile);
        assertArrayEquals(BYTES, Files.readAllBytes(got.toPath()));
        // The second request for the file must carry a Range header that starts past byte 0, such
        // as "bytes=1048576-", which shows the download continued instead of starting over.
        assertTrue("resumed from where it stopped", box.requests("/mnt/sda1/film.bin").get(1).headers.get("range").matches("bytes=[1-9]\\d*-"));

        waitFor(() -> texts(transfers).contains("Finished (1)"));
        longPressRow(list, "film.bin");
        // in edit mode the row still shows
        idle(0);
        assertTrue(texts(transfers).contains("film.bin"));
        assertTrue(texts(transfers).contains("1 selected"));
        transfers.findViewById(R.id.transmit_view_bottom_tip_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_task).performClick();
        // Deleting a finished download asks again. The checkbox is ticked before OK, and
        // afterwards the local file must be gone.
        DeleteConfirmDialog confirm = (DeleteConfirmDialog) ShadowDialog.getLatestDialog();
        confirm.checkBox.performClick();
        confirm.okButton.performClick();
        waitFor(() -> texts(transfers).contains("No downloads"));
        assertTrue(DownloadFileManager.getInstance().getAllTasks().isEmpty());
        assertFalse("deleted with the downloaded file", got.exists());
    }

    /**
     * On the mobile network uploads wait for Wi-Fi (the default setting); back on Wi-Fi those the
     * network paused go on by themselves, the one the user paused stays paused.
     */
    @Test
    public void uploadsWaitForWifiButThePausedOneStays() throws Exception {
        File a = phoneFile("Download/a.bin", BYTES);
        File b = phoneFile("Download/b.bin", BYTES);
        MainActivity main = home();
        box.hold(true);
        for (File f : new File[]{a, b}) {
            UploadManager.getInstance().addTask(UploadTaskInfo.createUploadTask(DeviceManager.getInstance().getDeviceId(),
                    f.getPath(), "/mnt/sda1/onecloud/others", null, null));
        }
        TaskListActivity transfers = openMine(main, R.id.rl_mine_task_list, TaskListActivity.class);
        ListView list = (ListView) transfers.uploadFragment.getView().findViewById(R.id.lv_download_list);
        waitFor(() -> rowShows(list, "a.bin", "Uploading") && rowShows(list, "b.bin", "Uploading"));
        // a.bin is paused by the user while both uploads are in progress.
        row(list, "a.bin").findViewById(R.id.iv_operate).performClick();
        waitFor(() -> rowShows(list, "a.bin", "Paused"));

        // With Wi-Fi off and the default wait-for-Wi-Fi setting, b.bin must go to Paused even
        // after the box stops holding.
        wifi(false);
        box.hold(false);
        waitFor(() -> rowShows(list, "b.bin", "Paused"));
        // Back on Wi-Fi, only b.bin resumes: it arrives intact, while a.bin stays Paused and never
        // reaches the box.
        wifi(true);
        File sent = box.file("/mnt/sda1/onecloud/others/b.bin");
        waitFor(sent::isFile);
        assertArrayEquals(BYTES, Files.readAllBytes(sent.toPath()));
        assertTrue(rowShows(list, "a.bin", "Paused"));
        assertFalse(box.file("/mnt/sda1/onecloud/others/a.bin").exists());
    }

    /** The SD card backup the user starts on the Mine tab gets its row, done once the box copied the card. */
    @Test
    public void sdCardBackupHasItsRow() throws Exception {
        // Two files of 1000 and 2000 bytes in the card's DCIM folder on the box give the copy a
        // count to check.
        File card = box.file("/mnt/mmcblk0p1/DCIM");
        card.mkdirs();
        Files.write(new File(card, "a.jpg").toPath(), new byte[1000]);
        Files.write(new File(card, "b.jpg").toPath(), new byte[2000]);
        MainActivity main = home();

        // rb_tab_2 opens the Mine tab. The wait for a /tfmgr request and the 500 ms idle let the
        // tab load before the backup entry is tapped.
        main.findViewById(R.id.rb_tab_2).performClick();
        waitFor(() -> box.requests("/tfmgr").size() > 0);
        idle(500);
        main.findViewById(R.id.rl_mine_sdcard_backup).performClick();
        // The dialog's right button confirms, and the "Backup started" toast shows that the
        // request went out.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_right_btn).performClick();
        waitFor(() -> "Backup started".equals(ShadowToast.getTextOfLatestToast()));

        TaskListActivity transfers = openMine(main, R.id.rl_mine_task_list, TaskListActivity.class);
        ListView list = (ListView) transfers.uploadFragment.getView().findViewById(R.id.lv_download_list);
        // The row must exist and its status must start with "Backed up at ", which marks the
        // backup as done.
        waitFor(() -> rowOf(list, "SD card backup") >= 0 && ((TextView) row(list, "SD card backup").findViewById(R.id.tv_task_status)).getText().toString().startsWith("Backed up at "));
        // Both card files end up under sdbackup/mmcblk0p1/DCIM on the disk.
        assertEquals(2, box.file("/mnt/sda1/onecloud/sdbackup/mmcblk0p1/DCIM").list().length);
    }
}
