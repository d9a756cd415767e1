/*
 * Binds a MineFragment's view fields to views looked up by resource id under a root view, and
 * makes twelve row layouts send clicks to the fragment's onMineItemClick with the clicked view.
 * The constructor does every lookup, cast and listener hookup in one pass. unbind undoes it by
 * nulling each bound fragment field and detaching the listeners from the twelve stored row views.
 * The fragment reference and those twelve views are the state shared between the two methods, so
 * unbind works only after construction and only once. Every lookup is required, so a missing id or
 * a wrong view type aborts construction.
 */
package com.welnora.minecloud.ui.main.home;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welnora.minecloud.R;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class MineFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are filled in. It stays non-null from construction until unbind,
   * which sets it to null and uses that null to reject a second unbind.
   */
  private MineFragment target;

  /**
   * Raw clickable row view, kept (like the eleven similar fields below) only so unbind can remove
   * the click listener set on it. The fragment holds its own typed reference separately.
   */
  private View myCoinsView;

  private View myCrystalView;

  private View messageCenterView;

  private View remoteDownloadView;

  private View taskListView;

  private View multiMediaView;

  private View autoBackupView;

  private View cloudStorageView;

  private View sdCardBackupView;

  private View deviceManageView;

  private View appSettingsView;

  private View helpView;

  /**
   * Must run on the UI thread, and source must contain every id used below with a view of the
   * stated type. Butterknife's Utils throws IllegalStateException on the first id that is absent
   * or of the wrong class, leaving the fragment partly bound.
   */
  @UiThread
  public MineFragment_ViewBinding(final MineFragment target, View source) {
    this.target = target;

    // Scratch variable reused for each clickable row. It keeps the uncast View so one lookup
    // serves the typed fragment field, the stored listener reference and setOnClickListener.
    View view;
    // Finds and casts in one step. The quoted text only feeds the error message, but the assigned
    // field name must match MineFragment's declaration exactly as spelled.
    target.mPtrFrameLayout = Utils.findRequiredViewAsType(source, R.id.pl_mine, "field 'mPtrFrameLayout'", PtrFrameLayout.class);
    target.mDeviceInfoLayout = Utils.findRequiredViewAsType(source, R.id.rl_mine_device_info, "field 'mDeviceInfoLayout'", ViewGroup.class);
    target.mDeviceIconImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_device, "field 'mDeviceIconImageView'", ImageView.class);
    target.mDeviceNameTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_device_name, "field 'mDeviceNameTextView'", TextView.class);
    target.mAccountTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_account, "field 'mAccountTextView'", TextView.class);
    target.mMemoryUnusedTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_memory_unused, "field 'mMemoryUnusedTextView'", TextView.class);
    target.mTotalMomeryTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_memory_total, "field 'mTotalMomeryTextView'", TextView.class);
    target.mDeviceStatusImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_status_icon, "field 'mDeviceStatusImageView'", ImageView.class);
    target.mDeviceStatusTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_status_text, "field 'mDeviceStatusTextView'", TextView.class);
    // Found but given no listener: only the twelve rows handled through the view variable become
    // clickable here.
    target.mJoinOneCloudPlayLayout = Utils.findRequiredViewAsType(source, R.id.rl_mine_join_onecloud_plan, "field 'mJoinOneCloudPlayLayout'", ViewGroup.class);
    target.mJoinOneCloudPlayImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_join_onecloud_plan, "field 'mJoinOneCloudPlayImageView'", ImageView.class);
    target.mJoinOneCloudPlayTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_join_onecloud_plan, "field 'mJoinOneCloudPlayTextView'", TextView.class);
    // Clickable rows split the lookup from the cast because the plain View is still needed
    // afterwards. The description names both the field and the click method, so a failure points
    // at either.
    view = Utils.findRequiredView(source, R.id.rl_mine_my_coins, "field 'mMyCoinsLayout' and method 'onMineItemClick'");
    target.mMyCoinsLayout = Utils.castView(view, R.id.rl_mine_my_coins, "field 'mMyCoinsLayout'", ViewGroup.class);
    // Stored for unbind; without this reference the listener below could not be detached.
    myCoinsView = view;
    // Butterknife's debouncing listener ignores a click while an earlier one is still waiting on a
    // reset posted to the main thread. That flag is shared by all such listeners, so a quick tap
    // on a second row right after the first is dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // All twelve rows share this one handler, so the fragment must tell rows apart from the
        // passed view, for example by its id. The anonymous class also captures the fragment,
        // which keeps it reachable from the view until unbind.
        target.onMineItemClick(clickedView);
      }
    });
    target.mMyCoinsImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_my_coins, "field 'mMyCoinsImageView'", ImageView.class);
    target.mMyCoinsTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_my_coins, "field 'mMyCoinsTextView'", TextView.class);
    // Same find, cast, store and listen sequence as the coins row, repeated for each remaining
    // clickable row down to help.
    view = Utils.findRequiredView(source, R.id.rl_mine_my_crystal, "field 'mMyCrystalLayout' and method 'onMineItemClick'");
    target.mMyCrystalLayout = Utils.castView(view, R.id.rl_mine_my_crystal, "field 'mMyCrystalLayout'", ViewGroup.class);
    myCrystalView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onMineItemClick(clickedView);
      }
    });
    target.mMyCrystalImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_my_crystal, "field 'mMyCrystalImageView'", ImageView.class);
    target.mMyCrystalTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_my_crystal, "field 'mMyCrystalTextView'", TextView.class);
    // Rows differ only in ids and fields. Adding a row means repeating all four steps plus the
    // matching clears in unbind, or the new listener outlives the binding.
    view = Utils.findRequiredView(source, R.id.rl_mine_message_center, "field 'mMessageCenterLayout' and method 'onMineItemClick'");
    target.mMessageCenterLayout = Utils.castView(view, R.id.rl_mine_message_center, "field 'mMessageCenterLayout'", ViewGroup.class);
    messageCenterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onMineItemClick(clickedView);
      }
    });
    target.mMessageCenterImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_message_center, "field 'mMessageCenterImageView'", ImageView.class);
    target.mMessageCenterTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_message_center, "field 'mMessageCenterTextView'", TextView.class);
    // Dot indicators, like this one, are bound as plain ImageViews; the binding only supplies the
    // references and sets nothing on them.
    target.mMessageCenterDotImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_message_center_dot, "field 'mMessageCenterDotImageView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.rl_mine_remote_download, "field 'mRemoteDownloadLayout' and method 'onMineItemClick'");
    target.mRemoteDownloadLayout = Utils.castView(view, R.id.rl_mine_remote_download, "field 'mRemoteDownloadLayout'", ViewGroup.class);
    remoteDownloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onMineItemClick(clickedView);
      }
    });
    target.mRemoteDownloadImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_remote_download, "field 'mRemoteDownloadImageView'", ImageView.class);
    target.mRemoteDownloadNumberTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_remote_download_msg_number, "field 'mRemoteDownloadNumberTextView'", TextView.class);
    target.mRemoteDownloadTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_remote_download, "field 'mRemoteDownloadTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_mine_task_list, "field 'mTaskListLayout' and method 'onMineItemClick'");
    target.mTaskListLayout = Utils.castView(view, R.id.rl_mine_task_list, "field 'mTaskListLayout'", ViewGroup.class);
    taskListView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onMineItemClick(clickedView);
      }
    });
    target.mTaskListImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_task_list, "field 'mTaskListImageView'", ImageView.class);
    target.mTaskListNumberTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_task_list_msg_number, "field 'mTaskListNumberTextView'", TextView.class);
    target.mTaskListTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_task_list, "field 'mTaskListTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_mine_multi_media, "field 'mMultiMediaLayout' and method 'onMineItemClick'");
    target.mMultiMediaLayout = Utils.castView(view, R.id.rl_mine_multi_media, "field 'mMultiMediaLayout'", ViewGroup.class);
    multiMediaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onMineItemClick(clickedView);
      }
    });
    target.mMultiMediaImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_multi_media, "field 'mMultiMediaImageView'", ImageView.class);
    target.mMultiMediaTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_multi_media, "field 'mMultiMediaTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_mine_auto_backup, "field 'mAutoBackupLayout' and method 'onMineItemClick'");
    target.mAutoBackupLayout = Utils.castView(view, R.id.rl_mine_auto_backup, "field 'mAutoBackupLayout'", ViewGroup.class);
    autoBackupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onMineItemClick(clickedView);
      }
    });
    target.mAutoBackupImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_auto_backup, "field 'mAutoBackupImageView'", ImageView.class);
    target.mAutoBackupTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_auto_backup, "field 'mAutoBackupTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_mine_cloud_storage, "field 'mCloudStorageLayout' and method 'onMineItemClick'");
    target.mCloudStorageLayout = Utils.castView(view, R.id.rl_mine_cloud_storage, "field 'mCloudStorageLayout'", ViewGroup.class);
    cloudStorageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onMineItemClick(clickedView);
      }
    });
    target.mCloudStorageImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_cloud_storage, "field 'mCloudStorageImageView'", ImageView.class);
    target.mCloudStorageTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_cloud_storage, "field 'mCloudStorageTextView'", TextView.class);
    target.mCloudStorageStatusTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_cloud_storage_status, "field 'mCloudStorageStatusTextView'", TextView.class);
    // Bound as a plain ViewGroup with no listener of its own.
    target.mCloudStorageNewLayout = Utils.findRequiredViewAsType(source, R.id.rl_mine_cloud_storage_new, "field 'mCloudStorageNewLayout'", ViewGroup.class);
    target.mCloudStorageDotImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_cloud_storage_dot, "field 'mCloudStorageDotImageView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.rl_mine_sdcard_backup, "field 'mSdCardBackupLayout' and method 'onMineItemClick'");
    target.mSdCardBackupLayout = Utils.castView(view, R.id.rl_mine_sdcard_backup, "field 'mSdCardBackupLayout'", ViewGroup.class);
    sdCardBackupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onMineItemClick(clickedView);
      }
    });
    target.mSdCardBackupImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_sdcard_backup, "field 'mSdCardBackupImageView'", ImageView.class);
    target.mSdCardBackupTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_sdcard_backup, "field 'mSdCardBackupTextView'", TextView.class);
    // The id here is R.id.iv_sdcard_backup_dot, without the mine_ segment the neighbouring ids
    // carry, so the layout must define it under exactly that name.
    target.mSdCardBackupDotImageView = Utils.findRequiredViewAsType(source, R.id.iv_sdcard_backup_dot, "field 'mSdCardBackupDotImageView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.rl_mine_device_manage, "field 'mDeviceManageLayout' and method 'onMineItemClick'");
    target.mDeviceManageLayout = Utils.castView(view, R.id.rl_mine_device_manage, "field 'mDeviceManageLayout'", ViewGroup.class);
    deviceManageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onMineItemClick(clickedView);
      }
    });
    target.mDeviceManageImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_device_manage, "field 'mDeviceManageImageView'", ImageView.class);
    target.mDeviceManageTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_device_manage, "field 'mDeviceManageTextView'", TextView.class);
    target.mDeviceManageDotImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_device_manage_dot, "field 'mDeviceManageDotImageView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.rl_mine_app_settings, "field 'mAppSettingsLayout' and method 'onMineItemClick'");
    target.mAppSettingsLayout = Utils.castView(view, R.id.rl_mine_app_settings, "field 'mAppSettingsLayout'", ViewGroup.class);
    appSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onMineItemClick(clickedView);
      }
    });
    target.mAppSettingsImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_app_settings, "field 'mAppSettingsImageView'", ImageView.class);
    target.mAppSettingsTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_app_settings, "field 'mAppSettingsTextView'", TextView.class);
    target.mAppSettingsDotImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_app_settings_dot, "field 'mAppSettingsDotImageView'", ImageView.class);
    // Last clickable row. After it the constructor has set all twelve listeners, and only the help
    // row's three remaining views follow.
    view = Utils.findRequiredView(source, R.id.rl_mine_help, "field 'mHelpLayout' and method 'onMineItemClick'");
    target.mHelpLayout = Utils.castView(view, R.id.rl_mine_help, "field 'mHelpLayout'", ViewGroup.class);
    helpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onMineItemClick(clickedView);
      }
    });
    target.mHelpImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_help, "field 'mHelpImageView'", ImageView.class);
    target.mHelpTextView = Utils.findRequiredViewAsType(source, R.id.tv_mine_help, "field 'mHelpTextView'", TextView.class);
    // Final lookup. unbind clears only the fields assigned above, so each new binding line needs a
    // matching null assignment there.
    target.mHelpDotImageView = Utils.findRequiredViewAsType(source, R.id.iv_mine_help_dot, "field 'mHelpDotImageView'", ImageView.class);
  }

  /**
   * Reverses the constructor: marks the binding spent, nulls every fragment field it filled, then
   * detaches and forgets the twelve row listeners.
   */
  @Override
  @CallSuper
  public void unbind() {
    // Copied to a local so the field can be cleared first while the fragment stays reachable for
    // the nulling below.
    MineFragment target = this.target;
    // A second call throws here. Because the field is cleared before any other step, this also
    // holds if an earlier call stopped partway.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these assignments, any fragment code that reads these fields gets null, so it must
    // check for null or run only while bound.
    target.mPtrFrameLayout = null;
    target.mDeviceInfoLayout = null;
    target.mDeviceIconImageView = null;
    target.mDeviceNameTextView = null;
    target.mAccountTextView = null;
    target.mMemoryUnusedTextView = null;
    target.mTotalMomeryTextView = null;
    target.mDeviceStatusImageView = null;
    target.mDeviceStatusTextView = null;
    target.mJoinOneCloudPlayLayout = null;
    target.mJoinOneCloudPlayImageView = null;
    target.mJoinOneCloudPlayTextView = null;
    // The clickable row fields are nulled here like the rest. Their listeners are removed further
    // down through the binding's own stored copies, not through these fields.
    target.mMyCoinsLayout = null;
    target.mMyCoinsImageView = null;
    target.mMyCoinsTextView = null;
    target.mMyCrystalLayout = null;
    target.mMyCrystalImageView = null;
    target.mMyCrystalTextView = null;
    target.mMessageCenterLayout = null;
    target.mMessageCenterImageView = null;
    target.mMessageCenterTextView = null;
    target.mMessageCenterDotImageView = null;
    target.mRemoteDownloadLayout = null;
    target.mRemoteDownloadImageView = null;
    target.mRemoteDownloadNumberTextView = null;
    target.mRemoteDownloadTextView = null;
    target.mTaskListLayout = null;
    target.mTaskListImageView = null;
    target.mTaskListNumberTextView = null;
    target.mTaskListTextView = null;
    target.mMultiMediaLayout = null;
    target.mMultiMediaImageView = null;
    target.mMultiMediaTextView = null;
    target.mAutoBackupLayout = null;
    target.mAutoBackupImageView = null;
    target.mAutoBackupTextView = null;
    target.mCloudStorageLayout = null;
    target.mCloudStorageImageView = null;
    target.mCloudStorageTextView = null;
    target.mCloudStorageStatusTextView = null;
    target.mCloudStorageNewLayout = null;
    target.mCloudStorageDotImageView = null;
    target.mSdCardBackupLayout = null;
    target.mSdCardBackupImageView = null;
    target.mSdCardBackupTextView = null;
    target.mSdCardBackupDotImageView = null;
    target.mDeviceManageLayout = null;
    target.mDeviceManageImageView = null;
    target.mDeviceManageTextView = null;
    target.mDeviceManageDotImageView = null;
    target.mAppSettingsLayout = null;
    target.mAppSettingsImageView = null;
    target.mAppSettingsTextView = null;
    target.mAppSettingsDotImageView = null;
    target.mHelpLayout = null;
    target.mHelpImageView = null;
    target.mHelpTextView = null;
    target.mHelpDotImageView = null;

    // Removing each listener drops the anonymous instance that captured the fragment, so the views
    // no longer call onMineItemClick or keep the fragment reachable.
    myCoinsView.setOnClickListener(null);
    // Nulling the stored view releases the binding's own hold on it.
    myCoinsView = null;
    myCrystalView.setOnClickListener(null);
    myCrystalView = null;
    messageCenterView.setOnClickListener(null);
    messageCenterView = null;
    remoteDownloadView.setOnClickListener(null);
    remoteDownloadView = null;
    taskListView.setOnClickListener(null);
    taskListView = null;
    multiMediaView.setOnClickListener(null);
    multiMediaView = null;
    autoBackupView.setOnClickListener(null);
    autoBackupView = null;
    cloudStorageView.setOnClickListener(null);
    cloudStorageView = null;
    sdCardBackupView.setOnClickListener(null);
    sdCardBackupView = null;
    deviceManageView.setOnClickListener(null);
    deviceManageView = null;
    appSettingsView.setOnClickListener(null);
    appSettingsView = null;
    // Help is the last of the twelve; once it is detached, the binding keeps no view or fragment
    // references.
    helpView.setOnClickListener(null);
    helpView = null;
  }
}
