package cn.norvavio.moffice.service.base.print;

/**
 * Which part of the document a print job covers: all of it, the pages from getPageFrom to
 * getPageTo, or the page list in getDestination.
 */
public enum PrintOutRange {
    wdPrintAllDocument,
    wdPrintFormTo,
    wdPrintRangeOfPages
}
