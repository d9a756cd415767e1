package com.welnora.minecloud.ui.cadd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.welnora.minecloud.AppHost;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.ui.cadd.input.CloudAddInputActivity;
import com.welnora.minecloud.ui.cadd.main.CloudAddActivity;
import com.welnora.minecloud.ui.cadd.search.CloudAddSearchActivity;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.main.qrcode.QRCodeScannerActivity;
import com.welnora.minecloud.ui2.dialog.VideoInfoDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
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

    /** A magnet link: shown as a BT file, added as a BT task into the box's download folder. */
    @Test
    public void magnetLinkBecomesABtTask() {
        String hash = "0123456789abcdef0123456789abcdef01234567";
        CloudAddInputActivity input = openInput(openCloudAdd());
        type(input, "magnet:?xt=urn:btih:" + hash + "&dn=Series.S01");
        answerAssistWord(false);
        VideoInfoDialog info = waitForDialog(VideoInfoDialog.class);
        assertTrue(texts(input).contains("Series.S01"));
        info.findViewById(R.id.btn_download).performClick();

        waitFor(() -> remote().tasks().size() == 1);
        Map<String, Object> task = remote().tasks().get(0);
        assertEquals("magnet:?xt=urn:btih:" + hash, task.get("url"));
        assertEquals("/mnt/sda1/onecloud/tddownload", task.get("path"));
        waitFor(() -> !info.isShowing());
    }

    /**
     * A scanned QR code: a link in it is resolved and added; text that is no link is searched for
     * on the web page of the chosen engine.
     */
    @Test
    public void scannedCodeIsAddedOrSearched() throws Exception {
        byte[] song = new byte[2048];
        cloud.putFile("/files/song.mp3", song);
        CloudAddActivity home = openCloudAdd();

        scan(home, cloud.baseUrl() + "/files/song.mp3");
        VideoInfoDialog info = waitForDialog(VideoInfoDialog.class);
        info.findViewById(R.id.btn_download).performClick();
        waitFor(() -> remote().tasks().size() == 1 && Integer.valueOf(11).equals(remote().tasks().get(0).get("state")));
        assertTrue(new File(box.root(), "mnt/sda1/onecloud/tddownload/song.mp3").isFile());

        scan(home, "old films");
        CloudAddSearchActivity search = waitForScreen(CloudAddSearchActivity.class);
        String page = shadowOf(search.<WebView>findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(AppConfig.getInstance().getSearchUrl("old films "), page);
        search.finish();
        assertEquals(1, remote().tasks().size());
    }

    /**
     * A suggested word searches the web with the assist word the user keeps; the input page keeps
     * the words searched (newest first), searches one again when tapped, deletes one, clears them.
     */
    @Test
    public void inputPageKeepsHistoryAndSuggestsWords() {
        CloudAddActivity home = openCloudAdd();
        TextView word = (TextView) home.<ViewGroup>findViewById(R.id.flex_layout_search).getChildAt(0);
        word.performClick();
        Dialog assist = ShadowDialog.getLatestDialog();
        assist.<EditText>findViewById(R.id.edit_input).setText("1080p");
        answerAssistWord(true);
        assertEquals(AppConfig.getInstance().getSearchUrl(word.getText() + " 1080p"), searched(home));

        CloudAddInputActivity input = openInput(home);
        assertEquals(View.GONE, input.findViewById(R.id.clear_history).getVisibility());
        type(input, "cats");
        assertEquals(AppConfig.getInstance().getSearchUrl("cats 1080p"), searched(input));
        type(input, "dogs");
        searched(input);
        assertEquals(Arrays.asList("dogs", "cats"), history(input));

        row(input, "cats").performClick();
        assertEquals(AppConfig.getInstance().getSearchUrl("cats 1080p"), searched(input));
        assertEquals(Arrays.asList("cats", "dogs"), history(input));
        row(input, "dogs").findViewById(R.id.delete).performClick();
        idle(100);
        assertEquals(Arrays.asList("cats"), history(input));

        input.finish();
        input = openInput(waitForScreen(CloudAddActivity.class));
        assertEquals(Arrays.asList("cats"), history(input));
        input.findViewById(R.id.clear_history).performClick();
        idle(100);
        assertEquals(Arrays.asList(), history(input));
        assertEquals(View.GONE, input.findViewById(R.id.clear_history).getVisibility());
    }

    // ---------------------------------------------------------------- as the user goes

    /** The web page the search opened (read from its web view); the user goes back to from. */
    private String searched(Activity from) {
        CloudAddSearchActivity search = waitForScreen(CloudAddSearchActivity.class);
        String page = shadowOf(search.<WebView>findViewById(R.id.web_view)).getLastLoadedUrl();
        search.findViewById(R.id.back_image_view).performClick();
        waitFor(() -> screen() == from);
        return page;
    }

    /** The words of the input page's history, top first. */
    private List<String> history(CloudAddInputActivity input) {
        RecyclerView list = input.findViewById(R.id.history_recycler_view);
        idle(100);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(list.getChildAt(i).<TextView>findViewById(R.id.title).getText().toString());
        }
        return out;
    }

    private View row(CloudAddInputActivity input, String title) {
        RecyclerView list = input.findViewById(R.id.history_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(list.getChildAt(i).<TextView>findViewById(R.id.title).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }


    /** Scans a QR code holding text from a picture in the gallery, as the scanner lets the user. */
    private void scan(CloudAddActivity home, String text) throws Exception {
        home.findViewById(R.id.image_qr_code).performClick();
        QRCodeScannerActivity scanner = waitForScreen(QRCodeScannerActivity.class);
        handedOver.clear();
        scanner.findViewById(R.id.tv_right_title).performClick();
        idle(100);
        Intent pick = handedOver.get(handedOver.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = tmp.newFile();
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> screen() == home);
    }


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
