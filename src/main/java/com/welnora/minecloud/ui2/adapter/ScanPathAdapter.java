/*
 * Shows scan folders as rows with a display name, a full path and a delete icon. PathItem objects
 * are stored untyped in the BaseRecyclerAdapter list and cast when used. When editing is enabled,
 * tapping the delete icon removes the row from the shared list and animates it out. Binding and
 * clicking use the same removability test, so the icon's look matches what a tap will do.
 */
package com.welnora.minecloud.ui2.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnora.minecloud.R;

/**
 * 扫描路径适配器
 */
public class ScanPathAdapter extends BaseRecyclerAdapter {

    /**
     * 是否可以编辑
     */
    private boolean editable;

    /**
     * 路径对象
     */
    public static class PathItem {
        /**
         * 路径显示名称
         */
        public String name;
        /**
         * 路径完整名称
         */
        public String path;
    }

    class PathViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameView, pathView;
        ImageView deleteView;

        public PathViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            pathView = (TextView) itemView.findViewById(R.id.path);
            deleteView = (ImageView) itemView.findViewById(R.id.delete);

            deleteView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the row has no current adapter position, so the tap is ignored.
            int position = getAdapterPosition();
            // Nothing is removed unless editable is set. Rows whose path contains "onecloud", in
            // any letter case, are never removed.
            if (position != RecyclerView.NO_POSITION && editable && !((PathItem) getItem(position)).path.toLowerCase().contains("onecloud")) {
                // getItems returns the adapter's own list, so this removes the item from the data
                // itself; notifyItemRemoved then shifts the later rows.
                getItems().remove(position);
                notifyItemRemoved(position);
            }
        }
    }

    public ScanPathAdapter() {

    }

    public PathViewHolder createPathViewHolder(ViewGroup parent, int viewType) {
        return new PathViewHolder(getLayoutInflater(parent.getContext()).
                        inflate(R.layout.item_scan_new_path, parent, false));
    }

    public void bindViewHolder(PathViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        PathItem item = (PathItem) getItem(position);

        holder.nameView.setText(item.name);
        holder.pathView.setText(item.path);
        // Removable rows get black text and the active delete icon; rows that cannot be removed
        // get gray text and the disabled icon.
        if(editable && !item.path.toLowerCase().contains("onecloud")) {
            holder.nameView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),R.color.black));
            holder.deleteView.setImageResource(R.drawable.icon_path_delete);
        } else {
            holder.nameView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),R.color.search_no_history_gray));
            holder.deleteView.setImageResource(R.drawable.icon_path_delete_disabled);
        }
    }

    public void setEditable(boolean b) {
        // Changing this does not notify the adapter, so rows already bound keep their old styling
        // until they are rebound, while taps use the new value at once.
        this.editable = b;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PathViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPathViewHolder(parent,viewType);
    }
}
