/*
 * Converts lengths in points to pixels at a given dpi, or to inches.
 */
package cn.norvavio.base.io;

/**
 * Conversions of points (1/72 inch).
 */
public class MetricUtility {
    public static float points2Pixels(float points, int dpi) {
        // For example, 36 points at 144 dpi gives 36*144/72 = 72 pixels.
        return points * dpi / 72f;
    }

    public static float Points2Inches(float points) {
        return points / 72f;
    }
}
