package com.welnora.minecloud.auto_backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.upload.autobackup.AutoBackupActivity;
import com.welnora.minecloud.ui2.customview.SlideSwitch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

public class AutoBackupJobsTest extends AppHost {

    @Test
    public void explore() throws Exception {
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        waitFor(() -> {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
            return device != null && !TextUtils.isEmpty(device.getDefaultDir(0));
        });
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "beach.jpg", jpeg(Color.BLUE));
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "sunset.jpg", jpeg(Color.RED));
        main.findViewById(R.id.rb_tab_2).performClick();
        idle(100);
        main.findViewById(R.id.rl_mine_auto_backup).performClick();
        AutoBackupActivity ab = waitForScreen(AutoBackupActivity.class);
        System.out.println("AB " + texts(ab));
        SlideSwitch sw = ab.findViewById(R.id.auto_backup_album_item_photo_switch);
        sw.performClick();
        idle(100);
        System.out.println("AB " + texts(ab) + " " + sw.isChecked());
        long end = System.currentTimeMillis() + 12000;
        while (System.currentTimeMillis() < end) {
            idle(500);
            Thread.sleep(200);
        }
        for (standin.Req r : box.requests()) if (!r.path.equals("/fdrawer")) System.out.println("REQ " + r.method + " " + r.path + "?" + r.query);
        Files.walk(box.root().toPath()).forEach(p -> System.out.println("BOX " + p));
    }

    static File media(Uri collection, String folder, String name, byte[] bytes) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        Uri uri = resolver.insert(collection, v);
        File file;
        try (Cursor c = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            file = new File(c.getString(0));
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        ContentValues scanned = new ContentValues();
        scanned.put(MediaStore.MediaColumns.BUCKET_ID, String.valueOf(folder.hashCode()));
        scanned.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder.substring(folder.lastIndexOf('/') + 1));
        scanned.put(MediaStore.MediaColumns.SIZE, bytes.length);
        resolver.update(uri, scanned, null, null);
        return file;
    }

    static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
