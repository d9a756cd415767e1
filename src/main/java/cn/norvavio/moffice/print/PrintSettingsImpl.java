/*
 * Holds one print job's options as plain fields behind PrintSettings.Stub, so the object can be
 * passed as a binder or read in-process. Each setter stores its argument unchanged and each plain
 * getter returns its field; nothing is validated or converted. The constructor supplies defaults
 * for a whole-document, single-copy A4 job, and PrintPager reads the range, destination, pageFrom,
 * pageTo, pagesType, pagesPerSheet and order values to pick and count pages.
 */
package cn.norvavio.moffice.print;

import cn.norvavio.base.Paper;
import cn.norvavio.imagetopdf.PDFFile;
import cn.norvavio.moffice.service.base.print.PagesNum;
import cn.norvavio.moffice.service.base.print.PrintOrder;
import cn.norvavio.moffice.service.base.print.PrintOutPages;
import cn.norvavio.moffice.service.base.print.PrintOutRange;
import cn.norvavio.moffice.service.base.print.PrintSettings;

public class PrintSettingsImpl extends PrintSettings.Stub {
    /**
     * wdPrintRangeOfPages makes PrintPager parse destination as a page list, wdPrintFormTo makes
     * it use pageFrom and pageTo, and any other value prints every page.
     */
    PrintOutRange range;
    /**
     * PrintPager treats wdPrintAllPages as no filter, wdPrintEvenPagesOnly as even pages only and
     * any other value as odd pages only.
     */
    PrintOutPages pagesType;
    int copies;
    /**
     * PrintPager adds its firstPage of 1 to both bounds, so 0 and 2 select pages 1 to 3.
     */
    int pageFrom;
    int pageTo;
    boolean collate;
    boolean draft;
    String deviceName;
    /**
     * PrintPager divides its page count by this number, rounding up, unless order is repeat.
     */
    PagesNum pagesPerSheet;
    PrintOrder order;
    String pagesText;
    boolean selectionOnly;
    /**
     * When range is wdPrintRangeOfPages, PrintPager reads this field, not pagesText, as a list
     * such as "1-3,5".
     */
    String destination;
    float paperWidth;
    float paperHeight;
    float zoom;

    boolean duplex;
    int printerCopies;

    String outputPath;
    /**
     * The only field with an initializer, so colour printing is on by default although the
     * constructor never sets it.
     */
    boolean colorPrint = true;
    boolean drawGrid;
    int pageNo;
    PDFFile pdfFile;

    /**
     * Fields the constructor leaves out (outputPath, pagesText, selectionOnly, drawGrid, pageNo,
     * pdfFile) keep the Java defaults of null, false or 0.
     */
    public PrintSettingsImpl() {
        range = PrintOutRange.wdPrintAllDocument;
        pagesType = PrintOutPages.wdPrintAllPages;
        copies = 1;
        pageFrom = 0;
        pageTo = 0;
        collate = true;
        draft = false;
        deviceName = null;
        paperWidth = Paper.paper_A4.width;
        paperHeight = Paper.paper_A4.height;
        zoom = 1f;
        pagesPerSheet = PagesNum.num1;
        order = PrintOrder.left2Right;
        duplex = false;
        destination = null;
        printerCopies = 1;
    }

    @Override
    public void setRange(PrintOutRange range) {
        this.range = range;
    }

    @Override
    public void setPagesType(PrintOutPages pagesType) {
        this.pagesType = pagesType;
    }

    @Override
    public void setCopies(int copies) {
        this.copies = copies;
    }

    @Override
    public void setPageFrom(int pageFrom) {
        this.pageFrom = pageFrom;
    }

    @Override
    public void setPageTo(int pageTo) {
        this.pageTo = pageTo;
    }

    @Override
    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    @Override
    public void setPrinterCopies(int printerCopies) {
        this.printerCopies = printerCopies;
    }

    @Override
    public void setDuplex(boolean duplex) {
        this.duplex = duplex;
    }

    @Override
    public void setCollate(boolean collate) {
        this.collate = collate;
    }

    @Override
    public void setPaperWidth(float paperWidth) {
        this.paperWidth = paperWidth;
    }

    @Override
    public void setPaperHeight(float paperHeight) {
        this.paperHeight = paperHeight;
    }

    @Override
    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    @Override
    public void setPagesPerSheet(PagesNum pagesPerSheet) {
        this.pagesPerSheet = pagesPerSheet;
    }

    @Override
    public void setOrder(PrintOrder order) {
        this.order = order;
    }

    @Override
    public void setPagesText(String pagesText) {
        this.pagesText = pagesText;
    }

    @Override
    public void setSelectionOnly(boolean selectionOnly) {
        this.selectionOnly = selectionOnly;
    }

    @Override
    public void setDestination(String destination) {
        this.destination = destination;
    }

    @Override
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    @Override
    public void setColorPrint(boolean colorPrint) {
        this.colorPrint = colorPrint;
    }

    @Override
    public void setDrawGrid(boolean drawGrid) {
        this.drawGrid = drawGrid;
    }

    @Override
    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    @Override
    public void setPdfFile(PDFFile pdfFile) {
        this.pdfFile = pdfFile;
    }

    @Override
    public PrintOutRange getRange() {
        return range;
    }

    @Override
    public PrintOutPages getPagesType() {
        return pagesType;
    }

    @Override
    public int getCopies() {
        return copies;
    }

    @Override
    public int getPageFrom() {
        return pageFrom;
    }

    @Override
    public int getPageTo() {
        return pageTo;
    }

    @Override
    public boolean isCollate() {
        return collate;
    }

    @Override
    public boolean isDraft() {
        return draft;
    }

    @Override
    public int getPrinterCopies() {
        return printerCopies;
    }

    @Override
    public boolean isDuplex() {
        return duplex;
    }

    @Override
    public float getPaperWidth() {
        return paperWidth;
    }

    @Override
    public float getPaperHeight() {
        return paperHeight;
    }

    @Override
    public float getZoom() {
        return zoom;
    }

    @Override
    public PagesNum getPagesPerSheet() {
        return pagesPerSheet;
    }

    @Override
    public PrintOrder getOrder() {
        return order;
    }

    @Override
    public String getPagesText() {
        return pagesText;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getDestination() {
        return destination;
    }

    @Override
    public boolean isSelectionOnly() {
        return selectionOnly;
    }

    @Override
    public String getOutputPath() {
        return outputPath;
    }

    @Override
    public boolean hasOutputPath() {
        // True for any non-null path, whether or not it exists on disk.
        return outputPath != null;
    }

    @Override
    public boolean isOutputToDirectory() {
        // Queries the file system on every call, so the result follows the directory being created
        // or removed after setOutputPath; a plain file or a missing path gives false.
        return outputPath != null && new java.io.File(outputPath).isDirectory();
    }

    @Override
    public boolean isColorPrint() {
        return colorPrint;
    }

    @Override
    public boolean isDrawGrid() {
        return drawGrid;
    }

    @Override
    public int getPageNo() {
        return pageNo;
    }

    @Override
    public PDFFile getPdfFile() {
        return pdfFile;
    }
}
