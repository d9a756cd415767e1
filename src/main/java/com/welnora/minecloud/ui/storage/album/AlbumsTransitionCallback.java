package com.welnora.minecloud.ui.storage.album;

import android.view.View;

/**
 * Told by the album grid which thumbnails are on screen, so the gallery's shared-element
 * transition can return to the one it left on.
 */
public interface AlbumsTransitionCallback {
    void onSharedViewsChanged(View[] views);
}
