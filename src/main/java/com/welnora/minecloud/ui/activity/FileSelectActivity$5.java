/*
 * Click handler for a dialog with a checkbox: it closes the dialog, saves the checkbox state as
 * the no-remind-again setting, then uploads the activity's selection.
 */
package com.welnora.minecloud.ui.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.welnora.minecloud.base.AppConfig;

class FileSelectActivity$5 implements DialogInterface.OnClickListener {
    final CheckBox val$checkBox;
    final FileSelectActivity this$0;

    FileSelectActivity$5(FileSelectActivity fileSelectActivity, CheckBox checkBox) {
        this.this$0 = fileSelectActivity;
        this.val$checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppConfig.getInstance().setNoRemindAgain(this.val$checkBox.isChecked());
        // selectedFiles is read when the button is clicked, so it holds the latest selection.
        this.this$0.submitUploadTasks(this.this$0.selectedFiles);
    }
}
