/*
 * RecyclerView adapter showing up to six collection links in the add screen's two-column grid.
 * addAll trims incoming lists, binding shows each item's name in two text views, and a tap opens
 * the search page for the item's link under the stored session id. The sessionId must be set
 * before taps happen, which CloudAddActivity does right after creating the adapter.
 */
package com.welnora.minecloud.ui.cadd.main;

import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.net.model.CollectionItem;
import com.welnora.minecloud.ui.cadd.search.CloudAddSearchActivity;
import com.welnora.minecloud.ui2.adapter.BaseRecyclerAdapter;
import com.welnora.minecloud.util.SpecialCharFilter;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;

import java.util.Collection;
import java.util.List;

public class CloudAddCollectionAdapter extends BaseRecyclerAdapter {

  /**
   * Taken from the start of the list; later items are dropped.
   */
  private static final int MAX_DISPLAY_COUNT = 6;

  class CollectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView iconView;
    TextView titleView;


    public CollectionViewHolder(View view) {
      super(view);
      view.setOnClickListener(this);

      iconView = (TextView) view.findViewById(R.id.icon);
      // The icon text runs through SpecialCharFilter before display.
      iconView.setFilters(new InputFilter[]{new SpecialCharFilter()});
      titleView = (TextView) view.findViewById(R.id.title);
    }

    @Override
    public void onClick(View v) {
      // A holder whose item was removed or not yet laid out reports NO_POSITION; tapping it does
      // nothing.
      if (getAdapterPosition() == RecyclerView.NO_POSITION) {
        return;
      }
      final CollectionItem item = (CollectionItem) getItem(getAdapterPosition());
      StatManager.reportEvent(ReportEvent.CNT_COLLECTION_CLK.path);

      // Uses the session id last passed to setSessionId.
      CloudAddSearchActivity.startWithTaskId(v.getContext(), item.link, sessionId);

    }
  }

  public CollectionViewHolder newViewHolder(ViewGroup parent, int viewType) {
    View itemView = getLayoutInflater(parent.getContext())
        .inflate(R.layout.item_cloud_add_collection, parent, false);
    return new CollectionViewHolder(itemView);
  }

  // 最多只显示前 MAX_DISPLAY_COUNT 条
  @Override
  public BaseRecyclerAdapter addAll(Collection items) {
    // Only List inputs are trimmed, as a subList view of the first six; e.g. ten links give items
    // 0 to 5. Other collections pass through whole.
    return super.addAll(items.size() > MAX_DISPLAY_COUNT && items instanceof List
        ? ((List) items).subList(0, MAX_DISPLAY_COUNT) : items);
  }

  public void bindCollectionItem(CollectionViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);

    CollectionItem collectionItem = (CollectionItem) getItem(position);
    // Both views get the name; the icon view's filter shapes what it shows.
    holder.iconView.setText(collectionItem.name);
    holder.titleView.setText(collectionItem.name);
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  private String sessionId;

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The cast holds because onCreateViewHolder only ever makes CollectionViewHolder instances.
    bindCollectionItem((CollectionViewHolder) holder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return newViewHolder(parent, viewType);
  }
}
