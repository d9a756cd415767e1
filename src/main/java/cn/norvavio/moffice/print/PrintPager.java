/*
 * Turns print settings into the sequence of pages to print and a count of output pages or sheets.
 * init stores the settings, buildRanges turns the range mode into PageRange objects limited to the
 * document, and computeTotalPages walks every matching page once to count them, then rewinds with
 * reset. Range indices are one-based (firstPage is 1), while nextMatchingPage hands pages out
 * zero-based and goes negative once the ranges are exhausted. rangeIndex and currentPage form one
 * cursor over the ranges, advanced only by nextPage.
 */
package cn.norvavio.moffice.print;

import android.os.RemoteException;

import cn.norvavio.moffice.service.base.print.PagesNum;
import cn.norvavio.moffice.service.base.print.PrintOrder;
import cn.norvavio.moffice.service.base.print.PrintOutPages;
import cn.norvavio.moffice.service.base.print.PrintSettings;

import java.util.Vector;

public class PrintPager {
    PrintSettings printSettings;
    Vector<PageRange> pageRanges; // valid 页面范围
    /**
     * Index of the range being walked; with currentPage it marks the page nextPage hands out next.
     */
    int rangeIndex;
    int currentPage;


    int firstPage = 1;
    /**
     * After init, the number of matching pages, turned into a sheet count when several pages share
     * a sheet.
     */
    int pageCount = 0; // 总页数
    /**
     * Counts calls to nextMatchingPage since the last reset, including the call that reaches the
     * end.
     */
    int printedCount = 0;

    /** Add a valid page range which's bounds is inside [1~pageCount] */
    private void addRange(int start, int end, int pageCount) {
        // An entry whose start lies outside the document is dropped, while an end past the last
        // page is clipped: with 10 pages, 8-15 becomes [8, 10], and 12-15 or 5-3 adds nothing.
        if (end >= start) {
            int index = start - firstPage;
            if (index >= 0 && index <= pageCount - 1) {
                if (end - firstPage > pageCount - 1) {
                    end = firstPage + pageCount - 1;
                }
                PageRange pageRange = new PageRange(start, end);
                pageRanges.add(pageRange);
            }
        }
    }

    private boolean buildRanges(int pageCount) throws RemoteException {
        pageRanges = new Vector<PageRange>();
        switch (printSettings.getRange()) {
            case wdPrintRangeOfPages:
                String pages = printSettings.getDestination();
                final char  DELIMITER_RANGE = ',';
                final char  DELIMITER_PAGE = '-';
                // The trailing comma makes the loop flush the last entry, so "1-3,5" yields [1, 3]
                // at the first comma and [5, 5] at the appended one.
                pages += DELIMITER_RANGE;


                int first = 0;
                int last = 0;

                int i = 0;
                int len = pages.length();
                boolean getFirst = true;
                while( i < len ) {
                    int digitChar = pages.charAt(i) - '0';
                    if( digitChar >= 0 && digitChar <= 9 ) {
                        if (getFirst) {
                            first = first * 10 + digitChar;
                        } else {
                            last = last * 10 + digitChar;
                        }
                    } else {
                        // Any character that is neither a digit nor '-' ends the entry; with no
                        // '-' seen, the single number becomes a one-page range.
                        if (digitChar == (DELIMITER_PAGE - '0')) {
                            getFirst = false;
                        } else {
                            if (getFirst)
                                last = first;
                            addRange(first, last, pageCount);
                            getFirst = true;
                            first = 0;
                            last = 0;
                        }
                    }
                    i++;
                }

                break;
            case wdPrintFormTo:
                // Both bounds are offset by firstPage, so pageFrom 0 and pageTo 2 select pages [1,
                // 3].
                first = printSettings.getPageFrom() + firstPage;
                last = printSettings.getPageTo() + firstPage;
                addRange(first, last, pageCount);
                break;
            default:
                PageRange range = new PageRange(firstPage, pageCount - 1 + firstPage);
                pageRanges.add(range);
                break;
        }

        if (pageRanges.size() >= 1) {
            rangeIndex = 0;
            currentPage = pageRanges.elementAt(rangeIndex).start;
            return true;
        }

        return false;
    }

    /**
     * Returns currentPage and advances it, moving to the next range's start once the current range
     * is used up and returning -1 after the last range; for ranges [1, 2] and [5, 5] successive
     * calls give 1, 2, 5, -1.
     */
    private int nextPage() {
        int rangeSize = pageRanges.size();
        if (rangeIndex >= rangeSize) {
            return -1;
        }
        PageRange range = pageRanges.elementAt(rangeIndex);
        int page = -1;
        if (currentPage <= range.end) {
            page = currentPage++;
        } else {
            rangeIndex++;
            if (rangeIndex >= rangeSize) {
                return -1;
            }
            range = pageRanges.elementAt(rangeIndex);
            currentPage = range.start;
            page = currentPage++;
        }
        return page;
    }

    /**
     * Maps the pages-per-sheet setting to a count; num1 and any unlisted value give 1.
     */
    int pagesPerSheet(PagesNum pagesPerSheet) {
        int numPerSheets = 1;
        switch (pagesPerSheet) {
            case num2: numPerSheets = 2;
                break;
            case num4: numPerSheets = 4;
                break;
            case num6: numPerSheets = 6;
                break;
            case num8: numPerSheets = 8;
                break;
            case num9: numPerSheets = 9;
                break;
            case num16: numPerSheets = 16;
                break;
            case num1:
            default:
                numPerSheets = 1;
        }
        return numPerSheets;
    }

    /**
     * Returns the next matching page for the specified pages.
     */
    protected int nextMatchingPage(PrintOutPages pages) {
        int page;
        printedCount++;
        page = nextPage();
        if (pages == PrintOutPages.wdPrintAllPages) {
            return page - firstPage;
        }
        // Parity is tested on the one-based page, and the page >= 0 guard stops the loop at the
        // end because -1 % 2 is -1; with pages 1 to 5 and even-only, pages 2 and 4 come back as 1
        // and 3.
        int oddPage = (pages == PrintOutPages.wdPrintEvenPagesOnly ? 0 : 1);
        while (page >= 0 && page % 2 != oddPage) {
            page = nextPage();
        }
        return page - firstPage;
    }

    /**
     * Does nothing when there are no ranges.
     */
    void reset() {
        if (pageRanges.size() >= 1) {
            rangeIndex = 0;
            currentPage = pageRanges.elementAt(rangeIndex).start;
            printedCount = 0;
        }
    }

    void computeTotalPages(int totalPageCount) {
        try {
            int page;
            PrintOutPages pagesType = printSettings.getPagesType();
            pageCount = 0;
            // Counting drains the shared cursor, which is why reset runs after the try block.
            while ((page = nextMatchingPage(pagesType)) >= 0) {
                if (page < totalPageCount) {
                    pageCount++;
                }
            }

            PagesNum pagesPerSheet = printSettings.getPagesPerSheet();
            int numPerSheets = pagesPerSheet(pagesPerSheet);
            // Outside repeat order the count is rounded up to whole sheets: 7 pages at 4 per sheet
            // give 7 / 4 = 1, plus 1 for the remainder of 3, so 2.
            if (printSettings.getOrder() != PrintOrder.repeat && numPerSheets > 1) {
                int left = pageCount % numPerSheets;
                pageCount = pageCount / numPerSheets;
                if (left > 0) {
                    pageCount++;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        reset();
    }

    /**
     * @param printSettings Whatever use PrintPager, Must has {@linkplain PrintSettings#getRange()},
     *                     {@linkplain PrintSettings#getPagesType()} getter in this function
     * NOTE: firstPage =>  1
     * */
    public boolean init(PrintSettings printSettings, int totalPageCount) {
        this.printSettings = printSettings;
        try {
            // Pages are counted only when at least one range was built; otherwise init returns
            // false.
            boolean succeed = buildRanges(totalPageCount);
            if (succeed) {
                computeTotalPages(totalPageCount);
                return true;
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public int getFirstPage() {
        return firstPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPrintedCount() { return printedCount; };

    public boolean hasPages() {
        return pageCount > 0;
    }
}
