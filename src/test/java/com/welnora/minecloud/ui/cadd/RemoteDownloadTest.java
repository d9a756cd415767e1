package com.welnora.minecloud.ui.cadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.welnora.minecloud.AppHost;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.ui.cadd.input.CloudAddInputActivity;
import com.welnora.minecloud.ui.cadd.main.CloudAddActivity;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui2.dialog.VideoInfoDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Remote download (ui/cadd): the box downloads what the user hands it, through the cloud's
 * remote-download service; every job starts on the main screen.
 */
public class RemoteDownloadTest extends AppHost {

    /** A link pasted on the input page: resolved, shown, added; the box fetches it into its download folder. */
    @Test
    public void pastedLinkIsDownloadedIntoTheBox() throws Exception {
        byte[] movie = new byte[300000];
        Arrays.fill(movie, (byte) 7);
        cloud.putFile("/files/holiday.mkv", movie);
        CloudAddActivity home = openCloudAdd();

        CloudAddInputActivity input = openInput(home);
        type(input, cloud.baseUrl() + "/files/holiday.mkv");
        answerAssistWord(false);
        VideoInfoDialog info = waitForDialog(VideoInfoDialog.class);
        assertTrue(texts(input).contains("holiday.mkv"));
        info.findViewById(R.id.btn_download).performClick();

        waitFor(() -> remote().tasks().size() == 1 && Integer.valueOf(11).equals(remote().tasks().get(0).get("state")));
        File got = new File(box.root(), "mnt/sda1/onecloud/tddownload/holiday.mkv");
        assertTrue(Arrays.equals(movie, Files.readAllBytes(got.toPath())));
    }

    // ---------------------------------------------------------------- as the user goes

    private standin.RemoteDownload remote() {
        return cloud.remoteDownload(deviceId);
    }

    /** Main screen, "+", download from the net. */
    private CloudAddActivity openCloudAdd() {
        start();
        MainActivity main = waitForScreen(MainActivity.class);
        waitFor(UrlConstantsDevice::isAnyConnected);
        main.findViewById(R.id.iv_tab_add).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_download_net).performClick();
        return waitForScreen(CloudAddActivity.class);
    }

    private CloudAddInputActivity openInput(CloudAddActivity home) {
        home.findViewById(R.id.edit_input).performClick();
        return waitForScreen(CloudAddInputActivity.class);
    }

    /** Types into the input page's box and presses the keyboard's search key. */
    private void type(Activity page, String text) {
        EditText edit = page.findViewById(R.id.edit_input);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(100);
    }

    /** The assist-word dialog comes once a week: confirm its word or cancel it. */
    private void answerAssistWord(boolean confirm) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(confirm ? R.id.text_confirm : R.id.text_cancel).performClick();
        idle(100);
    }

    private <T extends Dialog> T waitForDialog(Class<T> cls) {
        waitFor(() -> cls.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return cls.cast(ShadowDialog.getLatestDialog());
    }
}
