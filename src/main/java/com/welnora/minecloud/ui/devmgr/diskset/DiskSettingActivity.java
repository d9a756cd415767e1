/*
 * Lets the user pick a main disk and set how many gigabytes of each of up to two disk partitions
 * are reserved for mining, then saves both choices to the current device. On creation it reads the
 * launch extras, binds two parallel sets of per-disk views, and fetches prize-type eligibility
 * followed by partitions, disk info, main-disk and mining-space data; the screen renders only once
 * all four device answers have arrived. Edits from the plus/minus buttons and text watchers go
 * into the working miningSettings list and mainDiskSn, and each edit re-renders through
 * showPartitionInfo. Saving sends up to two requests whose callbacks meet in onSaveFinished, which
 * reports the outcome and, on success, returns RESULT_OK with the callback string.
 */
package com.welnora.minecloud.ui.devmgr.diskset;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.manager.DrawerStatusManager;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.device.protocol.sysmgr.DevMasterDiskRequest;
import com.welnora.minecloud.device.protocol.sysmgr.DevMiningSpaceRequest;
import com.welnora.minecloud.device.protocol.sysmgr.DevSetDiskRedDotRequest;
import com.welnora.minecloud.device.protocol.sysmgr.GetDiskinfoRequest;
import com.welnora.minecloud.manager.FeatureManager;
import com.welnora.minecloud.manager.event.OrderCode;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.account.PrizeTypeApi;
import com.welnora.minecloud.ui.main.web.WebViewActivity;
import com.welnora.minecloud.ui2.customview.CakeView;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui2.dialog.DiskSettingTipsDialog;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.VersionUtils;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;
import com.cyvolio.yueyangvod.utils.NetHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DiskSettingActivity extends BaseActivity {
    /**
     * Status codes shared by the load and save status fields. A field still at its default 0 means
     * no answer yet, and the completion checks test for a value above 0. That means STATE_PENDING,
     * used for a save request that was skipped, counts as finished just like a loaded or failed
     * one.
     */
    private static final int     STATE_LOADED = 1;
    private static final int     STATE_ERROR = 2;
    private static final int     STATE_PENDING = 3;

    private static final long    BYTES_PER_GIGABYTE   = 1024L * 1024L * 1024L;
    /**
     * Alias of BYTES_PER_GIGABYTE. Both are 1073741824, so 100 GiB is 107374182400 bytes; all
     * GiB-to-byte conversions here multiply or divide by this value.
     */
    private static final long BYTES_PER_GB=BYTES_PER_GIGABYTE;

    /**
     * Views for the first partition. The "Two" fields below mirror them for the second partition,
     * and bindPartitionView picks a set by disk index.
     */
    private RelativeLayout diskSetLayoutOne;
    private RelativeLayout diskInfoLayoutOne;
    private TextView diskNameOne;
    private LinearLayout mainDiskButtonOne;
    private ImageView mainDiskIconOne;
    private TextView mainDiskTextOne;
    private ImageView helpIconOne;
    private CakeView cakeViewOne;
    private TextView totalSpaceOne;
    private TextView minusButtonOne;
    private EditText miningSpaceInputOne;
    private TextView plusButtonOne;
    /**
     * Mining size in whole GiB as first reported by the device for the first entry of the
     * mining-space reply, kept as text so it can be compared with the input box. It stays null
     * when that request fails.
     */
    private String originalMiningOne;

    private RelativeLayout diskSetLayoutTwo;
    private RelativeLayout diskInfoLayoutTwo;
    private TextView diskNameTwo;
    private LinearLayout mainDiskButtonTwo;
    private ImageView mainDiskIconTwo;
    private TextView mainDiskTextTwo;
    private ImageView helpIconTwo;
    private CakeView cakeViewTwo;
    private TextView totalSpaceTwo;
    private TextView minusButtonTwo;
    private EditText miningSpaceInputTwo;
    private TextView plusButtonTwo;

    private LinearLayout        helpLayout;
    private TextView saveButton;
    private RelativeLayout tipsBar;
    private TextView tipsMessage;

    /**
     * Second-disk counterpart of originalMiningOne, filled from the second non-null entry of the
     * mining-space reply.
     */
    private  String originalMiningTwo;

    /**
     * Starts false and is not assigned anywhere else in this class, so the end of
     * showPartitionInfo disables both mining inputs on every render, and the values change through
     * the plus and minus buttons.
     */
    private boolean inputLocked = false;

    /**
     * Load status of the partition and disk-info requests, set by their callbacks to STATE_LOADED
     * or STATE_ERROR. onDataReady proceeds only once these and the two fields below are all
     * non-zero, whatever the outcome.
     */
    private int partitionsStatus;
    private int diskInfoStatus;
    /**
     * @see #STATE_LOADED
     * @see #STATE_ERROR
     */
    private int masterDiskStatus;
    private int miningSpaceStatus;

    /**
     * Main-disk serial number the device last reported, from the initial load or a successful
     * save. hasUnsavedChanges compares mainDiskSn against it; tmpSn is stored alongside but not
     * read in this class.
     */
    private String userSn;
    private String tmpSn;


    /**
     * Per-save status of the main-disk and mining requests, reset to 0 by saveChanges.
     * saveResultCode keeps the last non-zero result code, and saveErrorMessage keeps the device's
     * message from a failed reply.
     */
    private int masterDiskSaveStatus;
    private int miningSaveStatus;
    private int saveResultCode;
    private String saveErrorMessage;
    /**
     * True when the prize-type call reports a count above 0. When false, the mining controls are
     * disabled and no mining request is saved.
     */
    private boolean supportsMining;
    /**
     * True when the device firmware compares lower than 1.0.309. Saving then skips both requests,
     * and the screen shows the low-version tip.
     */
    private boolean versionTooLow;
    /**
     * Set by any button edit in onClick. Once true, setSaveEnabled keeps the save button enabled
     * even if the values are changed back.
     */
    private boolean userEdited;
    private List<DiskPartition> partitions;
    /**
     * Baseline mining settings as loaded from the device, clamped to each disk's usable size.
     * hasUnsavedChanges compares against it, and it is never edited.
     */
    private List<DevMiningSpaceRequest.MyBody.MiningSetInfo> serverMiningSettings;
    private String mainDiskSn;
    /**
     * Working copy the user edits and saveChanges sends. It is filled from serverMiningSettings by
     * entry copies, so edits do not touch the baseline.
     */
    private List<DevMiningSpaceRequest.MyBody.MiningSetInfo> miningSettings;
    /**
     * Reserve-space warning dialog. It is created on first need and reused afterwards.
     */
    private ConfirmDialog2 obligateDialog;

    /**
     * Whole GiB left after setting aside one GiB per child partition, rounded down. For a 500 GiB
     * capacity with 2 children: (500 - 2) GiB / 1 GiB = 498. It serves as the upper bound for
     * mining input.
     */
    private long getUsableGb(long capacity, int childCount) {
        return (capacity - (long) childCount * BYTES_PER_GB) / BYTES_PER_GB;
    }

    /**
     * Only indexes 0 and 1 are kept, because the screen has two input boxes; later entries of the
     * mining reply are ignored here.
     */
    private void storeOriginalMining(int diskIndex, long miningGb) {
        if (diskIndex == 0) {
            originalMiningOne = String.valueOf(miningGb);
        } else if (diskIndex == 1) {
            originalMiningTwo = String.valueOf(miningGb);
        }
    }

    /**
     * Renders one disk's pie chart, name, main-disk button, total size, mining input and button
     * states. A null partition or one with a non-positive capacity is skipped so the percentage
     * division below is safe.
     */
    private void bindPartitionView(int diskIndex, DiskPartition partition) {
        if (partition == null || partition.getCapacity() <= 0) {
            return;
        }

        long miningBytes = 0;
        // Looks up this disk's mining bytes in the working list by serial number. Disks without an
        // entry, or every disk when mining is unsupported, show 0.
        if (supportsMining && miningSettings != null && miningSettings.size() > 0) {
            for (DevMiningSpaceRequest.MyBody.MiningSetInfo miningInfo : miningSettings) {
                if (!TextUtils.isEmpty(partition.getDiskSn())
                        && TextUtils.equals(partition.getDiskSn(), miningInfo.disk_sn)) {
                    miningBytes = miningInfo.disk_mine;
                    break;
                }
            }
        }

        // Mining share of the pie. For example, 100 GiB on a 400 GiB disk gives 0.25 and a surplus
        // of 0.75. A value outside 0..1, as when the stored size exceeds capacity, is reset to 0
        // so the chart stays valid.
        float miningPercent = 1.0F * miningBytes / partition.getCapacity();
        if (miningPercent > 1 || miningPercent < 0.0f) {
            miningPercent = 0.0F;
        }
        float surplusPercent = 1.0F - (0.0F / partition.getCapacity()) - miningPercent;

        // The "used" block is always added with 0 share, so the chart shows only mining and
        // surplus. Blocks are drawn starting at -90 degrees.
        CakeView.CakeBlock usedCake = new CakeView.CakeBlock("used", 0.0F, getResources().getColor(R.color.used_space));
        CakeView.CakeBlock miningCake = new CakeView.CakeBlock("mining", miningPercent, getResources().getColor(R.color.mining_space));
        CakeView.CakeBlock surplusCake = new CakeView.CakeBlock("surplus", surplusPercent, getResources().getColor(R.color.surplus_space));
        List<CakeView.CakeBlock> blocks = new ArrayList<>();
        blocks.add(usedCake);
        blocks.add(miningCake);
        blocks.add(surplusCake);

        if (diskIndex == 0) {
            diskSetLayoutOne.setVisibility(View.VISIBLE);
            diskInfoLayoutOne.setVisibility(View.VISIBLE);
            diskNameOne.setText(partition.getLabel());

            // A disk is shown as the main disk only when mainDiskSn is non-empty, not "0" and
            // equal to its serial number. Its button is then disabled so it cannot be reselected.
            if (!TextUtils.isEmpty(mainDiskSn) && !"0".equals(mainDiskSn) && mainDiskSn.equals(partition.getDiskSn())) {
                mainDiskTextOne.setText(getString(R.string.has_set_to_main_disk));
                mainDiskButtonOne.setEnabled(false);
                mainDiskIconOne.setVisibility(View.VISIBLE);
                mainDiskTextOne.setEnabled(false);
            } else {
                mainDiskTextOne.setText(getString(R.string.set_to_main_disk));
                mainDiskButtonOne.setEnabled(true);
                mainDiskIconOne.setVisibility(View.GONE);
                mainDiskTextOne.setEnabled(true);
            }

            cakeViewOne.setCakes(blocks, -90.0F);
            totalSpaceOne.setText(String.format(getString(R.string.total_num), StorageInfo.formatSizeWithPrecision(partition.getCapacity(), 2)));

            // Integer division rounds down to whole GiB. The text is written only when it differs
            // from the box, because setText fires the text watcher and would otherwise loop back
            // through onMiningInputChanged and refreshView.
            String miningText = String.valueOf(miningBytes / 1024L / 1024L / 1024L);
            if (!TextUtils.equals(miningText, miningSpaceInputOne.getText())) {
                miningSpaceInputOne.setText(miningText);
                miningSpaceInputOne.setSelection(miningSpaceInputOne.getText().length());
            }

            // Button limits are read back from the box. Minus is disabled at 0, and plus is
            // disabled only when the value exactly equals the usable maximum from getUsableGb.
            int miningGb = parseInputGb(miningSpaceInputOne);
            long maxGb = 0L;
            if (partitions != null && partitions.size() > 0) {
                maxGb = getUsableGb(partitions.get(0).getCapacity(), partitions.get(0).getChildCount());
            }

            if (miningGb == 0) {
                minusButtonOne.setEnabled(false);
            } else {
                minusButtonOne.setEnabled(true);
            }

            if (miningGb == maxGb) {
                plusButtonOne.setEnabled(false);
            } else {
                plusButtonOne.setEnabled(true);
            }
            return;
        }

        // Second-disk branch: the same steps as above, applied to the "Two" views and bounded by
        // partitions.get(1).
        diskSetLayoutTwo.setVisibility(View.VISIBLE);
        diskInfoLayoutTwo.setVisibility(View.VISIBLE);
        diskNameTwo.setText(partition.getLabel());

        if (!TextUtils.isEmpty(mainDiskSn) && !"0".equals(mainDiskSn) && mainDiskSn.equals(partition.getDiskSn())) {
            mainDiskTextTwo.setText(getString(R.string.has_set_to_main_disk));
            mainDiskButtonTwo.setEnabled(false);
            mainDiskIconTwo.setVisibility(View.VISIBLE);
            mainDiskTextTwo.setEnabled(false);
        } else {
            mainDiskTextTwo.setText(getString(R.string.set_to_main_disk));
            mainDiskButtonTwo.setEnabled(true);
            mainDiskIconTwo.setVisibility(View.GONE);
            mainDiskTextTwo.setEnabled(true);
        }

        cakeViewTwo.setCakes(blocks, -90.0F);
        totalSpaceTwo.setText(String.format(getString(R.string.total_num), StorageInfo.formatSizeWithPrecision(partition.getCapacity(), 2)));

        String miningText = String.valueOf(miningBytes / 1024L / 1024L / 1024L);
        if (!TextUtils.equals(miningText, miningSpaceInputTwo.getText())) {
            miningSpaceInputTwo.setText(miningText);
            miningSpaceInputTwo.setSelection(miningSpaceInputTwo.getText().length());
        }

        int miningGb = parseInputGb(miningSpaceInputTwo);
        long maxGb = 0L;
        if (partitions != null && partitions.size() > 1) {
            maxGb = getUsableGb(partitions.get(1).getCapacity(), partitions.get(1).getChildCount());
        }

        if (miningGb == 0) {
            minusButtonTwo.setEnabled(false);
        } else {
            minusButtonTwo.setEnabled(true);
        }

        if (miningGb == maxGb) {
            plusButtonTwo.setEnabled(false);
        } else {
            plusButtonTwo.setEnabled(true);
        }
    }

    /**
     * Parses both boxes but writes only the disk whose box fired. Re-rendering afterwards stores
     * the same GiB value, so bindPartitionView finds the text unchanged and does not call setText
     * again.
     */
    private void onMiningInputChanged(EditText input) {
        int inputGbOne = parseInputGb(miningSpaceInputOne);
        int inputGbTwo = parseInputGb(miningSpaceInputTwo);

        if (partitions != null && partitions.size() > 0 && input == miningSpaceInputOne) {
            setMiningForDisk(partitions.get(0), inputGbOne);
        }

        if (partitions != null && partitions.size() > 1 && input == miningSpaceInputTwo) {
            setMiningForDisk(partitions.get(1), inputGbTwo);
        }

        refreshView();
    }

    /**
     * Updates the matching entry by serial number, or appends a new one, so each disk has at most
     * one entry. The product is computed in long because 4 GiB is 4294967296 bytes, which is
     * beyond the int range.
     */
    private void setMiningForDisk(DiskPartition partition, int inputGb) {
        if (partition == null) {
            return;
        }

        if (miningSettings == null) {
            miningSettings = new ArrayList<>();
        }

        boolean found = false;
        for (DevMiningSpaceRequest.MyBody.MiningSetInfo setting : miningSettings) {
            if (TextUtils.equals(setting.disk_sn, partition.getDiskSn())) {
                setting.disk_mine = (long) inputGb * BYTES_PER_GB;
                found = true;
                break;
            }
        }

        if (!found) {
            DevMiningSpaceRequest.MyBody.MiningSetInfo newSetting = new DevMiningSpaceRequest.MyBody.MiningSetInfo();
            newSetting.disk_sn = partition.getDiskSn();
            newSetting.disk_mine = (long) inputGb * BYTES_PER_GB;
            miningSettings.add(newSetting);
        }
    }

    /**
     * Loads everything the screen needs. Save is disabled first, and the screen closes with a
     * toast if no device is selected. The four device requests start only inside the prize-type
     * callback, so supportsMining is already set when any of them reaches onDataReady.
     */
    private void requestDiskData(final boolean useUserSn) {
        setSaveEnabled(false);
        showDefaultLoading();

        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (device == null) {
            ToastUtil2.show(R.string.check_device_null);
            finish();
            return;
        }

        // Version check on the device firmware string. Anything comparing lower than 1.0.309
        // blocks saving.
        versionTooLow = VersionUtils.compareVersion(device.getVersion(), "1.0.309") < 0;
        PrizeTypeApi.fetchPrizeType(DeviceManager.getInstance().getDeviceId(), new PrizeTypeApi.PrizeTypeCallback() {
            @Override
            public void onResult(int code, String msg, int count) {
                supportsMining = count > 0;

                DevGetPartitionsRequest.getPartitions(new DevGetPartitionsRequest.PartitionsCallback() {
                    @Override
                    public void onResult(int resultCode, List<DiskPartition> partitionList) {
                        // Each callback records only success or failure and then calls
                        // onDataReady. The partitions shown are read later from PartitionManager,
                        // not from this callback's list.
                        if (resultCode == 0 && partitionList != null) {
                            partitionsStatus = DiskSettingActivity.STATE_LOADED;
                        } else {
                            partitionsStatus = DiskSettingActivity.STATE_ERROR;
                        }
                        onDataReady(useUserSn);
                    }
                });

                GetDiskinfoRequest.getDiskinfo(new GetDiskinfoRequest.DiskinfoCallback() {
                    @Override
                    public void onResult(int resultCode, String resultMsg, ArrayList<GetDiskinfoRequest.Diskinfo> diskinfoList, String extra, String detail) {
                        if (resultCode == 0 && diskinfoList != null) {
                            diskInfoStatus = DiskSettingActivity.STATE_LOADED;
                        } else {
                            diskInfoStatus = DiskSettingActivity.STATE_ERROR;
                        }
                        onDataReady(useUserSn);
                    }
                });

                DevMasterDiskRequest.getMasterDisk(new DevMasterDiskRequest.MasterDiskCallback() {
                    @Override
                    public void onResult(int resultCode, String resultMsg, DevMasterDiskRequest.MyResponse myResponse) {
                        if (resultCode == 0 && myResponse != null) {
                            masterDiskStatus = DiskSettingActivity.STATE_LOADED;
                            DiskSettingActivity.this.userSn = myResponse.user_sn;
                            DiskSettingActivity.this.tmpSn = myResponse.tmp_sn;
                        } else {
                            masterDiskStatus = DiskSettingActivity.STATE_ERROR;
                        }
                        onDataReady(useUserSn);
                    }
                });

                // Builds the baseline from the device's mining reply. Each size is rounded down to
                // whole GiB and capped at the disk's usable size when that size is known, so 600
                // GiB on a disk with 498 usable becomes 498. Null entries are skipped without
                // advancing index.
                DevMiningSpaceRequest.getMiningSpace(new DevMiningSpaceRequest.MiningSpaceCallback() {
                    @Override
                    public void onResult(int resultCode, String resultMsg, DevMiningSpaceRequest.MyResponse myResponse) {
                        if (resultCode == 0 && myResponse != null && myResponse.mineinfo != null) {
                            miningSpaceStatus = DiskSettingActivity.STATE_LOADED;
                            serverMiningSettings = new ArrayList<>();
                            int index = 0;
                            for (DevMiningSpaceRequest.MyResponse.MiningSetResult miningResult : myResponse.mineinfo) {
                                if (miningResult != null) {
                                    DevMiningSpaceRequest.MyBody.MiningSetInfo miningInfo = new DevMiningSpaceRequest.MyBody.MiningSetInfo();
                                    miningInfo.disk_sn = miningResult.disk_sn;

                                    if (miningResult.disk_mine > 0) {
                                        // Values below one GiB round down to 0 here, for example
                                        // 1.5 GiB becomes 1.
                                        long miningGb = miningResult.disk_mine / BYTES_PER_GIGABYTE;
                                        // The partitions field may still be null at this point, so
                                        // capacity comes from PartitionManager. A result of -1
                                        // means unknown and leaves the value uncapped.
                                        long totalGb = DiskSettingActivity.this.getDiskMiningCapacity(miningInfo.disk_sn);
                                        if (totalGb >= 0 && miningGb > totalGb) {
                                            miningGb = totalGb;
                                        }
                                        miningInfo.disk_mine = miningGb * BYTES_PER_GIGABYTE;
                                        DiskSettingActivity.this.storeOriginalMining(index, miningGb);
                                    } else {
                                        miningInfo.disk_mine = 0;
                                        DiskSettingActivity.this.storeOriginalMining(index, 0);
                                    }

                                    serverMiningSettings.add(miningInfo);
                                    index++;
                                }
                            }
                        } else {
                            miningSpaceStatus = DiskSettingActivity.STATE_ERROR;
                        }
                        onDataReady(useUserSn);
                    }
                });
            }
        });
    }

    /**
     * Steps the chosen box by 20 GiB. Decreasing from 20 or below goes to 0, so 15 becomes 0 and
     * 30 becomes 10. Increasing has no cap here; the text watcher clamps the new value to the
     * disk's usable maximum.
     */
    private void adjustMiningSpace(boolean increase, int index) {
        EditText target;
        if (index == 0) {
            target = miningSpaceInputOne;
        } else {
            target = miningSpaceInputTwo;
        }

        int currentGb = parseInputGb(target);
        if (increase) {
            currentGb += 20;
        } else {
            if (currentGb <= 20) {
                currentGb = 0;
            } else {
                currentGb -= 20;
            }
        }

        String newText = String.valueOf(currentGb);
        // Skipping setText for an unchanged value avoids firing the watcher needlessly; the cursor
        // is moved to the end after a change.
        if (!target.getText().toString().equals(newText)) {
            target.setText(newText);
            target.setSelection(target.getText().length());
        }
    }

    /**
     * Plain launch with no callback, so no result is delivered to the caller.
     */
    public static boolean start(Context context) {
        return tryStartDiskSetting(context, null, 0);
    }

    /**
     * Clears the disk-setting red dot and both feature flags and notifies listeners before the
     * checks, so this happens even when the launch is refused. It returns false with a toast when
     * no device is connected, or when there is no device or it has no disk.
     */
    public static boolean tryStartDiskSetting(Context context, String callback, int requestCode) {
        DevSetDiskRedDotRequest.setRedDot(null, false);
        FeatureManager.deviceSupportFlag = false;
        FeatureManager.deviceStorageFlag = false;
        FeatureManager.getInstance().notifyListeners();

        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (!UrlConstantsDevice.isAnyConnected()) {
            ToastUtil2.show(R.string.check_urlconstantsdevice_isconnected);
            return false;
        }

        if (device == null || device.isNoDisk()) {
            ToastUtil2.show(R.string.check_device_no_dick);
            return false;
        }

        // Only an Activity caller with a positive request code gets a result back. readIntentExtras
        // reads the "data" extra.
        if (requestCode > 0 && context instanceof Activity) {
            Intent intent = new Intent(context, DiskSettingActivity.class);
            intent.putExtra("data", callback);
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(new Intent(context, DiskSettingActivity.class));
        }
        return true;
    }

    /**
     * Empty, non-numeric or out-of-int-range text all yield 0 instead of throwing, so an empty box
     * counts as 0 GiB.
     */
    private int parseInputGb(EditText input) {
        int gb;
        try {
            gb = Integer.valueOf(input.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            gb = 0;
        }
        return gb;
    }

    /**
     * Usable GiB of the disk with this serial number, or -1 when the serial number is empty, "0"
     * or not among PartitionManager's disks.
     */
    private long getDiskMiningCapacity(String diskSn) {
        if (TextUtils.isEmpty(diskSn) || "0".equals(diskSn)) {
            return -1L;
        }

        List<DiskPartition> partitions = PartitionManager.getInstance().getDisks();
        for (DiskPartition partition : partitions) {
            if (diskSn.equals(partition.getDiskSn())) {
                return getUsableGb(partition.getCapacity(), partition.getChildCount());
            }
        }
        return -1L;
    }

    /**
     * Changes only the local choice and re-renders; the device is updated when saveChanges sends
     * setMasterDisk. Disks with an empty or "0" serial number cannot be chosen.
     */
    private void selectMainDisk(int index) {
        if (partitions == null || partitions.size() <= index) {
            return;
        }
        if (TextUtils.isEmpty(partitions.get(index).getDiskSn()) || "0".equals(partitions.get(index).getDiskSn())) {
            return;
        }
        mainDiskSn = partitions.get(index).getDiskSn();
        refreshView();
    }

    /**
     * Waits until all four load statuses are non-zero, so only the last callback continues, even
     * if some requests failed. The screen then closes if there are no partitions or the first one
     * has no usable serial number.
     */
    private void onDataReady(boolean useUserSn) {
        if (partitionsStatus <= 0 || diskInfoStatus <= 0 || masterDiskStatus <= 0 || miningSpaceStatus <= 0) {
            return;
        }

        dismissLoading();
        partitions = PartitionManager.getInstance().getDisks();

        if (partitions != null && !partitions.isEmpty()) {
            if (TextUtils.isEmpty(partitions.get(0).getDiskSn()) || "0".equals(partitions.get(0).getDiskSn())) {
                ToastUtil2.show(R.string.request_err_obtain_disk_info);
                finish();
            } else {
                showPartitionInfo(useUserSn);
            }
        } else {
            ToastUtil2.show(R.string.check_device_no_dick);
            finish();
        }
    }

    /**
     * Linear search of the loaded partitions. Returns null before loading or for an empty serial
     * number.
     */
    private DiskPartition findPartitionBySn(String diskSn) {
        if (partitions == null || TextUtils.isEmpty(diskSn)) {
            return null;
        }

        for (DiskPartition partition : partitions) {
            if (diskSn.equals(partition.getDiskSn())) {
                return partition;
            }
        }
        return null;
    }

    /**
     * Meeting point for both save callbacks and the final call in saveChanges. It returns until
     * both save statuses are non-zero; a skipped request counts as done because it is already
     * STATE_PENDING.
     */
    private void onSaveFinished(int resultCode) {
        if (resultCode != 0) {
            saveResultCode = resultCode;
        }

        if (masterDiskSaveStatus <= 0 || miningSaveStatus <= 0) {
            return;
        }

        dismissLoading();

        // Failure messages by priority: no network, no device connection, the device's own
        // message, result code -10 (space full), and then a generic failure.
        if (masterDiskSaveStatus == STATE_ERROR || miningSaveStatus == STATE_ERROR) {
            if (!NetHelper.isNetworkAvailable(activity)) {
                ToastUtil2.show(R.string.tips_save_fail_when_no_net_1);
            } else if (!UrlConstantsDevice.isAnyConnected()) {
                ToastUtil2.show(R.string.tips_save_fail_when_no_connect_device);
            } else if (!TextUtils.isEmpty(saveErrorMessage)) {
                ToastUtil2.showMessage(saveErrorMessage);
            } else if (saveResultCode == -10) {
                ToastUtil2.showMessage(R.string.tips_save_fail_space_full);
            } else {
                ToastUtil2.show(R.string.tips_save_fail);
            }
        } else {
            // On a low firmware version nothing was sent, so only the tip is shown and the screen
            // stays open.
            if (versionTooLow) {
                ToastUtil2.show(R.string.tip_device_version_low);
            } else {
                ToastUtil2.show(R.string.tips_save_success);
                Intent result = new Intent();
                result.putExtra("callback", callbackData);
                setResult(RESULT_OK, result);
                // super.finish() is called directly because the overridden finish() would replace
                // this RESULT_OK with RESULT_CANCELED.
                super.finish();
            }
        }
    }

    /**
     * Full re-render from current state. useUserSn is true only for the initial load: it resets
     * mainDiskSn to the device's value and rebuilds the working mining list from the baseline.
     * refreshView passes false so the user's edits are kept.
     */
    private void showPartitionInfo(boolean useUserSn) {
        if (partitions == null || partitions.isEmpty()) {
            finish();
            return;
        }

        if (useUserSn) {
            mainDiskSn = userSn;
            if (supportsMining && serverMiningSettings != null) {
                miningSettings = new ArrayList<>();
                for (DevMiningSpaceRequest.MyBody.MiningSetInfo mySetInfo : serverMiningSettings) {
                    DevMiningSpaceRequest.MyBody.MiningSetInfo setInfo = new DevMiningSpaceRequest.MyBody.MiningSetInfo();
                    setInfo.disk_sn = mySetInfo.disk_sn;
                    setInfo.disk_mine = mySetInfo.disk_mine;
                    miningSettings.add(setInfo);
                }
            }
        }

        // With a single disk, the mining controls of the first set stay visible, while the info
        // layout that bindPartitionView just showed is hidden again along with the whole second
        // set.
        bindPartitionView(0, partitions.get(0));
        if (partitions.size() > 1) {
            bindPartitionView(1, partitions.get(1));
        } else {
            diskSetLayoutOne.setVisibility(View.VISIBLE);
            diskSetLayoutTwo.setVisibility(View.GONE);
            diskInfoLayoutOne.setVisibility(View.GONE);
            diskInfoLayoutTwo.setVisibility(View.GONE);
        }

        // Tip bar priority: no mining plan (all mining controls disabled), then low firmware, then
        // any disk whose mining bytes exceed getCanUse(), then a total below 200 GiB; otherwise
        // the bar is hidden.
        if (!supportsMining) {
            plusButtonOne.setEnabled(false);
            plusButtonTwo.setEnabled(false);
            minusButtonOne.setEnabled(false);
            minusButtonTwo.setEnabled(false);
            miningSpaceInputOne.setEnabled(false);
            miningSpaceInputTwo.setEnabled(false);
            tipsBar.setVisibility(View.VISIBLE);
            tipsMessage.setText(R.string.error_tip_no_wanke_plan);
        } else if (versionTooLow) {
            tipsBar.setVisibility(View.VISIBLE);
            tipsMessage.setText(R.string.tip_device_version_low);
        } else {
            boolean miningTooLarge = false;
            if (partitions != null) {
                // Stops at the first disk whose mining setting exceeds its usable space. Disks
                // with no mining entry are not checked.
                for (DiskPartition partition : partitions) {
                    if (miningSettings != null) {
                        for (DevMiningSpaceRequest.MyBody.MiningSetInfo miningInfo : miningSettings) {
                            if (TextUtils.equals(partition.getDiskSn(), miningInfo.disk_sn)) {
                                if (partition.getCanUse() < miningInfo.disk_mine) {
                                    miningTooLarge = true;
                                }
                                break;
                            }
                        }
                    }
                    if (miningTooLarge) {
                        break;
                    }
                }
            }

            if (miningTooLarge) {
                tipsBar.setVisibility(View.VISIBLE);
                tipsMessage.setText(R.string.tip_set_mining_space_too_large);
            } else {
                long currentMining = 0L;
                if (miningSettings != null) {
                    for (DevMiningSpaceRequest.MyBody.MiningSetInfo miningInfo : miningSettings) {
                        currentMining += miningInfo.disk_mine;
                    }
                }

                // The threshold is the sum over all disks. For example, 120 GiB plus 60 GiB is 180
                // GiB, which is under 200 GiB and shows the low-space tip.
                long minimumMining = 200L * BYTES_PER_GIGABYTE;
                if (currentMining < minimumMining) {
                    tipsBar.setVisibility(View.VISIBLE);
                    tipsMessage.setText(R.string.error_tip_mining_space_low);
                } else {
                    tipsBar.setVisibility(View.GONE);
                }
            }
        }

        if (!inputLocked) {
            miningSpaceInputOne.setEnabled(false);
            miningSpaceInputTwo.setEnabled(false);
        }
    }

    /**
     * Once userEdited is set, any request to disable is overridden and save stays enabled.
     */
    private void setSaveEnabled(boolean enabled) {
        if (userEdited) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(enabled);
        }
    }

    /**
     * The "data" extra is a JSON string with "type" and "callback". A missing or malformed value
     * leaves launchType at 0 and callbackData null, and parse errors are only logged.
     */
    private void readIntentExtras() {
        if (getIntent() == null) {
            return;
        }

        try {
            String data = getIntent().getStringExtra("data");
            if (!TextUtils.isEmpty(data)) {
                JSONObject json = new JSONObject(data);
                launchType = json.optInt("type");
                callbackData = json.optString("callback");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the title-bar and per-disk views. Both disk sections and the tip bar start hidden
     * until data arrives, and the second help icon stays hidden. Listeners are attached last,
     * after every field is assigned.
     */
    private void bindViews() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(getString(R.string.disk_setting_title));

        saveButton = (TextView) findViewById(R.id.tv_right_title);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.save);

        diskSetLayoutOne = (RelativeLayout) findViewById(R.id.rl_disk_set_1);
        diskInfoLayoutOne = (RelativeLayout) findViewById(R.id.rl_disk_info_1);
        diskNameOne = (TextView) findViewById(R.id.tv_disk_name_1);
        mainDiskButtonOne = (LinearLayout) findViewById(R.id.ll_set_maindisk_btn_1);
        mainDiskIconOne = (ImageView) findViewById(R.id.iv_set_maindisk_btn_1);
        mainDiskTextOne = (TextView) findViewById(R.id.tv_set_maindisk_btn_1);
        helpIconOne = (ImageView) findViewById(R.id.iv_setdisk_help_1);
        cakeViewOne = (CakeView) findViewById(R.id.cakeview_disk_1);
        totalSpaceOne = (TextView) findViewById(R.id.tv_total_space_1);
        minusButtonOne = (TextView) findViewById(R.id.tv_btn_minus_1);
        miningSpaceInputOne = (EditText) findViewById(R.id.et_mining_space_1);
        plusButtonOne = (TextView) findViewById(R.id.tv_btn_plus_1);

        diskSetLayoutTwo = (RelativeLayout) findViewById(R.id.rl_disk_set_2);
        diskInfoLayoutTwo = (RelativeLayout) findViewById(R.id.rl_disk_info_2);
        diskNameTwo = (TextView) findViewById(R.id.tv_disk_name_2);
        mainDiskButtonTwo = (LinearLayout) findViewById(R.id.ll_set_maindisk_btn_2);
        mainDiskIconTwo = (ImageView) findViewById(R.id.iv_set_maindisk_btn_2);
        mainDiskTextTwo = (TextView) findViewById(R.id.tv_set_maindisk_btn_2);
        helpIconTwo = (ImageView) findViewById(R.id.iv_setdisk_help_2);
        cakeViewTwo = (CakeView) findViewById(R.id.cakeview_disk_2);
        totalSpaceTwo = (TextView) findViewById(R.id.tv_total_space_2);
        minusButtonTwo = (TextView) findViewById(R.id.tv_btn_minus_2);
        miningSpaceInputTwo = (EditText) findViewById(R.id.et_mining_space_2);
        plusButtonTwo = (TextView) findViewById(R.id.tv_btn_plus_2);

        helpLayout = (LinearLayout) findViewById(R.id.ll_help_disk_setting);
        tipsBar = (RelativeLayout) findViewById(R.id.rl_tips_bar);
        tipsMessage = (TextView) findViewById(R.id.tv_tips_msg);

        tipsBar.setVisibility(View.GONE);
        diskSetLayoutOne.setVisibility(View.GONE);
        diskSetLayoutTwo.setVisibility(View.GONE);
        helpIconTwo.setVisibility(View.GONE);

        bindListeners();
    }

    private void bindListeners() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        saveButton.setOnClickListener(this);
        helpIconOne.setOnClickListener(this);

        mainDiskButtonOne.setOnClickListener(this);
        minusButtonOne.setOnClickListener(this);
        plusButtonOne.setOnClickListener(this);

        helpIconTwo.setOnClickListener(this);
        mainDiskButtonTwo.setOnClickListener(this);
        minusButtonTwo.setOnClickListener(this);
        plusButtonTwo.setOnClickListener(this);

        helpLayout.setOnClickListener(this);

        // Each watcher carries its disk index, so bounds are checked against the matching
        // partition.
        miningSpaceInputOne.addTextChangedListener(new DiskMiningTextWatcher(miningSpaceInputOne,0));
        miningSpaceInputTwo.addTextChangedListener(new DiskMiningTextWatcher(miningSpaceInputTwo,1));
    }


    /**
     * Clamps typed mining values to 0..usable GiB, warns when the value reaches the cap, and
     * pushes the value into the working settings. lastText holds the text it last handled, so a
     * repeat of the same text is ignored.
     */
    class DiskMiningTextWatcher implements TextWatcher {

        private EditText editText;
        private CharSequence lastText;
        private int diskIndex;

        public DiskMiningTextWatcher(EditText editText,int diskIndex) {
            this.editText = editText;
            this.diskIndex=diskIndex;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Identical text to the last handled value, as when setText writes back what is
            // already there, returns early without re-rendering.
            if (lastText != null && lastText.toString().equals(s.toString())) {
                lastText=s;
                return;
            }

            updateSaveButton();
            if (partitions != null && partitions.size() > this.diskIndex) {
                long inputGb = parseInputGb(editText);

                long maxGb = getUsableGb(partitions.get(this.diskIndex).getCapacity(), partitions.get(this.diskIndex).getChildCount());

                // Clamping calls setText from inside this callback, which runs onTextChanged again
                // with the clamped text. With a 498 GiB cap, typing 600 shows the dialog and
                // writes 498, and the nested pass sees a value equal to the cap.
                if (inputGb < 0) {
                    inputGb = 0L;
                    editText.setText(String.valueOf(inputGb));
                    editText.setSelection(editText.getText().length());
                } else if (inputGb > maxGb) {
                    showObligateDialog();
                    inputGb = maxGb;
                    editText.setText(String.valueOf(inputGb));
                    editText.setSelection(editText.getText().length());
                } else if (inputGb == maxGb) {
                    showObligateDialog();
                }
            }

            // Runs even when partitions are not yet loaded; onMiningInputChanged then writes
            // nothing and only re-renders.
            onMiningInputChanged(editText);

            lastText=s;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }


    /**
     * Shown only while the app setting allows it. The left button turns the setting off, so later
     * cap hits stay silent; the right button just closes the dialog.
     */
    private void showObligateDialog() {
        if (AppConfig.getInstance().isShowMiningFullTip()) {
            if (obligateDialog == null) {
                ConfirmDialog2 dialog = new ConfirmDialog2(activity);
                dialog.setContentRes(R.string.tip_disk_obligate_space);
                // Gravity value 3 is Gravity.LEFT in Android's constants, so the dialog text is
                // left-aligned.
                dialog.setContentGravity(3);
                dialog.setLeftButtonRes(R.string.cadd_no_note);
                dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppConfig.getInstance().setShowMiningFullTip(false);
                    }
                });
                dialog.setRightButtonRes(R.string.i_get_it);
                dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog.setCanceledOnTouchOutside(false);
                obligateDialog = dialog;
            }
            obligateDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disk_setting);

        readIntentExtras();
        bindViews();
        requestDiskData(true);
    }

    private void refreshView() {
        showPartitionInfo(false);
    }

    /**
     * Resets the save statuses and sends the changes. Each request is either sent or marked
     * STATE_PENDING, so onSaveFinished can tell when both are settled.
     */
    private void saveChanges() {
        masterDiskSaveStatus = 0;
        miningSaveStatus = 0;
        saveResultCode = 0;
        saveErrorMessage = null;

        showDefaultLoading();

        if (!versionTooLow) {
            // The main disk is sent only when there are at least two partitions and a valid
            // mainDiskSn.
            if (partitions != null && partitions.size() > 1 && !TextUtils.isEmpty(mainDiskSn) && !"0".equals(mainDiskSn)) {
                DevMasterDiskRequest.setMasterDisk(new DevMasterDiskRequest.MasterDiskCallback() {
                    @Override
                    public void onResult(int resultCode, String resultMsg, DevMasterDiskRequest.MyResponse myResponse) {
                        if (resultCode == 0 && myResponse != null) {
                            masterDiskSaveStatus = STATE_LOADED;
                            DiskSettingActivity.this.userSn = myResponse.user_sn;
                            DiskSettingActivity.this.tmpSn = myResponse.tmp_sn;

                            // On success the stored device main disk is updated and the screen
                            // re-rendered. After 5 seconds the drawer status and device list are
                            // refreshed and an OrderCode(0) event is posted.
                            DiskSettingActivity.this.refreshView();
                            AppApplication.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DrawerStatusManager.getInstance().refreshStatus();
                                    DeviceManager.getInstance().refreshDevices();
                                    EventBus.getDefault().post(new OrderCode(0));
                                }
                            }, 5000L);
                        } else {
                            masterDiskSaveStatus = STATE_ERROR;
                            if (myResponse != null) {
                                saveErrorMessage = myResponse.msg;
                            }
                        }
                        DiskSettingActivity.this.onSaveFinished(resultCode);
                    }
                }, mainDiskSn);
            } else {
                masterDiskSaveStatus = STATE_PENDING;
            }
        } else {
            masterDiskSaveStatus = STATE_PENDING;
        }

        if (!versionTooLow && supportsMining && miningSettings != null && miningSettings.size() > 0) {
            DevMiningSpaceRequest.setMiningSpace(new DevMiningSpaceRequest.MiningSpaceCallback() {
                @Override
                public void onResult(int resultCode, String resultMsg, DevMiningSpaceRequest.MyResponse myResponse) {
                    // A reply counts as success only if every per-disk result is 0. The device
                    // message is kept only when the whole request failed.
                    if (resultCode == 0 && myResponse != null && myResponse.mineinfo != null) {
                        boolean allSuccess = true;
                        for (DevMiningSpaceRequest.MyResponse.MiningSetResult result : myResponse.mineinfo) {
                            if (result.result != 0) {
                                allSuccess = false;
                                break;
                            }
                        }

                        if (allSuccess) {
                            miningSaveStatus = STATE_LOADED;
                        } else {
                            miningSaveStatus = STATE_ERROR;
                        }
                    } else {
                        miningSaveStatus = STATE_ERROR;
                        if (myResponse != null) {
                            saveErrorMessage = myResponse.msg;
                        }
                    }
                    DiskSettingActivity.this.onSaveFinished(resultCode);
                }
            }, miningSettings);

            // A statistics report is sent only when an input differs from its loaded original.
            // action_type is 2 if any disk went down and 1 otherwise, and the indexed storage/wkb
            // keys follow each entry's position in miningSettings.
            if (hasMiningInputChanged()) {
                HashMap<String, String> params = new HashMap<>();
                params.put("cnt", String.valueOf(miningSettings.size()));

                if (isMiningDecreased()) {
                    params.put("action_type", "2");
                } else {
                    params.put("action_type", "1");
                }

                for (int i = 0; i < miningSettings.size(); i++) {
                    DiskPartition partition = findPartitionBySn(miningSettings.get(i).disk_sn);
                    if (partition != null) {
                        params.put("storage" + i, String.valueOf(partition.getCapacity()));
                    }
                    params.put("wkb" + i, String.valueOf(miningSettings.get(i).disk_mine));
                }
                StatManager.postAsync(ReportEvent.MULTIPLE_DISK_SAVE.path, params, null, null);
            }
        } else {
            miningSaveStatus = STATE_PENDING;
        }

        // Ensures completion is checked when both requests were skipped. Passing 0 leaves any
        // recorded error code untouched.
        onSaveFinished(0);
    }

    /**
     * Compares the current box text with the loaded original GiB text. A disk whose original was
     * never recorded is not considered.
     */
    private boolean hasMiningInputChanged() {
        if (!TextUtils.isEmpty(originalMiningOne) && !TextUtils.equals(originalMiningOne, miningSpaceInputOne.getText().toString())) {
            return true;
        }
        if (!TextUtils.isEmpty(originalMiningTwo) && !TextUtils.equals(originalMiningTwo, miningSpaceInputTwo.getText().toString())) {
            return true;
        }
        return false;
    }

    /**
     * True if either box holds a smaller whole-GiB value than its loaded original. Empty boxes or
     * missing originals are skipped.
     */
    private boolean isMiningDecreased() {
        return (!TextUtils.isEmpty(miningSpaceInputOne.getText().toString()) &&
                !TextUtils.isEmpty(originalMiningOne) &&
                Long.valueOf(originalMiningOne) > Long.valueOf(miningSpaceInputOne.getText().toString())) ||
                (!TextUtils.isEmpty(miningSpaceInputTwo.getText().toString()) &&
                        !TextUtils.isEmpty(originalMiningTwo) &&
                        Long.valueOf(originalMiningTwo) > Long.valueOf(miningSpaceInputTwo.getText().toString()));
    }

    private void updateSaveButton() {
        if (userEdited || hasUnsavedChanges()) {
            setSaveEnabled(true);
        } else {
            setSaveEnabled(false);
        }
    }

    /**
     * Change detection for the save button and the back dialog. A new main disk counts only with
     * two or more partitions. A mining entry counts as changed when no baseline entry has the same
     * serial number and byte size. For example, 100 GiB against a baseline of 80 GiB returns true.
     */
    private boolean hasUnsavedChanges() {
        if (versionTooLow) {
            return false;
        }

        if (!TextUtils.equals(mainDiskSn, userSn) && partitions != null && partitions.size() > 1) {
            return true;
        }

        if (!supportsMining || miningSettings == null) {
            return false;
        }

        for (DevMiningSpaceRequest.MyBody.MiningSetInfo info : miningSettings) {
            if (info == null || info.disk_sn == null) {
                continue;
            }

            boolean matchFound = false;
            if (serverMiningSettings != null) {
                for (DevMiningSpaceRequest.MyBody.MiningSetInfo serverInfo : serverMiningSettings) {
                    if (serverInfo != null
                            && TextUtils.equals(info.disk_sn, serverInfo.disk_sn)
                            && info.disk_mine == serverInfo.disk_mine) {
                        matchFound = true;
                        break;
                    }
                }
            }

            if (!matchFound) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void finish() {
        setResult(RESULT_CANCELED, null);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // With pending changes, the dialog's cancel button discards them and closes, while its
        // save button runs saveChanges, which closes the screen only on success.
        if (hasUnsavedChanges()) {
            ConfirmDialog2 dialog = new ConfirmDialog2(activity);
            dialog.setContentRes(R.string.tips_to_save_disk_setting_change_1);
            dialog.setContentGravity(3);
            dialog.setLeftButtonText(getString(R.string.cancel));
            dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DiskSettingActivity.this.finish();
                }
            });
            dialog.setRightButtonText(getString(R.string.save));
            dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DiskSettingActivity.this.saveChanges();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Every edit action sets userEdited before updateSaveButton, so save remains enabled from
        // the first button edit onward.
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                return;
            case R.id.ll_set_maindisk_btn_1:
                userEdited = true;
                selectMainDisk(0);
                updateSaveButton();
                return;
            case R.id.iv_setdisk_help_1:
                DiskSettingTipsDialog helpDialog = new DiskSettingTipsDialog(activity);
                helpDialog.show();
                return;
            case R.id.tv_btn_minus_1:
                userEdited = true;
                adjustMiningSpace(false, 0);
                updateSaveButton();
                return;
            case R.id.tv_btn_plus_1:
                userEdited = true;
                adjustMiningSpace(true, 0);
                updateSaveButton();
                return;
            case R.id.ll_set_maindisk_btn_2:
                userEdited = true;
                selectMainDisk(1);
                updateSaveButton();
                return;
            case R.id.tv_btn_minus_2:
                userEdited = true;
                adjustMiningSpace(false, 1);
                updateSaveButton();
                return;
            case R.id.tv_btn_plus_2:
                userEdited = true;
                adjustMiningSpace(true, 1);
                updateSaveButton();
                return;
            case R.id.iv_setdisk_help_2:
                DiskSettingTipsDialog dialog = new DiskSettingTipsDialog(activity);
                dialog.show();
                return;
            case R.id.ll_help_disk_setting:
                // The FAQ page opens only with a network connection; otherwise a retry toast is
                // shown.
                if (NetHelper.isNetworkAvailable(activity)) {
                    WebViewActivity.start(activity, ApiEndpoints.FILE_MANAGEMENT_FAQ_URL,
                            getString(R.string.main_frag_setting_help));
                } else {
                    ToastUtil2.show(R.string.no_network_pls_retry);
                }
                return;
            case R.id.tv_right_title:
                saveChanges();
                return;
            default:
                return;
        }
    }

    /**
     * Callback string from the launch JSON, returned unchanged in the "callback" extra of a
     * successful result.
     */
    private String callbackData;
    private int launchType;

}
