/*
 * Shows a tappable popup just below an anchor view; a tap anywhere on its content closes it and
 * opens the SPEEDUP_URL page in WebViewActivity, with a localized title passed as the title query
 * parameter. Each show call inflates the layout and builds a new window.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.welnora.minecloud.R;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.ui.main.web.WebViewActivity;
import com.welnora.minecloud.util.ScreenUtils2;

public class SpeedUpPopup {

    private Context mContext;
    private PopupWindow popupWindow;

    public SpeedUpPopup(Context context){
        this.mContext=context;
    }

    public void show(View v){
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View layout = layoutInflater.inflate(R.layout.activity_cloud_add_popup_speed, null);

        popupWindow = new PopupWindow(layout,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        //  设置是否获取焦点
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 点击外面消失
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // Measuring with 0 specs lets the content report its natural size before it is shown;
        // without this, getMeasuredWidth returns 0 and the offset below would be wrong.
        layout.measure(0,0);

        int popupWidth = layout.getMeasuredWidth();

        // This reduces to anchorWidth/2 - 0.78 * popupWidth, so the anchor's centre lines up with
        // a point 22% in from the popup's right edge. For example, with anchor 100 px and popup
        // 200 px: 100 - 200 + 44 - 50 = -106, so the popup spans -106..94 and the anchor centre at
        // 50 sits 156 px (78%) from its left.
        int offsetX = v.getWidth() - popupWidth + (int) (popupWidth * 0.22f) - v.getWidth() / 2;

        popupWindow.showAsDropDown(v,offsetX , ScreenUtils2.dpToPx(3.0F));

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                WebViewActivity.start(mContext, ApiEndpoints.SPEEDUP_URL + "?title=" + mContext.getString(R.string.main_frag_setting_my_download_privilege));
            }
        });
    }


}
