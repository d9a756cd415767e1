/*
 * A video timeline row. It keeps the cells in PhotoLine's storage and narrows the four getters to
 * MediaFile, so callers can read play lengths without casting.
 */
package com.welnora.minecloud.util.selectFile;

/**
 * A timeline row of videos: a PhotoLine whose cells are media files with a play length.
 */
public class PhotoLine2 extends PhotoLine {

    public PhotoLine2(int type, int dateIndex, int lineIndex, String date) {
        super(type, dateIndex, lineIndex, date);
    }

    /**
     * This constructor accepts only MediaFile cells, which is what lets the getters below cast.
     */
    public PhotoLine2(int type, int dateIndex, int lineIndex, String date,
                      MediaFile photo1, MediaFile photo2, MediaFile photo3, MediaFile photo4) {
        super(type, dateIndex, lineIndex, date, photo1, photo2, photo3, photo4);
    }

    /**
     * A missing cell stays null through the cast.
     */
    @Override
    public MediaFile getPhoto1() {
        return (MediaFile) super.getPhoto1();
    }

    @Override
    public MediaFile getPhoto2() {
        return (MediaFile) super.getPhoto2();
    }

    @Override
    public MediaFile getPhoto3() {
        return (MediaFile) super.getPhoto3();
    }

    @Override
    public MediaFile getPhoto4() {
        return (MediaFile) super.getPhoto4();
    }
}
