package com.welnora.minecloud.util.selectFile;

import java.io.File;
import java.util.List;

/**
 * Implemented by the file-picking screen; its pages report their selection and labels through it.
 */
public interface SelectFileCallback {

    /**
     * The files now selected and the number of files the page lists.
     */
    void setSelectFiles(List<File> files, int totalSize);

    /**
     * Text of the select-all button in the title bar ("" hides the choice).
     */
    void setRightTitle(String title);

    void setSelectTitle(String title);

    /**
     * Counts of the not-uploaded, uploaded and all tabs.
     */
    void updateTabCounts(int selectedCount, int textAll, int batchCount);
}
