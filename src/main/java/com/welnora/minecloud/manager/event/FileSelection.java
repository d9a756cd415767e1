/*
 * Holds a name and a list of DiskFile objects; setFiles keeps the caller's list reference, so
 * later changes to that list show through getFiles.
 */
package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;
import com.welnora.minecloud.device.file.DiskFile;

import java.util.List;

public class FileSelection extends ApiResponse {
    private String name;
    private List<DiskFile> files;

    public void setFiles(List<DiskFile> files) {
        this.files = files;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<DiskFile> getFiles() {
        return files;
    }
}
