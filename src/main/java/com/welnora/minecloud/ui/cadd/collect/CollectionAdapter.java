/*
 * Binds each CollectionItem to a row that shows its name, its link and a name-based icon label,
 * and asks the EditListener whether to show the sort handle and delete button. A delete click
 * hands the item to EditListener.selectItem, which decides what becomes of it. removeItem and
 * insertItem edit the backing list in place and refresh the list.
 */
package com.welnora.minecloud.ui.cadd.collect;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.ItemAdapter;
import com.welnora.minecloud.net.model.CollectionItem;
import com.welnora.minecloud.util.SpecialCharFilter;

import java.util.List;

class CollectionAdapter extends ItemAdapter<CollectionItem, CollectionAdapter.ViewHolder> {
    private CollectionAdapter.EditListener listener;

    public CollectionAdapter(Context context, List<CollectionItem> items, EditListener listener) {
        super(context, items);
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cloud_add_collection_adt;
    }

    @Override
    protected CollectionAdapter.ViewHolder createViewHolder(View view) {
        return new CollectionAdapter.ViewHolder(view);
    }

    @Override
    protected void bindViewHolder(int position, final CollectionItem item, CollectionAdapter.ViewHolder holder) {
        holder.nameView.setText(item.name);
        holder.addressView.setText(item.link);
        // The icon text is the name, passed through the SpecialCharFilter that ViewHolder
        // installs.
        holder.linkIcon.setText(item.name);

        // With no listener, rows always use the non-edit layout.
        if (listener != null && listener.isEditMode()) {
            holder.sortButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            // The click listener is set again on each bind because recycled rows are rebound to
            // other items; this way the row's current item is the one passed on.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.selectItem(item);
                    }
                }
            });
        } else {
            holder.sortButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
        }
    }

    public void removeItem(CollectionItem item) {
        getItems().remove(item);
        notifyDataSetChanged();
    }

    /**
     * position indexes the backing list and must be between 0 and its size; the drop handler calls
     * this right after removeItem.
     */
    public void insertItem(CollectionItem item, int position) {
        getItems().add(position, item);
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView linkIcon;
        TextView nameView;
        TextView addressView;
        Button deleteButton;
        ImageView sortButton;

        public ViewHolder(View view) {
            linkIcon = (TextView) view.findViewById(R.id.image_link_icon);
            InputFilter nameFilter = new SpecialCharFilter();
            linkIcon.setFilters(new InputFilter[]{nameFilter});
            nameView = (TextView) view.findViewById(R.id.tv_name);
            addressView = (TextView) view.findViewById(R.id.tv_address);
            deleteButton = (Button) view.findViewById(R.id.btn_delete);
            sortButton = (ImageView) view.findViewById(R.id.ibtn_sort);
        }
    }

    /**
     * The hosting activity implements this to supply the edit flag and to receive rows chosen for
     * deletion.
     */
    public interface EditListener {
        boolean isEditMode();

        void selectItem(CollectionItem item);
    }
}
