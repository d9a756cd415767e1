package cn.norvavio.moffice.print;

import android.os.RemoteException;

import cn.norvavio.moffice.service.base.print.PrintSettings;

/**
 * The output path of the print job under way. PdfImagePrinter and PdfPrinter write their PDF to
 * the output path of the settings set here.
 */
public class PrintPaths {
    private static PrintSettings printSettings;

    public static void setPrintSettings(PrintSettings settings) {
        printSettings = settings;
    }

    public static String getOutputPath() throws RemoteException {
        return printSettings.getOutputPath();
    }
}
