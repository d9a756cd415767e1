/*
 * Backs the search engine list. The constructor reads display names from a string array and icon
 * resource ids from a typed array. getView binds each row's name, its icon and a checkbox that is
 * ticked only when the position equals the index stored in AppConfig. The row count comes from the
 * names array, and an icon is set only for positions below the icon array's length, so a shorter
 * icon array leaves its extra rows without an icon being set.
 */
package com.welnora.minecloud.ui.cadd.engine;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CloudAddSearchEngineAdapter extends BaseAdapter {
    private static final String TAG = CloudAddSearchEngineAdapter.class.getSimpleName();
    private Context context;
    private List<String> names;
    private int[] iconResIds;
    private List<Integer> iconIds;
    /**
     * Length of the icon array, used as the upper bound for icon lookups in getView.
     */
    private int count;


    public CloudAddSearchEngineAdapter(Context context) {
        this.context = context;
        String[] s = context.getResources().getStringArray(R.array.setting_default_search_engine_name_array);
        // Arrays.asList returns a fixed-size list backed by the array, so names cannot grow or
        // shrink.
        names = Arrays.asList(s);

        iconIds = new ArrayList<>();
        TypedArray icons = context.getResources().obtainTypedArray(R.array.setting_default_search_engine_icon_array);
        count = icons.length();
        iconResIds = new int[count];
        for (int i = 0; i < count; i++) {
            // An entry that is not a resource yields the default 0 given here.
            iconResIds[i] = icons.getResourceId(i, 0);
            iconIds.add(iconResIds[i]);
        }
        // The ids are copied out before the TypedArray is recycled, because it must not be read
        // after recycle.
        icons.recycle();
    }

    @Override
    public int getCount() {
        return names == null ? 0 : names.size();
    }

    @Override
    public Object getItem(int position) {
        return names == null ? null : names.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is also the id; no stable ids are tracked.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // A new row is inflated only when there is no recycled view, and its holder is kept as
            // the tag so later binds can reuse it.
            convertView = View.inflate(context, R.layout.item_search_engine_text, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.icon = (ImageView) convertView.findViewById(R.id.iv_search_engine);
        holder.name = (TextView) convertView.findViewById(R.id.tv_search_engine_name);
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_search_engine);
        // Guards the icon list against rows beyond the number of icons; the name is still bound
        // for those rows.
        if (position >= 0 && position < count) {
            holder.icon.setImageResource(iconIds.get(position));
        }
        holder.name.setText((String) getItem(position));
        // At most one row is checked, the one matching the stored index; an index outside 0 to
        // size-1 leaves every box unchecked.
        holder.checkBox.setChecked(AppConfig.getInstance().getSearchEngineIndex() == position);
        return convertView;
    }

    static class ViewHolder {
        private ImageView icon;
        private TextView name;
        private CheckBox checkBox;
    }
}
