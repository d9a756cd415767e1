package standin;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.FileOutputStream;

import cn.norvavio.moffice.service.OfficeService;

/**
 * Stand-in host (test and run support, not part of the app): the office app (package
 * {@link #PACKAGE}) that the document screens hand files to. It answers the OfficeService binding
 * with this binder, which keeps the file it was asked to open; a file handed to it in a VIEW
 * intent ({@link #open(Intent)}) is opened the same way. {@link #save} is the user saving there:
 * the open file is written and the AfterSaved broadcast goes out with CurrentPath, as the office
 * app does for an app that asked for save broadcasts.
 */
public final class OfficeApp extends OfficeService.Stub {
    public static final String PACKAGE = "cn.norvavio.moffice_eng";
    public static final String ACTION_AFTER_SAVED = "cn.norvavio.moffice.broadcast.AfterSaved";

    private String open;

    /** The file of a VIEW intent handed to the app. */
    public synchronized void open(Intent view) {
        open = view.getData().getPath();
    }

    @Override
    public synchronized void openDocument(String path) {
        open = path;
    }

    @Override
    public synchronized void openWorkbook(String path) {
        open = path;
    }

    @Override
    public synchronized void openPresentation(String path) {
        open = path;
    }

    @Override
    public synchronized void openPdf(String path) {
        open = path;
    }

    /** The path of the file open in the app, or null. */
    public synchronized String opened() {
        return open;
    }

    /** Saves the open file with this content and tells the apps that listen for saves. */
    public void save(Context context, byte[] content) throws IOException {
        String path = opened();
        try (OutputStream out = new FileOutputStream(new File(path))) {
            out.write(content);
        }
        context.sendBroadcast(new Intent(ACTION_AFTER_SAVED).putExtra("CurrentPath", path));
    }
}
