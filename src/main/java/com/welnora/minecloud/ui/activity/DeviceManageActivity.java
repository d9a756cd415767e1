/*
 * Shows the bound main device's online state, free disk space and name, and runs its management
 * actions: rename, eject disk, reboot, factory restore and unbind, plus links to other settings
 * screens. Every click passes through onClick, which applies the shared gates (device present,
 * phone network, device online) before dispatching to an action method. Actions that change device
 * state update the cached ZQBDevice and post a DeviceStateChangedEvent, which onEventMainThread
 * turns into refreshDeviceState and refreshStorage. Reboot and restore then poll with a Handler
 * (first check after 60 s, then every 5 s) until DeviceManager reports the device online again;
 * onDestroy clears both handlers so polling stops with the screen.
 */
package com.welnora.minecloud.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.remote.RebootDeviceRequest;
import com.welnora.minecloud.device.protocol.remote.RejectDiskRequest;
import com.welnora.minecloud.device.protocol.remote.RemoteSettingsClient;
import com.welnora.minecloud.manager.event.DeviceStateChangedEvent;
import com.welnora.minecloud.manager.user.UserManager;
import com.welnora.minecloud.net.bind.RenameDeviceRequest;
import com.welnora.minecloud.net.bind.UnBindDeviceRequest;
import com.welnora.minecloud.ui.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui.dialog.OneButtonDialog;
import com.welnora.minecloud.ui.dialog.RenameDialog2;
import com.welnora.minecloud.ui.view.CustomMenuView;
import com.welnora.minecloud.ui.view.DiskMemoryView;
import com.welnora.minecloud.util.ActivityHolder;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.AppContext;
import com.welnora.minecloud.util.FileSizeUtil;
import com.welnora.minecloud.util.NetworkUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class DeviceManageActivity extends BaseActivity {

  private TextView unusedMemoryText;
  private TextView totalMemoryText;
  private DiskMemoryView memoryView;
  private View noDiskHintView;
  private CustomMenuView hardwareUpgradeMenu;
  private TextView deviceNameText;
  /**
   * Built in onCreate; it recomputes the firmware-upgrade subtitle from the current main device.
   */
  private BroadcastReceiver deviceUpdateReceiver;
  /**
   * Replaced on each successful reboot request; the previous instance has its pending messages
   * removed first, so only one reboot poll runs at a time.
   */
  private Handler rebootHandler;
  private static final int REBOOT_CHECK_WHAT = 100;
  private CustomMenuView spaceAvailableMenu;
  private CustomMenuView deviceStateMenu;
  private CustomMenuView rejectDiskMenu;

  private static final int RESTORE_CHECK_WHAT = 101;

  public static void start(Context context) {
    Intent starter = new Intent(context, DeviceManageActivity.class);
    context.startActivity(starter);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_device_manage);
    TextView title = (TextView) findViewById(R.id.tv_title);
    title.setText(getString(R.string.device_manage));
    findViewById(R.id.btn_back).setOnClickListener(this);
    // 云盘空间
    unusedMemoryText = (TextView) findViewById(R.id.memory_unused);
    totalMemoryText = (TextView) findViewById(R.id.memory_total);
    findViewById(R.id.memory_detail).setOnClickListener(this);

    memoryView = (DiskMemoryView) findViewById(R.id.memory_view);
    noDiskHintView = findViewById(R.id.no_disk_hint);
    // Menu items
    findViewById(R.id.rename).setOnClickListener(this);
    findViewById(R.id.device_info).setOnClickListener(this);
    findViewById(R.id.scan_path_setting).setOnClickListener(this);
    findViewById(R.id.detect_util).setOnClickListener(this);
    findViewById(R.id.network_setting).setOnClickListener(this);
    hardwareUpgradeMenu = (CustomMenuView) findViewById(R.id.hardware_upgrade);
    hardwareUpgradeMenu.setOnClickListener(this);
    findViewById(R.id.reboot_device).setOnClickListener(this);
    rejectDiskMenu = (CustomMenuView) findViewById(R.id.reject_disk_safety);
    rejectDiskMenu.setOnClickListener(this);
    findViewById(R.id.restore_setting).setOnClickListener(this);
    findViewById(R.id.unbind_device).setOnClickListener(this);

    deviceNameText = (TextView) findViewById(R.id.device_name);
    // These two menus are written again by refreshDeviceState and refreshStorage on every
    // DeviceStateChangedEvent, so they are kept as fields.
    deviceStateMenu = ButterKnife.findById(this, R.id.device_state);
    spaceAvailableMenu = ButterKnife.findById(this, R.id.space_available);
    //在线状态
    refreshDeviceState();
    //云盘空间，硬盘挂载情况
    refreshStorage();

    // With no main device the upgrade subtitle is cleared and the name label keeps its layout
    // default.
    ZQBDevice device = DeviceManager.getInstance().getMainDevice();
    if (device != null) {
      deviceNameText.setText(device.getDeviceName());
      hardwareUpgradeMenu
          .setRightSubtitle(
              device.shouldUpgrade() ? AppApplication.getInstance()
                  .getString(R.string.hardware_upgrade_has_upgrade)
                  : null
          );
    } else {
      hardwareUpgradeMenu.setRightSubtitle(null);
    }

    // Uses the same rule as onCreate: the subtitle shows the upgrade text only when the main
    // device reports shouldUpgrade.
    deviceUpdateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context arg0, Intent arg1) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ZQBDevice device = DeviceManager.getInstance().getMainDevice();
            if (device != null) {
              hardwareUpgradeMenu.setRightSubtitle(
                  device.shouldUpgrade() ? AppApplication.getInstance()
                      .getString(R.string.hardware_upgrade_has_upgrade)
                      : null
              );
            } else {
              hardwareUpgradeMenu.setRightSubtitle(null);
            }

          }
        });
      }
    };


    // Registration lets onEventMainThread receive DeviceStateChangedEvent, including the ones this
    // screen posts itself; onDestroy unregisters.
    EventBus.getDefault().register(this);
  }


  /**
   * Poll for the end of a factory restore. restoreSettings queues the first message 60 s after the
   * request succeeds; each run while offline asks DeviceManager to refresh and re-queues itself 5
   * s later, and the chain stops once the device is online, at which point the possibly reset
   * device name is shown. The no-argument Handler binds to the looper of the thread that
   * constructs the activity.
   */
  final Handler restoreHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      XLLog.d("DeviceManager", "handler 一次 " + ++handleCount);
      if (DeviceManager.getInstance().isMainDeviceOnline()) {
        XLLog.d(TAG, "重置设备成功");
        deviceNameText.setText(DeviceManager.getInstance().getMainDevice().getDeviceName());
        ToastUtil2.show(getResources().getString(R.string.restore_success2));
      } else {
        DeviceManager.getInstance().refreshMainDevice();
        sendEmptyMessageDelayed(RESTORE_CHECK_WHAT, 5000);
      }
    }
  };

  /**
   * Counts restore poll messages for the debug log only.
   */
  int handleCount = 0;


  /**
   * Does nothing when the menu is disabled, which refreshStorage does while a disk exception is
   * reported. Gravity 17 is Gravity.CENTER. On success the device is marked as having no mounted
   * disk locally, and the posted event makes this screen redraw its state and storage.
   */
  private void rejectDisk() {
    if (rejectDiskMenu.isItemEnable()) {
      ConfirmDialog2 dialog = new ConfirmDialog2(this);
      dialog.setMessage(R.string.reject_disk_content);
      dialog.setMessageGravity(17);
      dialog.setConfirmText(R.string.ensure_reject);
      dialog.setConfirmListener(new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          if (!NetworkUtil.isNetworkConnected((Context) DeviceManageActivity.this)) {
            ToastUtil2.show(R.string.tips_no_net);
          } else {
            showLoadingDialog(R.string.rejecting_disk);
            RejectDiskRequest.send(new RejectDiskRequest.RejectDiskCallback() {
              @Override
              public void onResult(int errorCode, String errorMsg) {
                dismissLoadingDialog();
                if (errorCode == 0) {
                  DeviceManager.getInstance().getMainDevice().setDiskUnmounted();
                  EventBus.getDefault().post(new DeviceStateChangedEvent());
                  ToastUtil2.show(R.string.reject_disk_success);
                } else {
                  ToastUtil2.show(R.string.reject_disk_fail);
                }
              }
            });
          }
        }
      });
      dialog.show();
    }
  }

  /**
   * Network is checked before the confirm dialog rather than inside it. On success the device is
   * marked offline before the event is posted, so the refresh shows it offline. The first online
   * check comes after 60 s, then every 5 s; each offline check also posts an event so the state
   * label follows the refreshed status.
   */
  private void rebootDevice() {
    if (!NetworkUtil.isNetworkConnected((Context) this)) {
      ToastUtil2.show(R.string.tips_no_net);
      return;
    }
    ConfirmDialog2 dialog = new ConfirmDialog2(this);
    dialog.setTitle(R.string.ensure_reboot_title);
    dialog.setMessage(R.string.ensure_reboot_content);
    dialog.setConfirmText(R.string.ensure_reboot);
    dialog.setConfirmListener(new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        RebootDeviceRequest.send(new RebootDeviceRequest.RebootDeviceCallback() {
          @Override
          public void onResult(int errorCode, String errorMsg) {
            dismissLoadingDialog();
            if (errorCode == 0) {
              ToastUtil2.showLong(R.string.device_rebooting);
              if (rebootHandler != null) {
                rebootHandler.removeCallbacksAndMessages(null);
              }
              rebootHandler = new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                  super.handleMessage(msg);
                  if (DeviceManager.getInstance().isMainDeviceOnline()) {
                    XLLog.d(TAG, "设备重启成功");
                    ToastUtil2.show(R.string.device_reboot_success);
                  } else {
                    XLLog.e(TAG, "设备离线，继续轮询重启状态");
                    DeviceManager.getInstance().refreshMainDevice();
                    sendEmptyMessageDelayed(REBOOT_CHECK_WHAT, 5 * 1000);
                    EventBus.getDefault().post(new DeviceStateChangedEvent());
                  }

                }
              };
              ZQBDevice mainDevice = DeviceManager.getInstance().getMainDevice();
              mainDevice.setOffline();
              rebootHandler.sendEmptyMessageDelayed(REBOOT_CHECK_WHAT, 60 * 1000);
              EventBus.getDefault().post(new DeviceStateChangedEvent());
            } else {
              ToastUtil2.show(R.string.device_reboot_fail);
            }
          }
        });
      }
    });
    dialog.show();
  }

  //解绑设备
  private void unbindDevice() {
    ConfirmDialog2 dialog = new ConfirmDialog2(this);
    dialog.setTitle(R.string.unbind_title);
    dialog.setMessage(R.string.unbind_content);
    dialog.setMessageGravity(3);
    dialog.setConfirmText(R.string.ensure_unbind);
    dialog.setConfirmListener(new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        //判断网络
        if (!NetworkUtil.isNetworkConnected((Context) DeviceManageActivity.this)) {
          ToastUtil2.show(R.string.tips_no_net);
        } else {
          dialog.dismiss();
          showLoadingDialog(R.string.unbinding);
          UnBindDeviceRequest.send(DeviceManager.getInstance().getMainDeviceId(),
              new UnBindDeviceRequest.UnBindDeviceCallback() {
                @Override
                public void onResult(int errorCode, String errorMsg) {
                  dismissLoadingDialog();
                  // Local device and binding data are cleared before every activity is finished.
                  // The bind check screen is then started from the application context, which
                  // requires FLAG_ACTIVITY_NEW_TASK.
                  if (errorCode == 0) {
                    DeviceManager.getInstance().clearMainDevice();
                    UserManager.getInstance().clearDeviceBinding();
                    ToastUtil2.show(R.string.unbind_success);
                    ActivityHolder.getInstance().finishAllActivities();
                    Intent intent = new Intent(AppApplication.getInstance(),
                        BindDeviceCheckActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppApplication.getInstance().startActivity(intent);
                  } else {
                    // The server's message is shown as is, unlike the other actions, which use
                    // fixed failure strings.
                    ToastUtil2.show(errorMsg);
                  }
                }
              }
          );

        }
      }
    });
    dialog.show();
  }

  /**
   * Called by EventBus on the main thread, so the view updates in both refreshes are allowed here.
   */
  public void onEventMainThread(DeviceStateChangedEvent event) {
    refreshDeviceState();
    refreshStorage();

  }

  /**
   * Only the low four bits select the case: 0 and 1 mean the phone has no network, 2 offline, 3
   * not connected. Any higher value counts as online unless bit 0x10 is set, which selects the
   * no-disk text; for example 0x14 has low bits 4 and bit 0x10 set, so it shows no disk. A long
   * press shows the label with the raw code in hex (0x14 as "14"). The listener is replaced on
   * each refresh, so it holds the latest values.
   */
  private void refreshDeviceState() {
    final int status = DeviceManager.getInstance().getDeviceStatus();
    String stateText = "";
    switch (status & 0x0F) {
      case 0:
      case 1:
        stateText = getString(R.string.device_status_no_net);
        break;

      case 2:
        stateText = getString(R.string.device_offline);
        break;

      case 3:
        stateText = getString(R.string.device_not_conn);
        break;

      default:
        if ((status & 0x10) == 0) {
          stateText = getString(R.string.device_online);
        } else {
          stateText = getString(R.string.device_status_no_disk);
        }
    }
    deviceStateMenu.setRightSubtitle(stateText);

    final String stateLabel = stateText;
    deviceStateMenu.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        ToastUtil2.showLong(String.format("设备状态：%s  (状态码:%s)", stateLabel, Integer.toHexString(status)));
        return true;
      }
    });

  }

  /**
   * The checks run in order and only the first failure is toasted: phone network, then main device
   * present, then device online.
   */
  private boolean checkDeviceReady() {
    ZQBDevice mainDevice = DeviceManager.getInstance().getMainDevice();

    boolean ready = false;
    if (!NetworkUtil.isNetworkConnected((Context) activity)) {
      ToastUtil2.show(getString(R.string.check_phone_net_disconnection));
    } else if (mainDevice == null) {
      ToastUtil2.show(getString(R.string.check_device_null));
    } else if (!mainDevice.isOnline()) {
      ToastUtil2.show(getString(R.string.check_device_off_line));
    } else {
      ready = true;
    }
    return ready;
  }

  /**
   * A disk exception overrides the space figures and disables eject. Otherwise free and total
   * space are summed over all partitions; for example partitions with canUse 10 and 5 and capacity
   * 20 and 10 give leftSpace 15 and totalSpace 30, and only leftSpace is shown. When totalSpace is
   * 0 (no device, no partitions or zero capacity) the subtitle keeps its previous text.
   */
  private void refreshStorage() {
    boolean exception = DeviceManager.getInstance().isDiskException();
    if (exception) {
      spaceAvailableMenu.setRightSubtitle("硬盘连接异常");
      //检测异常禁用弹出按钮
      rejectDiskMenu.setItemEnable(false);
    } else {
      rejectDiskMenu.setItemEnable(true);

      long totalSpace = 0;
      long leftSpace = 0;
      List<DiskPartition> partitions = null;
      if (DeviceManager.getInstance().getMainDevice() != null) {
        partitions = DeviceManager.getInstance().getMainDevice().getPartitions();
      }
      if (partitions != null && !partitions.isEmpty()) {
        for (DiskPartition partition : partitions) {
          leftSpace += partition.getCanUse();
          totalSpace += partition.getCapacity();
        }
      }
      if (totalSpace != 0) {
        spaceAvailableMenu.setRightSubtitle(FileSizeUtil.formatSize(leftSpace, 2));
      }
    }
  }

  /**
   * Removing pending messages stops reboot and restore polling, which would otherwise keep
   * refreshing the device and touching this activity's views after it is destroyed.
   */
  @Override
  protected void onDestroy() {
    if (restoreHandler != null) {
      restoreHandler.removeCallbacksAndMessages(null);
    }
    if (rebootHandler != null) {
      rebootHandler.removeCallbacksAndMessages(null);
    }
    super.onDestroy();
    EventBus.getDefault().unregister(this);

  }

  /**
   * Gate order matters. Back always works. Without a main device every other item is refused
   * unless test mode is on. Unbind is allowed before the readiness check, so an offline device can
   * still be unbound. Every other item requires checkDeviceReady.
   */
  @Override
  public void onClick(View v) {
    super.onClick(v);
    if (v.getId() == R.id.btn_back) {
      onBackPressed();
      return;
    }


    /** 没有设备时提示未找到设备 **/
    if (!UrlConstantsDevice.isTestMode() && DeviceManager.getInstance().getMainDevice() == null) {
      ToastUtil2.show(R.string.no_device_found);
      return;
    }

    if (v.getId() == R.id.unbind_device) {
      this.unbindDevice();
      return;
    }

    if (!checkDeviceReady()) {
      return;
    }
    switch (v.getId()) {
      case R.id.rename:
        renameDevice();
        break;
      case R.id.device_info:
        startActivity(new Intent(this, DeviceInfoActivity.class));
        break;
      case R.id.scan_path_setting:
        ScanPathSettingActivity.start(this);
        break;
      case R.id.network_setting:
        startActivity(new Intent(this, NetworkSettingActivity.class));
        break;
      case R.id.detect_util:
        startActivity(new Intent(this, DeviceDiagnoseActivity.class));
        break;
      case R.id.hardware_upgrade:
        FirewareUpgradeActivity.start3(this);
        break;
      //弹出安全硬盘
      case R.id.reject_disk_safety:
        rejectDisk();
        break;
      case R.id.reboot_device:
        rebootDevice();
        break;
      case R.id.restore_setting:
        restoreSettings();
        break;
      default:
        break;
    }
  }


  /**
   * Repeats the network and device checks because they can change while the dialog is open;
   * network is checked again inside the confirm listener, and the dialog stays open if it fails.
   * On success the flow mirrors rebootDevice but uses restoreHandler and also deletes the locally
   * stored Samba account name and password, since the restore resets the device.
   */
  private void restoreSettings() {

    /** 网络状态判断 **/
    if (!NetworkUtil.isNetworkConnected((Context) this)) {
      ToastUtil2.show(R.string.tips_no_net);
      return;
    }

    ZQBDevice mainDevice = DeviceManager.getInstance().getMainDevice();
    if (!UrlConstantsDevice.isTestMode() && mainDevice == null) {
      ToastUtil2.show(R.string.no_device_found);
      return;
    }

    /**弹出二次确认框**/
    final ConfirmDialog2 alert = new ConfirmDialog2(this);
    alert.setTitle(R.string.confirm_restore);
    alert.setMessageGravity(3);
    alert.setMessage(R.string.restore_setting_text);
    alert.setConfirmListener(new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {

        /**必要的网络状态检查**/
        if (!NetworkUtil.isNetworkConnected((Context) activity)) {
          ToastUtil2.show(getString(R.string.tips_no_net));
          return;
        }

        dialog.dismiss();
        showLoadingDialog(R.string.restore_setting_ing);
        RemoteSettingsClient.restoreFactorySettings(new RemoteSettingsClient.RestoreCallback() {

          @Override
          public void onResult(int errorCode, String errorMsg) {
            if (errorCode == 0) {
              ToastUtil2.showLong(R.string.begin_restoring);
              dismissLoadingDialog();
              restoreHandler.removeCallbacksAndMessages(null);
              restoreHandler.sendEmptyMessageDelayed(RESTORE_CHECK_WHAT, 60 * 1000);
              ZQBDevice mainDevice = DeviceManager.getInstance().getMainDevice();
              mainDevice.setOffline();
              EventBus.getDefault().post(new DeviceStateChangedEvent());

              //清除本地缓存的samba账号和密码
              AppConfig.remove("SAMBA_ACCESS_NAME");
              AppConfig.remove("SAMBA_ACCESS_PWD");
            } else {
              dismissLoadingDialog();
              final OneButtonDialog restoreFailDialog = new OneButtonDialog(
                  DeviceManageActivity.this);
              restoreFailDialog
                  .setMessage(getResources().getString(R.string.restore_fail));
              restoreFailDialog.setButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                  restoreFailDialog.dismiss();
                }
              });
              restoreFailDialog.show();
            }
          }
        });
      }
    });
    alert.show();
  }

  /**
   * Requires network, a logged-in user and a main device, checked in that order. The entered name
   * is sent exactly as typed. Only after the server accepts it are the cached device name and the
   * label updated, and a "device_name_changed" broadcast is sent through AppContext for other
   * listeners.
   */
  private void renameDevice() {
    if (!NetworkUtil.isNetworkConnected((Context) this)) {
      ToastUtil2.show(R.string.tips_no_net);
      return;
    }

    final ZQBDevice device = DeviceManager.getInstance().getMainDevice();
    if (!UserManager.getInstance().isLogin()) {
      ToastUtil2.show(R.string.no_user_login);
      return;
    } else if (device == null) {
      ToastUtil2.show(R.string.no_device_found);
      return;
    }
    final RenameDialog2 renameDialog2 = new RenameDialog2(this);
    renameDialog2.setName(device.getDeviceName());
    //取消重命名
    renameDialog2.setCancelListener(new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    //确认重命名
    renameDialog2.setConfirmListener(new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        final String newName = renameDialog2.editText.getText().toString();
        dialog.dismiss();
        showLoadingDialog();
        RenameDeviceRequest.send(device.getDeviceId(), newName,
            new RenameDeviceRequest.RenameCallback() {
              @Override
              public void onResult(int errorCode, String errorMsg) {
                dismissLoadingDialog();
                if (errorCode == 0) {
                  ToastUtil2.show(R.string.rename_success);
                  DeviceManager.getInstance().getMainDevice().setDeviceName(newName);
                  deviceNameText.setText(newName);
                  AppContext.sendBroadcast("device_name_changed");
                } else {
                  ToastUtil2.show(errorMsg);
                }
              }
            });
      }
    });
    renameDialog2.show();
  }


}
