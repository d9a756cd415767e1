/*
 * Two callbacks, one for entering full screen and one for returning to the original screen.
 */
package com.cyvolio.yueyangvod.base.view;

public interface VideoOnScreenChangeListener {
    public void onFullScreen();

    public void onOriginalScreen();
}
