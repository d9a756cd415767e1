/*
 * Declares the settings of one print job as paired setters and getters: page range and which
 * pages, copies and collation, paper size and zoom, pages per sheet and their order, destination,
 * device, output path and a PDFFile. PrintPaths keeps one instance and reads its output path for
 * the PDF printers. Stub ties the descriptor to itself, so queryLocalInterface with that
 * descriptor on the stub returns the stub, which also serves as its own binder.
 */
package cn.norvavio.moffice.service.base.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.norvavio.imagetopdf.PDFFile;

/**
 * Binder interface for one print job's settings. Pages are zero-based in getPageFrom and
 * getPageTo; getDestination holds the page list, e.g. "1,3-5".
 */
public interface PrintSettings extends IInterface {
    /**
     * With wdPrintFormTo the span comes from pageFrom and pageTo; with wdPrintRangeOfPages it
     * comes from destination.
     */
    void setRange(PrintOutRange range) throws RemoteException;

    /**
     * Odd or even filtering applies within the range set by setRange.
     */
    void setPagesType(PrintOutPages pagesType) throws RemoteException;

    void setCopies(int copies) throws RemoteException;

    void setPageFrom(int pageFrom) throws RemoteException;

    /**
     * Zero-based like pageFrom, so the page a user calls 1 is 0.
     */
    void setPageTo(int pageTo) throws RemoteException;

    void setDraft(boolean draft) throws RemoteException;

    void setPrinterCopies(int printerCopies) throws RemoteException;

    void setDuplex(boolean duplex) throws RemoteException;

    void setCollate(boolean collate) throws RemoteException;

    void setPaperWidth(float paperWidth) throws RemoteException;

    void setPaperHeight(float paperHeight) throws RemoteException;

    void setZoom(float zoom) throws RemoteException;

    /**
     * Cells on a sheet are filled in the way getOrder gives.
     */
    void setPagesPerSheet(PagesNum pagesPerSheet) throws RemoteException;

    void setOrder(PrintOrder order) throws RemoteException;

    void setPagesText(String pagesText) throws RemoteException;

    void setSelectionOnly(boolean selectionOnly) throws RemoteException;

    /**
     * A page list such as "1,3-5", read under wdPrintRangeOfPages.
     */
    void setDestination(String destination) throws RemoteException;

    void setDeviceName(String deviceName) throws RemoteException;

    /**
     * PrintPaths.getOutputPath returns this value to the PDF printers.
     */
    void setOutputPath(String outputPath) throws RemoteException;

    void setColorPrint(boolean colorPrint) throws RemoteException;

    void setDrawGrid(boolean drawGrid) throws RemoteException;

    void setPageNo(int pageNo) throws RemoteException;

    /**
     * A PDFFile writes nothing to disk until its close runs.
     */
    void setPdfFile(PDFFile pdfFile) throws RemoteException;

    PrintOutRange getRange() throws RemoteException;

    PrintOutPages getPagesType() throws RemoteException;

    int getCopies() throws RemoteException;

    int getPageFrom() throws RemoteException;

    int getPageTo() throws RemoteException;

    boolean isCollate() throws RemoteException;

    boolean isDraft() throws RemoteException;

    int getPrinterCopies() throws RemoteException;

    boolean isDuplex() throws RemoteException;

    float getPaperWidth() throws RemoteException;

    float getPaperHeight() throws RemoteException;

    float getZoom() throws RemoteException;

    PagesNum getPagesPerSheet() throws RemoteException;

    PrintOrder getOrder() throws RemoteException;

    String getPagesText() throws RemoteException;

    String getDeviceName() throws RemoteException;

    String getDestination() throws RemoteException;

    boolean isSelectionOnly() throws RemoteException;

    String getOutputPath() throws RemoteException;

    boolean hasOutputPath() throws RemoteException;

    boolean isOutputToDirectory() throws RemoteException;

    boolean isColorPrint() throws RemoteException;

    boolean isDrawGrid() throws RemoteException;

    int getPageNo() throws RemoteException;

    PDFFile getPdfFile() throws RemoteException;

    public static abstract class Stub extends Binder implements PrintSettings {
        /**
         * Both sides must use this same string, since it is the token that queryLocalInterface
         * matches.
         */
        private static final String DESCRIPTOR = "cn.norvavio.moffice.service.base.print.PrintSettings";

        public Stub() {
            // After this, queryLocalInterface with DESCRIPTOR on this binder returns this object.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself a Binder, so it returns itself.
            return this;
        }
    }
}
