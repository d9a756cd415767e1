/*
 * Shows a one-button notice whose text is the dlna_path_setting_dialog_note string formatted with
 * the string resource pathRes. It restyles a ConfirmDialog2: no title, black 17-size content, no
 * left button, and a right button labelled beta_tips_ok. Any exception while building or showing
 * it is printed and swallowed, so the caller gets no error back.
 */
package com.welnora.minecloud.ui2.dialog;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;

import com.welnora.minecloud.R;

public class DlnaPathDialogs {

    /**
     * pathRes must be a string resource id. It is resolved with getString and passed as the format
     * argument of the note, so a non-string id throws inside the try.
     */
    public static void showDlnaPathNote(final Activity activity, int pathRes) {
        try {
            final ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(activity);
            confirmDialog2.setTitleVisibility(View.GONE);
            confirmDialog2.setContentTextColor(
                    activity.getResources().getColor(R.color.black));
            confirmDialog2.setContentTextSize(17L);
            confirmDialog2.setContentText(activity.getString(R.string.dlna_path_setting_dialog_note, activity.getString(pathRes)));
            confirmDialog2.setLeftButtonVisibility(View.GONE);
            confirmDialog2.setRightButtonRes(R.string.beta_tips_ok);
            // Sets 15sp on the view returned by getRightButton().
            confirmDialog2.getRightButton().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
            confirmDialog2.setRightButtonBackgroundRes(R.drawable.dlg_confirm_btn_bottom_selector);
            confirmDialog2.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
