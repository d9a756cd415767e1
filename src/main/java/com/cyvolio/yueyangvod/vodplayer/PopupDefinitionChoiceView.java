/*
 * Definition picker laid out from XML with three buttons, 480, 720 and 1080, mapped to codes 1, 2
 * and 3. onFinishInflate binds the buttons and separator lines; enableDefinitions then reveals the
 * offered ones, a click highlights the chosen button and reports its code to the listener, and
 * setChoicedDefinition lets the player mark the current one directly.
 */
package com.cyvolio.yueyangvod.vodplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.utils.XLLogVod;

/**
 * 清晰度选择界面
 */
public class PopupDefinitionChoiceView extends LinearLayout {
	private static final String TAG = PopupDefinitionChoiceView.class.getSimpleName();
	private View mContentView = null;
	private LayoutInflater mInflater = null;
	private Button mBtnDL_480 = null;
	private Button mBtnDL_720 = null;
	private Button mBtnDL_1080 = null;
	private ImageView mLine1080 = null, mLine720 = null;
    private OnDefinitionChoicedListener mOnDefinitionChoicedListener = null;
	
	public PopupDefinitionChoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@SuppressLint("NewApi")
	public PopupDefinitionChoiceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public PopupDefinitionChoiceView(Context context) {
		super(context);
	}	

    /**
     * Parses a color state list from an XML resource; a parse failure yields null, and the parser
     * is closed in every case.
     */
    private ColorStateList getColors(int id) {
        ColorStateList csl = null;
        XmlResourceParser xrp = this.getResources().getXml(id);
        try {
            csl =ColorStateList.createFromXml(getResources(),xrp);
        } catch (Exception e) {
        } finally {
            xrp.close();
        }
        return csl;
    }	
    
    /**
     * Only ever makes views visible, so hidden buttons are those never offered; call after
     * inflation. A separator shows only when both neighbours are visible: input 1, 3 shows 480 and
     * 1080 but no line, while 1, 2, 3 shows both lines. Unknown codes are logged and ignored.
     */
    public void enableDefinitions(int[] definitions){
    	for(int definition : definitions){
    		switch (definition) {
			case 1:
				mBtnDL_480.setVisibility(VISIBLE);
				break;
			case 2:
				mBtnDL_720.setVisibility(VISIBLE);
				break;
			case 3:
				mBtnDL_1080.setVisibility(VISIBLE);
				break;
			default:
				XLLogVod.w(TAG, "enableDefinitions unkown definition type:"+definition);
				break;
			}
    	}
    	
    	if(mBtnDL_1080.getVisibility() ==VISIBLE && mBtnDL_720.getVisibility() == VISIBLE){
    		mLine1080.setVisibility(VISIBLE);
    	}
    	if(mBtnDL_480.getVisibility() ==VISIBLE && mBtnDL_720.getVisibility() == VISIBLE){
    		mLine720.setVisibility(VISIBLE);
    	}
    }
	
	@Override
	protected void onFinishInflate() {
		// Buttons must be bound here before enableDefinitions or setChoicedDefinition run, as both
		// use them without null checks.
		super.onFinishInflate();
		
		mBtnDL_480  = (Button) findViewById(R.id.vod_definition_choice_btn_480);
		mBtnDL_720  = (Button) findViewById(R.id.vod_definition_choice_btn_720);
		mBtnDL_1080  = (Button) findViewById(R.id.vod_definition_choice_btn_1080);
		
		mLine1080 =(ImageView) findViewById(R.id.vod_player_definition_choice_line_1080);
		mLine720 =(ImageView) findViewById(R.id.vod_player_definition_choice_line_720);
		
		mBtnDL_480.setOnClickListener(mOnBtnClickListener);
		mBtnDL_720.setOnClickListener(mOnBtnClickListener);
		mBtnDL_1080.setOnClickListener(mOnBtnClickListener);
        measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
 
	}
	
	private OnClickListener mOnBtnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			XLLogVod.d(TAG, "mOnBtnClickListener onClick ! mOnDefinitionChoicedListener = "+mOnDefinitionChoicedListener);
			// An unrecognised view keeps -1, which clears every highlight and skips the listener.
			int definition = -1;
			if(v.getId() == R.id.vod_definition_choice_btn_480){
				definition = 1;
			}else if(v.getId() == R.id.vod_definition_choice_btn_720){
				definition = 2;
			}else if(v.getId() == R.id.vod_definition_choice_btn_1080){
				definition = 3;				
			}
			setChoicedDefinition(definition);
			if(mOnDefinitionChoicedListener != null &&  -1 != definition){
				mOnDefinitionChoicedListener.onDefinitionChoiced(definition);
			}			
		}
	};
	
	/**
	 * Resets all three buttons to the selector colors, then overrides one with the selected color;
	 * any other code leaves none highlighted. Each call parses the selector resource three times.
	 */
	public void setChoicedDefinition(int definition){
		mBtnDL_480.setTextColor(this.getColors(R.drawable.vod_player_text_btn_definition_sel_selector));
		mBtnDL_720.setTextColor(this.getColors(R.drawable.vod_player_text_btn_definition_sel_selector));
		mBtnDL_1080.setTextColor(this.getColors(R.drawable.vod_player_text_btn_definition_sel_selector));
		
		switch (definition) {
		case 1:
			mBtnDL_480.setTextColor(getResources().getColor(R.color.vod_player_text_slected));
			break;
		case 2:
			mBtnDL_720.setTextColor(getResources().getColor(R.color.vod_player_text_slected));			
			break;
		case 3:
			mBtnDL_1080.setTextColor(getResources().getColor(R.color.vod_player_text_slected));	
			break;

		default:
			break;
		}		
	}
	
	/**
	 * Replaces any earlier listener; null stops click reports.
	 */
	public void setOnDefinitionChoicedListener(OnDefinitionChoicedListener listener){
		mOnDefinitionChoicedListener = listener;
	}	
}
