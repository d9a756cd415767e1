/*
 * Three-bar signal indicator. initView inflates a layout with three ImageViews and keeps
 * references to them. setSignalStrength then shows the lit drawable on the first `level` bars and
 * the unlit drawable on the rest.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welnora.minecloud.R;

public class SignalStrengthView extends FrameLayout {

    private ImageView bar1;
    private ImageView bar2;
    private ImageView bar3;

    public SignalStrengthView(Context context) {
        super(context);
        initView(context);
    }


    public SignalStrengthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Inflated with no parent, then added as the single child of this FrameLayout.
        View root = View.inflate(context, R.layout.view_signal_strength, null);
        bar1 = (ImageView) root.findViewById(R.id.iv1);
        bar2 = (ImageView) root.findViewById(R.id.iv2);
        bar3 = (ImageView) root.findViewById(R.id.iv3);
        addView(root);
    }


    /**
     *
     * @param level 信号等级：小于1为无信号，1-3 对应点亮的格数，大于3按3处理
     */
    public void setSignalStrength(int level){
        // Values below 1, including negatives, clear all three bars.
        if(level < 1){
            bar1.setImageResource(R.drawable.signal_strength_0);
            bar2.setImageResource(R.drawable.signal_strength_0);
            bar3.setImageResource(R.drawable.signal_strength_0);
        }else if(level == 1){
            bar1.setImageResource(R.drawable.signal_strength_1);
            bar2.setImageResource(R.drawable.signal_strength_0);
            bar3.setImageResource(R.drawable.signal_strength_0);
        }else if(level == 2){
            bar1.setImageResource(R.drawable.signal_strength_1);
            bar2.setImageResource(R.drawable.signal_strength_1);
            bar3.setImageResource(R.drawable.signal_strength_0);
        }else{
            // Any level above 2 lands here, so both 3 and 10 light all three bars.
            bar1.setImageResource(R.drawable.signal_strength_1);
            bar2.setImageResource(R.drawable.signal_strength_1);
            bar3.setImageResource(R.drawable.signal_strength_1);
        }
    }



}
