/*
 * Debug drawer module that inflates a layout with one log button; each tap builds and shows a new
 * LogDialog from the container's context, so no dialog state is kept between taps.
 */
package io.jaldenia.debugdrawer.timber;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.palaima.debugdrawer.base.DebugModuleAdapter;
import io.jaldenia.debugdrawer.timber.ui.LogDialog;

/**
 * Logs module which allows to preview application log messages.
 */
public class LogModule extends DebugModuleAdapter {
  @Override @NonNull public View onCreateView(@NonNull LayoutInflater inflater, @NonNull final ViewGroup container) {
    View view = inflater.inflate(R.layout.dd_debug_drawer_module_log, container, false);
    view.findViewById(R.id.dd_button_log).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The container is captured as final so its context is still available when the click
        // arrives after onCreateView has returned.
        new LogDialog(container.getContext()).show();
      }
    });
    return view;
  }
}
