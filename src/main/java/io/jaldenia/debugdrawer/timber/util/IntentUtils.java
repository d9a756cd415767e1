package io.jaldenia.debugdrawer.timber.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * Utility methods related to {@link android.content.Intent Intents}
 */
public final class IntentUtils {
  private IntentUtils() {
    // No instances
  }

  /**
   * Starts an activity safely and displays a Toast in case no
   * application can handle the specified action
   *
   * @return True if activity was started successfully, and false otherwise
   */
  public static boolean startActivitySafely(Context context, Intent intent) {
    final boolean canStartActivity = canHandleIntent(context, intent);
    if (canStartActivity) {
      context.startActivity(intent);
    } else {
      Toast.makeText(context,
          "There are no applications available to handle this action",
          Toast.LENGTH_LONG).show();
    }
    return canStartActivity;
  }

  /**
   * @return True if there is at least one activity that can handle the specified {@link Intent}
   */
  public static boolean canHandleIntent(Context context, Intent intent) {
    final PackageManager pm = context.getPackageManager();
    return !pm.queryIntentActivities(intent, 0).isEmpty();
  }

}
