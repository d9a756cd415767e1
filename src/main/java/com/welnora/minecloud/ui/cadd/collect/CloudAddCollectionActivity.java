/*
 * Shows the saved collection links from a cached preference string in a drag-sortable list and
 * lets the user reorder and remove them. The edit image enters edit mode, where each row's delete
 * button moves its item from the adapter list into selectedItems instead of deleting it at once.
 * cancel_text_view, labelled finish, posts the pending deletions and the current order and leaves
 * edit mode. select_all_text_view, labelled cancel, puts the pending items back, sorts with
 * SortIdComparator and leaves edit mode. Outside edit mode, a row click opens its link in
 * CloudAddSearchActivity.
 */
package com.welnora.minecloud.ui.cadd.collect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.cloudadd.DeleteCollectionItemRequest;
import com.welnora.minecloud.net.cloudadd.UpdateCollectionItemRequest;
import com.welnora.minecloud.net.model.CollectionInfo;
import com.welnora.minecloud.net.model.CollectionItem;
import com.welnora.minecloud.ui.cadd.search.CloudAddSearchActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.welnora.minecloud.util.PreferenceUtils;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CloudAddCollectionActivity extends BaseActivity implements CollectionAdapter.EditListener {

    private DragSortListView listView;
    private CollectionAdapter adapter;

    private View rightLayout;
    private ImageView backImageView;
    private TextView selectAllTextView;
    private TextView cancelTextView;

    /**
     * CollectionAdapter reads this through isEditMode to show or hide each row's sort and delete
     * controls.
     */
    private boolean editMode;
    /**
     * Items removed in edit mode that are waiting to be deleted or restored; the list is cleared
     * on entering edit mode, not on leaving it.
     */
    private List<CollectionItem> selectedItems = new ArrayList<>();
    /**
     * Held in a field so that onDestroy can cancel it.
     */
    private UpdateCollectionItemRequest updateRequest;
    private DeleteCollectionItemRequest deleteRequest;

    /**
     * Moves the item locally only; the new order reaches the server when saveOrder runs. For
     * example, with A, B, C and a drop from 0 to 2, removing A leaves B, C and inserting at 2
     * gives B, C, A.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                CollectionItem item = adapter.getItem(from);
                adapter.removeItem(item);
                adapter.insertItem(item, to);
            }
        }
    };

    public static void start(Context context){
        context.startActivity(new Intent(context, CloudAddCollectionActivity.class));
    }

    /**
     * Does nothing on an empty list. It swaps the back button and right layout for the two text
     * buttons and refreshes the list so the rows rebind with edit controls.
     */
    private void enterEditMode() {
        if (adapter.getCount() > 0) {
            this.editMode = true;
            selectedItems.clear();
            rightLayout.setVisibility(View.GONE);
            backImageView.setVisibility(View.GONE);
            cancelTextView.setVisibility(View.VISIBLE);
            selectAllTextView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }


    private void exitEditMode() {
        this.editMode = false;
        rightLayout.setVisibility(View.VISIBLE);
        backImageView.setVisibility(View.VISIBLE);
        cancelTextView.setVisibility(View.GONE);
        selectAllTextView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * selectItem already removed these rows from the adapter, so success only refreshes the list
     * and, if nothing is left, leaves edit mode and shows the empty view.
     */
    private void deleteSelected() {
        deleteRequest = new DeleteCollectionItemRequest();
        deleteRequest.addSuccessListener(new RequestCallbacks.SuccessCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (adapter.getCount() <= 0) {
                    exitEditMode();
                    listView.setEmptyView(ButterKnife.findById(CloudAddCollectionActivity.this, R.id.list_empty_view));
                }
                adapter.notifyDataSetChanged();
            }
        }).addErrorListener(new RequestCallbacks.FailureCallback() {
            @Override
            public void onFailure(Object tag, RequestException e) {
                onDeleteFailed();
            }
        }).postObject(selectedItems, DeleteCollectionItemRequest.TAG);
    }

    private void onDeleteFailed() {

    }

    /**
     * Posts the whole adapter list in its current order; both outcomes are ignored.
     */
    private void saveOrder() {
        updateRequest = new UpdateCollectionItemRequest();
        updateRequest.addSuccessListener(new RequestCallbacks.SuccessCallback<Void>() {
            @Override
            public void onSuccess(Void result) {

            }
        }).addErrorListener(new RequestCallbacks.FailureCallback() {
            @Override
            public void onFailure(Object tag, RequestException e) {
            }
        });
        updateRequest.postObject(adapter.getItems(), UpdateCollectionItemRequest.TAG);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_add_collection);

        TextView titleTextView = ButterKnife.findById(this, R.id.title_text_view);
        titleTextView.setText(R.string.cloud_add_collection);

        ButterKnife.findById(this, R.id.search_image_view).setVisibility(View.GONE);
        ImageView editImageView = ButterKnife.findById(this, R.id.edit_image_view);
        // Adds 2 to the view's left padding and applies the result on all four sides; for example,
        // a left padding of 10 becomes 12 all round.
        int padding = editImageView.getPaddingLeft() + 2;
        editImageView.setPadding(padding, padding, padding, padding);
        editImageView.setImageResource(R.drawable.cadd_collection_edit);
        editImageView.setOnClickListener(this);
        backImageView = ButterKnife.findById(this, R.id.back_image_view);
        backImageView.setOnClickListener(this);
        cancelTextView = ButterKnife.findById(this, R.id.cancel_text_view);
        cancelTextView.setOnClickListener(this);
        cancelTextView.setText(R.string.finish);
        rightLayout = ButterKnife.findById(this, R.id.layout_right);
        selectAllTextView = ButterKnife.findById(this, R.id.select_all_text_view);
        selectAllTextView.setOnClickListener(this);
        selectAllTextView.setText(R.string.cancel);

        listView = (DragSortListView) ButterKnife.findById(this, R.id.list_collect);
        listView.setDropListener(dropListener);
        listView.setDragEnabled(true);

        List<CollectionItem> items = new ArrayList<>();
        // If the cached string yields no CollectionInfo, the list starts empty.
        CollectionInfo data = CollectionInfo.getResult(PreferenceUtils.getUserScopedString("com.welnora.minecloud", "GetCollectionListRequestModel", null, true));
        if (data != null) {
            items = data.links;
        }

        adapter = new CollectionAdapter(this, items, this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Rows do not navigate while editing.
                if (editMode) {
                    return;
                }

                StatManager.reportEvent(ReportEvent.CNT_COLLECTION_CLK.path);
                CloudAddSearchActivity.start(CloudAddCollectionActivity.this, adapter.getItem(position).link);
            }
        });
    }

    @Override
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Called from a row's delete button. The item leaves the visible list at once but is only
     * deleted by the finish action.
     */
    @Override
    public void selectItem(CollectionItem item) {
        selectedItems.add(item);
        adapter.getItems().remove(item);
        adapter.notifyDataSetChanged();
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
            // Restores the pending items and then reorders the whole list by SortIdComparator, so
            // any order set by dragging in this session is not kept.
            case R.id.select_all_text_view:
                adapter.getItems().addAll(selectedItems);
                Collections.sort(adapter.getItems(), new CollectionItem.SortIdComparator());
                exitEditMode();
                break;
            case R.id.cancel_text_view:
                // Deletion is only requested when something was removed, but the order is saved
                // every time edit mode is finished.
                if (selectedItems.size() > 0) {
                    deleteSelected();
                }
                saveOrder();
                exitEditMode();
                break;
        }
    }

    /**
     * Cancels whichever requests were created before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        selectedItems.clear();
        if (deleteRequest != null) {
            deleteRequest.cancel();
        }
        if (updateRequest != null) {
            updateRequest.cancel();
        }
        super.onDestroy();
    }
}
