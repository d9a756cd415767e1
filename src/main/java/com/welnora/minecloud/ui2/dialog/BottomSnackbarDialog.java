/*
 * A bottom-anchored, non-focusable dialog that shows a message and an action label, and closes
 * itself five seconds after each show(). show() clears any pending close message and posts a new
 * one to a handler that holds the dialog only through a weak reference, so a queued message alone
 * does not keep the dialog reachable. dismiss() removes a still-pending message. Tapping the
 * action closes the dialog and then opens a screen chosen by the type given to the constructor.
 */
package com.welnora.minecloud.ui2.dialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.ui.cadd.list.CloudAddListActivity;
import com.welnora.minecloud.ui.upload.tasklist.TaskListActivity;
import com.welnora.minecloud.util.StringUtils;

import java.lang.ref.WeakReference;

/**
 * 仿 Snackbar 做的底部Dialog，显示5秒后自动消失
 */
public class BottomSnackbarDialog extends BaseDialog {
    /**
     * The only message code the handler acts on; any other code is ignored.
     */
    public static final int MSG_DISMISS = 1;
    private Activity activity;
    private TextView messageText;
    private TextView actionText;

    /**
     * Created in the constructor with the no-argument Handler constructor, so the dialog must be
     * built on a thread with a Looper, normally the main thread.
     */
    private DismissHandler handler;

    public BottomSnackbarDialog(Activity activity, final int type) {
        super(activity, R.style.BottomShowDialog);
        this.activity = activity;
        this.handler = new DismissHandler(this);
        setupViews(type);
    }

    private void setupViews(final int type) {
        setContentView(R.layout.toast_bottom_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Assigning with = replaces every existing window flag. Not-focusable also makes the
            // window non-touch-modal, so touches outside it reach the activity behind.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            params.gravity |= Gravity.CENTER_HORIZONTAL;
            window.setAttributes(params);
        }

        messageText = (TextView) findViewById(R.id.main_snackbar_text);
        actionText = (TextView) findViewById(R.id.main_snackbar_action);
        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Types 0 and 1 open the task list with that type passed on, 2 opens the cloud-add
                // list, and any other value only closes the dialog.
                if (type == 1 || type == 0) {
                    TaskListActivity.start(activity, type);
                } else if (type == 2) {
                    CloudAddListActivity.start(activity);
                }
            }
        });
    }

    public void setMessage(String msg) {
        // A null or empty message leaves whatever text the view already shows.
        if (!StringUtils.isEmpty(msg)) {
            messageText.setText(msg);
        }
    }

    public TextView getActionText() {
        return actionText;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // When the handler itself triggers dismiss the message has already been taken off the
        // queue, so this only matters for a manual close before the five seconds run out.
        if (handler.hasMessages(MSG_DISMISS)) {
            handler.removeMessages(MSG_DISMISS);
        }
    }

    @Override
    public void show() {
        super.show();
        // Calling show() again restarts the 5000 ms countdown instead of queuing a second close.
        if (handler.hasMessages(MSG_DISMISS)) {
            handler.removeMessages(MSG_DISMISS);
        }
        handler.sendEmptyMessageDelayed(MSG_DISMISS, 5000);
    }

    private static class DismissHandler extends Handler {
        private WeakReference<BottomSnackbarDialog> dialogRef;

        private DismissHandler(BottomSnackbarDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The reference is empty once the dialog has been collected, in which case the message
            // is dropped.
            BottomSnackbarDialog dialog = dialogRef.get();
            if (dialog != null) {
                switch (msg.what) {
                    case MSG_DISMISS:
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
