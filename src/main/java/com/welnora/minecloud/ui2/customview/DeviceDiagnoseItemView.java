/*
 * A horizontal row for one diagnostic check, holding a name and a status icon inflated from
 * item_device_diagnose. The icon starts spinning as soon as the view is built. It keeps spinning
 * until showException, showShutdown or showSuccess cancels the animation and puts a result icon in
 * its place. Those methods and setName return the view, so calls can be chained.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.util.ScreenUtils2;

public class DeviceDiagnoseItemView extends LinearLayout {

    private ImageView statusView;
    private TextView nameView;
    private Animation rotateAnimation;

    public DeviceDiagnoseItemView(Context context) {
        this(context, null);
    }

    public DeviceDiagnoseItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceDiagnoseItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.item_device_diagnose, this);
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(HORIZONTAL);
        nameView = (TextView) findViewById(R.id.name);
        statusView = (ImageView) findViewById(R.id.status);

        // Two full turns about the icon's own centre every 500 ms, repeated without end, giving a
        // continuous spinner.
        rotateAnimation = new RotateAnimation(0, 720,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        statusView.startAnimation(rotateAnimation);
    }

    public DeviceDiagnoseItemView showException() {
        rotateAnimation.cancel();
        statusView.setImageResource(R.drawable.icon_device_diagnose_exception);
        return this;
    }

    /**
     * name is a string resource id, not text.
     */
    public DeviceDiagnoseItemView setName(int name) {
        nameView.setText(name);
        return this;
    }

    public DeviceDiagnoseItemView showShutdown() {
        rotateAnimation.cancel();
        statusView.setImageResource(R.drawable.icon_device_diagnose_shutdown);
        return this;
    }

    public DeviceDiagnoseItemView showSuccess() {
        rotateAnimation.cancel();
        statusView.setImageResource(R.drawable.icon_device_diagnose_success);
        // Only the success state greys the name; the other results leave its colour as it was.
        nameView.setTextColor(ScreenUtils2.getColor(R.color.fm_bar_text_color_gray));
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Whatever height the children need, the row reports 60 dp; the width from the normal
        // measure is kept.
        setMeasuredDimension(getMeasuredWidth(), ScreenUtils2.dpToPx(60));
    }
}
