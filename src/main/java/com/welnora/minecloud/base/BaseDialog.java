/*
 * Dialog base class that decides which dialog may appear, using an integer level per context. A
 * static map, keyed by the context's toString, holds a stack of keys for the dialogs currently
 * admitted. show pushes this dialog's key only when its level is at least the level on top, and
 * otherwise refuses and logs. dismiss removes the key again. Each instance starts at LEVEL_1 with
 * a random UUID. setLevel must be called before show to take effect, and a subclass can opt out of
 * the stack through shouldSkipStack.
 */
package com.welnora.minecloud.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.RestrictTo;

import com.welnora.minecloud.util.XLLog;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

public class BaseDialog extends Dialog {
    /**
     * Priority values: a dialog may show only if its level is greater than or equal to the top of
     * its context's stack.
     */
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_5 = 5;
    public static final String TAG = "BaseDialog";
    @Retention(RetentionPolicy.SOURCE)
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @interface LibraryGroupMarker {
    }

    /**
     * Shared by every instance and keyed by context.toString(). A stack for a context stays in the
     * map after its last dialog is dismissed, until clearAllStacks empties it.
     */
    private static final Map<String, Stack<DialogKey>> dialogStacks = new HashMap<>();
    private DialogKey key;
    private Context context;
    /**
     * Free-form caller data with no effect on showing or stacking.
     */
    private Object tag;

    public BaseDialog(Context context) {
        super(context);
        this.context = context;
        // The random id keeps two dialogs at the same level from comparing equal, so each one can
        // be pushed and removed on its own.
        this.key = new DialogKey(LEVEL_1, UUID.randomUUID().toString());
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        this.key = new DialogKey(LEVEL_1, UUID.randomUUID().toString());
    }

    public BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
        this.key = new DialogKey(LEVEL_1, UUID.randomUUID().toString());
    }

    public static void clearAllStacks() {
        // Drops every stack for every context, including the keys of dialogs that are still
        // showing.
        dialogStacks.clear();
    }

    /**
     * Example: the top of the stack is level 3. A level-2 dialog gets false and is never shown. A
     * level-3 or level-5 dialog is pushed above it and gets true. On an empty stack any level is
     * pushed.
     */
    private boolean tryPushKey() {
        if (shouldSkipStack()) {
            return true;
        }

        Stack<DialogKey> stack = dialogStacks.get(context.toString());
        if (null == stack) {
            stack = new Stack<>();
            dialogStacks.put(context.toString(), stack);
        }

        if (stack.size() > 0) {
            DialogKey peek = stack.peek();
            if (key.level >= peek.level) {
                // The check compares level and id, so calling show again on a dialog already in
                // the stack does not push it twice.
                if (!stack.contains(key)) {
                    stack.push(key);
                }
                return true;
            } else {
                return false;
            }
        } else {
            stack.push(key);
            return true;
        }
    }

    /**
     * Removes the last occurrence of this key. If the key is absent nothing changes, and a missing
     * stack is created empty.
     */
    private void removeKey() {
        Stack<DialogKey> stack = dialogStacks.get(context.toString());
        if (null == stack) {
            stack = new Stack<>();
            dialogStacks.put(context.toString(), stack);
        }

        int index = stack.lastIndexOf(key);
        if (index >= 0) {
            stack.removeElementAt(index);
        }
    }

    public void setLevel(int level) {
        // Changes the key in place; it only affects admission if called before show pushes the
        // key.
        this.key.setLevel(level);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    protected boolean shouldSkipStack() {
        // Returning true lets the dialog show without checking or joining the stack; dismiss then
        // finds no key to remove.
        return false;
    }

    @Override
    public void dismiss() {
        try {
            // With a non-Activity context, dismissal happens only while the dialog is showing.
            // With an Activity context, it happens only while the activity is not finishing; in
            // that case the key stays on the stack and the dialog is not dismissed.
            boolean remove = !(context instanceof Activity);
            if (remove) {
                if (isShowing()) {
                    removeKey();
                    super.dismiss();
                }
            } else {
                if (!((Activity) context).isFinishing()) {
                    removeKey();
                    super.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        if (tryPushKey()) {
            try {
                // An Activity passed as the context takes precedence over the owner activity set
                // on the dialog.
                Activity owner = getOwnerActivity();
                if (context instanceof Activity) {
                    owner = (Activity) context;
                }

                if (owner != null) {
                    // Showing is skipped when the owner is finishing or has no window.
                    if (!owner.isFinishing() && owner.getWindow() != null) {
                        super.show();
                    }
                } else {
                    super.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the dialog did not appear, because it was skipped or threw, its key is taken back
            // off the stack so it cannot block lower-level dialogs.
            if (!isShowing()) {
                removeKey();
            }
        } else {
            XLLog.f(TAG, "LOW LEVEL");
        }
    }


    /**
     * Identifies one dialog instance in the stacks; two keys are equal only when both level and id
     * match.
     */
    private static final class DialogKey implements Serializable {
        private static final long serialVersionUID = -3180845744647437311L;
        private int level;
        private String id;

        DialogKey(int level, String id) {
            super();
            this.level = level;
            this.id = id;
        }

        void setLevel(int level) {
            this.level = level;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (null == obj || !(obj instanceof DialogKey)) {
                return false;
            }

            DialogKey dk = (DialogKey) obj;
            return level == dk.level && id.equals(dk.id);
        }
    }
}
