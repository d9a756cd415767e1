/*
 * Presents the device management screen for the current device: it shows connection and disk
 * state, and turns each menu tap into a dialog, a remote request, or a jump to another settings
 * activity. Row taps enter through onClick, which first checks that a device address or device
 * object exists and, for every row except unbinding, that the phone has network and the device is
 * online. Reboot, restore and unmount update the device object locally and post ModeCode on
 * EventBus, and this screen's own onEventMainThread then redraws the state and disk rows. After a
 * successful reboot or restore a handler polls DeviceManager until the device reports online
 * again. onDestroy removes those pending polls together with the receiver, EventBus and
 * FeatureManager registrations made in onCreate.
 */
package com.welnora.minecloud.ui.devmgr.devmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.remote.DeviceRebootRequest;
import com.welnora.minecloud.device.protocol.remote.DeviceResetRequest;
import com.welnora.minecloud.device.protocol.remote.UnmountUsbRequest;
import com.welnora.minecloud.device.protocol.sysmgr.GetDiskinfoRequest;
import com.welnora.minecloud.device.protocol.sysmgr.UsbRemoveRequest;
import com.welnora.minecloud.manager.FeatureManager;
import com.welnora.minecloud.manager.event.ModeCode;
import com.welnora.minecloud.manager.event.OrderCode;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.net.bind.RenameDeviceRequest;
import com.welnora.minecloud.net.bind.UnBindDeviceRequest;
import com.welnora.minecloud.ui.devmgr.DeviceDiagnoseActivity;
import com.welnora.minecloud.ui.devmgr.FirewareUpgradeActivity;
import com.welnora.minecloud.ui.devmgr.ScanPathSettingActivity;
import com.welnora.minecloud.ui.devmgr.bindcheck.BindDeviceCheckActivity;
import com.welnora.minecloud.ui.devmgr.devinfo.DeviceInfoActivity;
import com.welnora.minecloud.ui.devmgr.diskset.DiskSettingActivity;
import com.welnora.minecloud.ui.devmgr.netset.NetworkSettingActivity;
import com.welnora.minecloud.ui2.customview.CustomMenuView;
import com.welnora.minecloud.ui2.customview.DiskMemoryView;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui2.dialog.DeviceNameDialog;
import com.welnora.minecloud.ui2.dialog.OneButtonDialog;
import com.welnora.minecloud.ui2.dialog.VerticalButtonDialog;
import com.welnora.minecloud.util.ActivityHolder;
import com.welnora.minecloud.util.BroadcastUtils;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.VersionUtils;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.XLLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Implements FeatureManager.StateListener so the disk setting dot follows feature changes while
 * the screen is open; the listener is added in onCreate and removed in onDestroy.
 */
public class DeviceManageActivity extends BaseActivity implements
        FeatureManager.StateListener {
    /**
     * MSG_RESTORE_CHECK and MSG_REJECT_DISK are dispatched by messageHandler, while
     * MSG_REBOOT_CHECK is only sent to rebootCheckHandler, whose handleMessage does not look at
     * the code.
     */
    private static final int MSG_REBOOT_CHECK = 100;
    private static final int MSG_RESTORE_CHECK = 101;
    private static final int MSG_REJECT_DISK = 102;
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered for
     * BroadcastUtils.UPGRADE_CHANGE_ACTION.
     */
    private BroadcastReceiver receiver;
    private TextView unusedMemoryText;
    private TextView totalMemoryText;
    private DiskMemoryView memoryView;
    private View noDiskHint;
    private CustomMenuView hardwareUpgradeMenu;
    private CustomMenuView rejectDiskMenu;
    private CustomMenuView deviceStateMenu;
    private CustomMenuView spaceAvailableMenu;
    private TextView deviceNameText;
    private RelativeLayout diskSettingLayout;
    private CustomMenuView diskSettingMenu;
    private ImageView diskSettingDot;
    /**
     * Null until the first successful reboot request, then created anew after each one; any
     * previous instance has its pending checks cleared first, so only one reboot poll chain runs
     * at a time.
     */
    private Handler rebootCheckHandler;

    /**
     * Launches the screen with no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, DeviceManageActivity.class);
        context.startActivity(intent);
    }

    /**
     * Offers the first two disks as eject choices, plus a third action that runs unmountDisk; a
     * null list or one with fewer than two entries returns without showing anything, and entries
     * past the second are not offered.
     */
    private void chooseDiskToReject(final ArrayList<GetDiskinfoRequest.Diskinfo> list) {
        if (list == null || list.size() < 2) {
            return;
        }
        final VerticalButtonDialog dialog = new VerticalButtonDialog(this);
        // A disk whose reject name is empty is labelled with the unknown disk string, so no button
        // is left blank.
        dialog.setFirstText(TextUtils.isEmpty(list.get(0).getRejectName()) ? getString(R.string.unknow_disk) :
                list.get(0).getRejectName());
        dialog.setSecondText(TextUtils.isEmpty(list.get(1).getRejectName()) ? getString(R.string.unknow_disk) :
                list.get(1).getRejectName());
        dialog.setFirstClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The disk_name field, not the display name, is what rejectDisk sends to the
                // device.
                rejectDisk(list.get(0).disk_name);
            }
        });
        dialog.setSecondClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                rejectDisk(list.get(1).disk_name);
            }
        });
        dialog.setThirdClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                unmountDisk();
            }
        });
        dialog.show();
    }

    /**
     * Ejects one named disk through UsbRemoveRequest. Without an active network it only shows a
     * toast; otherwise the loading view stays up until the result is handled.
     */
    private void rejectDisk(String diskName) {
        if (!WirelessUtils
                .isActiveNetworkConnected(this)) {
            ToastUtil2.show(R.string.tips_no_net);
            return;
        }
        showLoadingById(R.string.rejecting_disk);
        UsbRemoveRequest.removeUsb(diskName, new UsbRemoveRequest.UsbRemoveCallback() {
            @Override
            public void onResult(int code, String msg) {
                // On code 0 the loading view is left open: MSG_REJECT_DISK after 2 seconds
                // refreshes the devices, closes it and shows success, and an OrderCode(1) is
                // posted to EventBus after 5 seconds.
                if (code == 0) {
                    AppApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new OrderCode(1));
                        }
                    }, 5000);
                    messageHandler.sendEmptyMessageDelayed(MSG_REJECT_DISK, 2000);
                } else {
                    // Any nonzero code closes the loading view at once and reports failure.
                    dismissLoading();
                    ToastUtil2.show(R.string.reject_disk_fail);
                }
            }
        });

    }

    /**
     * Asks for confirmation when fewer than two disks were reported; confirming runs unmountDisk,
     * which sends no disk name.
     */
    private void showRejectConfirm(ArrayList<GetDiskinfoRequest.Diskinfo> list) {
        ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setTitle(R.string.ensure_reject_title);
        dialog.setContentRes(R.string.reject_disk_content);
        dialog.setContentGravity(Gravity.CENTER);
        dialog.setRightButtonRes(R.string.ensure_reject);
        dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                unmountDisk();
            }
        });
        dialog.show();
    }

    /**
     * Renames the current device through RenameDeviceRequest. Checks run in the order network,
     * login, device, and the first one that fails shows its toast and stops.
     */
    private void showRenameDialog() {
        if (!WirelessUtils
                .isActiveNetworkConnected(this)) {
            ToastUtil2.show(R.string.tips_no_net);
            return;
        }

        final ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (!UserCenter.getInstance().isLogin()) {
            ToastUtil2.show(R.string.no_user_login);
            return;
        }
        if (device == null) {
            ToastUtil2.show(R.string.no_device_found);
            return;
        }

        final DeviceNameDialog dialog = new DeviceNameDialog(this);
        dialog.setDeviceName(device.getDeviceName());
        dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface anotherDialog, int which) {
                anotherDialog.dismiss();
            }
        });
        dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface anotherDialog, int which) {
                // The new name is read from the dialog's edit field before the dialog is dismissed
                // and is sent as typed.
                final String newName = dialog.deviceNameEdit.getText().toString();
                anotherDialog.dismiss();
                showDefaultLoading();
                RenameDeviceRequest.renameDevice(device.getDeviceId(), newName, new RenameDeviceRequest.OnRenameListener() {
                    @Override
                    public void onRenameResult(int code, String errorMessage) {
                        dismissLoading();
                        if (code == 0) {
                            ToastUtil2.show(R.string.rename_success);
                            // On success the cached device model, the name label and a local
                            // "device_name_changed" broadcast are all updated, so receivers of
                            // that action can pick up the new name; on failure the request's own
                            // error message is shown.
                            DeviceManager.getInstance().getCurrentDevice().setDeviceName(newName);
                            deviceNameText.setText(newName);
                            BroadcastUtils.sendLocalBroadcast("device_name_changed");
                        } else {
                            ToastUtil2.show(errorMessage);
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Reboots the device after confirmation. On code 0 it marks the current device offline, posts
     * ModeCode so this screen redraws, and starts a poll on a fresh rebootCheckHandler; a nonzero
     * code only shows a failure toast.
     */
    private void rebootDevice() {
        if (!WirelessUtils.isActiveNetworkConnected(this)) {
            ToastUtil2.show(R.string.tips_no_net);
            return;
        }
        ConfirmDialog2 dialog2 = new ConfirmDialog2(this);
        dialog2.setTitle(R.string.ensure_reboot_title);
        dialog2.setContentRes(R.string.ensure_reboot_content);
        dialog2.setRightButtonRes(R.string.ensure_reboot);
        dialog2.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DeviceRebootRequest.reboot(new DeviceRebootRequest.RebootCallback() {
                    @Override
                    public void onResult(int code, String msg) {
                        dismissLoading();
                        if (code == 0) {
                            ToastUtil2.showLong(R.string.device_rebooting);
                            if (rebootCheckHandler != null) {
                                rebootCheckHandler.removeCallbacksAndMessages(null);
                            }
                            // Each message checks whether DeviceManager reports the device online;
                            // if not, it calls reload, schedules itself again 5 seconds later and
                            // posts ModeCode so the status row follows each reload. Once online it
                            // shows the success toast and schedules nothing more, which ends the
                            // loop.
                            rebootCheckHandler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    if (DeviceManager.getInstance().isDeviceOnline()) {
                                        XLLog.d(TAG, "设备重启成功");
                                        ToastUtil2.show(R.string.device_reboot_success);
                                    } else {
                                        XLLog.e(TAG, "设备离线，继续轮询重启状态");
                                        DeviceManager.getInstance().reload();
                                        sendEmptyMessageDelayed(MSG_REBOOT_CHECK, 5 * 1000);
                                        EventBus.getDefault().post(new ModeCode());
                                    }
                                }
                            };
                            // The device is marked offline before ModeCode is posted, so the
                            // refresh that event triggers runs after the change.
                            DeviceManager.getInstance().getCurrentDevice().setOffline();  // 设置离线状态
                            // The first check waits 60 seconds and later ones come every 5
                            // seconds; a device back after 72 seconds is missed at 60, 65 and 70
                            // and seen at the fourth check, at 75 seconds.
                            rebootCheckHandler.sendEmptyMessageDelayed(MSG_REBOOT_CHECK, 60 * 1000);
                            EventBus.getDefault().post(new ModeCode());
                        } else {
                            ToastUtil2.show(R.string.device_reboot_fail);
                        }
                    }
                });
            }
        });
        dialog2.show();
    }

    /**
     * Runs only while the eject row is enabled, which refreshDiskInfo allows only when
     * DeviceManager reports a disk and UrlConstantsDevice.isAnyConnected() is true. Two or more
     * disks open the chooser; anything else, including a null list, opens the plain confirm, and
     * the result code is not consulted.
     */
    private void rejectDiskSafety() {
        if (rejectDiskMenu.isItemEnable()) {
            GetDiskinfoRequest.getDiskinfo(new GetDiskinfoRequest.DiskinfoCallback() {
                @Override
                public void onResult(int code, String msg, ArrayList<GetDiskinfoRequest.Diskinfo> diskinfoList, String expire_time, String jumpBottomTime) {
                    if (diskinfoList != null && diskinfoList.size() >= 2) {
                        chooseDiskToReject(diskinfoList);
                    } else {
                        showRejectConfirm(diskinfoList);
                    }
                }
            });
        }
    }

    /**
     * Sends UnmountUsbRequest, which carries no disk name, after the same network check as the
     * other actions.
     */
    private void unmountDisk() {
        if (!WirelessUtils.isActiveNetworkConnected(this)) {
            ToastUtil2.show(R.string.tips_no_net);
            return;
        }
        showLoadingById(R.string.rejecting_disk);
        UnmountUsbRequest.unmountUsb(new UnmountUsbRequest.UnmountCallback() {
            @Override
            public void onResult(int code, String msg) {
                dismissLoading();
                if (code == 0) {
                    // Unlike rejectDisk, success here updates the device model at once with
                    // setDiskUnmounted and posts ModeCode, so the disk rows refresh immediately;
                    // OrderCode(1) still follows after 5 seconds.
                    DeviceManager.getInstance().getCurrentDevice().setDiskUnmounted();
                    EventBus.getDefault().post(new ModeCode());
                    ToastUtil2.show(R.string.reject_disk_success);
                    AppApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new OrderCode(1));
                        }
                    }, 5000);
                } else {
                    ToastUtil2.show(R.string.reject_disk_fail);
                }
            }
        });
    }

    /**
     * Unbinds the device after confirmation. The network check sits inside the confirm button, so
     * with no network the dialog stays open and only a toast appears.
     */
    private void unbindDevice() {
        ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setTitle(R.string.unbind_title);
        dialog.setContentRes(R.string.unbind_content_1);
        dialog.setContentGravity(Gravity.LEFT);
        dialog.setRightButtonRes(R.string.ensure_unbind);
        dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface anotherDialog, int which) {
                if (!WirelessUtils
                        .isActiveNetworkConnected(DeviceManageActivity.this)) {
                    ToastUtil2.show(R.string.tips_no_net);
                    return;
                }
                anotherDialog.dismiss();
                showLoadingById(R.string.unbinding);
                UnBindDeviceRequest.unbind(DeviceManager.getInstance().getDeviceId(), new UnBindDeviceRequest.UnbindCallback() {
                    @Override
                    public void onResult(int code, String msg) {
                        dismissLoading();
                        if (code == 0) {
                            // Success tears down local state in order: release the device manager,
                            // clear the cached account, finish every activity held by
                            // ActivityHolder, then start the bind check screen.
                            DeviceManager.getInstance().release();
                            UserCenter.getInstance().clearAccountCache();
                            ToastUtil2.show(R.string.unbind_success);
                            ActivityHolder.getInstance().finishAllActivities();
                            Intent intent = new Intent(AppApplication.getInstance(), BindDeviceCheckActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from the application context rather than from an activity, and all
                            // activities were just finished.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppApplication.getInstance().startActivity(intent);
                        } else {
                            ToastUtil2.show(msg);
                        }
                    }
                });
            }

        });
        dialog.show();
    }

    /**
     * Turns the device status flags into the status row text and attaches a long-press toast that
     * shows that text with the raw flags in hex.
     */
    private void refreshDeviceState() {
        final int stateFlags = DeviceManager.getInstance().getDeviceStatusFlags();
        String stateText = null;
        // 低 4 位为连接状态，0x10 位表示无磁盘
        int deviceState = stateFlags & 0xf;
        // Example: flags 0x14 give state 4, which falls to default, and bit 0x10 is set, so the
        // row reads no disk; flags 0x04 read online, and flags 0x02 read offline whatever the
        // upper bits are.
        switch (deviceState) {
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
                if ((stateFlags & 0x10) != 0) {
                    stateText = getString(R.string.device_status_no_disk);
                } else {
                    stateText = getString(R.string.device_online);
                }
        }
        deviceStateMenu.setRightSubtitle(stateText);
        final String finalStatus = stateText;
        // The listener captures stateFlags and the text of this refresh, and each refresh replaces
        // it, so a long press shows the values of the last refresh; flags of 20 appear in the
        // toast as "14".
        deviceStateMenu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ToastUtil2.showLong(String.format(getString(R.string.device_state_toast), finalStatus,
                        Integer.toHexString(stateFlags)));
                return true;
            }
        });
    }

    /**
     * Gates every row action except unbinding. Checks run in the order phone network, device
     * present, device online, and only the first failure is toasted.
     */
    private boolean checkDeviceReady() {
        boolean deviceReady = true;
        final ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (!WirelessUtils
                .isActiveNetworkConnected(activity)) {
            ToastUtil2.show(getString(R.string.check_phone_net_disconnection));
            deviceReady = false;
        } else if (device == null) {
            ToastUtil2.show(getString(R.string.check_device_null));
            deviceReady = false;
        } else if (!device.isOnline()) {
            ToastUtil2.show(getString(R.string.check_device_off_line));
            deviceReady = false;
        }
        return deviceReady;
    }

    /**
     * Updates the disk rows from the firmware version and disk presence. A null device counts as
     * old firmware, so the disk setting row stays hidden.
     */
    private void refreshDiskInfo() {
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        // Example: firmware "1.0.308" compares below "1.0.309" and is treated as old, while
        // "1.0.309" and later show the disk setting row.
        boolean isOldVersion = device == null || VersionUtils.compare(device.getVersion(), "1.0.309") < 0;
        if (isOldVersion) {
            // 老版本固件
            spaceAvailableMenu.setVisibility(View.GONE);
            diskSettingLayout.setVisibility(View.GONE);
        } else {
            spaceAvailableMenu.setVisibility(View.GONE);
            diskSettingLayout.setVisibility(View.VISIBLE);
        }
        // The dot is refreshed on each disk refresh as well as from onStateChanged.
        refreshDiskSettingDot();

        // A disk counts as present only when DeviceManager does not report the no-disk state and
        // UrlConstantsDevice reports a connection; otherwise the eject row is disabled and the
        // disk setting row loses its arrow and stops accepting taps.
        boolean hasDisk = !DeviceManager.getInstance().isDeviceNoDisk() && UrlConstantsDevice.isAnyConnected();
        if (hasDisk) {
            diskSettingMenu.setRightSubtitle("");
            diskSettingMenu.setShowArrow(true);
            diskSettingMenu.setEnabled(true);
            rejectDiskMenu.setItemEnable(true);
            // Free space comes from PartitionManager and is formatted with two decimal places.
            spaceAvailableMenu.setRightSubtitle(StorageInfo.formatSizeWithPrecision
                    (PartitionManager.getInstance().getAvailableSpace(false), 2));
        } else {
            spaceAvailableMenu.setRightSubtitle(getString(R.string.device_connect_error));
            rejectDiskMenu.setItemEnable(false);
            diskSettingMenu.setRightSubtitle(getString(R.string.not_find_disk));
            diskSettingMenu.setShowArrow(false);
            diskSettingMenu.setEnabled(false);
        }
    }

    /**
     * Shows the disk setting dot exactly when FeatureManager.isDiskSupported() is true.
     */
    private void refreshDiskSettingDot() {
        if (FeatureManager.isDiskSupported()) {
            diskSettingDot.setVisibility(View.VISIBLE);
        } else {
            diskSettingDot.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the device through DeviceResetRequest after confirmation. Either a known device IP or
     * a current device object is enough to proceed.
     */
    private void restoreSettings() {
        if (!WirelessUtils.isActiveNetworkConnected(this)) {
            ToastUtil2.show(R.string.tips_no_net);
            return;
        }
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (!UrlConstantsDevice.hasDeviceIp() && device == null) {
            ToastUtil2.show(R.string.no_device_found);
            return;
        }
        ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setTitle(R.string.confirm_restore);
        dialog.setContentGravity(Gravity.LEFT);
        dialog.setContentRes(R.string.restore_setting_text);
        dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int i) {
                // Network is checked again on confirm, since it may have dropped while the dialog
                // was open; on failure the dialog stays up.
                if (!WirelessUtils.isActiveNetworkConnected
                        (activity)) {
                    ToastUtil2.show(getString(R.string.tips_no_net));
                    return;
                }
                dialog.dismiss();
                showLoadingById(R.string.restore_setting_ing);
                DeviceResetRequest.reset(new DeviceResetRequest.ResetCallback() {
                    @Override
                    public void onResult(int code, String msg) {
                        if (code == 0) {
                            ToastUtil2.showLong(R.string.begin_restoring);
                            dismissLoading();
                            // Clearing messageHandler first drops any pending restore check, and
                            // any pending MSG_REJECT_DISK as well, so one restore poll chain runs;
                            // its first check comes after 60 seconds, then every 5 seconds while
                            // offline.
                            messageHandler.removeCallbacksAndMessages(null);
                            messageHandler.sendEmptyMessageDelayed(MSG_RESTORE_CHECK, 60 * 1000);
                            // On success the stored Samba access name and password are also
                            // removed from the user settings.
                            DeviceManager.getInstance().getCurrentDevice().setOffline();  // 设置离线状态
                            EventBus.getDefault().post(new ModeCode());
                            // 清除保存的 Samba 访问账号和密码
                            AppConfig.removeUserSetting("SAMBA_ACCESS_NAME");
                            AppConfig.removeUserSetting("SAMBA_ACCESS_PWD");
                        } else {
                            dismissLoading();
                            // A failed reset is reported in a one-button dialog rather than a
                            // toast, and its button only closes it.
                            final OneButtonDialog oneButtonDialog = new OneButtonDialog(DeviceManageActivity.this);
                            oneButtonDialog.setContent(getResources().getString(R.string.restore_fail));
                            oneButtonDialog.setOnBottomClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    oneButtonDialog.dismiss();
                                }
                            });
                            oneButtonDialog.show();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Called by FeatureManager when its state changes; only the dot depends on that state here.
     */
    @Override
    public void onStateChanged() {
        refreshDiskSettingDot();
    }

    /**
     * Handles every row and the back button. Back is handled before any device check, so leaving
     * the screen works with no device at all.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_back) {
            onBackPressed();
            return;
        }
        // With neither a device IP nor a device object nothing can be addressed, so every row
        // except back stops here.
        if (!UrlConstantsDevice.hasDeviceIp() && DeviceManager.getInstance().getCurrentDevice() == null) {
            ToastUtil2.show(R.string.no_device_found);
            return;
        }
        // Unbinding skips the readiness gate, so an offline device can still be unbound.
        if (v.getId() != R.id.unbind_device && !checkDeviceReady()) {
            return;
        }
        switch (v.getId()) {
            case R.id.cmv_disk_setting:
                DiskSettingActivity.start(activity);
                break;
            case R.id.rename:
                showRenameDialog();
                break;
            case R.id.device_info:
                Intent intent = new Intent(this, DeviceInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.scan_path_setting:
                ScanPathSettingActivity.start(this);
                break;
            case R.id.network_setting:
                Intent intent1 = new Intent(this, NetworkSettingActivity.class);
                startActivity(intent1);
                break;
            case R.id.detect_util:
                Intent intent3 = new Intent(this, DeviceDiagnoseActivity.class);
                startActivity(intent3);
                break;
            case R.id.hardware_upgrade:
                FirewareUpgradeActivity.start(this);
                break;
            case R.id.reject_disk_safety:
                rejectDiskSafety();
                break;
            case R.id.reboot_device:
                rebootDevice();
                break;
            case R.id.restore_setting:
                restoreSettings();
                break;
            case R.id.unbind_device:
                unbindDevice();
                break;
        }
    }

    /**
     * Binds the views, wires each row to onClick, fills in the state, disk, name and upgrade rows,
     * then registers the upgrade receiver, EventBus and the FeatureManager listener that onDestroy
     * removes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manage);

        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.device_manage));
        findViewById(R.id.btn_back).setOnClickListener(this);
        unusedMemoryText = (TextView) findViewById(R.id.memory_unused);
        totalMemoryText = (TextView) findViewById(R.id.memory_total);
        findViewById(R.id.memory_detail).setOnClickListener(this);
        memoryView = (DiskMemoryView) findViewById(R.id.memory_view);
        noDiskHint = findViewById(R.id.no_disk_hint);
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

        deviceStateMenu = ButterKnife.findById(this, R.id.device_state);
        spaceAvailableMenu = ButterKnife.findById(this, R.id.space_available);
        diskSettingLayout = (RelativeLayout) findViewById(R.id.rl_disk_setting);
        diskSettingMenu = (CustomMenuView) findViewById(R.id.cmv_disk_setting);
        diskSettingDot = (ImageView) findViewById(R.id.iv_disk_setting_dot);
        diskSettingMenu.setOnClickListener(this);

        // The state and disk rows are filled once here; later updates come from ModeCode events
        // and onStateChanged.
        refreshDeviceState();
        refreshDiskInfo();

        ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
        if (currentDevice != null) {
            deviceNameText.setText(currentDevice.getDeviceName());
            // The upgrade row shows a hint only when the device reports shouldUpgrade, and is
            // cleared when there is no device.
            hardwareUpgradeMenu.setRightSubtitle(currentDevice.shouldUpgrade() ?
                    AppApplication.getInstance().getString(R.string.hardware_upgrade_has_upgrade) : null);
        } else {
            hardwareUpgradeMenu.setRightSubtitle(null);
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Repeats the upgrade-hint logic from onCreate each time UPGRADE_CHANGE_ACTION
                // arrives, running it on the UI thread because it touches views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
                        if (currentDevice != null) {
                            hardwareUpgradeMenu.setRightSubtitle(currentDevice.shouldUpgrade() ?
                                    AppApplication.getInstance().getString(R.string.hardware_upgrade_has_upgrade) : null);
                        } else {
                            hardwareUpgradeMenu.setRightSubtitle(null);
                        }
                    }
                });
            }
        };
        BroadcastUtils.getLocalBroadcastManager().registerReceiver(receiver, new IntentFilter(BroadcastUtils.UPGRADE_CHANGE_ACTION));
        EventBus.getDefault().register(this);

        FeatureManager.getInstance().addListener(this);
    }

    /**
     * Removes pending handler messages first so no poll runs against a closed screen, then undoes
     * each registration made in onCreate.
     */
    @Override
    protected void onDestroy() {
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (rebootCheckHandler != null) {
            rebootCheckHandler.removeCallbacksAndMessages(null);
        }
        BroadcastUtils.getLocalBroadcastManager().unregisterReceiver(receiver);
        EventBus.getDefault().unregister(this);
        FeatureManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Counts messages handled by messageHandler; it is used only in the debug log.
     */
    int handleCount = 0;

    /**
     * Created with the no-argument Handler constructor while the activity is constructed, so it
     * uses that thread's looper; it serves the restore poll and the delayed eject result.
     */
    final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            XLLog.d("DeviceManager", "handler 一次 " + (++handleCount));
            switch (msg.what) {
                // Restore check: once online, it shows the device name as reloaded from
                // DeviceManager and reports success; otherwise it reloads and checks again in 5
                // seconds, repeating until the device is online or onDestroy clears the handler.
                case MSG_RESTORE_CHECK:
                    if (DeviceManager.getInstance().isDeviceOnline()) {
                        XLLog.d(TAG, "重置设备成功");
                        deviceNameText.setText(DeviceManager.getInstance().getCurrentDevice().getDeviceName());
                        ToastUtil2.show(getResources().getString(R.string.restore_success2));
                    } else {
                        DeviceManager.getInstance().reload();
                        sendEmptyMessageDelayed(MSG_RESTORE_CHECK, 5 * 1000);
                    }
                    break;
                // Eject result: arrives 2 seconds after a successful UsbRemoveRequest, refreshes
                // the device list and closes the loading view opened by rejectDisk.
                case MSG_REJECT_DISK:
                    DeviceManager.getInstance().refreshDevices();
                    dismissLoading();
                    ToastUtil2.show(R.string.reject_disk_success);
            }
        }
    };

    /**
     * EventBus calls this on the main thread for every posted ModeCode, including those this
     * screen posts itself, and redraws the status and disk rows.
     */
    public void onEventMainThread(ModeCode modeCode) {
        refreshDeviceState();
        refreshDiskInfo();
    }
}
