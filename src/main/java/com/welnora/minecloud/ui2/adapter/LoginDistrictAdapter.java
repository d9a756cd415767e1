/*
 * Lists phone area codes with their icons for a login picker and keeps the chosen code first. Two
 * resource arrays are read in parallel, one of icon ids and one of code strings. setCurDistrict
 * rebuilds the display lists so the selected entry sits at position 0, followed by the rest in
 * resource order. getView, getDistrictNum and getDistrictIcon read positions in that display
 * order, and row 0 gets its own background and a visible triangle. Codes other than "Email" are
 * shown through the login_phone_area_plus format string.
 */
package com.welnora.minecloud.ui2.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 手机区号，图标适配器
 */
public class LoginDistrictAdapter extends BaseAdapter {

    private final static String TAG = LoginDistrictAdapter.class.getSimpleName();
    private Context context;

    /**
     * Icon resource ids in resource order, matching districtNums by index.
     */
    private int[] districtIcons;
    private List<Integer> iconList;
    /**
     * Icon ids in display order. setCurDistrict rebuilds this list together with displayNums, so
     * the two line up position by position.
     */
    private List<Integer> selectedIcons;

    private List<String> districtNums;
    private List<String> displayNums;

    private int totalNum;

    /**
     * Index into the resource-order arrays, not into the display order.
     */
    private int selectedIndex;

    public LoginDistrictAdapter(Context context, String initPhoneArea) {
        this.context = context;
        districtIcons = context.getResources().getIntArray(R.array.login_phone_district_icon_array);
        iconList = new ArrayList<>();
        selectedIcons = new ArrayList<>();
        displayNums = new ArrayList<>();

        // getResourceId is used so each entry yields the drawable's resource id. The TypedArray is
        // recycled once it has been read.
        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.login_phone_district_icon_array);
        totalNum = typedArray.length();
        districtIcons = new int[totalNum];
        for (int i = 0; i < totalNum; i++) {
            districtIcons[i] = typedArray.getResourceId(i, 0);
            iconList.add(districtIcons[i]);
        }
        typedArray.recycle();

        districtNums = Arrays.asList(context.getResources().getStringArray(R.array.login_phone_district_num_array));
        // With no area passed in, the app's country code is used instead. A code missing from the
        // array falls back to index 0.
        if (TextUtils.isEmpty(initPhoneArea)) {
            initPhoneArea = AppApplication.getCountryCode();
        }

        int initIndex = districtNums.indexOf(initPhoneArea);

        XLLog.c(TAG, "LoginDistrictAdapter() initPhoneArea : " + initPhoneArea + " , initIndex : " + initIndex);

        // displayNums is still empty at this point, so the index is taken directly as a
        // resource-order index.
        setCurDistrict(initIndex >= 0 ? initIndex : 0);
    }

    public String getPhoneArea() {
        String phoneArea;
        // Once setCurDistrict has run, entry 0 of displayNums is the selected code.
        if (totalNum > 0 && displayNums != null) {
            phoneArea = displayNums.get(0);
        } else {
            phoneArea = districtNums.get(0);
        }

        if (!"Email".equals(phoneArea)) {
            phoneArea = String.format(Locale.getDefault(), context.getResources().getString(R.string.login_phone_area_plus),
                    (totalNum > 0 && displayNums != null) ? displayNums.get(0) : districtNums.get(0));
        }
        return phoneArea;
    }

    /**
     * 设置当前选择的区号，同时改变显示顺序
     *
     * @param index 区号对应的索引
     */
    public void setCurDistrict(int index) {

        // Indexes outside 0 to totalNum-1 leave the selection and both display lists unchanged.
        if (0 <= index && index < totalNum) {
            // After the first call, index counts positions in the current display order, so the
            // code shown there is matched back to its resource index. Example with codes [A, B,
            // C]: selecting 2 gives the display [C, A, B]. A later setCurDistrict(1) finds A, so
            // selectedIndex becomes 0 and the display returns to [A, B, C]. If no code matches,
            // selectedIndex keeps its previous value.
            if (displayNums != null && displayNums.size() > 0) {
                for (int i = 0; i < totalNum; i++) {
                    if (TextUtils.equals(districtNums.get(i), displayNums.get(index))) {
                        selectedIndex = i;
                        break;
                    }
                }
            } else {
                selectedIndex = index;
            }

            XLLog.e(TAG, "setCurDistrict() index : " + index + " , mSelectedIndex : " + selectedIndex
                    + " , mTotalNum : " + totalNum);

            if (districtIcons != null && selectedIndex < totalNum) {
                // 修改图标对应的索引顺序
                selectedIcons.clear();
                if (selectedIndex >= 0) {
                    selectedIcons.add(districtIcons[selectedIndex]);
                }
                for (int i = 0; i < totalNum; i++) {
                    if (i != selectedIndex) {
                        selectedIcons.add(districtIcons[i]);
                    }
                }

                // The codes are reordered the same way as the icons, so position p in both lists
                // describes the same district.
                displayNums.clear();
                if (selectedIndex >= 0) {
                    displayNums.add(districtNums.get(selectedIndex));
                }
                for (int i = 0; i < totalNum; i++) {
                    if (i != selectedIndex) {
                        displayNums.add(districtNums.get(i));
                    }
                }
            }
        }
    }

    /**
     * 获取显示在区号栏的图标
     *
     * @return 区号图标的id
     */
    public int getCurDistrictIcon() {
        int curDistrictIcon;

        if (totalNum > 0 && selectedIcons != null) {
            curDistrictIcon = selectedIcons.get(0);
        } else {
            curDistrictIcon = iconList.get(0);
        }

        return curDistrictIcon;
    }

    /**
     * 获取当前item 区号
     *
     * @param position item位置
     * @return 区号数字
     */
    public String getDistrictNum(int position) {
        String phoneArea;

        // Positions outside the display range fall back to the first resource-order code, which is
        // always formatted with the plus pattern even if it is "Email".
        if (displayNums != null && 0 <= position && position < totalNum) {
            XLLog.c(TAG, "getCurDistrictNum() position : " + position + " , curDistrictNum : " + displayNums.get(position));

            phoneArea = displayNums.get(position);
            if (!"Email".equals(phoneArea)) {
                phoneArea = String.format(Locale.getDefault(), context.getResources().getString(R.string.login_phone_area_plus),
                        displayNums.get(position));
            }
        } else {
            phoneArea = String.format(Locale.getDefault(), context.getResources().getString(R.string.login_phone_area_plus), districtNums.get(0));
        }
        return phoneArea;
    }

    /**
     * 获取当前item 区号对应的图标
     *
     * @param position item位置
     * @return 图标id
     */
    public int getDistrictIcon(int position) {
        int districtIcon;

        if (selectedIcons != null && 0 <= position && position < totalNum) {
            XLLog.c(TAG, "getCurDistrictIcon() position : " + position + " , curDistrictIcon : " + selectedIcons.get(position));

            districtIcon = selectedIcons.get(position);
        } else {
            // Out-of-range positions fall back to the first icon in resource order.
            districtIcon = iconList.get(0);
        }

        return districtIcon;
    }

    @Override
    public int getCount() {
        // This equals totalNum, since districtIcons is rebuilt from the typed array with that
        // length.
        return districtIcons == null ? 0 : districtIcons.length;
    }

    @Override
    public Object getItem(int position) {
        return (selectedIcons != null && totalNum > position) ? selectedIcons.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_login_district_image, null);
            viewHolder = new ViewHolder();
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Position 0 is the currently selected district, so it gets the login background and the
        // triangle; the other rows get the list background.
        if (position == 0) {
            convertView.setBackgroundResource(R.color.login_bg_color);
        } else {
            convertView.setBackgroundResource(R.color.login_district_bg_color);
        }

        viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_item_login_phone_district);
        viewHolder.num = (TextView) convertView.findViewById(R.id.tv_login_phone_district_num);
        viewHolder.triangle = (ImageView) convertView.findViewById(R.id.iv_item_login_triangle);
        if (selectedIcons != null && 0 <= position && position < totalNum) {
            viewHolder.icon.setImageResource(selectedIcons.get(position));
            String phoneArea = displayNums.get(position);
            if (!"Email".equals(phoneArea)) {
                phoneArea = String.format(Locale.getDefault(), context.getResources().getString(R.string.login_phone_area_plus),
                        displayNums.get(position));
            }
            viewHolder.num.setText(phoneArea);
        }
        viewHolder.triangle.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    static class ViewHolder {
        private ImageView icon;
        private TextView num;
        private ImageView triangle;
    }

}
