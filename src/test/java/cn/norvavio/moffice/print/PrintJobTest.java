/*
 * Drives the printers with a fake ten-page A4 source and checks each output: PDF, PostScript and
 * PNG sheets. Doc records every isPagePrintable call in asked, every drawn page in pages and every
 * canvas translation in cells. It also feeds scaleBuffer the drawn fraction that progress is built
 * from. pages() builds page-list settings. The PDF tests also register those settings with
 * PrintPaths and attach a PDFFile before printing. The last test checks PrintPager's page choice
 * and sheet count on its own.
 */
package cn.norvavio.moffice.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import cn.norvavio.graphics.SizeF;
import cn.norvavio.imagetopdf.PDFFile;
import cn.norvavio.moffice.service.base.print.PagesNum;
import cn.norvavio.moffice.service.base.print.PrintOrder;
import cn.norvavio.moffice.service.base.print.PrintOutPages;
import cn.norvavio.moffice.service.base.print.PrintOutRange;
import cn.norvavio.moffice.service.base.print.PrintSettings;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Print jobs from a page source to PDF, PostScript and PNG pages. Real JPEG bytes need NATIVE. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A document of count A4 pages; records the pages asked for and drawn, and where cells were drawn. */
    static class Doc extends PageSource {
        /**
         * Indexes 0 to count-1 are printable. isPagePrintable answers false from count on, and
         * that answer is what ends a whole-document run.
         */
        final int count;
        final List<Integer> asked = new ArrayList<>();
        final List<String> cells = new ArrayList<>();
        final List<Integer> pages = new ArrayList<>();
        /**
         * Counts draws over the whole print. It sets the fill colour and the fraction written into
         * scaleBuffer.
         */
        int drawn;
        boolean closed;

        Doc(int count) { this.count = count; }

        @Override public void initialize(PrintSettings settings) { }
        @Override public int getPageCount() { return count; }

        @Override public boolean isPagePrintable(int pageIndex) {
            asked.add(pageIndex);
            return pageIndex < count;
        }

        @Override public SizeF getPageSize(int pageNo) { return new SizeF(595, 842); }
        @Override public SizeF getPageSize() { return new SizeF(595, 842); }

        @Override public boolean drawPage(Canvas canvas, int pageNo, float[] scaleBuffer) {
            float[] m = new float[9];
            Matrix matrix = canvas.getMatrix();
            matrix.getValues(m);
            // The canvas translation is where the printer placed this page on the sheet. It is
            // rounded to whole pixels, so tests can compare strings such as "397,561".
            cells.add(Math.round(m[Matrix.MTRANS_X]) + "," + Math.round(m[Matrix.MTRANS_Y]));
            pages.add(pageNo);
            // The red channel steps through 0, 40 … 200 and then repeats every six draws.
            canvas.drawColor(Color.rgb(40 * (drawn % 6), 80, 160));
            drawn++;
            if (scaleBuffer != null)
                scaleBuffer[0] = drawn / (float) count;
            return true;
        }

        /**
         * Region drawing reports failure and records nothing, so cells and pages come only from
         * drawPage.
         */
        @Override public boolean drawPageRegion(Canvas canvas, int pageNo, int scaleFactorIndex, float[] scaleBuffer) {
            return false;
        }

        @Override public void close() { closed = true; }
        @Override public void onSheetDone() { }
    }

    /**
     * The page list is 1-based as typed, so "1-3,5" picks indexes 0, 1, 2 and 4.
     */
    private PrintSettingsImpl pages(String list) {
        PrintSettingsImpl settings = new PrintSettingsImpl();
        settings.setRange(PrintOutRange.wdPrintRangeOfPages);
        settings.setDestination(list);
        return settings;
    }

    @Test
    public void printsPageListToPdf() throws Exception {
        File pdf = new File(tmp.getRoot(), "out/doc.pdf");
        PrintSettingsImpl settings = pages("1-3,5");
        settings.setOutputPath(pdf.getPath());
        settings.setPdfFile(new PDFFile(pdf.getPath()));
        // The same settings object is registered with PrintPaths and is also passed to print.
        PrintPaths.setPrintSettings(settings);
        Doc doc = new Doc(10);

        assertTrue(new PdfImagePrinter(doc).print(settings, null));

        // Only the listed pages are asked about, in order, and the source is closed once printing
        // ends.
        assertEquals(Arrays.asList(0, 1, 2, 4), doc.asked);
        assertTrue(doc.closed);
        try (PDDocument read = Loader.loadPDF(pdf)) {
            assertEquals(4, read.getNumberOfPages());
            // one point per pixel of the 96 dpi A4 sheet
            assertEquals(793f, read.getPage(3).getMediaBox().getWidth(), 0f);
            assertEquals(1122f, read.getPage(3).getMediaBox().getHeight(), 0f);
            // the info PdfImagePrinter sets before closing
            assertNotNull(read.getDocumentInformation().getAuthor());
            assertNotNull(read.getDocumentInformation().getProducer());
            assertNotNull(read.getDocumentInformation().getModificationDate());
            assertEquals("zh-CN", read.getDocumentCatalog().getLanguage());
        }
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // These byte checks fix the file layout: the version header, the catalog's object number
        // and a cross-reference table of 16 entries starting at object 0.
        assertTrue(text.startsWith("%PDF-1.5"));
        assertTrue(text.contains("/Root 5 0 R"));
        assertTrue(text.contains("xref\n0 16\n"));
    }

    @Test
    public void printsOddPagesToPostScriptWithCopies() throws Exception {
        File ps = new File(tmp.getRoot(), "doc.ps");
        PrintSettingsImpl settings = pages("1-5");
        // Odd pages of "1-5" are indexes 0, 2 and 4. The three copies are left uncollated.
        settings.setPagesType(PrintOutPages.wdPrintOddPagesOnly);
        settings.setCopies(3);
        settings.setCollate(false);
        settings.setOutputPath(ps.getPath());
        Doc doc = new Doc(10);

        assertTrue(new BitmapPrinter2(doc).print(settings, null));

        // Each page is asked about once even with three copies.
        assertEquals(Arrays.asList(0, 2, 4), doc.asked);
        List<String> lines = Files.readAllLines(ps.toPath(), StandardCharsets.US_ASCII);
        assertEquals("<</PageSize [595 842] /Orientation 0 /NumCopies 3 /Collate false>> setpagedevice", lines.get(0));
        assertEquals("595 842 scale", lines.get(1));
        // The image header gives width, height, 8 bits per component, and a matrix that flips y so
        // the first row is the top.
        assertEquals("793 1122 8 [793 0 0 -1122 0 1122]", lines.get(2));
        assertEquals("currentfile", lines.get(3));
        // In PostScript, "false 3 colorimage" means one data source carrying three colour
        // components.
        assertEquals("false 3 colorimage", lines.get(6));
        // the whole JPEG in hex (it fits one line of 793 x 16 bytes), then '>'
        assertTrue(lines.get(7).matches("ffd8[0-9a-f]+ffd9"));
        // A lone '>' closes the hex string.
        assertEquals(">", lines.get(8));
        assertEquals("showpage", lines.get(9));
        // One showpage and one '>' appear for each of the three pages, so the copies come only
        // from NumCopies in the device setup.
        assertEquals(3, lines.stream().filter("showpage"::equals).count());
        assertEquals(3, lines.stream().filter(l -> l.startsWith(">")).count());
    }

    @Test
    public void printsEvenPagesOfWholeDocumentToPngPagesPerCopy() throws Exception {
        // No range is set, so the whole document prints. Even pages are indexes 1, 3 … 9.
        PrintSettingsImpl settings = new PrintSettingsImpl();
        settings.setPagesType(PrintOutPages.wdPrintEvenPagesOnly);
        settings.setCopies(2);
        settings.setOutputPath(tmp.getRoot().getPath());
        Doc doc = new Doc(10);
        // Records every progress value the printer sets. Each value is cut to a whole number: 1 +
        // 97 × 0.4 = 39.8 gives 39. Only five draws happen, so the fraction stops at 0.5 and the
        // value at 49.
        final List<Integer> progress = new ArrayList<>();
        PrintMonitor monitor = new PrintMonitor() {
            @Override public void setProgress(int value) { progress.add(value); }
            @Override public int getProgress() { return progress.isEmpty() ? 0 : progress.get(progress.size() - 1); }
            @Override public boolean isCancelled() { return false; }
        };
        PngPrinter2 printer = new PngPrinter2(doc);

        assertTrue(printer.print(settings, monitor));

        // the whole document runs until the source says a page is past its end
        assertEquals(Arrays.asList(1, 3, 5, 7, 9, 11), doc.asked);
        List<String> files = printer.getPageFiles();
        // Five even pages times two copies gives ten entries. The second copy lists the same five
        // paths as the first.
        assertEquals(10, files.size());
        assertEquals(new File(tmp.getRoot(), "page_4_.png").getPath(), files.get(4));
        assertEquals(files.subList(0, 5), files.subList(5, 10));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(files.get(0))) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // 793 wide is the same 96 dpi A4 width as in the PDF test.
        assertEquals(793, options.outWidth);
        assertEquals("image/png", options.outMimeType);
        // 1 at the start, then 1 + 97 x the fraction the source reports (drawn / 10 here)
        assertEquals(Arrays.asList(1, 10, 20, 30, 39, 49, 49), progress);
    }

    @Test
    public void drawsTheChosenPagesIntoThePostScript() throws Exception {
        File ps = new File(tmp.getRoot(), "pages.ps");
        PrintSettingsImpl settings = pages("2,4-5");
        settings.setOutputPath(ps.getPath());
        Doc doc = new Doc(10);

        assertTrue(new BitmapPrinter2(doc).print(settings, null));

        // "2,4-5" is drawn as indexes 1, 3 and 4.
        assertEquals(Arrays.asList(1, 3, 4), doc.pages);
    }

    @Test
    public void drawsTheChosenPagesOnTwoPagesPerSheetIntoThePdf() throws Exception {
        File pdf = new File(tmp.getRoot(), "sheets.pdf");
        PrintSettingsImpl settings = pages("1-3,5");
        // Two pages per sheet still draws each chosen page exactly once.
        settings.setPagesPerSheet(PagesNum.num2);
        settings.setOutputPath(pdf.getPath());
        settings.setPdfFile(new PDFFile(pdf.getPath()));
        PrintPaths.setPrintSettings(settings);
        Doc doc = new Doc(10);

        assertTrue(new PdfImagePrinter(doc).print(settings, null));

        assertEquals(Arrays.asList(0, 1, 2, 4), doc.pages);
    }

    /**
     * Prints the list to PNG with the given pages per sheet and order, checks the sheet count, and
     * returns the Doc so its cells can be inspected.
     */
    private Doc printSheets(PagesNum perSheet, PrintOrder order, String list, int expectedSheets) throws Exception {
        File dir = tmp.newFolder();
        PrintSettingsImpl settings = pages(list);
        settings.setPagesPerSheet(perSheet);
        settings.setOrder(order);
        settings.setOutputPath(dir.getPath());
        Doc doc = new Doc(10);
        PngPrinter2 printer = new PngPrinter2(doc);
        assertTrue(printer.print(settings, null));
        assertEquals(expectedSheets, printer.getPageFiles().size());
        return doc;
    }

    @Test
    public void placesPagesOnSheetsInTheOrderAsked() throws Exception {
        // On the 793 × 1122 sheet, four cells split the sheet at 397 (793 / 2 = 396.5, rounded)
        // and at 561 (1122 / 2). They fill across first, and the fifth page starts the second
        // sheet at 0,0.
        assertEquals(Arrays.asList("0,0", "397,0", "0,561", "397,561", "0,0"),
                printSheets(PagesNum.num4, PrintOrder.left2Right, "1-5", 2).cells);
        // top2Bottom fills the first column downward before it moves right.
        assertEquals(Arrays.asList("0,0", "0,561", "397,0", "397,561", "0,0"),
                printSheets(PagesNum.num4, PrintOrder.top2Bottom, "1-5", 2).cells);
        // two pages to a sheet turn the paper to landscape: 1122 x 793, cells side by side
        assertEquals(Arrays.asList("0,0", "561,0", "0,0"),
                printSheets(PagesNum.num2, PrintOrder.left2Right, "2,4,6", 2).cells);
        // repeat fills every cell of a sheet with one page
        Doc repeated = printSheets(PagesNum.num4, PrintOrder.repeat, "1-2", 2);
        // Two pages each fill all four cells of their own sheet, giving eight draws, yet each page
        // is asked about only once.
        assertEquals(8, repeated.cells.size());
        assertEquals(Arrays.asList(0, 1), repeated.asked);
    }

    @Test
    public void pagerCountsSheetsOfTheChosenPages() {
        PrintPager pager = new PrintPager();
        PrintSettingsImpl settings = pages("1,3-5,8-15");
        // With ten pages, "8-15" is cut to pages 8-10. That leaves indexes 0, 2, 3, 4, 7, 8 and 9,
        // seven pages. After the last one, nextMatchingPage returns -2.
        assertTrue(pager.init(settings, 10));
        int[] chosen = new int[8];
        for (int i = 0; i < chosen.length; i++)
            chosen[i] = pager.nextMatchingPage(PrintOutPages.wdPrintAllPages);
        assertArrayEquals(new int[] {0, 2, 3, 4, 7, 8, 9, -2}, chosen);
        assertEquals(7, pager.getPageCount());

        settings.setPagesPerSheet(PagesNum.num4);
        settings.setPagesType(PrintOutPages.wdPrintEvenPagesOnly);
        assertTrue(pager.init(settings, 10));
        // Even 1-based pages among those chosen are indexes 3, 7 and 9. Three pages fit on one
        // sheet of four.
        assertEquals(1, pager.getPageCount());
        assertEquals(3, pager.nextMatchingPage(PrintOutPages.wdPrintEvenPagesOnly));

        // For ten pages, init refuses the list "0-3,12-14".
        assertFalse(pager.init(pages("0-3,12-14"), 10));
    }
}
