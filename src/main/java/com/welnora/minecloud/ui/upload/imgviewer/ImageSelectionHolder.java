/*
 * Lazily created process-wide holder. startVastEdit fills it with image paths, the start index and
 * the selected positions for the viewer, and the viewer writes resultSelection back into it.
 * clear() nulls the three lists but leaves currentIndex as it is.
 */
package com.welnora.minecloud.ui.upload.imgviewer;

import java.util.ArrayList;

public class ImageSelectionHolder {

    private static ImageSelectionHolder instance;

    private ImageSelectionHolder() {
    }

    public static ImageSelectionHolder getInstance() {
        if (instance == null) {
            instance = new ImageSelectionHolder();
        }
        return instance;
    }

    public ArrayList<String> imagePaths;
    public ArrayList<Integer> selectedPositions;
    public int currentIndex;

    public ArrayList<Integer> resultSelection;

    public void clear() {
        imagePaths = null;
        selectedPositions = null;
        resultSelection = null;
    }
}
