package cn.norvavio.moffice.service.base.print;

/**
 * Which pages of the chosen range are printed.
 */
public enum PrintOutPages {
    wdPrintAllPages,
    wdPrintOddPagesOnly,
    wdPrintEvenPagesOnly
}
