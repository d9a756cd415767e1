/*
 * Full-screen dialog listing log entries held by LumberYard. onStart loads the buffered entries
 * into the adapter and registers a listener that appends each new entry, and onStop removes that
 * listener. Appends are posted to the main looper before they reach the adapter. The Share button
 * asks LumberYard to save the log to a file and offers that file to other apps through
 * ACTION_SEND.
 */
package io.jaldenia.debugdrawer.timber.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Toast;

import io.jaldenia.debugdrawer.timber.R;
import io.jaldenia.debugdrawer.timber.util.IntentUtils;
import io.palaima.debugdrawer.timber.data.LumberYard;
import io.palaima.debugdrawer.timber.model.LogEntry;

import java.io.File;

public class LogDialog extends AlertDialog {

  /**
   * Bound to the main looper so that posted appends run on the UI thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final LogAdapter logAdapter = new LogAdapter();

  public LogDialog(Context context) {
    super(context, R.style.Theme_AppCompat);
    ListView list = new ListView(context);
    // Normal transcript mode scrolls to each new row only while the list is already at its bottom.
    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
    list.setAdapter(logAdapter);
    setTitle("Logs");
    setView(list);
    // The listener is empty because an AlertDialog button dismisses the dialog by itself.
    setButton(BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

      }
    });
    setButton(BUTTON_POSITIVE, "Share", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        shareLogs();
      }
    });
  }

  /**
   * Posting keeps every adapter change on the UI thread, whichever thread delivers the log
   * callback.
   */
  private void appendLog(final LogEntry entry) {
    mainHandler.post(new Runnable() {
      @Override public void run() {
        logAdapter.addEntry(entry);
      }
    });
  }

  private void shareLogs() {
    // The result arrives through the listener: a saved file opens a share chooser target, and a
    // failure shows its reason in a toast.
    LumberYard.getInstance(getContext()).save(new LumberYard.OnSaveLogListener() {
      @Override public void onSave(File file) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // If no app can handle the send intent, the helper shows a toast and does not start
        // anything.
        IntentUtils.startActivitySafely(getContext(), share);
      }

      @Override public void onError(String reason) {
        Toast.makeText(getContext(), reason, Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override protected void onStart() {
    super.onStart();
    LumberYard logStore = LumberYard.getInstance(getContext());
    // Must run before the listener is set, so that addEntry works on the adapter's own mutable
    // copy.
    logAdapter.setEntries(logStore.bufferedLogs());
    logStore.setOnLogListener(new LumberYard.OnLogListener() {
      @Override public void onLog(LogEntry entry) {
        appendLog(entry);
      }
    });
  }

  @Override protected void onStop() {
    super.onStop();
    // Clears the store's listener so that no entries are posted to the adapter while the dialog is
    // not showing.
    LumberYard.getInstance(getContext()).setOnLogListener(null);
  }
}
