/*
 * Describes an action on one DiskFile together with an old and a new name, each set through its
 * own setter and null until set. This class never checks that the three values agree with one
 * another.
 */
package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;
import com.welnora.minecloud.device.file.DiskFile;

public class FileOperation extends ApiResponse {
    private String oldName;
    private DiskFile file;
    private String newName;

    public void setFile(DiskFile file) {
        this.file = file;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public String getNewName() {
        return newName;
    }

    public String getOldName() {
        return oldName;
    }

    public DiskFile getFile() {
        return file;
    }
}
