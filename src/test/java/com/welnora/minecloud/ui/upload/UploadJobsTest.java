/*
 * Drives the upload flows through the real screens, using helpers from UploadHost. Each test seeds
 * files on the phone or in the media store, opens a picker from the home screen's "+" menu, ticks
 * rows, and then goes through Done and Upload on the tag page. The bytes that reach the box are
 * compared with the source files, so a pass covers the whole path from picker to transfer.
 * openUpload, upload and arrived are the shared steps, and each one starts from the MainActivity
 * that home() returns.
 */
package com.welnora.minecloud.ui.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.storage.fmgr.extpage.SelectRemoteDirActivity;
import com.welnora.minecloud.ui.storage.tag.CreateTagActivity;
import com.welnora.minecloud.ui.upload.imgviewer.LocalImageViewerActivity;
import com.welnora.minecloud.ui.upload.selectalbum.FileAlbumListActivity;
import com.welnora.minecloud.ui.upload.selectfile.FileSelectActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Upload from the phone: the "+" menu of the home screen, the pickers for files,
 * photos by album and videos, the image preview; the picked files arrive on the box stand-in. (A
 * file another app shares: ui/main/home/HomeJobsTest.)
 */
public class UploadJobsTest extends UploadHost {

    /** Files picked in the phone's folders go to the box's default folder of their kind. */
    @Test
    public void pickedFilesArriveInTheirDefaultFolders() throws Exception {
        // The pdf holds known text and the song holds 4096 zero bytes; later, both are compared
        // byte for byte with what the box stores.
        File pdf = phoneFile("Download/report.pdf", "quarterly report".getBytes());
        File song = phoneFile("Download/song.mp3", new byte[4096]);
        MainActivity main = home();

        FileSelectActivity select = openUpload(main, R.id.btn_upload_all, FileSelectActivity.class);
        ListView list = select.findViewById(R.id.lv_files_list);
        // The list fills in the background, so the test waits for its first rows before tapping.
        // Its first level shows the external storage root under that folder's own name.
        waitFor(() -> list.getAdapter().getCount() > 0);
        tapRow(list, Environment.getExternalStorageDirectory().getName());
        // Each tap on a folder loads that folder's contents, so every tap is followed by a wait
        // for the child row.
        waitFor(() -> rowOf(list, "Download") >= 0);
        tapRow(list, "Download");
        waitFor(() -> rowOf(list, "report.pdf") >= 0);
        // Tapping a file row ticks it rather than opening it; two ticks produce the "2 files
        // selected" text checked next.
        tapRow(list, "report.pdf");
        tapRow(list, "song.mp3");
        assertTrue(texts(select).contains("2 files selected"));
        upload(select);

        // No folder was chosen, so each file goes to its kind's default folder: the pdf to
        // documents and the mp3 to musics.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(arrived("/mnt/sda1/onecloud/documents/report.pdf").toPath()));
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(arrived("/mnt/sda1/onecloud/musics/song.mp3").toPath()));
    }

    /**
     * Photos: the albums of the media store, a photo of one album sent to a folder chosen on the
     * box; back in the album it counts as uploaded.
     */
    @Test
    public void albumPhotoArrivesInChosenFolderAndCountsAsUploaded() throws Exception {
        MainActivity main = home();
        // Two photos go into the Camera album and one into Screenshots. Each is a JPEG of a
        // different colour, so their bytes differ.
        File beach = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "beach.jpg", jpeg(Color.BLUE));
        File sunset = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "sunset.jpg", jpeg(Color.RED));
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Screenshots", "shot.jpg", jpeg(Color.GRAY));
        // Trips must exist on the box before the folder picker lists the disk, or it will not
        // appear as a row.
        new File(box.root(), "mnt/sda1/Trips").mkdirs();

        FileAlbumListActivity albums = openUpload(main, R.id.btn_upload_photo, FileAlbumListActivity.class);
        waitFor(() -> texts(albums).contains("Screenshots"));
        // Camera holds two photos, so "2 items" must show; the texts in the failure message help
        // when the count is wrong.
        assertTrue(texts(albums).toString(), texts(albums).contains("2 items"));
        tapRow(albums.findViewById(R.id.lv_file_album), "Camera");
        FileSelectActivity select = waitForScreen(FileSelectActivity.class);
        // Before any upload, both Camera photos count as not uploaded.
        waitFor(() -> texts(select).contains("Not uploaded (2)"));
        ListView photos = select.findViewById(R.id.lv_photo_timeline);
        // Row 1 of the timeline carries the photos. Its first check area ticks one of the two, and
        // which one it is depends on the list's order.
        photos.getAdapter().getView(1, null, photos).findViewById(R.id.v_check_area_1).performClick();
        assertTrue(texts(select).contains("1 photos selected"));

        select.findViewById(R.id.tv_select_remote_dir).performClick();
        SelectRemoteDirActivity dirs = waitForScreen(SelectRemoteDirActivity.class);
        ListView boxList = dirs.findViewById(R.id.lv_files_list);
        // The picker's first level names each disk as "sda1(sda1)"; tapping it lists the disk's
        // folders, Trips among them.
        waitFor(() -> rowOf(boxList, "sda1(sda1)") >= 0);
        tapRow(boxList, "sda1(sda1)");
        waitFor(() -> rowOf(boxList, "Trips") >= 0);
        tapRow(boxList, "Trips");
        waitFor(() -> texts(dirs).contains("/mnt/sda1/Trips"));
        // Selecting closes the picker and returns to the photo screen, whose header then shows the
        // chosen path.
        dirs.findViewById(R.id.tv_select).performClick();
        waitForScreen(FileSelectActivity.class);
        assertTrue(texts(select).contains("Upload to: /mnt/sda1/Trips"));
        upload(select);

        // The test does not fix which photo was ticked, so it waits for either name in Trips and
        // then compares the one that arrived.
        waitFor(() -> box.file("/mnt/sda1/Trips/" + beach.getName()).isFile() || box.file("/mnt/sda1/Trips/" + sunset.getName()).isFile());
        File picked = box.file("/mnt/sda1/Trips/" + beach.getName()).isFile() ? beach : sunset;
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(box.file("/mnt/sda1/Trips/" + picked.getName()).toPath()));

        // the upload history marks it: the album now has one photo not uploaded, one uploaded
        waitFor(() -> UploadHistoryManager.getInstance().existsByLocalPath(picked.getPath()));
        // Reopening the album from the home screen rereads the history. Of the two Camera photos,
        // one moves to "Uploaded (1)" and one stays under "Not uploaded (1)".
        FileAlbumListActivity again = openUpload(waitForScreen(MainActivity.class), R.id.btn_upload_photo, FileAlbumListActivity.class);
        waitFor(() -> texts(again).contains("Camera"));
        tapRow(again.findViewById(R.id.lv_file_album), "Camera");
        FileSelectActivity reopened = waitForScreen(FileSelectActivity.class);
        waitFor(() -> texts(reopened).contains("Uploaded (1)"));
        assertTrue(texts(reopened).contains("Not uploaded (1)"));
    }

    /** Videos: all of the phone's videos, one picked, to the box's video folder. */
    @Test
    public void pickedVideoArrivesInTheVideoFolder() throws Exception {
        MainActivity main = home();
        // The store holds only this 70000-byte video, hence "Not uploaded (1)".
        File clip = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies", "party.mp4", new byte[70000]);

        FileSelectActivity select = openUpload(main, R.id.btn_upload_video, FileSelectActivity.class);
        waitFor(() -> texts(select).contains("Not uploaded (1)"));
        ListView videos = select.findViewById(R.id.lv_photo_timeline);
        // The video timeline has the same layout as the photo one: row 1, first check area, which
        // ticks the single video.
        videos.getAdapter().getView(1, null, videos).findViewById(R.id.v_check_area_1).performClick();
        upload(select);

        // With no folder chosen, the video goes to the default videos folder.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(arrived("/mnt/sda1/onecloud/videos/" + clip.getName()).toPath()));
    }

    /** Preview: the viewer pages through the album and its check mark selects the picture shown. */
    @Test
    public void previewSelectsThePictureShown() throws Exception {
        MainActivity main = home();
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "beach.jpg", jpeg(Color.BLUE));
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "sunset.jpg", jpeg(Color.RED));
        FileAlbumListActivity albums = openUpload(main, R.id.btn_upload_photo, FileAlbumListActivity.class);
        waitFor(() -> texts(albums).contains("Camera"));
        tapRow(albums.findViewById(R.id.lv_file_album), "Camera");
        FileSelectActivity select = waitForScreen(FileSelectActivity.class);
        waitFor(() -> texts(select).contains("Not uploaded (2)"));
        ListView photos = select.findViewById(R.id.lv_photo_timeline);

        // Tapping the second frame, not its check area, opens the viewer on that picture, so the
        // counter reads 2/2.
        photos.getAdapter().getView(1, null, photos).findViewById(R.id.rl_photo_frame_2).performClick();
        LocalImageViewerActivity viewer = waitForScreen(LocalImageViewerActivity.class);
        assertTrue(texts(viewer).contains("2/2"));
        // The viewer's select button ticks the picture shown; going back must carry the tick to
        // the second checkbox of the same timeline row.
        viewer.findViewById(R.id.image_select_image_view).performClick();
        viewer.findViewById(R.id.image_back_image_view).performClick();

        waitForScreen(FileSelectActivity.class);
        assertTrue(texts(select).toString(), texts(select).contains("1 photos selected"));
        View row = photos.getAdapter().getView(1, null, photos);
        assertTrue(((CheckBox) row.findViewById(R.id.cb_select_file_2)).isChecked());
    }

    // ------------------------------------------------------------------ the user's steps

    /** The "+" button, then one entry of the upload menu. */
    private <T extends Activity> T openUpload(MainActivity main, int button, Class<T> screen) {
        // The "+" tab opens the upload menu as a dialog; idling 100 ms lets it show before
        // ShadowDialog looks it up.
        main.findViewById(R.id.iv_tab_add).performClick();
        idle(100);
        // The entry must be readable before it is clicked, so a menu that hides it fails here
        // rather than on the next screen.
        assertTrue(readable(ShadowDialog.getLatestDialog().findViewById(button)));
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return waitForScreen(screen);
    }

    /** Done, then Upload on the tag page. */
    private void upload(FileSelectActivity select) {
        // Done leads to the tag page, whose Upload starts the transfer. Waiting for MainActivity
        // lets later steps reopen menus from it.
        select.findViewById(R.id.tv_done).performClick();
        waitForScreen(CreateTagActivity.class).findViewById(R.id.upload_text_view).performClick();
        waitForScreen(MainActivity.class);
    }

    /** The file the box keeps at a path, once the upload has put it there. */
    private File arrived(String boxPath) {
        // The upload runs in the background, so the file is polled until it exists.
        File f = box.file(boxPath);
        waitFor(f::isFile);
        return f;
    }
}
