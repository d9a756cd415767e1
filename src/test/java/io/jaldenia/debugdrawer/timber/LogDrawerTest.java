/*
 * Builds a bare activity with a LumberYard tree planted in Timber and a DebugDrawer holding the
 * LogModule, then checks the log dialog and its export. Lines logged both before and after the
 * dialog opens must show, in order, with level, tag and message in their row views. Export goes
 * through an ACTION_SEND intent whose EXTRA_STREAM file must hold every line; a matching share
 * activity is registered first so the intent has a target. uproot removes the planted tree after
 * each test.
 */
package io.jaldenia.debugdrawer.timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.palaima.debugdrawer.DebugDrawer;
import io.palaima.debugdrawer.base.DebugModule;
import io.palaima.debugdrawer.timber.data.LumberYard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import timber.log.Timber;

/** The debug drawer's log module lists the app's log lines and exports them to a file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogDrawerTest {

    @After
    public void uproot() {
        Timber.uprootAll();
    }

    @Test
    public void drawerListsLogLinesAndSharesThemAsAFile() throws Exception {
        // As AppApplication.initDebugDrawer and BaseActivity.initDebugDrawer join them.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The AppCompat theme is set on the activity, and given to the builder too, before the
        // drawer and its support AlertDialog are built.
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        activity.setContentView(new FrameLayout(activity));
        // The tree is planted before the first line is logged, so LumberYard records every line.
        Timber.plant(LumberYard.getInstance(activity).tree());
        new DebugDrawer.Builder(activity)
                .modules(new DebugModule[]{new LogModule()})
                .withTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light)
                .build();
        Timber.tag("Boot").i("box found at 127.0.0.1");
        Timber.tag("Disk").w("low space");

        activity.findViewById(R.id.dd_button_log).performClick();
        // The log button opens an AlertDialog. A line logged after it shows must still reach the
        // list once the main looper idles.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Timber.tag("Upload").e("upload failed");
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter logs = find(dialog.getWindow().getDecorView()).getAdapter();
        // The three lines stay in order (Boot, Disk, Upload), so position 2 is the error.
        assertEquals(3, logs.getCount());
        View row = logs.getView(2, null, new FrameLayout(activity));
        assertEquals("E", ((TextView) row.findViewById(R.id.dd_text_log_level)).getText().toString());
        // The tag view holds more than the tag, so only its ending is checked.
        assertTrue(((TextView) row.findViewById(R.id.dd_text_log_tag)).getText().toString().endsWith(" Upload"));
        assertEquals("upload failed", ((TextView) row.findViewById(R.id.dd_text_log_message)).getText().toString());

        // An activity filtering ACTION_SEND with text/plain gives the export somewhere to send its
        // intent.
        ComponentName sharer = new ComponentName("org.example.share", "Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(sharer, filter);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream URI's path is read back as a local file.
        String exported = new String(Files.readAllBytes(
                new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
        assertTrue(exported, exported.contains("Boot") && exported.contains("box found at 127.0.0.1"));
        assertTrue(exported, exported.contains("low space") && exported.contains("upload failed"));
    }

    /**
     * Searches depth-first: it returns the view itself if that is a ListView, else the first
     * ListView among its children in order, or null when there is none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
