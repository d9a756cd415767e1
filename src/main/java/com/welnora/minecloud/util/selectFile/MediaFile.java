package com.welnora.minecloud.util.selectFile;

import java.io.File;
import java.util.Locale;

/**
 * A local media file as the media store lists it, with its play length.
 */
public class MediaFile extends File {
    /**
     * Play length in milliseconds, 0 when the store has none.
     */
    private long duration;

    public MediaFile(String path, long duration) {
        super(path);
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * The play length as m:ss, or h:mm:ss from one hour on.
     */
    public String getDurationText() {
        long seconds = duration / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }
}
