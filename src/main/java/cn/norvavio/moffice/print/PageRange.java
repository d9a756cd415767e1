/*
 * Holds an inclusive pair of page indices with copy, reassignment, value equality and a bracketed
 * text form; every constructor routes through the two-argument one, which asserts that start does
 * not exceed end.
 */
package cn.norvavio.moffice.print;

import cn.norvavio.base.assertion.Assert;

/**
 * Represents a range of pages, inclusive.
 */
public class PageRange {
    /** potentially one-based page indices **/
    public int start, end; // [start, end]

    public PageRange() {
        this(0, 0);
    }

    public PageRange(int pageStart) {
        this(pageStart, pageStart);
    }

    public PageRange(int pageStart, int pageEnd) {
        Assert.assertTrue(pageStart + " <= " + pageEnd + " should be true!", pageStart <= pageEnd);
        this.start = pageStart;
        this.end = pageEnd;
    }

    public PageRange(PageRange other) {
        this(other.start, other.end);
    }

    public int length() {
        // End minus start, so a one-page range such as [3, 3] gives 0 rather than 1.
        return end - start;
    }

    public void setBounds(int newStart, int newEnd) {
        start = newStart;
        end = newEnd;
    }

    public void setFrom(PageRange other) {
        start = other.start;
        end = other.end;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof PageRange) {
            PageRange other = (PageRange) o;
            return start == other.start && end == other.end;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Shifts start into the upper bits and adds end, so [1, 5] hashes to 65536 + 5 = 65541.
        return (start << 16) + end;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + "]";
    }

}
