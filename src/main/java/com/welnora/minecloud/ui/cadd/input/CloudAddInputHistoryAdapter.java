/*
 * Shows saved TaskKey entries in the input screen's history list. Each row shows the path if it is
 * non-empty and the hash otherwise, with a web icon for type 0 and a search icon for any other
 * type. HistoryViewHolder handles taps. The delete button removes the row from the adapter's own
 * list first and then tells the listener, while any other tap on the row passes the hash back so
 * the search can run again.
 */
package com.welnora.minecloud.ui.cadd.input;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.net.model.TaskKey;
import com.welnora.minecloud.ui2.adapter.BaseRecyclerAdapter;

public class CloudAddInputHistoryAdapter extends BaseRecyclerAdapter {


  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createHistoryHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindHistoryItem((HistoryViewHolder) holder, position);
  }

  public HistoryViewHolder createHistoryHolder(ViewGroup parent, int viewType) {
    return new HistoryViewHolder(getLayoutInflater(parent.getContext()).inflate(R.layout.item_cloud_add_input_history,parent ,false));
  }

  public void bindHistoryItem(HistoryViewHolder holder, int position) {
    super.onBindViewHolder(holder,position);
    TaskKey data = (TaskKey) getItem(position);
    // TextUtils.isEmpty treats both null and "" as empty, so the hash is shown in both cases.
    holder.title.setText(TextUtils.isEmpty(data.getPath()) ? data.getHash() : data.getPath());
    // Only 0 gets the web icon; 1 and any other value get the search icon.
    if (data.getType()==0){
      holder.icon.setImageResource(R.drawable.ic_cloud_add_history_web);
    }else {
      holder.icon.setImageResource(R.drawable.ic_cloud_add_history_search);
    }
  }

  public interface HistoryListener {
    void onHistoryDelete(TaskKey data);
    void onHistoryClick(String data);
  }

  /**
   * Optional; both click paths check it for null before calling it.
   */
  private HistoryListener listener;

  public void setListener(HistoryListener listener){
    this.listener = listener;
  }

  class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    ImageView icon;

    TextView title;

    public HistoryViewHolder(View itemView) {
      super(itemView);
      // The whole row and its delete button share one listener, which tells them apart by view id.
      itemView.setOnClickListener(this);
      icon = (ImageView) itemView.findViewById(R.id.icon);
      title = (TextView) itemView.findViewById(R.id.title);
      itemView.findViewById(R.id.delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      int pos = getAdapterPosition();
      // getAdapterPosition returns NO_POSITION during layout changes or after the item is gone,
      // and those clicks are dropped.
      if(pos != RecyclerView.NO_POSITION){
        TaskKey data = (TaskKey) getItem(pos);
        if(v.getId() == R.id.delete){
          // The row is removed locally and animated out before the listener runs, so the listener
          // only has to update storage.
          getItems().remove(pos);
          notifyItemRemoved(pos);
          if(listener != null){
            listener.onHistoryDelete(data);
          }
        }else {
          if(listener != null){
            // Hands back the hash, not the displayed path, so the search runs on the original
            // input.
            listener.onHistoryClick(data.getHash());
          }
        }
      }
    }
  }

}
