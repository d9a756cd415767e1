package com.welnora.minecloud.ui.storage;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.ui.main.home.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.OfficeApp;

/**
 * What the storage job tests share: files on the box, the home screen, and a user's taps on what
 * is shown (activities, dialogs and pop-ups alike, the top window first).
 */
public abstract class StorageHost extends AppHost {

    /** Puts a file on the box at a box path ("/mnt/sda1/a.txt"), modified at time ms. */
    protected File put(String boxPath, byte[] content, long time) throws IOException {
        File f = box.file(boxPath);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        f.setLastModified(time);
        return f;
    }

    protected File put(String boxPath) throws IOException {
        return put(boxPath, ("content of " + boxPath).getBytes(), System.currentTimeMillis() - 3600_000L);
    }

    /** Puts a w x h JPEG picture on the box, taken (modified) at time ms. */
    protected File photo(String boxPath, int w, int h, long time) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(40, 120, 200));
        g.fillRect(0, 0, w, h / 2);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpeg", out);
        return put(boxPath, out.toByteArray(), time);
    }

    /**
     * Starts the app signed in and waits for the home screen with the box connected. The app is
     * installed signed, as on a phone (the geocoder sends its signature's digest).
     */
    protected MainActivity home() {
        start();
        android.content.pm.PackageInfo app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        app.signatures = new Signature[]{new Signature("3082010a0282010100c0ffee")};
        return waitForScreen(MainActivity.class);
    }

    /** The root views of the windows shown, the top one first, down to the activity on top. */
    protected static List<View> windows() {
        try {
            Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
            Object global = wmg.getMethod("getInstance").invoke(null);
            Field f = wmg.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> views = new ArrayList<>((List<View>) f.get(global));
            List<View> out = new ArrayList<>();
            for (int i = views.size() - 1; i >= 0; i--) {
                View v = views.get(i);
                if (v.isShown()) {
                    out.add(v);
                    if (v.getLayoutParams() instanceof WindowManager.LayoutParams
                            && ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                        break;
                    }
                }
            }
            return out;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The shown view with exactly this text, in the topmost window that has one; null if none. */
    protected static TextView findText(String text) {
        for (View root : windows()) {
            TextView v = (TextView) find(root, text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The shown view with this id in the topmost window that has one. */
    protected static <T extends View> T find(int id) {
        for (View root : windows()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) {
                return (T) v;
            }
        }
        throw new AssertionError("no view " + id + " shown");
    }

    /** Waits until a view with this text is shown and taps it (or the row holding it). */
    protected void tap(String text) {
        waitFor(() -> findText(text) != null);
        View v = findText(text);
        while (!v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                idle(0);
                return;
            }
            v = (View) v.getParent();
        }
        tap(v);
    }

    protected void tap(View v) {
        v.performClick();
        idle(0);
    }

    protected void tap(int id) {
        tap(find(id));
    }

    /** The view with this id in the list row that shows this text, once the row is shown. */
    protected <T extends View> T inRow(String text, int id) {
        see(text);
        View v = findText(text);
        while (!(v.getParent() instanceof AdapterView || v.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return (T) v.findViewById(id);
    }

    /** Waits until a view with this text is shown and presses it long (or the row holding it). */
    protected void longTap(String text) {
        waitFor(() -> findText(text) != null);
        View v = findText(text);
        while (!v.isLongClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        idle(0);
    }

    /** Types text into the shown field with this id. */
    protected void type(int id, String text) {
        this.<EditText>find(id).setText(text);
        idle(0);
    }

    /** Lets the app run for ms of real time (answers under way come in), as a user pausing. */
    protected void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /**
     * Installs the office app on the phone: its package, and its service answering the binding the
     * document screens make (the only binding no other service of the phone answers).
     */
    protected OfficeApp installOffice() {
        OfficeApp office = new OfficeApp();
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = OfficeApp.PACKAGE;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = OfficeApp.PACKAGE;
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(OfficeApp.PACKAGE, "OfficeService"), office);
        return office;
    }

    /** The user presses Back on the screen on top. */
    protected void back() {
        screen().onBackPressed();
        idle(0);
    }

    /** Waits until a view with this text is shown. */
    protected void see(String text) {
        waitFor(() -> findText(text) != null);
    }

    /** Waits until a toast with this text is shown. */
    protected void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected <T extends Activity> T top(Class<T> cls) {
        return waitForScreen(cls);
    }
}
