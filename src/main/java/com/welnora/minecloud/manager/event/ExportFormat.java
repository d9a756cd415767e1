/*
 * Carries an integer type and a file extension, with TYPE_ONE to TYPE_THREE and EXTENSION_TXT as
 * named values. Nothing checks that type is one of those constants, and extension is public, so it
 * can change without the setter.
 */
package com.welnora.minecloud.manager.event;

import com.welnora.minecloud.base.ApiResponse;

public class ExportFormat extends ApiResponse {

    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;

    public static final String EXTENSION_TXT = "txt";

    private int type;
    public String extension;

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getExtension() {
        return extension;
    }
}
