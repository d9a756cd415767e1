/*
 * Backs the player's audio-track or subtitle choice list. setNames rebuilds the shown names: first
 * the entries from the name list (counted as embedded), then online subtitle beans, so a position
 * below mEmbeddedSubtitleSize is embedded and a higher one maps to mSubtitleOnlineList by that
 * offset. getView draws each row with its check state, a local or network icon for subtitles, and
 * a name numbered to tell duplicates apart. The caller sets the selected row through
 * setCheckedPosition.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.net.request.OnlineSubtitleRequest;
import com.cyvolio.yueyangvod.utils.XLLogVod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoPlayerInfoAdapter extends BaseAdapter {
    private static final String TAG = VideoPlayerInfoAdapter.class.getSimpleName();
    private int    mCheckedPosition;
    private boolean isShowSelection;
    private boolean isSubTitle;
    private List<String> mContentList;
    private List<String> mNameList;
    private List<OnlineSubtitleRequest.OnlineSubTitleResponse.DataBean> mSubtitleOnlineList;
    private Context mContext;

    private int mEmbeddedSubtitleSize;      //内嵌字幕的条目数

    private List<String>    mPrefixArray;                        // 语言前缀
    private List<String>    mPrefixNameArray;                    // 语言前缀名称

    public VideoPlayerInfoAdapter(Context cxt, boolean isSub) {
        this.mContext = cxt;
        this.isSubTitle = isSub;
        // Both prefix arrays are read in parallel by index in setNames; isSub picks the subtitle
        // or audio set of display names.
        this.mPrefixArray = Arrays.asList(mContext.getResources().getStringArray(R.array.vod_setting_prefix_array));
        if(isSub){
            this.mPrefixNameArray = Arrays.asList(mContext.getResources().getStringArray(R.array.vod_setting_subtitle_prefix_array));
        }else {
            this.mPrefixNameArray = Arrays.asList(mContext.getResources().getStringArray(R.array.vod_setting_audio_prefix_array));
        }
    }

    /**
     * Appends the number of earlier entries with the same text, e.g. ["A","A","A"] shows "A",
     * "A-1", "A-2"; a negative or out-of-range position or a null list gives "".
     */
    private String formatName(List<String> mList, int pos) {
        String retName = "";
        if(pos < 0 || mList == null || mList.size() <= pos) {
            return retName;
        }
        retName = mList.get(pos);
        int repeatNameCount = 0;
        for(int i = 0; i < pos; i++) {
            if(TextUtils.equals(mList.get(i), retName)) {
                repeatNameCount ++;
            }
        }
        if(repeatNameCount > 0) {
            retName += "-" + repeatNameCount;
        }
        return retName;
    }

    /**
     * replace removes every occurrence, not only a trailing one, e.g. "film.chs.srt" becomes
     * "film"; a null or empty name is returned unchanged.
     */
    public String formatBeanName(String name)
    {
        if(!TextUtils.isEmpty(name))
        {
            return name.replace(".srt","").replace(".ass","").replace(".idx","")
                    .replace(".cht","").replace(".chs","");
        }
        return name;
    }

    public int getCheckedPosition() {
        return mCheckedPosition;
    }

    @Override
    public int getCount() {
        return mNameList == null ? 0 :mNameList.size();
    }

    @Override
    public Object getItem(int position) {
        return mNameList != null ? mNameList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public OnlineSubtitleRequest.OnlineSubTitleResponse.DataBean getOnlineSubTitleBean(int position)
    {
        XLLogVod.i(TAG,"getOnlineSubTitleBean position : "+position+" , mEmbeddedSubtitleSize : "+mEmbeddedSubtitleSize
                +" , getCount() : "+getCount()
                +" , mSubtitleOnlineList.size : "+(mSubtitleOnlineList != null ? mSubtitleOnlineList.size() : -1) );

        // Maps a list position to an online index by subtracting the embedded count, e.g. 2
        // embedded and position 3 gives online item 1; embedded rows and positions past the end
        // give null.
        if(mSubtitleOnlineList!= null && position >= mEmbeddedSubtitleSize && position < getCount())
        {
            return mSubtitleOnlineList.get(position - mEmbeddedSubtitleSize);
        }

        return null;
    }

    public boolean getShowSelection() {
        return isShowSelection;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_video_info_text, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.cb_video_setting_item = (CheckBox) convertView
                .findViewById(R.id.cb_video_setting_item);
        holder.iv_video_setting_item = (ImageView) convertView.findViewById(R.id.iv_video_setting_item);
        holder.tv_video_setting_item_name = (TextView) convertView
                .findViewById(R.id.tv_video_setting_item_name);

        // The checkbox needs both shown selection and a matching position, while the text colour
        // below uses only the position match.
        holder.cb_video_setting_item.setChecked(isShowSelection && mCheckedPosition == position);

        if(isSubTitle)
        {
            //字幕列表
            holder.iv_video_setting_item.setVisibility(View.VISIBLE);

            if(isEmbeddedSubtitle(position))
            {
                holder.iv_video_setting_item.setImageResource(R.drawable.ic_vod_player_setting_local);
            }else
            {
                holder.iv_video_setting_item.setImageResource(R.drawable.ic_vod_player_setting_network);
            }
        }else
        {
            //音轨列表
            holder.iv_video_setting_item.setVisibility(View.GONE);
        }

        holder.tv_video_setting_item_name.setTextColor(mCheckedPosition == position ? ContextCompat.getColor(mContext, R.color.theme_blue) : ContextCompat.getColor(mContext,R.color.white));
        if(mNameList != null && mNameList.size() > position) {
            // mTempName is shared scratch space; the "unknown" resource text inside a name is
            // swapped for the "default" text for display only.
            mTempName = formatName(mNameList, position);
            if(mTempName != null) {
                mTempName = mTempName.replace(mContext.getResources().getString(R.string.vod_setting_value_unknown), mContext.getResources().getString(R.string.vod_setting_value_default));
            }
            holder.tv_video_setting_item_name.setText(mTempName);
        }

        return convertView;
    }

    // 判断当前字幕数据是否为内嵌字幕
    public boolean isEmbeddedSubtitle(int pos)
    {
        return pos >= 0 && pos < mEmbeddedSubtitleSize;
    }

    public void setCheckedPosition(int position) {
        mCheckedPosition = position;
    }

    private String mTempName;
    private String mTempLanguage;

    /**
     * Reuses and clears both lists instead of replacing them, and resets the embedded count before
     * refilling.
     */
    public void setNames(List<String> names, List<OnlineSubtitleRequest.OnlineSubTitleResponse.DataBean> subtitleOnlineList) {
        mContentList = names;
        if(mSubtitleOnlineList == null)
        {
            mSubtitleOnlineList = new ArrayList<OnlineSubtitleRequest.OnlineSubTitleResponse.DataBean>();
        }else
        {
            mSubtitleOnlineList.clear();
        }
        if(mNameList == null) {
            mNameList = new ArrayList<String>();
        }else {
            mNameList.clear();
        }

        mEmbeddedSubtitleSize = 0;


        // A non-empty list preselects row 0; a null or empty one hides selection and uses -1 so no
        // row matches.
        if (mContentList != null && mContentList.size() > 0) {
            isShowSelection = true;
            mCheckedPosition = 0;
            for(String name : mContentList) {
                XLLogVod.v(TAG, name);
                if(!TextUtils.isEmpty(name)) {
                    // Entries of the form "prefix,label" show the label, except that an unknown
                    // label with a prefix found in mPrefixArray shows the matching name from
                    // mPrefixNameArray; only the second part is used, and "abc," splits to one
                    // part and keeps the whole text.
                    if(name.contains(",")) {
                        String[] tempSplit = name.split(",");
                        if(tempSplit != null && tempSplit.length > 1) {
                            if(TextUtils.equals(tempSplit[1], mContext.getResources().getString(R.string.vod_setting_value_unknown))) {
                                int pos = mPrefixArray.indexOf(tempSplit[0]);
                                if(pos >= 0) {
                                    mNameList.add(mPrefixNameArray.get(pos));
                                    continue;
                                }
                            }
                            mNameList.add(tempSplit[1]);
                        }else {
                            mNameList.add(name);
                        }
                    }else {
                        mNameList.add(name);
                    }
                }
            }
        }else{
            isShowSelection = false;
            mCheckedPosition = -1;
        }

        // Empty names were skipped, so this count can be smaller than the input list; it marks
        // where online rows begin.
        mEmbeddedSubtitleSize = mNameList.size();

        if(subtitleOnlineList != null && subtitleOnlineList.size() > 0)
        {
            for(OnlineSubtitleRequest.OnlineSubTitleResponse.DataBean bean : subtitleOnlineList)
            {
                String name = bean.getName();
                String url = bean.getUrl();
                // Skips beans with an empty URL or a .smi URL; a kept bean and its name are added
                // together, keeping online indexes in step with row positions.
                if(!TextUtils.isEmpty(url) && !url.endsWith(".smi"))//跳过smi格式字幕
                {
                    mSubtitleOnlineList.add(bean);
                    mNameList.add(formatBeanName(name));
                }
            }
        }

        XLLogVod.i(TAG,"setNames() isSubTitle : "+isSubTitle +" , mEmbeddedSubtitleSize : "+mEmbeddedSubtitleSize
                +" , subtitleOnlineList.size() : "+(mSubtitleOnlineList != null ? mSubtitleOnlineList.size() : -1)
                +" , final mNameList.size() : "+(mNameList != null ? mNameList.size() : -1) );

    }

    /**
     * Affects only the checkbox; the highlight colour still follows mCheckedPosition.
     */
    public void setShowSelection(boolean isShowSelection) {
        this.isShowSelection = isShowSelection;
    }

    static class ViewHolder {
        private CheckBox cb_video_setting_item;
        private ImageView	iv_video_setting_item;
        private TextView tv_video_setting_item_name;
    }

}
