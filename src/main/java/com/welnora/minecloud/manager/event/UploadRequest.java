/*
 * Carries the paths given to the constructor plus a name and a DiskFile list that are set
 * afterwards and stay null until then.
 */
package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;
import com.welnora.minecloud.device.file.DiskFile;

import java.util.ArrayList;
import java.util.List;

public class UploadRequest extends ApiResponse {
    private String name;
    private List<DiskFile> files;
    private List<String> paths = new ArrayList<String>();

    /**
     * The caller's list replaces the field's initial empty ArrayList, so passing null makes
     * getPaths return null rather than an empty list.
     */
    public UploadRequest(List<String> paths) {
        this.paths = paths;
    }

    public void setFiles(List<DiskFile> files) {
        this.files = files;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getPaths() {
        return paths;
    }

    public List<DiskFile> getFiles() {
        return files;
    }
}
