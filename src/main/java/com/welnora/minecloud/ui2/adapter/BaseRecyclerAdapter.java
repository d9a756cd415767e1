/*
 * Holds the item list for a RecyclerView adapter and wraps it with add, clear and lookup helpers
 * that refresh the whole view through notifyDataSetChanged. Subclasses override onCreateViewHolder
 * and onBindViewHolder, since the versions here return null and do nothing.
 */
package com.welnora.minecloud.ui2.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 基础的RecyclerView适配器
 * <div>加入了数据管理的特性</div>
 */
public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * 数据管理者
     */
    private List<T> items = new ArrayList<>();
    /**
     * 实例化布局控件的工具类
     */
    protected LayoutInflater inflater;

    /**
     * 获取布局控件的实例化工具类
     *
     * @param context 上下文
     * @return 布局控件实例化工具类
     */
    protected LayoutInflater getLayoutInflater(Context context) {
        // While the field is null, a new inflater is built from the given context on each call,
        // and the result is not stored in the field.
        return inflater==null ? LayoutInflater.from(context) : inflater;
    }

    /**
     * 添加一组新数据, 同时更新界面
     * @param collection 数据集合
     */
    public BaseRecyclerAdapter addAll(Collection<T> collection) {
        // Null or empty collections are ignored without a refresh. The adapter is returned so
        // calls can be chained.
        if (collection!=null && !collection.isEmpty()) {
            items.addAll(collection);
            notifyDataSetChanged();
        }
        return this;
    }

    /**
     * 根据位置获取数据对象
     *
     * @param position 位置
     * @return 数据对象
     */
    public T getItem(int position) {
        T result = null;
        if (items!=null && !items.isEmpty()) {
            try {
                // A position outside the list throws IndexOutOfBoundsException, which is swallowed
                // so the caller gets null, the same as for an empty list.
                result = items.get(position);
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
        return result;
    }

    /**
     * 清空数据，同时更新界面
     */
    public void clear() {
        if (items!=null && !items.isEmpty()) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * 判空
     * @return 如果数据为空，则为true；否则为false
     */
    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    /**
     * 获取所有数据对象
     * @return 数据对象集合
     */
    public List<T> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }
}
