/*
 * Extends the disk entry with an image rotation value that is stored and returned without checks;
 * the constructors forward to the matching DiskFile ones, so device id and name derivation behave
 * the same.
 */
package com.welnora.minecloud.device.file;

public class DiskImageFile extends DiskFile {
    private int rotation;

    public DiskImageFile() {
        super();
    }

    public DiskImageFile(String id) {
        super(id);
    }

    public DiskImageFile(String path, int type, long time, long size, int childCount) {
        super(path, type, time, size, childCount);

    }

    public DiskImageFile(String path, String name, int type, long time, long size, int childCount) {
        super(path, name, type, time, size, childCount);
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
