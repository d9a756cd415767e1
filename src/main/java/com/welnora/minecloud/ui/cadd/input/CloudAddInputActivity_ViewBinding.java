/*
 * Binds CloudAddInputActivity's four view fields to views found by id, and clears them again on
 * unbind. The one-argument constructor searches the activity window's decor view. Each
 * findRequired call throws if the id is missing or has the wrong type, naming the field in the
 * message.
 */
package com.welnora.minecloud.ui.cadd.input;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welnora.minecloud.R;

public class CloudAddInputActivity_ViewBinding implements Unbinder {
  private CloudAddInputActivity target;

  @UiThread
  public CloudAddInputActivity_ViewBinding(CloudAddInputActivity target) {
    // Delegates with the window's decor view as the root that is searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CloudAddInputActivity_ViewBinding(CloudAddInputActivity target, View source) {
    this.target = target;

    target.mBtnClearInput = Utils.findRequiredViewAsType(source, R.id.btn_clear_text, "field 'mBtnClearInput'", ImageButton.class);
    target.mEditInput = Utils.findRequiredViewAsType(source, R.id.edit_input, "field 'mEditInput'", EditText.class);
    target.mHistoryClearView = Utils.findRequiredView(source, R.id.clear_history, "field 'mHistoryClearView'");
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.history_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CloudAddInputActivity target = this.target;
    // Unbinding works only once: the target is nulled next, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the activity's view fields are null, and any later use of them fails with a
    // NullPointerException.
    target.mBtnClearInput = null;
    target.mEditInput = null;
    target.mHistoryClearView = null;
    target.mRecyclerView = null;
  }
}
