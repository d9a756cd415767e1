/* A small replacement, written for this project, of PhotoView's listener: told each time the user's gesture scales the image. */
package com.github.chrisbanes.photoview;

public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
