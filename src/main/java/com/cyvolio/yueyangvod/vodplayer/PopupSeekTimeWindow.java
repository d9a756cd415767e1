/*
 * Small popup showing a time label during seeking. The content is inflated and measured when
 * constructed, so callers can read its size to place it before showing it, then update the text
 * with setTimeText; a touch outside dismisses it.
 */
package com.cyvolio.yueyangvod.vodplayer;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.yueyangvod.R;

/**
 * Seek 时用于显示时间的弹窗
 */
public class PopupSeekTimeWindow extends PopupWindow {
	private static final String TAG = PopupSeekTimeWindow.class.getSimpleName();
	private View mContentView = null;
	private LayoutInflater mInflater = null;
	private Drawable mBGDrawable = null;
	private TextView mTVTime = null; 

	public PopupSeekTimeWindow(Context context) {
		super(context);
		if(context != null){
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		initView();
	}

	private void initView(){
		if(mInflater != null){
			mContentView = mInflater.inflate(R.layout.vod_popup_seek_time_window, null);
			mTVTime = (TextView) mContentView.findViewById(R.id.vod_popup_seek_time_text);
		}
		
		// mBGDrawable is still null at this point, so an empty BitmapDrawable is set as the
		// background.
		if(mBGDrawable == null){
			setBackgroundDrawable(new BitmapDrawable());
		}else{
			setBackgroundDrawable(mBGDrawable);
		}
        // 设置点击窗口外边窗口消失 
        setTouchable(true);  
        setOutsideTouchable(true);  
        setFocusable(true);
        setTouchInterceptor(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // Outside touches arrive here because outside touch is enabled above; they close
                // the window and are reported handled, while other touches pass on.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE)  
                {  
                	dismiss();  
                    return true;  
                }
                return false;
			}
		});        
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
        mContentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measuring now lets getViewWidth and getViewHeight return a size before the window is
        // shown.
        mContentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(mContentView);
	}
	
	/**
	 * Returns 0 when nothing was inflated; otherwise the size measured in initView.
	 */
	public int getViewHeight(){
		int height = 0;
		if(mContentView != null){
			height = mContentView.getMeasuredHeight();
		}
		
		return height;
	}
	
	public int getViewWidth(){
		int width = 0;
		if(mContentView != null){
			width = mContentView.getMeasuredWidth();
		}
		
		return width;
	}
	
	/**
	 * Ignored when the label was never inflated.
	 */
	public void setTimeText(String text){
		if(mTVTime != null){
			mTVTime.setText(text);;
		}
	}	
	
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y)
    {  	
        super.showAtLocation(parent, gravity, x, y);  
    }	
}
