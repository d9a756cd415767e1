package com.welnora.minecloud.util.selectFile;

import java.io.File;

/**
 * One row of a photo timeline: a date title (type 4097) or up to four photos of that date (type
 * 4098). dateIndex is the date's position in the date list, rowIndex the row's position within the
 * date (-1 for the title).
 */
public class PhotoLine {
    private int type;
    private int dateIndex;
    private int rowIndex;
    private String date;
    private File photo1;
    private File photo2;
    private File photo3;
    private File photo4;

    public PhotoLine(int type, int dateIndex, int rowIndex, String date) {
        this(type, dateIndex, rowIndex, date, null, null, null, null);
    }

    public PhotoLine(int type, int dateIndex, int rowIndex, String date,
                     File photo1, File photo2, File photo3, File photo4) {
        this.type = type;
        this.dateIndex = dateIndex;
        this.rowIndex = rowIndex;
        this.date = date;
        this.photo1 = photo1;
        this.photo2 = photo2;
        this.photo3 = photo3;
        this.photo4 = photo4;
    }

    public int getType() {
        return type;
    }

    public int getDateIndex() {
        return dateIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getDate() {
        return date;
    }

    public File getPhoto1() {
        return photo1;
    }

    public File getPhoto2() {
        return photo2;
    }

    public File getPhoto3() {
        return photo3;
    }

    public File getPhoto4() {
        return photo4;
    }
}
