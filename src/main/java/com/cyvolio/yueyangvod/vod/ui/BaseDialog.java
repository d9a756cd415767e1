/*
 * Keeps dialogs from covering a more important one by giving each instance a priority level and
 * admitting it only when that level is at least the level on top of a per-context stack of
 * currently admitted dialogs. show() first asks canShow(), which pushes this dialog's tag when it
 * is admitted. If the window still fails to appear, show() takes the tag back off. dismiss()
 * removes the tag before closing, so lower-level dialogs can be shown again. All instances share
 * one static map of stacks, keyed by their context's string form, so setDialogLevel must be called
 * before show() to affect admission.
 */
package com.cyvolio.yueyangvod.vod.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cyvolio.yueyangvod.utils.XLLogVod;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

public class BaseDialog extends Dialog {

    public static final String TAG = "BaseDialog";

    /**
     * 级别 为 （1-5），数字越大，优先级越高。
     */
    public static final int NORMAL_PRIORITY = 1;
    public static final int AD_PRIORITY = 2;
    public static final int UPDATE_PRIORITY = 3;
    public static final int LOGIN_PRIORITY = 4;
    public static final int TOP_PRIORITY = 5;

    /**
     * One stack per context string, shared by every BaseDialog in the process; the top of each
     * stack is the most recently admitted tag, and a stack is created lazily the first time its
     * context is looked up.
     */
    private static final Map<String, Stack<DialogLevelTag>> DIALOG_LEVEL_TAG_STACKS = new HashMap<String, Stack<DialogLevelTag>>();

    private Object mTag;

    private Context mCtx;

    /**
     * Each instance starts at NORMAL_PRIORITY with a random UUID, so two dialogs with the same
     * level are still distinct entries when the stack is searched.
     */
    private DialogLevelTag mDialogLevelTag;

    public BaseDialog(Context context) {
        super(context);
        mCtx = context;
        mDialogLevelTag = new DialogLevelTag(NORMAL_PRIORITY, UUID.randomUUID().toString());
    }

    public BaseDialog(Context context, int style) {
        super(context, style);
        mCtx = context;
        mDialogLevelTag = new DialogLevelTag(NORMAL_PRIORITY, UUID.randomUUID().toString());
    }

    public BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mCtx = context;
        mDialogLevelTag = new DialogLevelTag(NORMAL_PRIORITY, UUID.randomUUID().toString());
    }

    /**
     * Admits and pushes this dialog's tag when the stack is empty or its level is greater than or
     * equal to the top tag's level; equal levels are allowed. Example: top level 3
     * (UPDATE_PRIORITY), this level 1 gives false and pushes nothing; this level 4 pushes and
     * becomes the new top.
     */
    private boolean canShow() {
        boolean result = true;

        Stack<DialogLevelTag> stack = DIALOG_LEVEL_TAG_STACKS
                .get(getContext().toString());
        if (stack == null) {
            stack = new Stack<DialogLevelTag>();
            DIALOG_LEVEL_TAG_STACKS.put(getContext().toString(), stack);
        }

        if (stack.size() > 0) {
            DialogLevelTag topTag = stack.peek();
            if (mDialogLevelTag.level >= topTag.level) {
                stack.push(mDialogLevelTag);
            } else {
                result = false;
            }
        } else {
            stack.push(mDialogLevelTag);
        }

        return result;
    }

    /**
     * Forgets the admitted dialogs of every context at once; dialogs still on screen no longer
     * block anything afterwards.
     */
    public static void clearStack() {
        DIALOG_LEVEL_TAG_STACKS.clear();
    }

    /**
     * 从堆栈中删除该对话框。
     */
    private void removeDialogLevelTag() {
        Stack<DialogLevelTag> stack = DIALOG_LEVEL_TAG_STACKS
                .get(getContext().toString());
        if (stack == null) {
            stack = new Stack<DialogLevelTag>();
            DIALOG_LEVEL_TAG_STACKS.put(getContext().toString(), stack);
        }

        // The search goes through DialogLevelTag.equals and removes only the last match, so other
        // dialogs' tags stay in place; a tag that is not present leaves the stack unchanged.
        int position = stack.lastIndexOf(mDialogLevelTag);
        if (position >= 0) {
            stack.removeElementAt(position);
        }

    }

    @Override
    public void dismiss() {
        // The tag is removed before super.dismiss(). For an Activity context both steps are
        // skipped while the activity is finishing; for any other context they run only while the
        // dialog is showing. Exceptions are printed and swallowed.
        try {
            if (mCtx instanceof Activity) {
                Activity activity = (Activity) mCtx;
                if (!activity.isFinishing()) {
                    removeDialogLevelTag();
                    super.dismiss();

                }
            } else {
                if (isShowing()) {
                    removeDialogLevelTag();
                    super.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public Object getTag() {
        return mTag;
    }

    /**
     * 设定 Dialog 对应的级别。
     */
    public void setDialogLevel(int level) {
        // Changes the level that the next canShow() compares against the stack top; a tag that is
        // already pushed keeps its position in the stack.
        mDialogLevelTag.setLevel(level);
    }

    public void setTag(Object mTag) {
        this.mTag = mTag;
    }

    @Override
    public void show() {

        if (canShow()) {
            try {
                // When the constructor's context is itself an Activity, it takes precedence over
                // the owner activity.
                Activity ownerActivity = getOwnerActivity();
                if (mCtx instanceof Activity) {
                    ownerActivity = (Activity) mCtx;
                }

                // With an owner activity, the window is shown only if the activity is not
                // finishing and still has a window; without one, it is shown directly.
                if (ownerActivity != null) {
                    if (!ownerActivity.isFinishing()) {
                        if (ownerActivity.getWindow() != null) {
                            super.show();
                        }
                    }
                } else {
                    super.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when the dialog was admitted but did not appear (finishing activity, no
            // window, or an exception); popping the tag keeps an invisible dialog from blocking
            // lower-level ones.
            if (!isShowing()) {
                removeDialogLevelTag();
            }
        } else {
            XLLogVod.w(TAG, "LOW LEVEL");
        }
    }

    /**
     * Stack entry for one dialog; the level is mutable through setLevel, while the uuid stays
     * fixed for the instance's lifetime.
     */
    private static final class DialogLevelTag implements Serializable {

        private static final long serialVersionUID = -3180845744647437311L;
        private int level;
        private String uuid;

        DialogLevelTag(int level, String uuid) {
            this.level = level;
            this.uuid = uuid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o instanceof DialogLevelTag) {
                DialogLevelTag compare = (DialogLevelTag) o;
                // Equality needs both the same level and the same uuid, but the identity check
                // above lets a tag match itself even after its level has changed.
                return this.level == compare.level && this.uuid.equals(compare.uuid);
            } else {
                return false;
            }

        }

        void setLevel(int level) {
            this.level = level;
        }
    }
}
