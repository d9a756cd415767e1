/*
 * Click handler for a dialog with a checkbox: it closes the dialog, saves the checkbox state
 * through AppConfig's setNoRemindAgain, then opens the tag screen on the owning activity.
 */
package com.welnora.minecloud.ui.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.welnora.minecloud.base.AppConfig;

class FileSelectActivity$4 implements DialogInterface.OnClickListener {
    final CheckBox val$checkBox;
    final FileSelectActivity this$0;

    FileSelectActivity$4(FileSelectActivity fileSelectActivity, CheckBox checkBox) {
        this.this$0 = fileSelectActivity;
        this.val$checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The checkbox is read at click time, so the saved value is whatever the user left ticked.
        AppConfig.getInstance().setNoRemindAgain(this.val$checkBox.isChecked());
        this.this$0.openCreateTag();
    }
}
