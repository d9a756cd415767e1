package com.welnora.minecloud.ui.storage.doc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import cn.norvavio.moffice.service.OfficeService;

import com.welnora.minecloud.device.file.DiskFile;

import java.io.File;

/**
 * Keeps the one document the user has open in the office app, so that the screen that opened it
 * can send it back to the box after the app reports it saved, and opens documents there: through
 * the office service the current screen has bound, or by starting the app with the file.
 */
public final class WPSManager {
    /** The action of the office service, answered only by the edition that offers it. */
    private static final String ACTION_OFFICE_SERVICE = "cn.norvavio.moffice.service.ProOfficeService";
    private static final String OFFICE_PACKAGE = "cn.norvavio.moffice_eng";

    private static WPSManager instance;

    private final Context context;
    private CurrentFileInfo currentFile;
    private ServiceProvider serviceProvider;

    private WPSManager(Context context) {
        this.context = context;
    }

    public static synchronized WPSManager getInstance(Context context) {
        if (instance == null) {
            instance = new WPSManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized CurrentFileInfo getCurrentFile() {
        return currentFile;
    }

    /**
     * @param path the simple class name of the screen that opens the file; only that screen sends
     *             the saved file back
     */
    public synchronized void setCurrentFile(File file, DiskFile diskFile, String path) {
        currentFile = new CurrentFileInfo(file, diskFile, path);
    }

    public synchronized void clearCurrentFile() {
        currentFile = null;
    }

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
     * True when an office app that offers the service is installed.
     */
    public boolean isAppAvailable() {
        return !context.getPackageManager().queryIntentServices(new Intent(ACTION_OFFICE_SERVICE), 0).isEmpty();
    }

    public void openDocument(String path) {
        OfficeService service = getService();
        try {
            if (service != null) {
                service.openDocument(path);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void openSpreadsheet(String path) {
        OfficeService service = getService();
        try {
            if (service != null) {
                service.openWorkbook(path);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void openDocObject(String path) {
        OfficeService service = getService();
        try {
            if (service != null) {
                service.openPresentation(path);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void openPdf(String path) {
        OfficeService service = getService();
        try {
            if (service != null) {
                service.openPdf(path);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the office app on the file in edit mode, asking it to broadcast saves and closes.
     */
    public void openFileInWps(Activity activity, String path) {
        Bundle bundle = new Bundle();
        bundle.putString("OpenMode", "EditMode");
        bundle.putBoolean("SendSaveBroad", true);
        bundle.putBoolean("SendCloseBroad", true);
        bundle.putString("ThirdPackage", activity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(OFFICE_PACKAGE);
        intent.setData(Uri.fromFile(new File(path)));
        intent.putExtras(bundle);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private OfficeService getService() {
        return serviceProvider == null ? null : serviceProvider.getWpsService();
    }

    /**
     * Gives the office service the current screen has bound, or null while it is not connected.
     */
    public interface ServiceProvider {
        OfficeService getWpsService();
    }

    /**
     * The local copy opened in the office app, the box file it came from, the screen that opened
     * it, and whether the office app has saved it since.
     */
    public static final class CurrentFileInfo {
        private final File file;
        private final DiskFile diskFile;
        private final String path;
        private volatile boolean saved;

        CurrentFileInfo(File file, DiskFile diskFile, String path) {
            this.file = file;
            this.diskFile = diskFile;
            this.path = path;
        }

        public File getFile() {
            return file;
        }

        public DiskFile getDiskFile() {
            return diskFile;
        }

        public String getPath() {
            return path;
        }

        public boolean isSaved() {
            return saved;
        }

        public void setSaved(boolean saved) {
            this.saved = saved;
        }
    }
}
