package cn.norvavio.base;

import cn.norvavio.graphics.SizeF;

/**
 * Paper sizes in points (1/72 inch).
 */
public class Paper {
    public static final SizeF paper_A4 = new SizeF(595f, 842f);
}
