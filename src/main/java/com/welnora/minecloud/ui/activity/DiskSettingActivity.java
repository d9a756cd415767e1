/*
 * Runs the disk settings screen, where the user picks a main disk among up to two partitions and
 * sets each partition's mining space in whole GB. onCreate binds the views and calls loadData,
 * which learns the plan status first and then fires four device requests; each callback records a
 * state and calls onDataReady, which goes on only after all four have answered. refreshUi copies
 * device values into local fields and redraws each partition through bindPartition. Plus/minus
 * clicks and typing pass through MiningSpaceWatcher, which clamps the value and updates
 * miningInfos; saveSettings sends main disk and mining space, and showSaveResult waits for both
 * results.
 */
package com.welnora.minecloud.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.welnora.minecloud.device.protocol.sysmgr.DevMiningSpaceRequest.MyBody.MiningSetInfo;
import com.welnora.minecloud.device.protocol.sysmgr.DevMiningSpaceRequest.MyResponse;
import com.welnora.minecloud.device.protocol.sysmgr.DevSetDiskRedDotRequest;
import com.welnora.minecloud.device.protocol.sysmgr.GetDiskinfoRequest;
import com.welnora.minecloud.manager.DeviceSessionManager;
import com.welnora.minecloud.manager.event.DeviceRefreshEvent;
import com.welnora.minecloud.net.WebUrls;
import com.welnora.minecloud.net.account.UserStatusRequest;
import com.welnora.minecloud.ui.dialog.ConfirmDialog;
import com.welnora.minecloud.ui.dialog.HelpDialog;
import com.welnora.minecloud.ui.view.CakeView;
import com.welnora.minecloud.ui.view.CakeView.CakeBlock;
import com.welnora.minecloud.util.ToastUtil;
import com.welnora.minecloud.util.VersionCompareUtil;
import com.welnora.minecloud.util.SizeFormatUtil;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;
import com.cyvolio.yueyangvod.utils.NetHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Two copies of the settings are kept: userSn and serverMiningInfos as last read from the device,
 * and mainDiskSn and miningInfos as edited locally. hasUnsavedChanges compares the two copies.
 * Each accepted edit ends in reloadDisplay, so views are redrawn from the local fields rather than
 * patched one by one.
 */
public class DiskSettingActivity extends BaseActivity {

    //单块磁盘容量，直接除1G，单位GB
    // 得到的是磁盘实际对应的GB数
    private static final long BYTES_PER_GB = 1024 * 1024 * 1024;
    /**
     * Same value as BYTES_PER_GB, 1024^3 = 1,073,741,824. The int product fits because it is 2^30.
     * Either constant turns a byte count into whole GB by integer division, e.g. 1,610,612,736
     * bytes gives 1.
     */
    private static final long BYTES_PER_GIB = 1024 * 1024 * 1024;
    /**
     * 请求成功
     */
    private static final int STATE_NONE = 1;
    /**
     * 请求失败
     */
    private static final int STATE_PARTIAL = 2;
    /**
     * 无需请求
     */
    private static final int STATE_DONE = 3;

    /**
     * Set to true by any main-disk or plus/minus click. While it is true, setSaveEnabled keeps the
     * save button enabled even if the values return to the device's.
     */
    private boolean changed;

    /**
     * While this is false, refreshUi disables both mining text boxes on every redraw, so mining
     * values then change only through the plus/minus buttons.
     */
    private boolean inputEditable = false;

    /**
     * True when the device version compares below "1.0.309". It blocks both save requests and
     * makes hasUnsavedChanges report no change.
     */
    private boolean versionTooLow;
    /**
     * Partition list taken from PartitionManager in onDataReady. Indexes 0 and 1 map to the first
     * and second disk panels.
     */
    private List<DiskPartition> partitions;
    /**
     * Main disk serial as reported by the device; hasUnsavedChanges compares mainDiskSn against
     * it.
     */
    private String userSn;
    private String tmpSn;
    /**
     * Locally chosen main disk serial. An empty value or "0" means none, and such a value is never
     * sent to the device.
     */
    private String mainDiskSn;
    /**
     * True when the user status reply has expired > 0. When false, mining values are drawn as 0,
     * the mining controls are disabled and no mining save is sent.
     */
    private boolean planSupported;
    /**
     * Local working list of per-disk mining bytes keyed by disk_sn. It is created on the first
     * edit or copied from serverMiningInfos on the first load, and it is passed to setMiningSpace
     * on save.
     */
    private List<MiningSetInfo> miningInfos;
    /**
     * Device values: positive ones are rounded down to whole GB and capped at each known disk's
     * available GB. Entries are never changed after loading, so they can be compared with
     * miningInfos.
     */
    private List<MiningSetInfo> serverMiningInfos;
    /**
     * 分区信息的获取结果，成功或失败
     */
    private int partitionLoadState;
    /**
     * diskInfo 的获取结果，成功或失败
     */
    private int diskInfoState;

    /**
     * 主盘用户参数的获取结果，成功或失败
     */
    private int masterDiskState;

    /**
     * 挖矿空间用户参数的获取结果，成功或失败
     */
    private int miningSpaceState;

    /**
     * 主盘保存是否成功，成功或失败
     */
    private int saveMasterState;

    /**
     * 挖矿空间保存是否成功，成功或失败
     */
    private int saveMiningState;

    // views

    private RelativeLayout disk1SetLayout;
    private RelativeLayout disk1InfoLayout;
    private TextView disk1NameText;
    private LinearLayout disk1MainButton;
    private ImageView disk1MainIcon;
    private TextView disk1MainText;
    private ImageView disk1HelpIcon;
    private CakeView disk1Cake;
    private TextView disk1TotalSpaceText;
    private TextView disk1MinusButton;
    private EditText disk1MiningEdit;
    private TextView disk1PlusButton;
    private RelativeLayout disk2SetLayout;
    private RelativeLayout disk2InfoLayout;
    private TextView disk2NameText;
    private LinearLayout disk2MainButton;
    private ImageView disk2MainIcon;
    private TextView disk2MainText;
    private ImageView disk2HelpIcon;
    private CakeView disk2Cake;
    private TextView totalSpaceText2;
    private TextView minusButton2;
    private EditText miningSpaceEdit2;
    private TextView plusButton2;
    private LinearLayout helpLayout;
    private TextView saveButton;
    private RelativeLayout tipsBar;
    private TextView tipsText;
    /**
     * Built on first need by showObligateDialog and reused afterwards.
     */
    private ConfirmDialog obligateDialog;

    /**
     * Both disk panels and the tips bar start hidden; bindPartition and refreshUi show them only
     * once data has arrived. The second disk's help icon stays hidden, though it still gets a
     * click listener.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.disk_setting_title));

        // The title bar's right-hand text serves as the save button.
        saveButton = (TextView) findViewById(R.id.tv_right_title);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.save);

        disk1SetLayout = (RelativeLayout) findViewById(R.id.rl_disk_set_1);

        disk1InfoLayout = (RelativeLayout) findViewById(R.id.rl_disk_info_1);
        disk1NameText = (TextView) findViewById(R.id.tv_disk_name_1);
        disk1MainButton = (LinearLayout) findViewById(R.id.ll_set_maindisk_btn_1);
        disk1MainIcon = (ImageView) findViewById(R.id.iv_set_maindisk_btn_1);
        disk1MainText = (TextView) findViewById(R.id.tv_set_maindisk_btn_1);
        disk1HelpIcon = (ImageView) findViewById(R.id.iv_setdisk_help_1);
        disk1Cake = (CakeView) findViewById(R.id.cakeview_disk_1);
        disk1TotalSpaceText = (TextView) findViewById(R.id.tv_total_space_1);
        disk1MinusButton = (TextView) findViewById(R.id.tv_btn_minus_1);
        disk1MiningEdit = (EditText) findViewById(R.id.et_mining_space_1);
        disk1PlusButton = (TextView) findViewById(R.id.tv_btn_plus_1);

        disk2SetLayout = (RelativeLayout) findViewById(R.id.rl_disk_set_2);

        disk2InfoLayout = (RelativeLayout) findViewById(R.id.rl_disk_info_2);
        disk2NameText = (TextView) findViewById(R.id.tv_disk_name_2);
        disk2MainButton = (LinearLayout) findViewById(R.id.ll_set_maindisk_btn_2);
        disk2MainIcon = (ImageView) findViewById(R.id.iv_set_maindisk_btn_2);
        disk2MainText = (TextView) findViewById(R.id.tv_set_maindisk_btn_2);
        disk2HelpIcon = (ImageView) findViewById(R.id.iv_setdisk_help_2);
        disk2Cake = (CakeView) findViewById(R.id.cakeview_disk_2);
        totalSpaceText2 = (TextView) findViewById(R.id.tv_total_space_2);
        minusButton2 = (TextView) findViewById(R.id.tv_btn_minus_2);
        miningSpaceEdit2 = (EditText) findViewById(R.id.et_mining_space_2);
        plusButton2 = (TextView) findViewById(R.id.tv_btn_plus_2);

        helpLayout = (LinearLayout) findViewById(R.id.ll_help_disk_setting);

        tipsBar = (RelativeLayout) findViewById(R.id.rl_tips_bar);
        tipsText = (TextView) findViewById(R.id.tv_tips_msg);

        //初始不显示
        tipsBar.setVisibility(View.GONE);
        disk1SetLayout.setVisibility(View.GONE);
        disk2SetLayout.setVisibility(View.GONE);

        //隐藏第2个硬盘的帮助问号
        disk2HelpIcon.setVisibility(View.GONE);

        // Listeners are bound after every lookup because bindListeners dereferences these fields.
        bindListeners();
    }

    /**
     * Draws one partition panel from the local fields: index 0 fills the first panel and any other
     * index fills the second. The mining value comes from miningInfos by matching disk serial, and
     * only when planSupported; otherwise it is 0. The pie gets three blocks in the order used,
     * mining, free. Used is fixed at 0, so free = 1 − mining; e.g. 100 GB mining on a 1,000 GB
     * partition gives 0.1 mining and 0.9 free. It then sets the main-disk button, the capacity
     * text, the mining box and the plus/minus enabling.
     */
    private void bindPartition(int index, DiskPartition partition) {
        // Partitions with null or non-positive capacity are skipped, which also keeps the ratio
        // below from dividing by zero.
        if (partition == null || partition.getCapacity() <= 0) {
            return;
        }

        //默认挖矿空间为0
        long mineSpace = 0;

        if(planSupported) {
            //有计划，取本地最新更新的数据
            if (miningInfos != null && miningInfos.size() > 0) {
                for (MiningSetInfo info : miningInfos) {
                    if (!TextUtils.isEmpty(partition.getDiskSn())
                            && TextUtils.equals(partition.getDiskSn(), info.disk_sn)) {
                        mineSpace = info.disk_mine;
                        break;
                    }
                }
            }
        }

        //挖矿部分在整个饼图占比=分区挖矿容量/分区总容量
        //已挖矿所占比例
        float miningRatio = (float) (mineSpace * 1f / partition.getCapacity());
        //异常数值处理
        if (miningRatio > 1 || miningRatio < 0) {
            // A ratio outside 0..1, such as mining larger than the partition, is drawn as no
            // mining instead of an oversized slice.
            miningRatio = 0;
        }
        //已使用所占比例
        float usedRatio = 0;
        //未使用所占比例
        float freeRatio = 1 - usedRatio - miningRatio;
        CakeBlock usedBlock = new CakeBlock("used", usedRatio, getResources().getColor(R.color.used_space));
        CakeBlock miningBlock = new CakeBlock("mining", miningRatio, getResources().getColor(R.color.mining_space));
        CakeBlock freeBlock = new CakeBlock("surplus", freeRatio, getResources().getColor(R.color.surplus_space));

        List<CakeBlock> blocks = new ArrayList<>();
        blocks.add(usedBlock);
        blocks.add(miningBlock);
        blocks.add(freeBlock);

        if (index == 0) {
            disk1SetLayout.setVisibility(View.VISIBLE);
            disk1InfoLayout.setVisibility(View.VISIBLE);

            disk1NameText.setText(partition.getLabel());
            //主盘
            if (TextUtils.isEmpty(mainDiskSn) || "0".equals(mainDiskSn)
                    || !mainDiskSn.equals(partition.getDiskSn())) {
                //该分区非主盘
                disk1MainText.setText(getString(R.string.set_to_main_disk));
                // This branch is taken when mainDiskSn is empty, "0" or another disk's serial. The
                // button stays enabled and the icon hidden so this partition can be picked.
                disk1MainButton.setEnabled(true);

                disk1MainIcon.setVisibility(View.GONE);
                disk1MainText.setEnabled(true);
            } else {

                //该分区是主盘
                disk1MainText.setText(getString(R.string.has_set_to_main_disk));
                // The current main disk's button is disabled so it cannot be picked again.
                disk1MainButton.setEnabled(false);

                disk1MainIcon.setVisibility(View.VISIBLE);
                disk1MainText.setEnabled(false);
            }

            //饼图

            disk1Cake.setBlocks(blocks, -90f);

            //容量信息
            disk1TotalSpaceText.setText(String.format(getString(R.string.total_num), SizeFormatUtil.format(partition.getCapacity(), 2)));

            // Bytes are floored to whole GB, e.g. 1.5 GB of mining shows "1". The text is replaced
            // only when it differs, because setText fires MiningSpaceWatcher, which redraws again.
            // After an edit the stored value is exactly mineGB GB, so for plain digits the rebind
            // finds equal text and the loop stops.
            String mineGB = String.valueOf(mineSpace / 1024 / 1024 / 1024);
            if (!TextUtils.equals(mineGB, disk1MiningEdit.getText())) {
                disk1MiningEdit.setText(mineGB);
                // Keeps the cursor after the last digit once the text is replaced.
                disk1MiningEdit.setSelection(disk1MiningEdit.getText().length());
            }
            //按钮状态
            //先取出输入框中的值
            int curMineGB = readGbFromEdit(disk1MiningEdit);

            //分区挖矿容量最大值
            //取一下硬盘的实际可用容量，是根据硬盘总容量减去需要保留的容量乘以保留模块数量
            long  partitionMineGB = 0;
            if(partitions != null && partitions.size() > 0) {
                // The cap is the partition's available GB from availableGb; e.g. 1,000 GB capacity
                // with 2 reserved modules gives 998. Without partition data it stays 0.
                partitionMineGB = availableGb(partitions.get(0).getCapacity(), partitions.get(0).getChildCount());
            }

            if (curMineGB == 0) {
                //当前挖矿数为0，则减按钮不可用
                disk1MinusButton.setEnabled(false);
            } else {
                disk1MinusButton.setEnabled(true);
            }
            // Plus is disabled only on exact equality with the cap. The watcher clamps larger
            // typed values down to the cap, so equality is how the top is reached.
            if (curMineGB == partitionMineGB) {
                //当前挖矿数等于分区可用数量，加按钮不可用
                disk1PlusButton.setEnabled(false);
            } else {
                disk1PlusButton.setEnabled(true);
            }

            //分区2
        } else {
            // Mirrors the first panel for the second partition, reading its cap from
            // partitions.get(1).
            disk2SetLayout.setVisibility(View.VISIBLE);
            disk2InfoLayout.setVisibility(View.VISIBLE);

            disk2NameText.setText(partition.getLabel());

            //主盘
            if (TextUtils.isEmpty(mainDiskSn) || "0".equals(mainDiskSn)
                    || !mainDiskSn.equals(partition.getDiskSn())) {
                disk2MainText.setText(getString(R.string.set_to_main_disk));
                disk2MainButton.setEnabled(true);

                disk2MainIcon.setVisibility(View.GONE);
                disk2MainText.setEnabled(true);
            } else {
                disk2MainText.setText(getString(R.string.has_set_to_main_disk));
                disk2MainButton.setEnabled(false);

                disk2MainIcon.setVisibility(View.VISIBLE);
                disk2MainText.setEnabled(false);
            }

            //饼图

            disk2Cake.setBlocks(blocks, -90f);

            //容量信息
            totalSpaceText2.setText(String.format(getString(R.string.total_num), SizeFormatUtil.format(partition.getCapacity(), 2)));

            String mineGB = String.valueOf(mineSpace / 1024 / 1024 / 1024);
            if (!TextUtils.equals(mineGB, miningSpaceEdit2.getText())) {
                miningSpaceEdit2.setText(mineGB);
                miningSpaceEdit2.setSelection(miningSpaceEdit2.getText().length());
            }
            //按钮状态
            //先取出输入框中的值
            int curMineGB = readGbFromEdit(miningSpaceEdit2);

            //分区挖矿容量最大值
            //取一下硬盘的实际可用容量，是根据硬盘总容量减去需要保留的容量乘以保留模块数量
            long partitionMineGB = 0;
            if(partitions != null && partitions.size() > 1){
                partitionMineGB = availableGb(partitions.get(1).getCapacity(), partitions.get(1).getChildCount());
            }

            if (curMineGB == 0) {
                //当前挖矿数为0，则减按钮不可用
                minusButton2.setEnabled(false);
            } else {
                minusButton2.setEnabled(true);
            }
            if (curMineGB == partitionMineGB) {
                //当前挖矿数等于分区可用数量，加按钮不可用
                plusButton2.setEnabled(false);
            } else {
                plusButton2.setEnabled(true);
            }
        }
    }

    /**
     * 硬盘可分配给挖矿的容量，单位GB：实际总容量减去每个预留模块1G的预留容量
     * @param diskCapacity 硬盘的实际总容量
     * @param modelCount 该硬盘预留容量的模块数量
     * @return 可分配的GB数
     */
    private long availableGb(long diskCapacity, int modelCount) {
        // Integer division floors the result; e.g. 10.5 GB capacity with 1 module gives (10.5 − 1)
        // GB / 1 GB = 9. The result comes out negative when the reserve exceeds the capacity.
        return (diskCapacity - modelCount * BYTES_PER_GB) / BYTES_PER_GB;
    }

    /**
     * 挖矿容量改变，unit-->GB
     *
     * @param editText 被修改的编辑框
     */
    private void onMiningEditChanged(EditText editText) {

        // Both boxes are read, but only the partition that belongs to the changed box is written
        // into miningInfos, and a box with no matching partition is ignored. reloadDisplay then
        // redraws both panels and the tips.
        int partition1MineGB = readGbFromEdit(disk1MiningEdit);
        int parition2MineGB = readGbFromEdit(miningSpaceEdit2);

        if (partitions != null && partitions.size() > 0) {
            if (editText == disk1MiningEdit) updateMiningSpace(partitions.get(0), partition1MineGB);
        }

        if (partitions != null && partitions.size() > 1) {
            if (editText == miningSpaceEdit2) updateMiningSpace(partitions.get(1), parition2MineGB);
        }

        reloadDisplay();
    }

    /**
     * Stores mineGB as bytes (mineGB × 2^30) under the partition's serial. The first entry with
     * the same disk_sn is overwritten in place; otherwise a new entry is appended. The product is
     * long, so 4,000 GB gives 4,294,967,296,000 bytes without overflow. Because entries change in
     * place, miningInfos must not share objects with serverMiningInfos. A null partition leaves
     * the list untouched.
     */
    private void updateMiningSpace(DiskPartition partition, int mineGB){
        if(partition != null) {
            boolean hasExist = false;
            if (miningInfos == null) {
                miningInfos = new ArrayList<>();
            }
            //情况1：分区已经存在，则遍历找到该分区挖矿数据更新
            for (MiningSetInfo info : miningInfos) {
                if (TextUtils.equals(info.disk_sn, partition.getDiskSn())) {
                    info.disk_mine = mineGB * BYTES_PER_GIB;
                    hasExist = true;
                    break;
                }
            }

            //情况2：分区不存在，则添加该分区的挖矿空间信息
            if (!hasExist) {
                MiningSetInfo addInfo = new MiningSetInfo();
                addInfo.disk_sn = partition.getDiskSn();
                addInfo.disk_mine = mineGB * BYTES_PER_GIB;
                miningInfos.add(addInfo);
            }
        }


    }

    /**
     * Disables save unless changed is already set, shows loading and sets versionTooLow from the
     * current device's version. The four data requests start only inside the user status callback,
     * so planSupported is set before any of them can reach onDataReady. A missing current device
     * closes the screen at once.
     */
    private void loadData(final boolean isInit) {
        //保持保存按钮不可用状态
        setSaveEnabled(false);

        showLoading();
        //获取当前设备
        ZQBDevice savedDevice = DeviceManager.getInstance().getCurrentDevice();
        if (savedDevice == null) {
            ToastUtil.show(R.string.check_device_null);
            finish();
            return;
        }
        if (VersionCompareUtil.compare(savedDevice.getVersion(), "1.0.309") < 0) {
            versionTooLow = true;
        } else {
            versionTooLow = false;
        }
        //检测购买万科计划状态
        UserStatusRequest.request(DeviceManager.getInstance().getCurrentDeviceId(), new UserStatusRequest.StatusCallback() {
            @Override
            public void onResult(int status, String msg, int expired) {
                planSupported = expired > 0 ? true : false;

                DevGetPartitionsRequest.request(new DevGetPartitionsRequest.PartitionsCallback() {
                    @Override
                    public void onResult(int error, List<DiskPartition> result) {
                        // Success is recorded as 1 and failure as 2. onDataReady treats either as
                        // answered and only waits while a state is still 0. The list passed here
                        // is not read; onDataReady takes partitions from PartitionManager instead.
                        if (error == 0 && result != null) {
                            partitionLoadState = STATE_NONE;
                        } else {
                            partitionLoadState = STATE_PARTIAL;
                        }
                        onDataReady(isInit);
                    }
                });

                GetDiskinfoRequest.request(new GetDiskinfoRequest.DiskInfoCallback() {
                    @Override
                    public void onResult(int error, String errorMsg, ArrayList<GetDiskinfoRequest.Diskinfo> data) {
                        if (error == 0 && data != null) {
                            diskInfoState = STATE_NONE;
                        } else {
                            diskInfoState = STATE_PARTIAL;
                        }
                        onDataReady(isInit);
                    }
                });

                DevMasterDiskRequest.getMasterDisk(new DevMasterDiskRequest.MasterDiskCallback() {
                    @Override
                    public void onResult(int status, String msg, DevMasterDiskRequest.MyResponse master) {
                        // Only a successful reply updates userSn and tmpSn; on failure they keep
                        // their previous values.
                        if (status == 0 && master != null) {
                            masterDiskState = STATE_NONE;

                            userSn = master.user_sn;
                            tmpSn = master.tmp_sn;
                        } else {
                            // 错误处理
                            masterDiskState = STATE_PARTIAL;
                        }
                        onDataReady(isInit);
                    }
                });

                DevMiningSpaceRequest.getMiningSpace(new DevMiningSpaceRequest.MiningSpaceCallback() {
                    @Override
                    public void onResult(int status, String msg, DevMiningSpaceRequest.MyResponse response) {
                        // A reply without mineinfo counts as failure and leaves serverMiningInfos
                        // as it was.
                        if (status == 0 && response != null && response.mineinfo != null) {
                            miningSpaceState = STATE_NONE;
                            serverMiningInfos = new ArrayList<>();
                            //初始化serverMiningInfos
                            for (MyResponse.MiningSetResult result : response.mineinfo) {
                                if (result != null) {
                                    MiningSetInfo info = new MiningSetInfo();
                                    info.disk_sn = result.disk_sn;

                                    //相对挖矿空间G按保留磁盘容量校正下
                                    if (result.disk_mine > 0) {
                                        // Each device value is converted to whole GB, capped by
                                        // getMaxMiningSpace for that serial, and stored back in
                                        // bytes. E.g. 1,200 GB on a disk with 998 GB available
                                        // becomes 998 GB. For an unknown disk the cap is −1 and is
                                        // skipped. Values that are not positive become 0, and null
                                        // entries are dropped.
                                        long mineSpace = result.disk_mine / BYTES_PER_GIB;
                                        long remainSpaceBytes = getMaxMiningSpace(info.disk_sn);
                                        if (remainSpaceBytes >= 0 && mineSpace > remainSpaceBytes) {
                                            mineSpace = remainSpaceBytes;
                                        }
                                        info.disk_mine = mineSpace * BYTES_PER_GIB;
                                    } else {
                                        info.disk_mine = 0;
                                    }

                                    //添加硬盘空间数据
                                    serverMiningInfos.add(info);
                                }
                            }
                        } else {
                            miningSpaceState = STATE_PARTIAL;
                        }
                        onDataReady(isInit);
                    }
                });
            }
        });

    }

    /**
     * Steps the first box (partitionIndex 0) or the second box (any other index) by 20 GB. Minus
     * never goes below 0: 15 gives 0, and 45 gives 25. Plus adds 20 without a cap here; the
     * resulting setText fires MiningSpaceWatcher, which clamps to the partition's available GB and
     * updates miningInfos. Nothing is written when the value is unchanged, e.g. minus at 0.
     */
    private void adjustMiningSpace(boolean isPlus, int partitionIndex) {
        EditText edit;
        if (partitionIndex == 0) {
            edit = disk1MiningEdit;
        } else {
            edit = miningSpaceEdit2;
        }

        int curMineGB = readGbFromEdit(edit);
        int delta = 0;

        int unit = 20;
        if (isPlus) {
            delta = unit;
        } else {
            if (curMineGB <= unit) {
                delta = -curMineGB;
            } else {
                delta = -unit;
            }
        }

        String newMiningValue = String.valueOf(curMineGB + delta);
        if (!edit.getText().toString().equals(newMiningValue)) {
            edit.setText(newMiningValue);
            edit.setSelection(edit.getText().length());
        }
    }

    /**
     * Entry point from other screens; returns whether the activity was started. The disk red dots
     * are cleared and the session is reset before the checks, so that happens even when launch is
     * refused for lack of a connection or a disk.
     */
    public static boolean launch(Context from) {

        DevSetDiskRedDotRequest.request(null, false);

        DeviceSessionManager.diskRedDotVisible = false;
        DeviceSessionManager.diskSettingRedDotVisible = false;

        DeviceSessionManager.getInstance().reset();

        ZQBDevice savedDevice = DeviceManager.getInstance().getCurrentDevice();
        if (!UrlConstantsDevice.isConnected()) {
            ToastUtil.show(R.string.check_urlconstantsdevice_isconnected);
            return false;
        }
        if (savedDevice == null || savedDevice.isNoDisk()) {
            ToastUtil.show(R.string.check_device_no_dick);
            return false;
        }

        Intent intent = new Intent(from, DiskSettingActivity.class);
        from.startActivity(intent);
        return true;
    }

    /**
     * EditText中获取挖矿空间，单位GB
     */
    private int readGbFromEdit(EditText et) {
        // Empty, non-numeric or out-of-int-range text all read as 0, e.g. "" gives 0. A leading
        // minus parses as a negative number, which the watcher then raises to 0.
        int mineGB = 0;
        try {
            mineGB = Integer.valueOf(et.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mineGB;
    }

    /**
     * 获取用户可设置的每块硬盘最大挖矿空间，单位GB
     * <p/>
     * 找不到对应硬盘时返回-1
     */
    private long getMaxMiningSpace(String diskSn) {
        // Reads PartitionManager directly rather than the partitions field, so it works while
        // loading, before onDataReady has set that field. The first partition with a matching
        // serial wins.
        if (TextUtils.isEmpty(diskSn) || "0".equals(diskSn)) {
            //diskSn为空
            return -1;
        }
        List<DiskPartition> list = PartitionManager.getInstance().getPartitions();
        //遍历找出diskSn对应硬盘的容量
        for (DiskPartition partition : list) {
            if (diskSn.equals(partition.getDiskSn())) {
                //找到diskSn对应的分区
                return availableGb(partition.getCapacity(), partition.getChildCount());
            }
        }
        return -1;
    }

    /**
     * 给控件绑定事件处理
     */
    private void bindListeners() {
        // All clicks go to this activity's onClick. Each text box gets its own watcher, carrying
        // the partition index used to look up its cap.
        findViewById(R.id.btn_back).setOnClickListener(this);

        saveButton.setOnClickListener(this);

        disk1HelpIcon.setOnClickListener(this);
        disk1MainButton.setOnClickListener(this);
        disk1MinusButton.setOnClickListener(this);
        disk1PlusButton.setOnClickListener(this);

        disk2HelpIcon.setOnClickListener(this);
        disk2MainButton.setOnClickListener(this);
        minusButton2.setOnClickListener(this);
        plusButton2.setOnClickListener(this);

        helpLayout.setOnClickListener(this);

        disk1MiningEdit.addTextChangedListener(new MiningSpaceWatcher(disk1MiningEdit, 0));
        miningSpaceEdit2.addTextChangedListener(new MiningSpaceWatcher(miningSpaceEdit2, 1));
    }

    /**
     * Clamps typed mining values per partition and pushes them into miningInfos. befText holds the
     * last text seen so that a notification with unchanged text can be ignored.
     */
    class MiningSpaceWatcher implements TextWatcher {

        EditText mEditText;
        CharSequence befText;
        private int partitionIndex;

        public MiningSpaceWatcher(EditText editText, int partitionIndex) {
            mEditText = editText;
            this.partitionIndex = partitionIndex;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // A repeat of the same text returns early, which stops the loop when a programmatic
            // setText writes the value already shown.
            if (befText != null && befText.toString().equals(s.toString())) {
                befText = s;
                return;
            }

            // The save button is updated before the new value reaches miningInfos, so it reflects
            // the state before this change is applied.
            updateSaveButton();

            long finalGb = 0;
            boolean needChangeEditTxt = false;
            // Clamping with 998 GB available: −5 becomes 0 and is written back; 1,200 becomes 998,
            // is written back and shows the reserve tip; exactly 998 shows the tip and is kept.
            // Without partition data for this index, no clamping happens.
            if (partitions != null && partitions.size() > partitionIndex) {
                long curMineGB = readGbFromEdit(mEditText);
                long partitionMineGB = availableGb(partitions.get(partitionIndex).getCapacity(), partitions.get(partitionIndex).getChildCount());

                if (curMineGB < 0) {
                    finalGb = 0;
                    needChangeEditTxt = true;
                } else if (curMineGB > partitionMineGB) {
                    finalGb = partitionMineGB;
                    needChangeEditTxt = true;

                    showObligateDialog();
                } else if (curMineGB == partitionMineGB) {
                    showObligateDialog();
                    finalGb = partitionMineGB;
                    needChangeEditTxt = false;
                }else{
                    finalGb = curMineGB;
                    needChangeEditTxt = false;
                }
            }
            //数值超过了限制范围
            if (needChangeEditTxt) {
                // Writing the clamped value fires this watcher again with the new text.
                // onMiningEditChanged below reads the box itself, so it stores the clamped number.
                mEditText.setText(String.valueOf(finalGb));
                mEditText.setSelection(mEditText.getText().length());
            }

            onMiningEditChanged(mEditText);

            befText = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * 点击设置为主盘按钮，设置某一硬盘为主盘
     */
    private void setMainDiskByIndex(int partitionIndex) {
        // Changes only the local mainDiskSn and redraws; nothing reaches the device until
        // saveSettings. A missing index or a serial that is empty or "0" is ignored.
        if (partitions == null
                || partitions.size() <= partitionIndex
                || TextUtils.isEmpty(partitions.get(partitionIndex).getDiskSn())
                || "0".equals(partitions.get(partitionIndex).getDiskSn())) {
            //数据无效，不处理
            return;
        }
        //得到diskSn
        String diskSn = partitions.get(partitionIndex).getDiskSn();

        mainDiskSn = diskSn;
        //刷新UI
        reloadDisplay();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disk_setting);

        // Views must be found before loadData, because its callbacks end in refreshUi, which
        // writes to them.
        initViews();
        loadData(true);

    }

    /**
     * 请求完四个必要请求的数据之后，执行此方法的调用
     */
    private void onDataReady(boolean isInit) {
        //数据不可用
        if (partitionLoadState <= 0
                || diskInfoState <= 0
                || masterDiskState <= 0
                || miningSpaceState <= 0) {
            //还有请求未返回，暂不做处理
            return;
        }
        //关闭加载提示
        hideLoading();

        //取硬盘信息
        List<DiskPartition> diskPartitions = PartitionManager.getInstance().getPartitions();
        //重新赋值
        partitions = diskPartitions;
        //异常处理
        if (diskPartitions == null || diskPartitions.isEmpty()) {
            //异常处理
            ToastUtil.show(R.string.check_device_no_dick);
            // With no partitions nothing can be drawn, so the screen closes.
            finish();
            return;
        }
        // Main disk and mining entries are keyed by serial, so the first partition must have a
        // real one; otherwise the screen closes with a disk info error.
        if (TextUtils.isEmpty(diskPartitions.get(0).getDiskSn())
                || "0".equals(diskPartitions.get(0).getDiskSn())) {
            //异常处理
            ToastUtil.show(R.string.request_err_obtain_disk_info);
            finish();
            return;
        }

        // Reached even when some requests failed, since state 2 also passes the check; refreshUi
        // then works from whatever fields were filled.
        refreshUi(isInit);
    }

    /**
     * Returns the first partition in the partitions field with that serial. It returns null for an
     * empty serial, a missing list or no match; only the save report uses it.
     */
    private DiskPartition findPartitionBySn(String diskSn) {
        if (partitions != null && !TextUtils.isEmpty(diskSn)) {
            for (DiskPartition partition : partitions) {
                if (diskSn.equals(partition.getDiskSn())) {
                    return partition;
                }
            }
        }
        return null;
    }

    /**
     * 根据data数据刷新设备某分区视图
     *
     * @param isInit 是否初始化页面调用
     */
    private void refreshUi(boolean isInit) {

        //更新硬盘分区信息
        if (isInit) {
            //初始化
            //主盘取服务端数据
            mainDiskSn = userSn;
            // On the first load miningInfos gets fresh copies, so the in-place edits in
            // updateMiningSpace leave serverMiningInfos intact for comparison. Without a plan or
            // device data, miningInfos keeps its current value.
            if (planSupported && serverMiningInfos != null) {
                //用户有计划，且磁盘挖矿空间是服务器过来的
                miningInfos = new ArrayList<>();
                for (MiningSetInfo info : serverMiningInfos) {
                    MiningSetInfo newInfo = new MiningSetInfo();
                    newInfo.disk_sn = info.disk_sn;
                    newInfo.disk_mine = info.disk_mine;
                    miningInfos.add(newInfo);
                }
            }
        }

        //刷新第1块分区
        bindPartition(0, partitions.get(0));

        //刷新第2块分区
        if (partitions.size() > 1) {
            bindPartition(1, partitions.get(1));
        } else {
            // With a single partition the first panel stays visible, but both info areas are
            // hidden, overriding what bindPartition just showed for the first panel.
            disk1SetLayout.setVisibility(View.VISIBLE);
            disk2SetLayout.setVisibility(View.GONE);

            disk1InfoLayout.setVisibility(View.GONE);
            disk2InfoLayout.setVisibility(View.GONE);
        }

        //Tip状态

        if (!planSupported) {
            // Tips go by priority: no plan, then old firmware, then mining above usable space,
            // then total mining under 200 GB. Without a plan every plus/minus button and both
            // boxes are disabled.
            plusButton2.setEnabled(false);

            disk1PlusButton.setEnabled(false);
            disk1MinusButton.setEnabled(false);

            minusButton2.setEnabled(false);

            disk1MiningEdit.setEnabled(false);
            miningSpaceEdit2.setEnabled(false);

            tipsBar.setVisibility(View.VISIBLE);
            tipsText.setText(R.string.error_tip_no_wanke_plan);
        } else if (versionTooLow) {
            tipsBar.setVisibility(View.VISIBLE);
            tipsText.setText(R.string.tip_device_version_low);
        } else {

            // For each partition, only the first mining entry with the same serial is checked. The
            // tip shows if getCanUse() is below that entry's bytes.
            boolean mineGBTooLarge = false;
            if (partitions != null) {
                for (DiskPartition partion : partitions) {
                    if (miningInfos != null) {
                        //只比较第一条对应该分区的挖矿数据
                        for (MiningSetInfo miningInfo : miningInfos) {
                            if (TextUtils.equals(partion.getDiskSn(), miningInfo.disk_sn)) {
                                if (partion.getCanUse() < miningInfo.disk_mine) {
                                    mineGBTooLarge = true;
                                }
                                break;
                            }
                        }
                    }
                    if (mineGBTooLarge) {
                        break;
                    }
                }
            }

            if (mineGBTooLarge) {
                //存储空间小于挖矿数量
                tipsBar.setVisibility(View.VISIBLE);
                tipsText.setText(R.string.tip_set_mining_space_too_large);
            } else {

                long miningSpace = 0;
                if (miningInfos != null) {
                    for (MiningSetInfo info : miningInfos) {
                        miningSpace += info.disk_mine;
                    }
                }

                // Sums mining bytes over all entries; e.g. 120 GB + 60 GB = 180 GB, which is below
                // 200 × 2^30 bytes, so the low-space tip shows.
                if (miningSpace < BYTES_PER_GB * 200l) {
                    tipsBar.setVisibility(View.VISIBLE);
                    tipsText.setText(R.string.error_tip_mining_space_low);
                } else {
                    tipsBar.setVisibility(View.GONE);
                }
            }
        }

        // Runs after the tip logic so the boxes end up disabled whichever branch was taken above.
        if (!inputEditable) {
            disk1MiningEdit.setEnabled(false);
            miningSpaceEdit2.setEnabled(false);
        }
    }

    /**
     * 设置当前保存按钮是否可用
     */
    private void setSaveEnabled(boolean available) {
        // Once changed is true, the argument is ignored and the button stays enabled; before that,
        // the button follows available.
        if (changed) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(available);
        }
    }

    /**
     * Does nothing once the tip has been turned off in AppConfig. The dialog is built once and
     * reused. Its negative button turns the tip off for later calls, and the positive one only
     * closes it. It is called on every clamp down to the cap and on every exact-cap value.
     */
    private void showObligateDialog() {
        if (!AppConfig.getInstance().isShowObligateTip()) return;

        if (obligateDialog == null) {
            ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setMessage(R.string.tip_disk_obligate_space);
            dialog.setMessageGravity(3);
            dialog.setNegativeText(R.string.cadd_no_note);
            dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppConfig.getInstance().setShowObligateTip(false);

                }
            });
            dialog.setPositiveText(R.string.i_get_it);
            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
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

    /**
     * 重新装载数据，设置刷新界面
     */
    private void reloadDisplay() {
        // Redraws with isInit false, so local edits in mainDiskSn and miningInfos are kept rather
        // than reset from device values.
        refreshUi(false);
    }

    /**
     * 设置保存操作
     */
    private void saveSettings() {
        // Both save states start at 0 (pending), and each branch ends at 1 (success), 2 (failure)
        // or 3 (skipped). The main disk is sent only with adequate firmware, more than one
        // partition and a real mainDiskSn. Mining space is sent only with adequate firmware, a
        // plan and a non-empty miningInfos. The final showSaveResult call completes the flow when
        // both were skipped.
        showLoading();
        saveMasterState = 0;
        saveMiningState = 0;

        if (!versionTooLow && partitions != null && partitions.size() > 1 && !TextUtils.isEmpty(mainDiskSn) && !"0".equals(mainDiskSn)) {
            DevMasterDiskRequest.setMasterDisk(new DevMasterDiskRequest.MasterDiskCallback() {
                @Override
                public void onResult(int status, String msg, DevMasterDiskRequest.MyResponse master) {
                    if (status == 0 && master != null) {
                        saveMasterState = 1;

                        // On success the device's serials become the new baseline for
                        // hasUnsavedChanges, and the panels are redrawn.
                        userSn = master.user_sn;
                        tmpSn = master.tmp_sn;
                        reloadDisplay();

                        //5秒之后发送刷新信息
                        Handler mHandler = AppApplication.getHandler();

                        Runnable callBack1 = new Runnable() {
                            @Override
                            public void run() {
                                DrawerStatusManager.getInstance().refresh();
                                DeviceManager.getInstance().refreshDevice();
                                EventBus.getDefault().post(new DeviceRefreshEvent(0));
                            }
                        };

                        // Drawer status, device data and a DeviceRefreshEvent are refreshed 5 ×
                        // 1000 ms later on the application handler.
                        mHandler.postDelayed(callBack1, 5 * 1000);
                    } else {
                        saveMasterState = 2;
                        // 错误处理
                    }
                    showSaveResult();
                }
            }, mainDiskSn);
        } else {
            //无需保存主盘
            saveMasterState = 3;
        }
        if (!versionTooLow && planSupported && miningInfos != null && miningInfos.size() > 0) {

            DevMiningSpaceRequest.setMiningSpace(new DevMiningSpaceRequest.MiningSpaceCallback() {
                @Override

                public void onResult(int status, String msg, DevMiningSpaceRequest.MyResponse response) {
                    //得到返回结果
                    if (status == 0 && response != null && response.mineinfo != null) {
                        // Mining counts as saved only if every per-disk result is 0; one non-zero
                        // result marks the whole save failed.
                        boolean success = true;
                        for (MyResponse.MiningSetResult result : response.mineinfo) {
                            if (result.result != 0) {
                                success = false;
                                break;
                            }
                        }
                        if (success) {
                            saveMiningState = 1;
                        } else {
                            saveMiningState = 2;
                        }
                    } else {
                        saveMiningState = 2;
                    }
                    showSaveResult();
                }
            }, miningInfos);

            //开始上报
            HashMap<String, String> mapParam = new HashMap<>();
            // The report carries the entry count and, for each index i, the partition capacity as
            // storage i (left out when no partition has that serial) and the mining bytes as wkb
            // i.
            mapParam.put("cnt", String.valueOf(miningInfos.size()));

            DiskPartition currentPartition;
            for (int i = 0; i < miningInfos.size(); i++) {
                currentPartition = findPartitionBySn(miningInfos.get(i).disk_sn);
                if (currentPartition != null) {
                    mapParam.put("storage" + i, String.valueOf(currentPartition.getCapacity()));
                }
                mapParam.put("wkb" + i, String.valueOf(miningInfos.get(i).disk_mine));
            }
            StatManager.postAsync(ReportEvent.MULTIPLE_DISK_SAVE.path, mapParam, null, null);
        } else {
            saveMiningState = 3;
        }

        showSaveResult();
    }

    /**
     * Called by each request callback and once at the end of saveSettings; it acts only once both
     * states are non-zero, and a skipped save (3) counts as success. On failure the toast names
     * the cause, checking the network first and then the device connection. On success with old
     * firmware the version tip shows and the screen stays open; otherwise the screen closes.
     */
    private void showSaveResult() {
        //只靠主盘和挖矿都成功才可以
        if (saveMasterState > 0 && saveMiningState > 0) {
            hideLoading();
            if (saveMasterState == 2 || saveMiningState == 2) {
                if (!NetHelper.isNetworkAvailable(context)) {
                    ToastUtil.show(R.string.tips_save_fail_when_no_net_1);
                } else if (!UrlConstantsDevice.isConnected()) {
                    ToastUtil.show(R.string.tips_save_fail_when_no_connect_device);
                } else {
                    ToastUtil.show(R.string.tips_save_fail);
                }

            } else {
                if (versionTooLow) {
                    ToastUtil.show(R.string.tip_device_version_low);
                } else {
                    ToastUtil.show(R.string.tips_save_success);
                    finish();
                }
            }
        }
    }

    /**
     * 检测数据改变【非服务端】而引起的保存按钮状态
     */
    private void updateSaveButton() {
        // Enables save when a click has set changed or when hasUnsavedChanges finds a difference
        // from the device values.
        boolean saveAble;
        if (!changed && !hasUnsavedChanges()) saveAble = false;
        else saveAble = true;
        setSaveEnabled(saveAble);
    }

    /**
     * 检测本地数据相对服务端数据是否有改变
     */
    private boolean hasUnsavedChanges() {
        // Old firmware always reports no change. A main disk differing from userSn counts only
        // with more than one partition. Otherwise, with a plan, each local entry with a serial
        // needs an entry in serverMiningInfos with the same serial and the same bytes; e.g. 100 GB
        // on the device and 120 GB locally for one disk means changed. With no device list, any
        // such entry counts as a change, and entries without a serial are skipped.
        boolean isChanged = false;

        //版本不够，无其他操作
        if (versionTooLow) {
            return isChanged;
        }

        //先处理主盘
        if (!TextUtils.equals(mainDiskSn, userSn) && partitions != null && partitions.size() > 1) {
            //设置主盘不同于服务器上的主盘，有变化
            isChanged = true;
            return isChanged;
        } else {
            if (planSupported && miningInfos != null) {
                //有计划，且有挖矿空间设置，判断与服务端分区数据有差异即可
                for (MiningSetInfo localInfo : miningInfos) {
                    if (localInfo == null || localInfo.disk_sn == null) {
                        continue;
                    }

                    boolean findInServer = false;
                    if (serverMiningInfos != null) {
                        for (MiningSetInfo remoteInfo : serverMiningInfos) {
                            if (remoteInfo == null) {
                                continue;
                            }

                            if (TextUtils.equals(localInfo.disk_sn, remoteInfo.disk_sn)
                                    && localInfo.disk_mine == remoteInfo.disk_mine) {
                                //找到对应的数据且相同
                                findInServer = true;
                                break;
                            }
                        }
                    } else {
                        //无服务端分区信息，不需要判断，直接打开保存
                        findInServer = false;
                    }

                    if (!findInServer) {
                        //有变化，可以设置
                        isChanged = true;
                        break;
                    }
                }

            } else {
                //有计划，但无挖矿容量设置
                //无计划
                isChanged = false;
            }
        }

        return isChanged;
    }

    /**
     * With unsaved changes, a dialog asks first and cannot be closed by touching outside. Its
     * cancel button leaves without saving; its save button runs saveSettings, which closes the
     * screen only on success. Otherwise back is handled normally.
     */
    @Override
    public void onBackPressed() {
        if (hasUnsavedChanges()) {
            ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setMessage(R.string.tips_to_save_disk_setting_change_1);
            dialog.setMessageGravity(3);
            dialog.setNegativeLabel(getString(R.string.cancel));
            dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DiskSettingActivity.this.finish();
                }
            });
            dialog.setPositiveLabel(getString(R.string.save));
            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    saveSettings();
                }
            });

            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return;
        }

        super.onBackPressed();
    }

    /**
     * Each main-disk and plus/minus click sets changed before acting, so the save button stays
     * enabled even when the edit puts values back to the device's. The back button goes through
     * onBackPressed, so it gets the same unsaved-changes prompt.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            //第1块硬盘
            case R.id.ll_set_maindisk_btn_1:
                changed = true;
                //设为主盘
                setMainDiskByIndex(0);
                updateSaveButton();
                break;
            case R.id.iv_setdisk_help_1:
            case R.id.iv_setdisk_help_2:
                //弹出说明弹框
                new HelpDialog(context).show();
                break;
            case R.id.tv_btn_minus_1:
                changed = true;
                //减容量
                adjustMiningSpace(false, 0);
                updateSaveButton();
                break;
            case R.id.tv_btn_plus_1:
                //加容量
                changed = true;
                adjustMiningSpace(true, 0);
                updateSaveButton();
                break;

            //第2块硬盘
            case R.id.ll_set_maindisk_btn_2:
                //设为主盘
                changed = true;
                setMainDiskByIndex(1);
                updateSaveButton();
                break;

            case R.id.tv_btn_minus_2:
                //减容量
                changed = true;
                adjustMiningSpace(false, 1);
                updateSaveButton();
                break;
            case R.id.tv_btn_plus_2:
                changed = true;
                //加容量
                adjustMiningSpace(true, 1);
                updateSaveButton();
                break;

            // The help page opens only when the network is available; otherwise a toast asks the
            // user to retry.
            case R.id.ll_help_disk_setting:
                //帮助中心
                if (NetHelper.isNetworkAvailable(context)) {
                    WebViewActivity.start(context, WebUrls.DISK_SETTING_HELP_URL, getString(R.string.main_frag_setting_help));
                } else {
                    ToastUtil.show(R.string.no_network_pls_retry);
                }
                break;
            case R.id.tv_right_title:
                //保存
                saveSettings();
                break;
        }

    }
}
