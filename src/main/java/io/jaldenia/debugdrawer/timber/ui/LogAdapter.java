/*
 * List adapter that shows LogEntry items as rows, with each row's background colored by the
 * entry's log level. Rows are inflated once and then recycled through a ViewHolder kept in the
 * view's tag. LogDialog seeds the list with setEntries and then grows it one entry at a time with
 * addEntry.
 */
package io.jaldenia.debugdrawer.timber.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.jaldenia.debugdrawer.timber.R;
import io.palaima.debugdrawer.timber.model.LogEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogAdapter extends BaseAdapter {
  /**
   * Starts as an immutable empty list, so setEntries must run before addEntry or the add call
   * throws.
   */
  private List<LogEntry> entries = Collections.emptyList();

  public void addEntry(LogEntry entry) {
    entries.add(entry);
    // Refreshes the ListView so the new row appears right away.
    notifyDataSetChanged();
  }

  public void setEntries(List<LogEntry> entries) {
    // Copies the given list so later addEntry calls append to this adapter's own mutable list and
    // never to the caller's.
    this.entries = new ArrayList<>(entries);
  }

  /**
   * Returns a color resource id, not a color value. Verbose and debug share one accent, error and
   * assert share another, and any other level, such as 0, gets the unknown accent.
   */
  static int colorForLevel(int level) {
    switch (level) {
      case Log.INFO:
        return R.color.dd_debug_log_accent_info;
      case Log.WARN:
        return R.color.dd_debug_log_accent_warn;
      case Log.ERROR:
      case Log.ASSERT:
        return R.color.dd_debug_log_accent_error;
      case Log.VERBOSE:
      case Log.DEBUG:
        return R.color.dd_debug_log_accent_debug;
      default:
        return R.color.dd_debug_log_accent_unknown;
    }
  }

  @Override public int getCount() {
    return entries.size();
  }

  @Override public Object getItem(int position) {
    return entries.get(position);
  }

  @Override public long getItemId(int position) {
    // Positions serve as ids because entries are only ever appended or fully replaced.
    return position;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // A null convertView means there is no recycled row, so inflate one and store its holder in
    // the tag; otherwise reuse the stored holder and skip the findViewById lookups.
    if (convertView == null) {
      convertView =
          LayoutInflater.from(parent.getContext()).inflate(R.layout.dd_item_log_entry, parent,
              false);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    holder.bind(entries.get(position));
    return convertView;
  }

  static class ViewHolder {
    private final View rootView;
    private final TextView levelView;
    private final TextView tagView;
    private final TextView messageView;

    ViewHolder(View view) {
      rootView = view;
      levelView = (TextView) view.findViewById(R.id.dd_text_log_level);
      tagView = (TextView) view.findViewById(R.id.dd_text_log_tag);
      messageView = (TextView) view.findViewById(R.id.dd_text_log_message);
    }

    void bind(LogEntry entry) {
      // The color id is applied as the background resource of the whole row.
      rootView.setBackgroundResource(LogAdapter.colorForLevel(entry.getLevel()));
      levelView.setText(entry.displayLevel());
      // The timestamp and tag share one line, separated by a space.
      tagView.setText(String.format("%s %s", entry.getTimeStamp(), entry.getTag()));
      messageView.setText(entry.getMessage());
    }
  }
}
