package com.welnora.minecloud.ui.upload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.ui.main.home.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * Test support for the upload and backup jobs: the app started on the home screen with its box,
 * the phone's files and media store as the user's camera and other apps fill them, and the rows of
 * the app's lists as the user sees them.
 */
public abstract class UploadHost extends AppHost {

    /** Starts the app and waits on the home screen until the box is there with its folders. */
    protected MainActivity home() {
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        waitFor(() -> {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
            return device != null && !TextUtils.isEmpty(device.getDefaultDir(0));
        });
        return main;
    }

    /** The Mine tab, then one of its entries. */
    protected <T extends Activity> T openMine(MainActivity main, int entry, Class<T> screen) {
        main.findViewById(R.id.rb_tab_2).performClick();
        idle(100);
        main.findViewById(entry).performClick();
        return waitForScreen(screen);
    }

    /** A file in the phone's shared storage. */
    public static File phoneFile(String path, byte[] bytes) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    /**
     * A file in the phone's shared storage and its media store (collection Images or Video, in the
     * folder folder, e.g. "DCIM/Camera"), as the camera and the media scanner leave it: indexed in
     * the folder's album, its size known, observers told. Once the app runs: the store belongs to
     * the running phone. The store may give it a name of its own; the file is returned.
     */
    public static File media(Uri collection, String folder, String name, byte[] bytes) throws Exception {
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
        resolver.notifyChange(uri, null);
        return file;
    }

    /** A small JPEG of one colour. */
    public static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The phone joins Wi-Fi, or leaves it for the mobile network. */
    public static void wifi(boolean on) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // ------------------------------------------------------------------ lists

    /** The position of the first row that shows text, or -1. */
    public static int rowOf(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }

    /** The first row that shows name, as the list draws it. */
    public static View row(ListView list, String name) {
        int i = rowOf(list, name);
        if (i < 0) {
            throw new AssertionError("no row shows " + name);
        }
        return list.getAdapter().getView(i, null, list);
    }

    /** Whether the row that shows name also shows text. */
    public static boolean rowShows(ListView list, String name, String text) {
        int i = rowOf(list, name);
        return i >= 0 && shows(list.getAdapter().getView(i, null, list), text);
    }

    /** Taps the row that shows text. */
    public static void tapRow(ListView list, String text) {
        int i = rowOf(list, text);
        list.performItemClick(row(list, text), i, list.getAdapter().getItemId(i));
    }

    /** Long-presses the row that shows text. */
    public static void longPressRow(ListView list, String text) {
        int i = rowOf(list, text);
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, text), i, i);
    }

    /** Whether v or a view inside it shows text (visible views only). */
    public static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
