/*
 * Moves the layout sideways by a fraction of its own width and hides it at either end.
 * onSizeChanged caches the width that setFractionX multiplies, and each set value is stored for
 * getFractionX and passed to the listener.
 */
package com.welnora.minecloud.ui.storage.album.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Layout translated horizontally by a fraction of its width.
 */
public final class FractionTranslateLayout extends RelativeLayout {

    private TranslateListener translateListener;
    private float fraction;
    /**
     * Last width from onSizeChanged; it is zero before the first layout, and setFractionX then
     * puts the layout at x 0.
     */
    private int width;

    public FractionTranslateLayout(Context context) {
        super(context);
    }

    public FractionTranslateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FractionTranslateLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getFractionX() {
        return fraction;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.width = w;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setFractionX(float fraction) {
        this.fraction = fraction;

        // Example: width 1080 with fraction -0.5 gives x -540; fraction 1 shifts the layout one
        // full width to the right.
        final float x = width > 0 ? width * fraction : 0.0f;

        setX(x);

        // Alpha drops to 0 only at exactly plus or minus 1; any other value sets it back to 1 if
        // it is not 1 already.
        if (fraction == 1.0f || fraction == -1.0f) {
            setAlpha(0.0f);
        } else if ((fraction < 1.0f || fraction > -1.0f) && getAlpha() != 1.0f) {
            setAlpha(1.0f);
        }

        if (translateListener != null) {
            // Fires after the move on every call, even when the fraction is unchanged.
            translateListener.onTranslate(this, fraction);
        }
    }

    public void setOnLayoutTranslateListener(TranslateListener l) {
        this.translateListener = l;
    }

    public interface TranslateListener {

        void onTranslate(FractionTranslateLayout translateLayout, float fraction);
    }
}
