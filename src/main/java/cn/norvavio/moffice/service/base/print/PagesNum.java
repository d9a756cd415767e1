package cn.norvavio.moffice.service.base.print;

/**
 * Pages printed on one sheet.
 */
public enum PagesNum {
    num1,
    num2,
    num4,
    num6,
    num8,
    num9,
    num16
}
