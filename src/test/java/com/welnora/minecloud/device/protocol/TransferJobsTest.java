package com.welnora.minecloud.device.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.lzy.okserver.download.DownloadInfo;
import com.lzy.okserver.download.DownloadManager;
import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.manager.DiskFileAsynOptChecker;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.fmgr.DevFilesOptRequest;
import com.welnora.minecloud.device.protocol.upload.UploadManager;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.upload.UploadHistoryManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import standin.BoxServer;
import standin.Req;

/**
 * Transfers between the phone and the box, through the device layer as the app's screens call it:
 * queued uploads (UploadManager), downloads (DownloadFileManager), and moves and copies on the box
 * polled until done (DevFilesOptRequest, DiskFileAsynOptChecker).
 */
public class TransferJobsTest extends AppHost {

    private static final String PICTURES = "/mnt/sda1/onecloud/pictures";

    /** Starts the app to its home screen, with the box's disks known. */
    private ZQBDevice home() {
        start();
        waitForScreen(MainActivity.class);
        waitFor(() -> {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
            return device != null && !TextUtils.isEmpty(device.getDefaultDir(0));
        });
        return DeviceManager.getInstance().getCurrentDevice();
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    private static File phoneFile(String path, byte[] content) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    private File boxFile(String path, byte[] content) throws IOException {
        File f = box.file(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    /** A task for a phone file into the box's picture folder, as the file picker makes it. */
    private UploadTaskInfo upload(ZQBDevice device, File local) {
        UploadTaskInfo task = UploadTaskInfo.createUploadTask(deviceId, local.getPath(), PICTURES,
                device.getMainDiskSn(), device.getMainPartitionSn());
        UploadManager.getInstance().addTask(task);
        return task;
    }

    private List<Req> uploadsOf(String name) {
        List<Req> out = new ArrayList<>();
        for (Req r : box.requests("/fmgr")) {
            if ("upload".equals(r.param("opt")) && name.equals(r.param("file"))) {
                out.add(r);
            }
        }
        return out;
    }

    private void network(int type) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
    }

    /** The box holds the first part of a photo from an earlier try: the queued upload sends only the rest. */
    @Test
    public void uploadResumesFromWhereTheBoxStopped() throws Exception {
        byte[] photo = bytes(300_000);
        File local = phoneFile("DCIM/Camera/beach.jpg", photo);
        boxFile(PICTURES + "/beach.jpg.tmp", Arrays.copyOf(photo, 120_000));
        UploadTaskInfo task = upload(home(), local);

        waitFor(() -> task.getTaskStatus() == 70);
        assertArrayEquals(photo, Files.readAllBytes(box.file(PICTURES + "/beach.jpg").toPath()));
        assertFalse(box.file(PICTURES + "/beach.jpg.tmp").exists());
        List<Req> sent = uploadsOf("beach.jpg");
        assertEquals(1, sent.size());
        assertEquals("120000-299999/300000", sent.get(0).headers.get("content-range"));
        assertEquals("3", sent.get(0).param("req_type"));
        assertEquals(PICTURES + "/beach.jpg", task.getExtraField1());
        waitFor(() -> UploadHistoryManager.getInstance().existsByLocalPath(local.getPath()));
    }

    /**
     * A photo the box already holds whole (same size and SHA-1) is done without sending it; one
     * whose name the box holds with other content is sent whole, under a free name.
     */
    @Test
    public void uploadOfAFileTheBoxHoldsIsNotSentAgain() throws Exception {
        byte[] photo = bytes(40_000);
        File same = phoneFile("DCIM/Camera/same.jpg", photo);
        File other = phoneFile("DCIM/Camera/other.jpg", photo);
        boxFile(PICTURES + "/same.jpg", photo);
        boxFile(PICTURES + "/other.jpg", bytes(40_001));
        ZQBDevice device = home();
        UploadTaskInfo a = upload(device, same);
        UploadTaskInfo b = upload(device, other);

        waitFor(() -> a.getTaskStatus() == 70 && b.getTaskStatus() == 70);
        assertTrue(uploadsOf("same.jpg").isEmpty());
        assertEquals("0-39999/40000", uploadsOf("other.jpg").get(0).headers.get("content-range"));
        assertEquals(PICTURES + "/other(1).jpg", b.getExtraField1());
        assertArrayEquals(photo, Files.readAllBytes(box.file(PICTURES + "/other(1).jpg").toPath()));
    }

    /**
     * Off Wi-Fi the uploads wait (Wi-Fi only is the default). Back on Wi-Fi they go on by
     * themselves, but not one the user paused: that one goes when resumed. A cancelled one is
     * dropped, with its part on the box.
     */
    @Test
    public void uploadsPausedResumedAndCancelled() throws Exception {
        File sea = phoneFile("DCIM/Camera/sea.jpg", bytes(70_000));
        File dune = phoneFile("DCIM/Camera/dune.jpg", bytes(80_000));
        File palm = phoneFile("DCIM/Camera/palm.jpg", bytes(90_000));
        boxFile(PICTURES + "/palm.jpg.tmp", bytes(1000));
        ZQBDevice device = home();
        network(ConnectivityManager.TYPE_MOBILE);
        UploadTaskInfo a = upload(device, sea);
        UploadTaskInfo b = upload(device, dune);
        UploadTaskInfo c = upload(device, palm);
        waitFor(() -> a.getTaskStatus() == 67 && b.getTaskStatus() == 67 && c.getTaskStatus() == 67);
        assertEquals(4902, a.getErrorCode());

        UploadManager.getInstance().pauseTask(b);
        UploadManager.getInstance().cancelTask(c);
        waitFor(() -> !UploadManager.getInstance().getTaskList().contains(c) && !box.file(PICTURES + "/palm.jpg.tmp").exists());
        assertTrue(b.isManuallyPause());

        network(ConnectivityManager.TYPE_WIFI);
        waitFor(() -> a.getTaskStatus() == 70);
        assertEquals(67, b.getTaskStatus());
        assertFalse(box.file(PICTURES + "/dune.jpg").exists());

        UploadManager.getInstance().resumeTask(b);
        waitFor(() -> b.getTaskStatus() == 70);
        assertArrayEquals(Files.readAllBytes(dune.toPath()), Files.readAllBytes(box.file(PICTURES + "/dune.jpg").toPath()));
        assertFalse(box.file(PICTURES + "/palm.jpg").exists());
        assertTrue(uploadsOf("palm.jpg").isEmpty());
    }

    /** An upload that fails while the box is away is tried again, and arrives once the box is back. */
    @Test
    public void failedUploadIsRetriedUntilTheBoxIsBack() throws Exception {
        byte[] photo = bytes(60_000);
        File local = phoneFile("DCIM/Camera/rain.jpg", photo);
        ZQBDevice device = home();
        box.stop();
        UploadTaskInfo task = upload(device, local);
        waitFor(() -> task.getRetryTimes() >= 1);

        box = BoxServer.start(box.root());
        waitFor(() -> task.getTaskStatus() == 70);
        assertArrayEquals(photo, Files.readAllBytes(box.file(PICTURES + "/rain.jpg").toPath()));
    }

    /**
     * A download paused part-way keeps its part; resumed, it asks the box for the rest only. The
     * finished file is found by the app and removed with its task.
     */
    @Test
    public void downloadPausedResumedAndRemoved() throws Exception {
        byte[] clip = bytes(600_000);
        boxFile("/mnt/sda1/videos/clip.mp4", clip);
        box.setSendRate(200_000);
        home();
        DownloadFileManager downloads = DownloadFileManager.getInstance();
        DiskFile file = new DiskFile("/mnt/sda1/videos/clip.mp4", DiskFile.TYPE_FILE, 0, clip.length, 0);
        String key = downloads.buildTaskKey(file);
        downloads.createTask(file);
        waitFor(() -> info(key) != null && info(key).getDownloadLength() > 0);

        downloads.pauseTask2(key);
        waitFor(() -> info(key).getState() == DownloadManager.PAUSE);
        File part = new File(info(key).getTargetPath() + ".tmp");
        long kept = part.length();
        assertTrue(kept > 0 && kept < clip.length);
        box.setSendRate(0);

        downloads.resumeTask(key);
        waitFor(() -> info(key).getState() == DownloadManager.FINISH);
        File local = downloads.getLocalFile(file);
        assertEquals("clip.mp4", local.getName());
        assertArrayEquals(clip, Files.readAllBytes(local.toPath()));
        List<Req> gets = box.requests("/mnt/sda1/videos/clip.mp4");
        assertEquals("bytes=" + kept + "-", gets.get(gets.size() - 1).headers.get("range"));

        downloads.removeTask2(key);
        waitFor(() -> info(key) == null);
        assertFalse(local.exists());
        assertNull(downloads.getLocalFile(file));
    }

    /** Two files of one name from two folders, downloaded one right after the other, land in two local files. */
    @Test
    public void downloadsOfOneNameFromTwoFoldersKeepBothFiles() throws Exception {
        byte[] first = bytes(300_000);
        byte[] second = bytes(300_001);
        boxFile("/mnt/sda1/videos/spring/clip.mp4", first);
        boxFile("/mnt/sda1/videos/summer/clip.mp4", second);
        home();
        DownloadFileManager downloads = DownloadFileManager.getInstance();
        DiskFile a = new DiskFile("/mnt/sda1/videos/spring/clip.mp4", DiskFile.TYPE_FILE, 0, first.length, 0);
        DiskFile b = new DiskFile("/mnt/sda1/videos/summer/clip.mp4", DiskFile.TYPE_FILE, 0, second.length, 0);
        String keyA = downloads.buildTaskKey(a);
        String keyB = downloads.buildTaskKey(b);
        downloads.createTask(a);
        downloads.createTask(b);

        waitFor(() -> info(keyA) != null && info(keyA).getState() == DownloadManager.FINISH
                && info(keyB) != null && info(keyB).getState() == DownloadManager.FINISH);
        assertEquals("clip.mp4", new File(info(keyA).getTargetPath()).getName());
        assertEquals("clip(1).mp4", new File(info(keyB).getTargetPath()).getName());
        assertArrayEquals(first, Files.readAllBytes(downloads.getLocalFile(a).toPath()));
        assertArrayEquals(second, Files.readAllBytes(downloads.getLocalFile(b).toPath()));
    }

    private static DownloadInfo info(String key) {
        return DownloadFileManager.getInstance().getDownloadInfo2(key);
    }

    /** Moves and copies run on the box; the checker polls each until the box reports it done, or failed. */
    @Test
    public void moveAndCopyArePolledUntilDone() throws Exception {
        boxFile("/mnt/sda1/a.txt", "a".getBytes());
        boxFile("/mnt/sda1/b.txt", "b".getBytes());
        assertTrue(box.file("/mnt/sda1/keep").mkdirs());
        home();
        List<DiskFileAsynOptChecker.OptInfo> over = new ArrayList<>();
        DiskFileAsynOptChecker.getInstance().addListener(new DiskFileAsynOptChecker.TaskListener() {
            @Override
            public void onTaskAdded(DiskFileAsynOptChecker.OptInfo info) {
            }

            @Override
            public void onTaskOver(DiskFileAsynOptChecker.OptInfo info) {
                over.add(info);
            }
        });

        opt(0, Arrays.asList("/mnt/sda1/a.txt", "/mnt/sda1/b.txt"), "/mnt/sda1/keep");
        waitFor(() -> over.size() == 1);
        assertEquals(DiskFileAsynOptChecker.OptInfo.RESULT_DONE, over.get(0).result);
        assertEquals(2, over.get(0).successSize);
        assertTrue(box.file("/mnt/sda1/keep/a.txt").isFile());
        assertFalse(box.file("/mnt/sda1/a.txt").exists());

        opt(1, Arrays.asList("/mnt/sda1/keep/a.txt"), "/mnt/sda1");
        waitFor(() -> over.size() == 2);
        assertEquals(DiskFileAsynOptChecker.OptInfo.RESULT_DONE, over.get(1).result);
        assertTrue(box.file("/mnt/sda1/a.txt").isFile() && box.file("/mnt/sda1/keep/a.txt").isFile());

        // a copy onto a name the folder already holds fails on the box
        opt(1, Arrays.asList("/mnt/sda1/keep/b.txt"), "/mnt/sda1/keep");
        waitFor(() -> over.size() == 3);
        assertEquals(DiskFileAsynOptChecker.OptInfo.RESULT_ERROR, over.get(2).result);
        assertTrue(box.requests("/fmgr").stream().anyMatch(r -> "queryfilesopt".equals(r.param("opt"))));
    }

    /** Submits a move (0) or copy (1) as the file manager does and hands its query id to the checker. */
    private void opt(int type, List<String> src, String dst) {
        List<String> dsts = new ArrayList<>();
        for (String s : src) {
            dsts.add(dst);
        }
        DevFilesOptRequest.submitFilesOpt(type, 1, src, dsts, (rtn, queryId) -> {
            assertEquals(0, rtn);
            DiskFileAsynOptChecker.getInstance().addOptTask(queryId, type, "/mnt/sda1", dst, src.size());
        });
    }
}
