/*
 * Lists the shared collection links and lets the user reorder them by dragging and remove them in
 * an edit mode. The adapter is built on the list held by CollectionInfo.getCollectionInfo().
 * markForDelete moves rows from it into collectionItems, so deletions stay local until the edit is
 * ended. The "finish" button sends the pending deletions and then the current order to the server.
 * The "cancel" button puts the removed items back, re-sorted by SortIdComparator. The editMode
 * flag is read by the adapter on each bind to show or hide the drag and delete controls.
 */
package com.welnora.minecloud.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseListAdapter;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.cloudadd.CloudAddCollectionRequest;
import com.welnora.minecloud.net.cloudadd.CloudAddCollectionRequest.CollectionInfo;
import com.welnora.minecloud.net.cloudadd.CloudAddCollectionRequest.CollectionItem;
import com.welnora.minecloud.ui.view.drag.sort.list.DragSortListView;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Response;

public class CloudAddCollectionActivity extends BaseActivity {

    private DragSortListView listView;
    private CollectionAdapter adapter;
    private boolean editMode;
    private View layoutRight;
    private ImageView backButton;
    private TextView cancelButton;
    private TextView selectAllButton;

    // 编辑模式下待删除的收藏
    private List<CollectionItem> collectionItems = new ArrayList<>();

    public static void start(Context context) {
        Intent intent = new Intent(context, CloudAddCollectionActivity.class);
        context.startActivity(intent);
    }

    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Removing then inserting at to gives the final position. For example, [A, B,
                    // C, D] dropped from 0 to 2 becomes [B, C, A, D].
                    if (from != to) {
                        CollectionItem item = (CollectionItem) adapter.getItem(from);
                        adapter.removeItem(item);
                        adapter.insertItem(item, to);
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_add_collection);

        TextView titleText = ButterKnife.findById(this, R.id.title_text_view);
        titleText.setText(R.string.cloud_add_collection);

        ButterKnife.findById(this, R.id.search_image_view).setVisibility(View.GONE);
        ImageView edit = ButterKnife.findById(this, R.id.edit_image_view);
        // Adds 2 px to the left padding and applies it on all sides, shrinking the edit icon
        // inside its bounds.
        int padding = edit.getPaddingLeft() + 2;
        edit.setPadding(padding, padding, padding, padding);
        edit.setImageResource(R.drawable.cadd_collection_edit);
        edit.setOnClickListener(this);

        backButton = ButterKnife.findById(this, R.id.back_image_view);
        backButton.setOnClickListener(this);

        cancelButton = ButterKnife.findById(this, R.id.cancel_text_view);
        cancelButton.setOnClickListener(this);
        // cancel_text_view is labelled "finish" and select_all_text_view "cancel"; onClick treats
        // them as confirm and discard respectively.
        cancelButton.setText(R.string.finish);

        layoutRight = ButterKnife.findById(this, R.id.layout_right);
        selectAllButton = ButterKnife.findById(this, R.id.select_all_text_view);
        selectAllButton.setOnClickListener(this);
        selectAllButton.setText(R.string.cancel);

        listView = (DragSortListView) ButterKnife.findById(this, R.id.list_collect);
        listView.setDropListener(dropListener);
        listView.setDragEnabled(true);

        adapter = new CollectionAdapter(this, CollectionInfo.getCollectionInfo().links);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps only open a link outside edit mode; in edit mode rows are handled by their
                // delete buttons and drag handle.
                if (!editMode) {
                    CollectionItem item = (CollectionItem) adapter.getItem(position);
                    CloudAddSearchActivity.start(CloudAddCollectionActivity.this, item.link);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        collectionItems.clear();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back_image_view:
                finish();
                break;

            case R.id.edit_image_view:
                enterEditMode();
                break;

            case R.id.select_all_text_view:
                // Puts back every item marked in this session; sorting restores the order by sort
                // id, since re-adding appends at the end.
                adapter.getDataList().addAll(collectionItems);
                Collections.sort(adapter.getDataList(), new CloudAddCollectionRequest.SortIdComparator());
                exitEditMode();
                break;

            case R.id.cancel_text_view:
                // Deletion is only requested when something was marked, but the sort order is
                // always sent, so drag changes are saved even with no deletions.
                if (collectionItems.size() > 0) {
                    deleteCollections();
                }
                updateCollections();
                exitEditMode();
                break;
        }
    }

    /**
     * Sends the adapter's current list order; the response is only parsed and logged, and the
     * local list is not changed.
     */
    private void updateCollections() {
        CloudAddCollectionRequest.updateSortOrder(adapter.getDataList(), new BaseCallBack() {

            @Override
            public void doSuccess(String s) {
                XLLog.d(TAG, "update collect = " + s);
                try {
                    int rtn = new Gson().fromJson(s, CloudAddCollectionRequest.Response.class).rtn;
                } catch (Exception e) {
                    XLLog.e(TAG, "update collect exception= " + e.toString());
                }
            }

            @Override
            public void doHttpError(int errorCode, String msg, Response response) {
                XLLog.e(TAG, "errorCode = " + errorCode + ", msg = " + msg);
            }

            @Override
            public void doException(Exception e, String msg) {
                XLLog.e(TAG, "exception = " + e + ", msg = " + msg);
            }
        });
    }

    /**
     * The items were already removed locally by markForDelete. On rtn 0, an emptied list leaves
     * edit mode and gets the empty view before the rows are refreshed.
     */
    private void deleteCollections() {
        CloudAddCollectionRequest.deleteCollections(collectionItems, new BaseCallBack() {

            @Override
            public void doSuccess(String s) {
                XLLog.d(TAG, "delete collect = " + s);
                try {
                    CloudAddCollectionRequest.Response response = new Gson().fromJson(s, CloudAddCollectionRequest.Response.class);
                    if (response.rtn == 0) {
                        if (adapter.getCount() <= 0) {
                            exitEditMode();
                            listView.setEmptyView(ButterKnife.findById(CloudAddCollectionActivity.this, R.id.list_empty_view));
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        onDeleteFailed();
                    }
                } catch (Exception e) {
                    XLLog.e(TAG, "delete collect exception= " + e.toString());
                }
            }

            @Override
            public void doHttpError(int errorCode, String msg, Response response) {
                XLLog.e(TAG, "errorCode = " + errorCode + ", msg = " + msg);
                onDeleteFailed();
            }

            @Override
            public void doException(Exception e, String msg) {
                XLLog.e(TAG, "exception = " + e + ", msg = " + msg);
                onDeleteFailed();
            }
        });
    }

    private void onDeleteFailed() {
    }


    /**
     * Does nothing when there are no rows. Otherwise it swaps the title bar buttons and rebinds so
     * every row shows its drag and delete controls.
     */
    private void enterEditMode() {
        if (adapter.getCount() > 0) {
            editMode = true;

            collectionItems.clear();
            layoutRight.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.VISIBLE);

            adapter.notifyDataSetChanged();
        }
    }

    private void exitEditMode() {
        editMode = false;

        layoutRight.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);

        adapter.notifyDataSetChanged();
    }


    /**
     * Its constructor casts the context to CloudAddCollectionActivity, so it must be created by
     * that activity; it reads editMode and calls markForDelete on it.
     */
    private class CollectionAdapter extends BaseListAdapter {

        private CloudAddCollectionActivity activity;

        public CollectionAdapter(Context context, List<CollectionItem> dataset) {
            super(context, dataset);
            activity = (CloudAddCollectionActivity) context;
        }

        @Override
        protected int getLayoutId() {
            return R.layout.activity_cloud_add_collection_adt;
        }

        @Override
        protected Object createViewHolder(View convertView) {
            return newHolder(convertView);
        }

        @Override
        protected void bindView(int position, Object item, Object viewHolder) {
            bindItem(position, (CollectionItem) item, (ItemViewHolder) viewHolder);
        }

        protected ItemViewHolder newHolder(View convertView) {
            return new ItemViewHolder(convertView);
        }

        protected void bindItem(int position, final CollectionItem item, ItemViewHolder viewHolder) {
            viewHolder.nameText.setText(item.name);
            viewHolder.linkText.setText(item.link);
            Glide.with(activity)
                    .load(item.icon)
                    .d(R.drawable.cadd_collect_link_icon)
                    .j(R.drawable.cadd_collect_link_icon)
                    .into(viewHolder.icon);

            // Rows are recycled, so both branches set visibility explicitly; otherwise a view
            // bound in edit mode could keep its controls after leaving it.
            if (activity.editMode) {

                viewHolder.sortButton.setVisibility(View.VISIBLE);
                viewHolder.deleteButton.setVisibility(View.VISIBLE);

                // The listener captures this row's item and is replaced on each bind, so a
                // recycled view never deletes a stale item.
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.markForDelete(item);
                    }
                });

            } else {
                viewHolder.sortButton.setVisibility(View.GONE);
                viewHolder.deleteButton.setVisibility(View.GONE);
            }

        }

        public void removeItem(CollectionItem item) {
            getDataList().remove(item);
            notifyDataSetChanged();
        }

        public void insertItem(CollectionItem item, int position) {
            getDataList().add(position, item);
            notifyDataSetChanged();
        }

        class ItemViewHolder {
            ImageView icon;
            TextView nameText;
            TextView linkText;
            Button deleteButton;
            ImageView sortButton;

            public ItemViewHolder(View convertView) {
                this.icon = (ImageView) convertView.findViewById(R.id.image_link_icon);
                this.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                this.linkText = (TextView) convertView.findViewById(R.id.tv_address);
                this.deleteButton = (Button) convertView.findViewById(R.id.btn_delete);
                this.sortButton = (ImageView) convertView.findViewById(R.id.ibtn_sort);
            }
        }
    }

    /**
     * Moves the item from the visible list into the pending deletions; nothing reaches the server
     * until the finish button is pressed.
     */
    private void markForDelete(CollectionItem item) {
        collectionItems.add(item);
        adapter.getDataList().remove(item);
        adapter.notifyDataSetChanged();
    }
}
