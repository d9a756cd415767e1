/*
 * Drives a user's file jobs on the box from the home screen. Each test first lays out files under
 * the box's root with put and photo. It then taps, types and waits on what is shown through the
 * StorageHost helpers, which look in the topmost window first, so dialogs and pop-ups are reached
 * before the list beneath them. Assertions check both the screen and the box's own files, so a job
 * counts only when the box really changed.
 */
package com.welnora.minecloud.ui.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welnora.minecloud.R;
import com.welnora.minecloud.device.file.DiskFile;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;
import com.welnora.minecloud.ui.cstorage.regain.SelectRegainPathActivity;
import com.welnora.minecloud.ui.storage.album.gallery.GalleryActivity;
import com.welnora.minecloud.ui.storage.doc.DocCacheHelper;
import com.welnora.minecloud.ui.storage.doc.OpenFileActivity;
import com.welnora.minecloud.ui.storage.fmgr.extpage.FileDetailInfoActivity;
import com.welnora.minecloud.ui.storage.fmgr.extpage.SelectRemoteDirActivity;
import com.welnora.minecloud.ui.upload.selectfile.FileSelectActivity;
import com.welnora.minecloud.ui.storage.fmgr.page.DiskManagerActivity;
import com.welnora.minecloud.ui.storage.search.page.FileSearcherActivity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

/** Jobs on the box's files, from the home screen: browsing, folders, file operations. */
public class StorageFilesTest extends StorageHost {

    /** All files: the box's partitions, then a partition's folders, then a folder's files. */
    @Test
    public void browseFromThePartitionsDown() throws Exception {
        put("/mnt/sda1/docs/report.pdf");
        put("/mnt/sda1/docs/notes.txt");
        // put only writes files, so the second partition gets an empty folder made directly; that
        // is enough for it to be listed.
        new File(box.root(), "mnt/sda2/movies").mkdirs();
        home();
        tap("All files");
        top(DiskManagerActivity.class);
        see("Partition 2");
        tap("Partition 1");
        tap("docs");
        see("report.pdf");
        see("notes.txt");
        // The count comes from the two files put in docs.
        see("2 files");
    }

    /** A new folder in the folder shown; an empty name is refused. */
    @Test
    public void createAFolder() throws Exception {
        put("/mnt/sda1/a.txt");
        home();
        tap("All files");
        see("a.txt");
        // The New folder entry is reached through this button's menu in the file list.
        tap(R.id.search_image_view);
        tap("New folder");
        assertTrue(readable(find(R.id.btn_cancel)));
        // Create is tapped before anything is typed, so the empty-name refusal is checked against
        // a field that was never filled.
        tap(R.id.btn_create_folder);
        toast("The name cannot be empty");
        type(R.id.et_edit_folder_name, "Trips");
        tap(R.id.btn_create_folder);
        toast("Folder created");
        see("Trips");
        // The box's directory is checked as well as the list, since the list could show the name
        // before or without the box changing.
        assertTrue(box.file("/mnt/sda1/Trips").isDirectory());

        // the box refuses a second folder of that name
        tap(R.id.search_image_view);
        tap("New folder");
        type(R.id.et_edit_folder_name, "Trips");
        tap(R.id.btn_create_folder);
        toast("The target already exists");
    }

    /** Files chosen in the list are moved to another folder, copied, and deleted. */
    @Test
    public void deleteMoveAndCopyFiles() throws Exception {
        put("/mnt/sda1/a.txt");
        put("/mnt/sda1/b.txt");
        put("/mnt/sda1/c.txt");
        box.file("/mnt/sda1/dest").mkdirs();
        home();
        tap("All files");
        // the folder the files are in is no target
        longTap("a.txt");
        tap("1 selected");
        tap("Move");
        top(SelectRegainPathActivity.class);
        see("dest");
        tap(R.id.btn_done);
        toast("The files are already in this folder");

        // still chosen
        tap("1 selected");
        tap("Move");
        // pickFolder waits for the picker's title to read dest before confirming, so done never
        // takes the parent folder by mistake.
        pickFolder("dest");
        see("1 files done (move)");
        // Both the box move and the list refresh are awaited; either can finish first.
        waitFor(() -> box.file("/mnt/sda1/dest/a.txt").isFile() && findText("a.txt") == null);
        assertTrue(!box.file("/mnt/sda1/a.txt").exists());
        // Lets answers still under way from the move arrive before the next long press changes the
        // selection.
        settle(500);

        longTap("b.txt");
        tap("1 selected");
        tap("Delete");
        tap("OK");
        see("1 files done (Delete)");
        waitFor(() -> !box.file("/mnt/sda1/b.txt").exists() && findText("b.txt") == null);
        settle(500);

        // copying is offered once the debug menu's switch is on
        com.welnora.minecloud.manager.DebugMenuManager.canCopyFiles = true;
        longTap("c.txt");
        tap("1 selected");
        tap("Copy");
        pickFolder("dest");
        waitFor(() -> box.file("/mnt/sda1/dest/c.txt").isFile());
        // Unlike the move, the copy leaves the source file in place.
        assertTrue(box.file("/mnt/sda1/c.txt").isFile());
    }

    /** In the folder picker: opens the folder and, once it is shown, takes it. */
    private void pickFolder(String name) {
        tap(name);
        waitFor(() -> name.equals(this.<TextView>find(R.id.tv_title).getText().toString()));
        tap(R.id.btn_done);
    }

    /** A file's menu renames it on the box, then shows its details. */
    @Test
    public void renameAndDetailsFromAFileMenu() throws Exception {
        // 64 x 48 pixels and one day old (86400_000 ms), so the details page has a known size to
        // show.
        photo("/mnt/sda1/IMG_0001.jpg", 64, 48, System.currentTimeMillis() - 86400_000L);
        home();
        tap("All files");
        see("IMG_0001.jpg");
        // The row's more button opens the file menu; tapping the name itself would open the file.
        tap(inRow("IMG_0001.jpg", R.id.ibtn_more));
        assertTrue(readable(findText("Rename")));
        tap("Rename");
        // Only the base name is typed; the .jpg extension is kept, giving beach.jpg.
        type(R.id.et_edit_name, "beach");
        tap(R.id.btn_ok);
        see("beach.jpg");
        assertTrue(box.file("/mnt/sda1/beach.jpg").isFile());
        assertTrue(!box.file("/mnt/sda1/IMG_0001.jpg").exists());

        tap(inRow("beach.jpg", R.id.ibtn_more));
        tap("Details");
        top(FileDetailInfoActivity.class);
        see("64 * 48 pixels");
    }

    /** A file's menu downloads it to the phone, then opens the copy with another app. */
    @Test
    public void downloadAndOpenWithFromAFileMenu() throws Exception {
        // Known bytes, so the copy handed to the viewer can be compared byte for byte.
        put("/mnt/sda1/notes.txt", "shopping list".getBytes(), System.currentTimeMillis() - 60_000L);
        home();
        // A viewer that accepts ACTION_VIEW for any type, so the intent the app hands over
        // resolves to it and its component can be checked.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("*/*");
        pm.addIntentFilterForActivity(viewer, filter);

        tap("All files");
        tap(inRow("notes.txt", R.id.ibtn_more));
        tap("Open with");
        see("Download the file to open it?");
        tap("Download");
        toast("Downloading");
        // The download's end shows only as a Delete download entry in the file's menu, so each
        // poll opens the menu, looks, and closes it with text_cancel to leave the list ready for
        // the next poll.
        waitFor(() -> {
            tap(inRow("notes.txt", R.id.ibtn_more));
            boolean done = findText("Delete download") != null;
            tap(R.id.text_cancel);
            return done;
        });

        tap(inRow("notes.txt", R.id.ibtn_more));
        tap("Open with");
        // Once the file is on the phone, Open with asks for a confirmation before handing the copy
        // over.
        tap("OK");
        waitFor(() -> !handedOver.isEmpty());
        Intent open = handedOver.get(0);
        assertEquals(viewer, open.getComponent());
        assertEquals("shopping list", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath())));
    }

    /**
     * A tap in a folder opens a photo in the gallery, plays a video, fetches a document or a
     * music file to open it, and sends a torrent to the box's remote downloads.
     */
    @Test
    public void openFilesFromAList() throws Exception {
        photo("/mnt/sda1/mix/photo.jpg", 32, 32, System.currentTimeMillis() - 50_000L);
        put("/mnt/sda1/mix/film.mp4");
        put("/mnt/sda1/mix/report.doc", "quarterly report".getBytes(), System.currentTimeMillis() - 40_000L);
        // A second report.doc with other content, used at the end to check that the cache keeps
        // files apart by path, not by name.
        put("/mnt/sda1/old/report.doc", "last year's report".getBytes(), System.currentTimeMillis() - 35_000L);
        put("/mnt/sda1/mix/song.mp3", "la la la".getBytes(), System.currentTimeMillis() - 30_000L);
        put("/mnt/sda1/mix/linux.torrent");
        home();
        tap("All files");
        tap("mix");

        tap("photo.jpg");
        top(GalleryActivity.class);
        back();

        tap("film.mp4");
        top(CustomVideoPlayerActivity.class);
        see("film");
        back();
        top(DiskManagerActivity.class);

        tap("report.doc");
        top(OpenFileActivity.class);
        // The cache location is derived from a DiskFile built from the box path and the default
        // type, matching where the document screen writes its fetched copy.
        File doc = DocCacheHelper.getCacheFile(new DiskFile("/mnt/sda1/mix/report.doc", DiskFile.TYPE_DEFAULT, 0, 0, 0));
        waitFor(doc::isFile);
        assertEquals("quarterly report", new String(Files.readAllBytes(doc.toPath())));
        back();

        tap("song.mp3");
        see("Play");
        // The music file is fetched into the same document cache before it plays.
        File song = DocCacheHelper.getCacheFile(new DiskFile("/mnt/sda1/mix/song.mp3", DiskFile.TYPE_DEFAULT, 0, 0, 0));
        waitFor(song::isFile);
        back();

        tap("linux.torrent");
        see("Download the files of this torrent to the box?");
        tap("Confirm");
        see("Added to the remote download list");
        // The torrent becomes the first remote download task recorded for this device.
        assertEquals("linux.torrent", cloud.remoteDownload(deviceId).tasks().get(0).get("name"));

        // a document of the same name in another folder opens with its own content
        installOffice();
        // Back leaves mix for the partition's list, where old is shown.
        back();
        tap("old");
        tap("report.doc");
        tap("Open in the office app");
        waitFor(() -> !handedOver.isEmpty());
        // The handed-over file holds old's content, not mix's cached copy of the same name.
        assertEquals("last year's report", new String(Files.readAllBytes(new File(handedOver.get(0).getData().getPath()).toPath())));
    }

    /** Search by name: results by kind in tabs, the words kept as history to search again. */
    @Test
    public void searchByNameWithHistoryAndTabs() throws Exception {
        put("/mnt/sda1/holiday notes.txt");
        photo("/mnt/sda1/DCIM/holiday.jpg", 16, 16, System.currentTimeMillis() - 90_000L);
        put("/mnt/sda1/work.txt");
        home();
        tap(R.id.iv_btn_search);
        FileSearcherActivity search = top(FileSearcherActivity.class);
        type(R.id.et_search_content, "holiday");
        // setText alone does not search; the editor action stands in for the keyboard's search
        // key.
        this.<EditText>find(R.id.et_search_content).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        see("holiday notes.txt");
        assertTrue(findText("work.txt") == null);
        // No video matches, so the video tab shows its empty tip; holiday.jpg matches, so the
        // picture tip stays hidden.
        see(search.getString(R.string.searchfile_empty_tips_video, "holiday"));
        assertTrue(findText(search.getString(R.string.searchfile_empty_tips_pic, "holiday")) == null);

        tap("Documents");
        ViewPager pages = search.findViewById(R.id.vp_search_result);
        // Looking only in the current page's fragment view keeps a match on another tab's page
        // from counting.
        View docs = ((FragmentPagerAdapter) pages.getAdapter()).getItem(pages.getCurrentItem()).getView();
        assertTrue(find(docs, "holiday notes.txt") != null);
        assertTrue(find(docs, "holiday.jpg") == null);

        back();
        tap(R.id.iv_btn_search);
        top(FileSearcherActivity.class);
        // The earlier word is listed as history, and tapping it runs the search again.
        tap("holiday");
        see("holiday notes.txt");
    }

    /** Choosing the box folder an upload goes to, from the upload screen. */
    @Test
    public void chooseTheTargetFolderOfAnUpload() throws Exception {
        box.file("/mnt/sda1/Backups/2026").mkdirs();
        put("/mnt/sda1/readme.txt");
        home();
        tap(R.id.iv_tab_add);
        tap("Videos");
        top(FileSelectActivity.class);
        tap(R.id.tv_select_remote_dir);
        top(SelectRemoteDirActivity.class);
        tap("sda1(sda1)");
        tap("Backups");
        see("2026");
        assertTrue(findText("readme.txt") == null);
        // Taken while Backups is shown, so the target is Backups and not its subfolder.
        tap(R.id.tv_select);
        top(FileSelectActivity.class);
        see("Upload to: /mnt/sda1/Backups");
    }
}
