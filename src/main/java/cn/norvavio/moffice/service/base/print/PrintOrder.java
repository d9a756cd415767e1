package cn.norvavio.moffice.service.base.print;

/**
 * How pages fill the cells of a sheet: across then down, down then across, or one page repeated
 * in every cell.
 */
public enum PrintOrder {
    left2Right,
    top2Bottom,
    repeat
}
