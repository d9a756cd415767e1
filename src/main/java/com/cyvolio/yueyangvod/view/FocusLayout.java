/*
 * A RelativeLayout that shows a focus background when onFocused is called and clears it on
 * onUnFocused. Each call also starts a scale animation on its own scaleX and scaleY. The focus
 * animation lasts 200 ms and the unfocus one 10 ms, both linear.
 */
package com.cyvolio.yueyangvod.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.cyvolio.yueyangvod.R;

/** 获取焦点后显示焦点框背景并执行缩放动画，失去焦点后移除背景*/
public class FocusLayout extends RelativeLayout {

    private final static String TAG = FocusLayout.class.getSimpleName();

    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Animator mAnim1;

    private Animator mAnim2;

    public FocusLayout(Context context) {
        super(context);
        initUI();
    }

    public FocusLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    private void initUI() {
        setBackgroundResource(0);
        // Padding is in pixels, 5 on every side, and applies whether or not the focus background
        // is shown.
        setPadding(5, 5, 5, 5);
        PropertyValuesHolder p1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.0f);
        PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.0f);
        mAnim1 = ObjectAnimator.ofPropertyValuesHolder(this, p1, p2);
        mAnim1.setDuration(200);
        mAnim1.setInterpolator(new LinearInterpolator());

        p1 = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1f);
        p2 = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1f);
        mAnim2 = ObjectAnimator.ofPropertyValuesHolder(this, p1, p2);
        mAnim2.setDuration(10);
        mAnim2.setInterpolator(new LinearInterpolator());
    }

    public void onFocused() {
        setBackgroundResource(R.drawable.icon_focus_bkg);
        // The background changes at once, but the animator switch is posted to the main looper, so
        // it runs in a later pass on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Ending the other animator first jumps it to its final values, so the two
                // animators do not both drive scaleX and scaleY at once.
                mAnim2.end();
                mAnim1.start();
            }
        });
    }

    public void onUnFocused() {
        setBackgroundResource(0);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAnim1.end();
                mAnim2.start();
            }
        });
    }

}
