package com.welnora.minecloud.util.selectFile;

import com.welnora.minecloud.util.StorageInfo;

/**
 * A local audio file as the media store lists it.
 */
public class MusicFile extends MediaFile {

    public MusicFile(String path, long duration) {
        super(path, duration);
    }

    public String getFormattedSize() {
        return StorageInfo.formatSize(length());
    }
}
