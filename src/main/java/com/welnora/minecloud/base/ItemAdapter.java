/*
 * Generic ListView adapter over a list that the caller supplies, using the view-holder pattern.
 * Subclasses provide the row layout, a factory that builds a holder from a fresh row, and a bind
 * step. getView inflates and builds a holder only when no recycled row is offered and caches the
 * holder in the row's tag. Every call, recycled or not, rebinds the item at that position into the
 * holder.
 */
package com.welnora.minecloud.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class ItemAdapter<T, ViewHolder> extends BaseAdapter {

    private Context context;
    /**
     * The list is stored by reference. Changes made through getItems or the caller's own reference
     * are what the adapter reports, once the list view is told the data changed.
     */
    private List<T> items;

    public ItemAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items move.
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated without a parent, so layout params on the root of the row layout are not
            // applied from a parent.
            convertView = View.inflate(context, getLayoutId(), null);
            viewHolder = createViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row always came from the branch above, so its tag holds a holder of this
            // adapter's type.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Binding runs on every call, so bindViewHolder must set every view it uses and leave no
        // values from the row's previous item.
        bindViewHolder(position, getItem(position), viewHolder);
        return convertView;
    }

    /**
     * 获取list数据
     */
    public List<T> getItems() {
        return items;
    }

    protected abstract int getLayoutId();

    protected abstract ViewHolder createViewHolder(View convertView);

    protected abstract void bindViewHolder(int position, T t, ViewHolder viewHolder);

}
