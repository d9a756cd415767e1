/*
 * Dialog button handler that dismisses the dialog, stores the checkbox state with
 * AppConfig.setUploadCheckTag, then opens the activity's tag screen. The setting is written on
 * every click, whether or not it changed.
 */
package com.welnora.minecloud.ui.upload.selectfile;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.welnora.minecloud.base.AppConfig;

class CreateTagConfirmListener implements DialogInterface.OnClickListener {

    final FileSelectActivity activity;
    final CheckBox box;

    CreateTagConfirmListener(FileSelectActivity activity, CheckBox box) {
        this.activity = activity;
        this.box = box;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppConfig.getInstance().setUploadCheckTag(box.isChecked());
        activity.openCreateTag();
    }
}
