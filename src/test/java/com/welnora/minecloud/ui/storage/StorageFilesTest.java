package com.welnora.minecloud.ui.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welnora.minecloud.R;
import com.welnora.minecloud.ui.storage.fmgr.page.DiskManagerActivity;

import org.junit.Test;

import java.io.File;

/** Jobs on the box's files, from the home screen: counts, browsing, folders, file operations. */
public class StorageFilesTest extends StorageHost {

    /** The home screen counts the box's photos, videos, documents and music. */
    @Test
    public void homeCountsTheBoxFiles() throws Exception {
        put("/mnt/sda1/a.jpg");
        put("/mnt/sda1/DCIM/b.png");
        put("/mnt/sda1/film.mp4");
        put("/mnt/sda1/docs/report.pdf");
        put("/mnt/sda1/docs/notes.txt");
        put("/mnt/sda1/docs/sheet.xlsx");
        put("/mnt/sda1/song.mp3");
        home();
        waitFor(() -> "2".equals(this.<android.widget.TextView>find(R.id.tv_count_photo).getText().toString())
                && "1".equals(this.<android.widget.TextView>find(R.id.tv_count_video).getText().toString())
                && "3".equals(this.<android.widget.TextView>find(R.id.tv_count_doc).getText().toString())
                && "1".equals(this.<android.widget.TextView>find(R.id.tv_count_music).getText().toString()));
    }

    /** All files: the box's partitions, then a partition's folders, then a folder's files. */
    @Test
    public void browseFromThePartitionsDown() throws Exception {
        put("/mnt/sda1/docs/report.pdf");
        put("/mnt/sda1/docs/notes.txt");
        new File(box.root(), "mnt/sda2/movies").mkdirs();
        home();
        tap("All files");
        top(DiskManagerActivity.class);
        see("Partition 2");
        tap("Partition 1");
        tap("docs");
        see("report.pdf");
        see("notes.txt");
        see("2 files");
    }
}
