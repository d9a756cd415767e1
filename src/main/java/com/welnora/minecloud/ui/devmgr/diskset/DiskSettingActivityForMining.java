/*
 * An Android screen that shows up to two disks of the current device as pie charts, lets the user
 * set how many GiB of each go to mining and which disk is main, and saves both settings to the
 * device. Loading first waits for the prize-type request, then sends the mining-status and
 * disk-info requests side by side; the screen renders once both have answered. Edits flow from
 * each text box through MiningSpaceWatcher to onSpaceChanged, which updates the shared disk
 * objects and miningSettings (kept in bytes) and then redraws the cards. Save sends up to two
 * requests, each reporting to onSaveResult, which waits for both outcomes before it shows a toast
 * and closes with RESULT_OK. Unsaved changes are found by comparing against a snapshot taken at
 * the first render.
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
import android.view.Gravity;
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
import com.welnora.minecloud.device.protocol.sysmgr.DevMasterDiskRequest;
import com.welnora.minecloud.device.protocol.sysmgr.DevMiningSpaceRequest;
import com.welnora.minecloud.device.protocol.sysmgr.DevSetDiskRedDotRequest;
import com.welnora.minecloud.device.protocol.sysmgr.GetDiskinfoRequest;
import com.welnora.minecloud.device.protocol.sysmgr.GetMineStatusRequest;
import com.welnora.minecloud.manager.event.OrderCode;
import com.welnora.minecloud.manager.FeatureManager;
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
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class DiskSettingActivityForMining extends BaseActivity {

    /**
     * When false, renderData and updateTips disable both space boxes at the end of each pass, so
     * values then change only through the plus and minus buttons, which still rewrite the box
     * text.
     */
    private boolean editable = false;

    private View titleInfoLayout;
    private CakeView cakeView1;
    private CakeView cakeView2;

    // 新版running tips
    private RelativeLayout tipsBar;
    private TextView tipsText;

    // disk 1
    private RelativeLayout diskSet1Layout;
    private RelativeLayout diskInfo1Layout;//磁盘信息布局
    private TextView diskNameText1;  //磁盘名称
    private LinearLayout mainDiskBtn1; //设置主盘按钮
    private ImageView mainDiskIcon1;//主盘点的Icon
    private TextView mainDiskText1;//主盘点的命名
    private ImageView diskHelpIcon1;//帮助文档，弹出对话框
    private View defaultDisk1;//中间默认显示的盘
    private TextView totalSpaceText1;//显示总容量
    private TextView minusBtn1;  //- 按钮
    private EditText miningSpaceEdit1;//编辑框显示挖矿空间
    private TextView plusBtn1;//  + 按钮
    /**
     * Kept as text and set only once, by updateDiskCard; hasSpaceChanges and isDecreasing compare
     * the current box text against it.
     */
    private String originalSpace1; //原始进入该界面后显示的值

    // disk 2
    private RelativeLayout diskSet2Layout;
    private RelativeLayout diskInfo2Layout;//磁盘信息布局
    private TextView diskNameText2;  //磁盘名称
    private LinearLayout mainDiskBtn2; //设置主盘按钮
    private ImageView mainDiskIcon2;//主盘点的Icon
    private TextView mainDiskText2;//主盘点的命名
    private ImageView diskHelpIcon2;//帮助文档，弹出对话框
    private View defaultDisk2;//中间默认显示的盘
    private TextView totalSpaceText2;//显示总容量
    private TextView minusBtn2;  //- 按钮
    private EditText miningSpaceEdit2;//编辑框显示挖矿空间
    private TextView plusBtn2;//  + 按钮
    private String originalSpace2; //原始进入后界面后显示的值

    private TextView saveButton;

    private LinearLayout helpLayout;

    /**
     * Starts at 0 and becomes STATE_SUCCESS or STATE_FAILED in its callback; isDataReady waits
     * until this and diskinfoState are both nonzero.
     */
    private int mineStatusState;   //获取矿工状态
    private int diskinfoState;  //磁盘信息

    /**
     * Filled by addAll from mineDiskInfos, so both lists hold the same objects and a write through
     * either list changes both.
     */
    private List<GetMineStatusRequest.MineDiskinfo> editedMineDiskInfos; //存放正在编辑的磁盘信息
    private List<DiskPartition> partitions; //磁盘分区列表

    private List<GetMineStatusRequest.MineDiskinfo> mineDiskInfos;   //获取矿工状态列表
    private List<GetDiskinfoRequest.Diskinfo> diskInfos;  //磁盘信息list
    /**
     * Comes from user_sn in the disk-info answer or in a successful master-disk answer;
     * hasUnsavedChanges compares the user's pick against it.
     */
    private String mainDiskSn; //主盘sn
    private String tmpSn; //临时sn

    /**
     * Stays null until setMainDisk accepts a disk; doSave sends the master-disk request only when
     * this is set and not "0".
     */
    private String selectedMainDiskSn; //set main disk for save
    /**
     * One entry per disk_sn, with disk_mine in bytes; updateMiningSetting inserts or updates the
     * entries.
     */
    private List<DevMiningSpaceRequest.MyBody.MiningSetInfo> miningSettings;   //待保存的挖矿空间，每个硬盘一项
    /**
     * Baseline for hasUnsavedChanges, copied with copySettings at the first render where
     * miningSettings exists.
     */
    private List<DevMiningSpaceRequest.MyBody.MiningSetInfo> originalMiningSettings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // parseIntent runs before anything reads callbackValue, and bindViews must come before
        // fetchData, because fetchData calls setSaveEnabled on saveButton and the box watchers
        // have to be attached before rendering writes the loaded values into the boxes.
        setContentView(R.layout.activity_disk_setting);//动态获取挖矿空间，展示
        parseIntent();
        bindViews();
        fetchData(true);
    }

    private void fetchData(final boolean showLoading) {
        // Keeps Save disabled while data loads, unless the user has already edited (see
        // setSaveEnabled).
        setSaveEnabled(false); //保存默认false
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        // Without a current device there is nothing to show; the overridden finish closes the
        // screen with RESULT_CANCELED.
        if (device == null) {
            ToastUtil2.show(R.string.check_device_null); //检查设备
            finish();
            return;
        }
        String v_current = device.getVersion();
        // A compare result of zero or more against 1.0.309 clears isDeviceVersionLow; any other
        // result marks the device low, which skips mining-space saving in doSave and makes
        // hasUnsavedChanges report nothing.
        if (VersionUtils.compare(v_current, "1.0.309") >= 0) {
            isDeviceVersionLow = false;
        } else {
            isDeviceVersionLow = true;
        }


        //先请求奖励类型，返回后再请求矿工状态和磁盘信息
        PrizeTypeApi.fetchPrizeType(DeviceManager.getInstance().getDeviceSn(), new PrizeTypeApi.PrizeTypeCallback() {
            @Override
            public void onResult(int code, String msg, int prizeType) {
                deviceMiningReady = true;
                //下面2个接口分别提供展示的数据
                GetMineStatusRequest.getMineStatus(new GetMineStatusRequest.MineStatusCallback() {
                    @Override
                    public void onResult(int code , String msg , ArrayList<GetMineStatusRequest.MineDiskinfo> list) {
                        // A nonzero code or a null list counts as failure; renderData then finds
                        // the list missing and closes the screen.
                        if (code== 0 && null != list ){
                            mineStatusState = STATE_SUCCESS; //获取矿工列表成功，存起来
                            mineDiskInfos = list;
                        } else{
                            mineStatusState = STATE_FAILED;

                        }
                        tryRenderData(); //显示数据
                    }
                });

                GetDiskinfoRequest.getDiskinfo(new GetDiskinfoRequest.DiskinfoCallback() {
                    @Override
                    public void onResult(int code , String msg , ArrayList<GetDiskinfoRequest.Diskinfo> list ,String user_sn , String tmp_sn ) {
                        if (code == 0 && null != list ){
                            diskinfoState = STATE_SUCCESS;
                            diskInfos = list;
                            // user_sn is taken as the current main disk; mergeDiskNames uses it to
                            // flag that disk.
                            mainDiskSn = user_sn;
                            tmpSn = tmp_sn;
                        } else {
                            diskinfoState = STATE_FAILED;
                        }
                        tryRenderData();
                    }
                });

            }
        });

    }

    /**
     * Both disk cards and the tips bar start hidden, and updateDiskCard shows them once data
     * arrives; disk 2's help icon stays hidden, so only disk 1's icon opens the tips dialog.
     */
    private void bindViews() {
        ((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.disk_setting_title));

        saveButton = (TextView)findViewById(R.id.tv_right_title);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.save);

        titleInfoLayout = findViewById(R.id.layout_title_info);

        //挖矿空间编辑
        diskSet1Layout = (RelativeLayout)findViewById(R.id.rl_disk_set_1);
        diskInfo1Layout = (RelativeLayout)findViewById(R.id.rl_disk_info_1);
        diskNameText1 = (TextView)findViewById(R.id.tv_disk_name_1);
        mainDiskBtn1 = (LinearLayout)findViewById(R.id.ll_set_maindisk_btn_1);
        mainDiskIcon1 = (ImageView)findViewById(R.id.iv_set_maindisk_btn_1);
        mainDiskText1 = (TextView)findViewById(R.id.tv_set_maindisk_btn_1);
        diskHelpIcon1 = (ImageView)findViewById(R.id.iv_setdisk_help_1);
        cakeView1 = (CakeView)findViewById(R.id.cakeview_disk_1);
        defaultDisk1 = findViewById(R.id.default_disk_1);
        totalSpaceText1 = (TextView)findViewById(R.id.tv_total_space_1);
        minusBtn1 = (TextView)findViewById(R.id.tv_btn_minus_1);
        miningSpaceEdit1 = (EditText)findViewById(R.id.et_mining_space_1);
        plusBtn1 = (TextView)findViewById(R.id.tv_btn_plus_1);

        //挖矿空间编辑
        diskSet2Layout = (RelativeLayout)findViewById(R.id.rl_disk_set_2);
        diskInfo2Layout = (RelativeLayout)findViewById(R.id.rl_disk_info_2);
        diskNameText2 = (TextView)findViewById(R.id.tv_disk_name_2);
        mainDiskBtn2 = (LinearLayout)findViewById(R.id.ll_set_maindisk_btn_2);
        mainDiskIcon2 = (ImageView)findViewById(R.id.iv_set_maindisk_btn_2);
        mainDiskText2 = (TextView)findViewById(R.id.tv_set_maindisk_btn_2);
        diskHelpIcon2 = (ImageView)findViewById(R.id.iv_setdisk_help_2);
        cakeView2 = (CakeView)findViewById(R.id.cakeview_disk_2);
        defaultDisk2 =  findViewById(R.id.default_disk_2);
        totalSpaceText2 = (TextView)findViewById(R.id.tv_total_space_2);
        minusBtn2 = (TextView)findViewById(R.id.tv_btn_minus_2);
        miningSpaceEdit2 = (EditText)findViewById(R.id.et_mining_space_2);
        plusBtn2 = (TextView)findViewById(R.id.tv_btn_plus_2);

        helpLayout = (LinearLayout)findViewById(R.id.ll_help_disk_setting);

        //new running tips
        tipsBar = (RelativeLayout)findViewById(R.id.rl_tips_bar);
        tipsText = (TextView)findViewById(R.id.tv_tips_msg);
        tipsBar.setVisibility(View.GONE);

        diskSet1Layout.setVisibility(View.GONE);
        diskSet2Layout.setVisibility(View.GONE);
        diskHelpIcon2.setVisibility(View.GONE);

        bindListeners();
    }

    @Override
    public void finish() {
        // Each exit through this override reports RESULT_CANCELED; a successful save calls
        // super.finish() directly so that its RESULT_OK is kept.
        setResult(Activity.RESULT_CANCELED, null);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // 有未保存的更改时，提示是否保存
        boolean mChanged = this.hasUnsavedChanges();

        // The left button leaves without saving; the right one runs onSaveClicked, the same path
        // as the Save button, including the shrink confirmation. Touching outside does not
        // dismiss, so the user has to pick one.
        if (mChanged) {
            ConfirmDialog2 confirmDialog = new ConfirmDialog2(activity);
            confirmDialog.setContentRes(R.string.tips_to_save_disk_setting_change_1);
            confirmDialog.setContentGravity(Gravity.LEFT);
            confirmDialog.setLeftButtonText(getString(R.string.cancel));
            confirmDialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            confirmDialog.setRightButtonText(getString(R.string.save));
            confirmDialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onSaveClicked();
                }
            });
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.show();
        } else {
            super.onBackPressed();
        }
    }


    private void bindListeners() {
        // All buttons report to onClick through this activity; each box gets its own watcher,
        // whose index 0 or 1 selects which entry of mineDiskInfos it clamps against.
        findViewById(R.id.btn_back).setOnClickListener(this);
        saveButton.setOnClickListener(this);

        diskHelpIcon1.setOnClickListener(this);
        mainDiskBtn1.setOnClickListener(this);
        minusBtn1.setOnClickListener(this);
        plusBtn1.setOnClickListener(this);

        diskHelpIcon2.setOnClickListener(this);
        mainDiskBtn2.setOnClickListener(this);
        minusBtn2.setOnClickListener(this);
        plusBtn2.setOnClickListener(this);

        helpLayout.setOnClickListener(this);

        miningSpaceEdit1.addTextChangedListener(new MiningSpaceWatcher(miningSpaceEdit1, 0));
        miningSpaceEdit2.addTextChangedListener(new MiningSpaceWatcher(miningSpaceEdit2, 1));

    }

    //try to render UI data
    private void tryRenderData() {
        if (isDataReady()) {
            renderData();
        }
    }

    private boolean isDataReady() {
        // Both states start at 0, and any stored result, success or failure, is positive, so this
        // holds once both callbacks have run.
        if (mineStatusState > 0 && diskinfoState > 0) {
            return true;
        } else {
            return false;
        }
    }

    //进行挖矿空间展示
    private void renderData(){
        // If either request failed or came back empty there is nothing to draw, so the screen
        // closes.
        if (mineDiskInfos == null || mineDiskInfos.isEmpty() ||
                diskInfos == null || diskInfos.isEmpty() ) {
            finish();
            return;
        }

        // Merging first gives the cards below their manufacturer names and main-disk flags.
        mergeDiskNames();
        if (editedMineDiskInfos == null) {
            editedMineDiskInfos = new ArrayList<>();
        }
        editedMineDiskInfos.clear();
        // The lists are separate but their entries are shared, so edits made later through
        // editedMineDiskInfos also show up in mineDiskInfos.
        editedMineDiskInfos.addAll(mineDiskInfos);
        if (mineDiskInfos == null || mineDiskInfos.isEmpty()) {
            return;
        }
        // Only the first two entries get cards; further disks are not drawn.
        updateDiskCard(0, mineDiskInfos.get(0));
        if(mineDiskInfos.size()>1) {
            updateDiskCard(1, mineDiskInfos.get(1));
        }else{
            // With a single disk, the row with the name and main-disk button is hidden again right
            // after updateDiskCard showed it, since there is no other disk to make main.
            diskSet1Layout.setVisibility(View.VISIBLE);
            diskSet2Layout.setVisibility(View.GONE);
            diskInfo1Layout.setVisibility(View.GONE);
            diskInfo2Layout.setVisibility(View.GONE);
        }

        // Read after the cards are drawn; updateTips, findPartition and hasUnsavedChanges use this
        // list.
        partitions = PartitionManager.getInstance().getDisks();
        // Writing the box text in updateDiskCard fires MiningSpaceWatcher, which goes through
        // onSpaceChanged to updateMiningSetting, so by this point miningSettings normally holds
        // the loaded values; the snapshot is taken only once, so later renders do not move the
        // baseline.
        if (originalMiningSettings == null && miningSettings != null) {
            originalMiningSettings = copySettings(miningSettings);
        }
        updateSaveButton();

        if (!editable) {
            miningSpaceEdit1.setEnabled(false);
            miningSpaceEdit2.setEnabled(false);
        }
    }

    /**
     * Priority is no plan, then low version, then a total under 200 GiB (214748364800 is 200 ×
     * 1073741824). The total adds mine_size over editedMineDiskInfos, so it follows live edits:
     * two disks at 120 and 60 GiB make 180 GiB and show the low-space tip.
     */
    private void updateTipsBar() {
        //奖励类型请求未返回时，禁用所有编辑
        if (!deviceMiningReady) {
            disableAllEditing();
            return;
        }
        //设备版本低于1.0.309
        if (isDeviceVersionLow) {
            tipsBar.setVisibility(View.VISIBLE);
            tipsText.setText(R.string.tip_device_version_low);
            return;
        }

        long totalSize = 0;//正在编辑的挖矿空间总数
        if (editedMineDiskInfos != null) {
            for (GetMineStatusRequest.MineDiskinfo info : editedMineDiskInfos) {
                totalSize += info.mine_size;
            }
        }
        //挖矿空间加起来要不小于200G，否则tipsBar显示提示文案
        if (totalSize < 214748364800L) {
            tipsBar.setVisibility(View.VISIBLE);
            tipsText.setText(R.string.error_tip_mining_space_low);
        } else {
            tipsBar.setVisibility(View.GONE);
        }
    }

    /**
     * Set in the prize-type callback before the data requests go out; until then the cards are
     * greyed and the boxes are not filled.
     */
    private boolean deviceMiningReady;//奖励类型请求返回后置为true

    /**
     * init mining space ui info
     */
    private void updateDiskCard(final int index, GetMineStatusRequest.MineDiskinfo mineDiskinfo) {
        if (null != mineDiskinfo) {
            float percentUsed = (float) mineDiskinfo.data_size / (mineDiskinfo.data_size +    //data_size使用过的空间
                    mineDiskinfo.mine_size + mineDiskinfo.usable_size);//mine_size挖矿空间,usable_size剩余空间
            float percentMining = (float) mineDiskinfo.mine_size / (mineDiskinfo.data_size +
                    mineDiskinfo.mine_size + mineDiskinfo.usable_size);
            float percentSurplus = (float) mineDiskinfo.usable_size / (mineDiskinfo.data_size +
                    mineDiskinfo.mine_size + mineDiskinfo.usable_size);

            CakeView.CakeBlock block1 = new CakeView.CakeBlock("used", percentUsed, getResources().getColor(R.color.used_space));
            CakeView.CakeBlock block2 = new CakeView.CakeBlock("mining", percentMining, getResources().getColor(R.color.mining_space));
            CakeView.CakeBlock block3 = new CakeView.CakeBlock("surplus", percentSurplus, getResources().getColor(R.color.surplus_space));
            List<CakeView.CakeBlock> blockList = new ArrayList<>();
            blockList.add(block1);
            blockList.add(block2);
            blockList.add(block3);
            String miningGbText = null;
            if (index == 0) {
                diskSet1Layout.setVisibility(View.VISIBLE);
                diskInfo1Layout.setVisibility(View.VISIBLE);

                diskNameText1.setText(mineDiskinfo.manufacture);//显示磁盘名称
                // For the main disk the label says it is already main, the button is disabled and
                // the icon shows; any other disk gets an enabled button that offers to make it
                // main.
                if (mineDiskinfo.main_disk) {
                    mainDiskText1.setText(getString(R.string.has_set_to_main_disk));
                    mainDiskBtn1.setEnabled(false);
                    mainDiskIcon1.setVisibility(View.VISIBLE);//显示主盘字样
                    mainDiskText1.setEnabled(false);
                } else {
                    mainDiskText1.setText(getString(R.string.set_to_main_disk));
                    mainDiskBtn1.setEnabled(true);
                    mainDiskIcon1.setVisibility(View.GONE);//设置为主盘按钮
                    mainDiskText1.setEnabled(true);
                }

                cakeView1.setCakes(blockList, -90.0f);  //-90.0，饼图正常方向显示
                totalSpaceText1.setText(String.format(getString(R.string.total_num), //显示硬盘总空间
                        StorageInfo.formatSizeWithPrecision(mineDiskinfo.total_size, 2)));

                //显示空间大小，以G为单位
                miningGbText = String.valueOf(mineDiskinfo.mine_size / 1024 / 1024 / 1024);
                if (deviceMiningReady) {
                    // Captured only on the first call, so it keeps the loaded value even though
                    // later calls pass edited values.
                    if (originalSpace1 == null) {
                        originalSpace1 = miningGbText;
                    }
                    // Writing only when the text differs ends the chain of watcher,
                    // onSpaceChanged, refreshCards and back into this method, which would
                    // otherwise repeat on every pass.
                    if (!TextUtils.equals(miningGbText, miningSpaceEdit1.getText())) {//内容不同时才重新赋值
                        miningSpaceEdit1.setText(miningGbText);
                        miningSpaceEdit1.setSelection(miningSpaceEdit1.getText().length());
                    }
                }

                //设置-+按钮的展示与置灰
                int storage1Int = parseSpace(miningSpaceEdit1);//获得配置的空间大小
                long maxStorage = 0;//可以进行配置的最大空间
                if (mineDiskInfos != null && mineDiskInfos.size() > 0) {
                    maxStorage = toGb(mineDiskInfos.get(0).variable_size, 0);
                }
                if (storage1Int == 0) {
                    minusBtn1.setEnabled(false);
                } else {
                    minusBtn1.setEnabled(true);
                }
                if (storage1Int == maxStorage) {
                    plusBtn1.setEnabled(false);
                } else {
                    plusBtn1.setEnabled(true);
                }

            } else {
                // Mirrors the disk-1 branch for the second card, with its own original value and
                // the limit taken from entry 1.
                diskSet2Layout.setVisibility(View.VISIBLE);
                diskInfo2Layout.setVisibility(View.VISIBLE);
                diskNameText2.setText(mineDiskinfo.manufacture);
                if (mineDiskinfo.main_disk) {
                    mainDiskText2.setText(getString(R.string.has_set_to_main_disk));
                    mainDiskBtn2.setEnabled(false);
                    mainDiskIcon2.setVisibility(View.VISIBLE);//显示主盘字样
                    mainDiskText2.setEnabled(false);
                } else {
                    mainDiskText2.setText(getString(R.string.set_to_main_disk));
                    mainDiskBtn2.setEnabled(true);
                    mainDiskIcon2.setVisibility(View.GONE);//设置为主盘按钮
                    mainDiskText2.setEnabled(true);
                }

                cakeView2.setCakes(blockList, -90.0f);
                totalSpaceText2.setText(String.format(getString(R.string.total_num),
                        StorageInfo.formatSizeWithPrecision(mineDiskinfo.total_size, 2)));


                //显示空间大小，以G为单位
                miningGbText = String.valueOf(mineDiskinfo.mine_size / 1024 / 1024 / 1024);
                if (deviceMiningReady) {
                    if (originalSpace2 == null) {
                        originalSpace2 = miningGbText;
                    }
                    if (!TextUtils.equals(miningGbText, miningSpaceEdit2.getText())) {
                        miningSpaceEdit2.setText(miningGbText);
                        miningSpaceEdit2.setSelection(miningSpaceEdit2.getText().length());
                    }
                }

                //设置-+按钮的展示与置灰
                int storage2Int = parseSpace(miningSpaceEdit2);
                long maxStorage2 = 0;//可以进行配置的最大空间

                if (mineDiskInfos != null && mineDiskInfos.size() > 1) {
                    maxStorage2 = toGb(mineDiskInfos.get(1).variable_size, 0);

                }

                if (storage2Int == 0) {
                    minusBtn2.setEnabled(false);
                } else {
                    minusBtn2.setEnabled(true);
                }
                if (storage2Int == maxStorage2) {
                    plusBtn2.setEnabled(false);
                } else {
                    plusBtn2.setEnabled(true);
                }
            }
            updateTipsBar();
        }
    }

    /**
     * Only the box that changed is applied: its GiB go into miningSettings and into the shared
     * disk object, and then both cards are redrawn.
     */
    private void onSpaceChanged(EditText editText) {
        int storage1Int = parseSpace(miningSpaceEdit1);//获得磁盘1配置的空间大小
        int storage2Int = parseSpace(miningSpaceEdit2);//获得磁盘2配置的空间大小

        if (mineDiskInfos != null && mineDiskInfos.size() > 0) {
            if (editText == miningSpaceEdit1) {
                updateMiningSetting(mineDiskInfos.get(0), storage1Int);
                // Because the two lists share objects, this keeps usable_size + mine_size
                // constant: usable 300 and mine 100 GiB with 150 typed become usable 250 and mine
                // 150. storage1Int * GIBI_BYTE is computed in long, since GIBI_BYTE is long.
                editedMineDiskInfos.get(0).usable_size = mineDiskInfos.get(0).usable_size + mineDiskInfos.get(0).mine_size - storage1Int * GIBI_BYTE;
                editedMineDiskInfos.get(0).mine_size = storage1Int * GIBI_BYTE;
                // The disk counts as shrunk when the new value is below onething_size in whole
                // GiB; lowering 300 to 250 sets the flag, and Save then asks for confirmation.
                if (storage1Int < toGb(mineDiskInfos.get(0).onething_size, 0)) {
                    disk1Shrunk = true;
                } else {
                    disk1Shrunk = false;
                }

            }
        }
        if (mineDiskInfos != null && mineDiskInfos.size() > 1) {
            if (editText == miningSpaceEdit2) {
                updateMiningSetting(mineDiskInfos.get(1), storage2Int);
                editedMineDiskInfos.get(1).usable_size = mineDiskInfos.get(1).usable_size + mineDiskInfos.get(1).mine_size - storage2Int * GIBI_BYTE;
                editedMineDiskInfos.get(1).mine_size = storage2Int * GIBI_BYTE;
                if (storage2Int < toGb(mineDiskInfos.get(1).onething_size, 0)) {
                    disk2Shrunk = true;
                } else {
                    disk2Shrunk = false;
                }
            }
        }
        refreshCards();
    }

    /**
     * Relies on renderData having filled editedMineDiskInfos and redraws from the edited values
     * rather than the loaded ones.
     */
    private void refreshCards() {//这里只有两块盘

        updateDiskCard(0, editedMineDiskInfos.get(0));//磁饼
        if (mineDiskInfos.size() > 1) {
            updateDiskCard(1, editedMineDiskInfos.get(1));//磁饼
        } else {
            diskSet1Layout.setVisibility(View.VISIBLE);
            diskSet2Layout.setVisibility(View.GONE);
            diskInfo1Layout.setVisibility(View.GONE);
            diskInfo2Layout.setVisibility(View.GONE);
        }
        // updateDiskCard re-enables the buttons, so without a prize-type answer everything is
        // greyed out again after the redraw.
        if (!deviceMiningReady) {
            disableAllEditing();
        }//界面全置灰，设置空间均不可编辑
    }

    /**
     * Keeps one entry per disk_sn and converts GiB to bytes, so 150 GiB is stored as 161061273600;
     * a null disk is ignored.
     */
    private void updateMiningSetting(GetMineStatusRequest.MineDiskinfo diskInfo, int mineStorage) {
        if (diskInfo == null) return;
        if (miningSettings == null) {
            miningSettings = new ArrayList<>();
        }

        boolean found = false;
        for (DevMiningSpaceRequest.MyBody.MiningSetInfo size : miningSettings) {//先循环已经封装的挖矿空间
            if (TextUtils.equals(size.disk_sn, diskInfo.disk_sn)) {//该盘存在封装挖矿信息
                found = true;
                size.disk_mine = mineStorage * GIBI_BYTE;
                break;
            }
        }
        if (!found) {
            DevMiningSpaceRequest.MyBody.MiningSetInfo mineSize = new DevMiningSpaceRequest.MyBody.MiningSetInfo();
            mineSize.disk_sn = diskInfo.disk_sn;
            mineSize.disk_mine = mineStorage * GIBI_BYTE;
            miningSettings.add(mineSize);

        }
    }

    private void setMainDisk(int index) { //设置哪个磁盘为主盘

        // An index past the list, an empty sn or "0" means there is no usable disk there, and the
        // click is ignored.
        if (mineDiskInfos == null || mineDiskInfos.size() <= index || TextUtils.isEmpty(mineDiskInfos.get(index).disk_sn) || "0".equals(mineDiskInfos.get(index).disk_sn)) {
            return;
        }

        selectedMainDiskSn = mineDiskInfos.get(index).disk_sn;//获得设置为主盘sn
        editedMineDiskInfos.get(index).main_disk = true;
        // Every disk whose sn differs loses its flag, so only disks matching the chosen sn stay
        // main.
        for (GetMineStatusRequest.MineDiskinfo diskinfo : editedMineDiskInfos) {
            if (TextUtils.equals(selectedMainDiskSn, diskinfo.disk_sn)) {
                diskinfo.main_disk = true;
            } else {
                diskinfo.main_disk = false;
            }
        }

        // The redraw shows the main icon and a disabled button on the chosen card, and makes the
        // other card's button clickable.
        refreshCards();
    }

    /**
     * Called after a successful master-disk save; it redraws without resetting the selection or
     * the mining settings.
     */
    private void refreshTips() {
        updateTips(false);
    }

    private void updateTips(boolean fromSaved) { //显示不同类型的提示，置灰界面
        // Closes the screen when there is no data. With fromSaved true, the selection is reset to
        // mainDiskSn and miningSettings is restored from the snapshot, which drops unsaved space
        // edits.
        if (mineDiskInfos == null || mineDiskInfos.isEmpty()) {
            finish();
            return;
        }
        if (fromSaved) {
            selectedMainDiskSn = mainDiskSn; //指定主盘后的保存结果
            if (deviceMiningReady && originalMiningSettings != null) {
                miningSettings = copySettings(originalMiningSettings);
            }
        }
        // Draws from mineDiskInfos, whose entries are the edited objects, so edits still show.
        updateDiskCard(0, mineDiskInfos.get(0));
        if (mineDiskInfos.size() > 1) {
            updateDiskCard(1, mineDiskInfos.get(1));
        } else {
            diskSet1Layout.setVisibility(View.VISIBLE);
            diskSet2Layout.setVisibility(View.GONE);
            diskInfo1Layout.setVisibility(View.GONE);
            diskInfo2Layout.setVisibility(View.GONE);
        }
        boolean isFull = false;
        // Tip priority: no plan, then low version, then a setting larger than a partition can
        // hold, then a total under 200 GiB.
        if (!deviceMiningReady) {
            plusBtn2.setEnabled(false);
            minusBtn2.setEnabled(false);
            plusBtn1.setEnabled(false);
            minusBtn1.setEnabled(false);

            miningSpaceEdit1.setEnabled(false);
            miningSpaceEdit2.setEnabled(false);

            tipsBar.setVisibility(View.VISIBLE);
            tipsText.setText(R.string.error_tip_no_wanke_plan);
        } else if (isDeviceVersionLow) {
            tipsBar.setVisibility(View.VISIBLE);
            tipsText.setText(R.string.tip_device_version_low);
        } else {
            //判断挖矿空间是否有效值
            if (partitions != null) {
                // For each partition, only the first setting with the same sn is checked; if
                // getCanUse is below that setting's disk_mine, the partition is full and the scan
                // stops at the first full one.
                Iterator<DiskPartition> diskIter = partitions.iterator();
                while (diskIter.hasNext()) {
                    DiskPartition diskPartition = diskIter.next();

                    //判断矿工挖矿空间是否超过分区的剩余空间
                    if (miningSettings != null) {//配置的挖矿空间列表
                        boolean found = false;
                        Iterator<DevMiningSpaceRequest.MyBody.MiningSetInfo> settingIter = miningSettings.iterator();
                        while (settingIter.hasNext()) {
                            DevMiningSpaceRequest.MyBody.MiningSetInfo setting = settingIter.next();

                            if (TextUtils.equals(diskPartition.getDiskSn(), setting.disk_sn)) {
                                found = true;

                                if (diskPartition.getCanUse() < setting.disk_mine) {//剩余空间小于配置挖矿空间
                                    isFull = true;//磁盘已满的标记
                                }
                                break;//只比较第一个sn相同的配置
                            }
                        }
                        if (found) {
                            if (isFull) {//若是某块磁盘已经挖满了就不再往下遍历了
                                break;
                            }
                        }
                    }
                }
            }
            if (isFull) {
                tipsBar.setVisibility(View.VISIBLE);
                tipsText.setText(R.string.tip_set_mining_space_too_large);
            } else {
                // Adds disk_mine in bytes over every entry of miningSettings and compares it with
                // the same 200 GiB floor used by updateTipsBar.
                long totalSize = 0;//配置的挖矿空间总数
                if (miningSettings != null) {
                    for (DevMiningSpaceRequest.MyBody.MiningSetInfo setting : miningSettings) {
                        totalSize += setting.disk_mine;
                    }
                }
                //挖矿空间加起来要不小于200G
                if (totalSize < 214748364800L) {
                    tipsBar.setVisibility(View.VISIBLE);
                    tipsText.setText(R.string.error_tip_mining_space_low);
                } else {
                    tipsBar.setVisibility(View.GONE);
                }
            }
        }

        if (!editable) {
            miningSpaceEdit1.setEnabled(false);
            miningSpaceEdit2.setEnabled(false);
        }
    }

    /**
     * Greys all four buttons and both boxes, shows the no-plan tip, hides the title info and swaps
     * both pies for the default disk view; the Save button is left as it is.
     */
    private void disableAllEditing() {

        plusBtn2.setEnabled(false);
        minusBtn2.setEnabled(false);
        plusBtn1.setEnabled(false);
        minusBtn1.setEnabled(false);

        miningSpaceEdit1.setEnabled(false);
        miningSpaceEdit2.setEnabled(false);

        tipsBar.setVisibility(View.VISIBLE);
        tipsText.setText(R.string.error_tip_no_wanke_plan);

        titleInfoLayout.setVisibility(View.GONE);

        cakeView1.setVisibility(View.GONE);
        defaultDisk1.setVisibility(View.VISIBLE);
        cakeView2.setVisibility(View.GONE);
        defaultDisk2.setVisibility(View.VISIBLE);
    }

    /**
     * STATE_SUCCESS and STATE_FAILED are the values stored in mineStatusState and diskinfoState;
     * GIBI_BYTE is 2^30, the byte size of one GiB used in every GiB conversion.
     */
    private static final int STATE_SUCCESS = 1;
    private static final int STATE_FAILED = 2;
    private static final int STATE_PENDING = 3;
    private static final long GIBI_BYTE = 1073741824L;

    private int masterDiskResult;//设置主盘结果，0未返回，1成功，2失败，3未请求
    private int miningResult; //挖矿空间保存结果，0未返回，1成功，2失败，3未请求
    /**
     * The last nonzero code given to onSaveResult during a save, reset by doSave; -10 selects the
     * space-full toast.
     */
    private int saveErrorCode;
    /**
     * The msg from whichever request failed last with a response body; when present it is shown in
     * place of any code-based toast.
     */
    private String saveErrorMessage;

    private boolean disk1Shrunk;//配置的挖矿空间小于onething_size时为true
    private boolean disk2Shrunk;

    /**
     * Built on the first call and reused after that.
     */
    private ConfirmDialog2 obligateDialog; //保留磁盘空间提示

    private void showObligateDialog() { //保留磁盘空间提示
        // Once the user picks "don't remind", the AppConfig flag is false and later calls return
        // here.
        if (!AppConfig.getInstance().isShowMiningFullTip()) {//选择不再提醒后不再提示
            return;
        }
        if (obligateDialog == null) {
            obligateDialog = new ConfirmDialog2(activity);
            obligateDialog.setContentRes(R.string.tip_disk_obligate_space);
            obligateDialog.setContentGravity(Gravity.LEFT);
            obligateDialog.setLeftButtonRes(R.string.cadd_no_note);  //不再提醒
            obligateDialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppConfig.getInstance().setShowMiningFullTip(false);
                }
            });
            obligateDialog.setRightButtonRes(R.string.i_get_it);  //知道了
            obligateDialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            obligateDialog.setCanceledOnTouchOutside(false);
        }
        obligateDialog.show();
    }

    /**
     * Set by onClick for the main-disk and plus/minus buttons; being private and only ever set to
     * true, it stays true while the screen lives and keeps Save enabled.
     */
    private boolean hasUserEdited;//用户是否有编辑

    /**
     * A field-by-field copy, so later edits to the entries leave the copy unchanged.
     */
    private static List<DevMiningSpaceRequest.MyBody.MiningSetInfo> copySettings(List<DevMiningSpaceRequest.MyBody.MiningSetInfo> settings) {
        List<DevMiningSpaceRequest.MyBody.MiningSetInfo> copies = new ArrayList<>();
        for (DevMiningSpaceRequest.MyBody.MiningSetInfo setting : settings) {
            DevMiningSpaceRequest.MyBody.MiningSetInfo settingCopy = new DevMiningSpaceRequest.MyBody.MiningSetInfo();
            settingCopy.disk_sn = setting.disk_sn;
            settingCopy.disk_mine = setting.disk_mine;
            copies.add(settingCopy);
        }
        return copies;
    }

    private void updateSaveButton() {
        // Save is enabled after a button press or when values differ from the baseline; typing
        // alone depends on hasUnsavedChanges.
        if (!hasUserEdited && !hasUnsavedChanges()) {//是否有用户编辑以及磁盘信息有变化的判断
            setSaveEnabled(false);
        } else {
            setSaveEnabled(true);
        }
    }

    /**
     * Once hasUserEdited is true, the button stays enabled whatever is passed, including the
     * setSaveEnabled(false) call in fetchData.
     */
    private void setSaveEnabled(boolean enabled) {
        if (hasUserEdited) {//用户编辑了就保存按钮可用
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(enabled);
        }
    }

    /**
     * One watcher per box; index selects the disk entry used for the limit. It clamps the value
     * into range and forwards the change to onSpaceChanged.
     */
    class MiningSpaceWatcher implements TextWatcher {
        private CharSequence mLastText;
        private EditText editText;
        private int index;

        public MiningSpaceWatcher(EditText editText, int index) {
            this.editText = editText;
            this.index = index;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Reacts only when the text differs from what it last saw, since setText from
            // updateDiskCard and from clamping fires the watcher again.
            if (mLastText == null || !mLastText.toString().equals(s.toString())) {
                updateSaveButton();
                if (mineDiskInfos != null && mineDiskInfos.size() > index) {
                    long capSize = parseSpace(editText);//输入框展示数值
                    // For example, a variable_size of 500.7 GiB gives a limit of 500.
                    long storageNum = toGb(mineDiskInfos.get(index).variable_size, 0);//可以配置的最大数值
                    boolean keep = false;
                    // A negative value becomes 0, a value above the limit becomes the limit and
                    // raises the reserve dialog, and exactly the limit raises the dialog without
                    // rewriting; typing 600 with a limit of 500 turns the box into 500.
                    if (capSize < 0) {
                        capSize = 0;
                        keep = true;
                    } else if (capSize > storageNum) {//配置的不能大于可配置的
                        capSize = storageNum;
                        keep = true;
                        showObligateDialog();
                    } else if (capSize == storageNum) {
                        showObligateDialog();
                    }
                    if (keep) {//当输入的超过范围后会截取到合法范围，并设置到输入框
                        // setText fires this watcher again with the clamped text, which is handled
                        // as a new change before this call moves on to onSpaceChanged, which then
                        // also reads the clamped value.
                        editText.setText(String.valueOf(capSize));
                        editText.setSelection(editText.getText().length());
                    }
                }
                onSpaceChanged(editText);
            }
            mLastText = s;

        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    /**
     * Returns the partition capacity in whole GiB less one GiB per child, so 1000 GiB with 2
     * children gives 998; an empty sn, "0" or no match gives -1.
     */
    private long getPartitionCapacityGb(String storageSize) {//按sn查找分区，返回其容量的GB数
        if (TextUtils.isEmpty(storageSize) || "0".equals(storageSize)) {
            return -1;
        }

        for (DiskPartition diskPartition : PartitionManager.getInstance().getDisks()) {
            if (storageSize.equals(diskPartition.getDiskSn())) {
                return toGb(diskPartition.getCapacity(), diskPartition.getChildCount());
            }
        }

        return -1;
    }

    /**
     * Subtracts the reserved GiB and then divides with integer division, so 10.5 GiB with 2
     * reserved gives 8; negative results round toward zero.
     */
    private long toGb(long value, int reserved) {
        return (value - reserved * GIBI_BYTE) / GIBI_BYTE;
    }

    /**
     * Text that is not an int, whether empty, non-numeric or beyond int range, prints a stack
     * trace and reads as 0; the box itself is left unchanged.
     */
    private int parseSpace(EditText editText) {
        int result = 0;
        try {
            result = Integer.valueOf(editText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * With no request code this always takes the plain startActivity path, and no data extra is
     * passed.
     */
    public static boolean startIfReady(Context context) {
        return startIfReady(context, null, 0);
    }

    /**
     * @param resultCode 大于 0 且 context 为 Activity 时，作为 requestCode 以 startActivityForResult 启动
     */
    public static boolean startIfReady(Context context, String data, int resultCode) {
        boolean result = false;

        // The red dot and feature flags are cleared before any check, so this happens even when
        // the screen does not open.
        DevSetDiskRedDotRequest.setRedDot(null, false);
        FeatureManager.deviceSupportFlag = false;
        FeatureManager.deviceStorageFlag = false;
        FeatureManager.getInstance().notifyListeners();
        ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
        if (!UrlConstantsDevice.isAnyConnected()) {
            ToastUtil2.show(R.string.check_urlconstantsdevice_isconnected);
        } else {
            if (currentDevice == null || currentDevice.isNoDisk()) {
                ToastUtil2.show(R.string.check_device_no_dick);
            } else {
                // Only a positive request code with an Activity context uses
                // startActivityForResult and passes data; otherwise data is dropped. The method
                // returns true only when a start was issued.
                if (resultCode > 0 && (context instanceof Activity)) {
                    Intent intent = new Intent(context, DiskSettingActivityForMining.class);
                    intent.putExtra("data", data);
                    ((Activity) context).startActivityForResult(intent, resultCode);
                } else {
                    context.startActivity(new Intent(context, DiskSettingActivityForMining.class));
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Compares text, so "050" against an original of "50" counts as a change; a disk with no
     * recorded original counts as unchanged.
     */
    private boolean hasSpaceChanges() {//配置挖矿空间是不是有改变
        boolean hasChanged = false;
        if(!TextUtils.isEmpty(originalSpace1)
                && !TextUtils.equals(originalSpace1,
                miningSpaceEdit1.getText().toString())) {
            hasChanged = true;
        }
        if(!TextUtils.isEmpty(originalSpace2)
                && !TextUtils.equals(originalSpace2,
                miningSpaceEdit2.getText().toString())) {
            hasChanged = true;
        }

        return hasChanged;
    }

    private boolean hasShrunkDisk() {
        return disk1Shrunk || disk2Shrunk;
    }

    /**
     * Compares numbers: disk 1 going from 100 to 80 makes this true even if disk 2 grew. doSave
     * uses the result only for the action_type stat.
     */
    private boolean isDecreasing(){//配置挖矿空间是不是缩小
        boolean isdecreasing = false;
        if (!TextUtils.isEmpty(miningSpaceEdit1.getText().toString()) &&
                !TextUtils.isEmpty(originalSpace1) &&
                Long.valueOf(originalSpace1) > Long.valueOf(miningSpaceEdit1.getText().toString())) {
            isdecreasing = true;
        }

        if (!TextUtils.isEmpty(miningSpaceEdit2.getText().toString()) &&
                !TextUtils.isEmpty(originalSpace2) &&
                Long.valueOf(originalSpace2) > Long.valueOf(miningSpaceEdit2.getText().toString())) {
            isdecreasing = true;
        }

        return isdecreasing;
    }

    /**
     * Called once for each finished request and once by doSave itself; it acts only when both
     * results are nonzero, where 3 (not sent) counts as done.
     */
    private void onSaveResult(int code) {//code为请求返回码，两项保存都有结果后给出提示
        if (code != 0) {//保存错误码
            saveErrorCode = code;
        }
        if (masterDiskResult>0 && miningResult > 0) {

            dismissLoading();

            // On failure the checks run in order: no network gives the offline toast; a connected
            // device gives the device's message, then -10 as space full, then a generic failure;
            // otherwise the not-connected toast.
            if (masterDiskResult == 2 || miningResult == 2) {//有一项保存失败
                if (!NetHelper.isNetworkAvailable(activity)) { //判断网络
                    ToastUtil2.show(R.string.tips_save_fail_when_no_net_1);
                } else if (UrlConstantsDevice.isAnyConnected()) {//判断是否连接设备
                    if (!TextUtils.isEmpty(saveErrorMessage)) {//设备传递的异常信息
                        ToastUtil2.showLongText(saveErrorMessage);
                    } else {
                        if (saveErrorCode == -10) {
                            ToastUtil2.showLong(R.string.tips_save_fail_space_full);
                        } else {
                            ToastUtil2.show(R.string.tips_save_fail);
                        }
                    }
                } else {
                    ToastUtil2.show(R.string.tips_save_fail_when_no_connect_device);
                }
            } else {
                // With a low-version device a successful save shows the version tip and the screen
                // stays open.
                if (isDeviceVersionLow) {//设备版本低的情况
                    ToastUtil2.show(R.string.tip_device_version_low);
                } else {
                    ToastUtil2.show(R.string.tips_save_success);

                    Intent data = new Intent();
                    data.putExtra("callback", callbackValue);
                    // The result carries the callback value from the launch intent, and
                    // super.finish() is called directly so that the override does not replace
                    // RESULT_OK with RESULT_CANCELED.
                    setResult(Activity.RESULT_OK, data);

                    //直接退出这个界面
                    super.finish();
                }
            }
        }
    }

    /**
     * Pairs every disk-info entry with every mining entry: a disk whose sn equals mainDiskSn is
     * flagged main, and a matching sn copies the manufacturer name. main_disk is only ever set to
     * true here, never cleared.
     */
    private void mergeDiskNames() {
        if (mineDiskInfos == null || mineDiskInfos.isEmpty() || diskInfos == null || diskInfos.isEmpty()) {
            return;
        }

        for (GetDiskinfoRequest.Diskinfo info : diskInfos) {
            for (GetMineStatusRequest.MineDiskinfo myInfo : mineDiskInfos) {
                if (!TextUtils.isEmpty(myInfo.disk_sn) && !TextUtils.isEmpty(mainDiskSn) &&
                        TextUtils.equals(myInfo.disk_sn, mainDiskSn)) {
                    myInfo.main_disk = true;
                }

                if (!TextUtils.isEmpty(myInfo.disk_sn) && !TextUtils.isEmpty(info.disk_sn) &&
                        TextUtils.equals(myInfo.disk_sn, info.disk_sn)) {
                    myInfo.manufacture = info.manufacture;//厂商名称
                }
            }
        }
    }

    private int type;
    private boolean isDeviceVersionLow;//设备版本是否过低
    private String callbackValue;

    /**
     * The "data" extra is JSON text; type and callback are read with opt methods so missing keys
     * fall back to their defaults, and malformed JSON is caught, leaving the fields unset.
     */
    private void parseIntent() {
        if(getIntent() != null) {
            try {
                String dataStr = getIntent().getStringExtra("data");
                if(!TextUtils.isEmpty(dataStr)){
                    JSONObject jsonData = new JSONObject(dataStr);
                    type = jsonData.optInt("type");

                    callbackValue = jsonData.optString("callback");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**点击保存按钮后先判断是不是缩小空间的情况，
     * 若是则先弹窗确认*/
    private void onSaveClicked() {
        // The shrunk flags come from onSpaceChanged and compare against onething_size, not against
        // the value the screen opened with.
        if (hasShrunkDisk()) {//判断是否挖矿空间有做缩小
            showShrinkConfirmDialog();
        } else {
            doSave();
        }
    }

    /**
     * Cancel leaves without saving and returns RESULT_CANCELED; Save goes on to doSave.
     */
    private void showShrinkConfirmDialog() {
        ConfirmDialog2 confirmDialog = new ConfirmDialog2(activity);
        confirmDialog.setContentRes(R.string.tips_to_save_disk_setting_change_1);
        confirmDialog.setContentGravity(Gravity.LEFT);
        confirmDialog.setLeftButtonText(getString(R.string.cancel));
        confirmDialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        confirmDialog.setRightButtonText(getString(R.string.save));
        confirmDialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doSave();
            }
        });
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.show();
    }

    /**进行保存操作，
     * 本质是2个请求(设置主盘、设置挖矿空间)
     * */
    private void doSave() {
        // Clearing the results makes onSaveResult wait for this attempt's answers and not reuse an
        // earlier attempt's.
        masterDiskResult = 0;
        miningResult = 0;
        saveErrorCode = 0;
        saveErrorMessage = null;

        showDefaultLoading(); //显示默认加载对话框

        //每完成一个，都要 onSaveResult，所有的都完成了才算完成
        if (!isDeviceVersionLow && mineDiskInfos != null && mineDiskInfos.size() > 1 &&
                !TextUtils.isEmpty(selectedMainDiskSn) && !"0".equals(selectedMainDiskSn)) {
            //重设主盘
            DevMasterDiskRequest.setMasterDisk(new DevMasterDiskRequest.MasterDiskCallback() {
                @Override
                public void onResult(int code, String msg, DevMasterDiskRequest.MyResponse data) {
                    // On success the new sns are stored and the cards redrawn, and after 5000 ms
                    // the drawer status, the device list and an OrderCode(0) event are refreshed.
                    // On failure the device's msg is kept for the toast.
                    if (code == 0 && data != null) { //成功
                        masterDiskResult = 1;
                        mainDiskSn = data.user_sn;
                        tmpSn = data.tmp_sn;

                        //修改主盘后更新保存后的磁盘信息
                        refreshTips();//显示不同类型的提示，置灰界面

                        //本地更新状态
                        AppApplication.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //同步导航栏的存储数据
                                DrawerStatusManager.getInstance().refreshStatus();
                                //同步我的挖矿数据
                                DeviceManager.getInstance().refreshDevices();
                                EventBus.getDefault().post(new OrderCode(0));
                            }
                        }, 5000);
                    } else {//失败
                        masterDiskResult = 2;
                        if (data != null) { //保存从设备返回的失败信息
                            saveErrorMessage = data.msg;
                        }
                    }
                    // Reports its own code so that a nonzero value is recorded in saveErrorCode.
                    DiskSettingActivityForMining.this.onSaveResult(code);
                }
            }, selectedMainDiskSn);
        } else {
            masterDiskResult = 3;
        }

        // The mining request is marked 3 (not sent) for a low-version device, when no prize-type
        // answer has arrived, or when there are no entries to send.
        if (isDeviceVersionLow || !deviceMiningReady || miningSettings == null || miningSettings.size() <= 0) {
            //低版本或者没有挖矿设置，则保存挖矿空间不执行
            miningResult = 3;
        } else {
			DevMiningSpaceRequest.setMiningSpace(new DevMiningSpaceRequest.MiningSpaceCallback() {
				@Override
				public void onResult(int code, String msg, DevMiningSpaceRequest.MyResponse data) {
					// Success needs a response list in which every per-disk result is 0, and the
					// scan stops at the first nonzero one. code can still be 0 in that failure
					// case, so no error code is recorded and the generic toast appears unless the
					// device sent a message.
					if (code == 0 && data != null && data.mineinfo != null) {//成功
                        boolean allSucceed = true;
                        Iterator<DevMiningSpaceRequest.MyResponse.MiningSetResult> iter = data.mineinfo.iterator();
                        while (iter.hasNext()) {
                            DevMiningSpaceRequest.MyResponse.MiningSetResult result = iter.next();
                            if (result.result != 0) {
                                allSucceed = false;
                                break;
                            }
                        }
                        if (allSucceed) {
                            miningResult = 1;
                        } else {
                            miningResult = 2;
                        }
					} else {//失败
						miningResult = 2;
						if (data != null) {
							saveErrorMessage = data.msg;
						}
					}
                    DiskSettingActivityForMining.this.onSaveResult(code);
				}
			}, miningSettings);

            // Stats are posted only when a box's text differs from its original. action_type is 2
            // if any disk went down and 1 otherwise; storageN is the partition capacity and wkbN
            // the mining bytes, indexed by position in miningSettings, and a disk with no matching
            // partition gets no storageN key.
            if (hasSpaceChanges()) {
                HashMap<String, String> param = new HashMap<>();
                param.put("cnt", String.valueOf(miningSettings.size()));//磁盘数量
                if (isDecreasing()) {//挖矿空间是放大还是缩小
                    param.put("action_type", "2"); //1:放大；2：缩小
                } else {
                    param.put("action_type", "1");
                }

                for (int i = 0; i < miningSettings.size(); i++) {
                    DiskPartition diskPartition = findPartition(miningSettings.get(i).disk_sn);
                    if (diskPartition != null) {
                        param.put("storage" + i, String.valueOf(diskPartition.getCapacity()));//磁盘容量
                    }
                    param.put("wkb" + i, String.valueOf(miningSettings.get(i).disk_mine));//磁盘用于挖矿的空间
                }
                StatManager.postAsync(ReportEvent.MULTIPLE_DISK_SAVE.path, param, null, null);
            }
        }

        // This last call settles the case where neither request was sent (both results 3); if a
        // request is still outstanding its result is 0 and nothing happens until its callback
        // arrives.
        onSaveResult(0);
    }

    //判断主盘或挖矿空间是否有未保存的修改
    private boolean hasUnsavedChanges() {
        // A low-version device reports no changes, so back leaves without a prompt.
        if (isDeviceVersionLow) {
            return false;
        }

        // A main-disk change counts only when more than one partition is known. A null
        // selectedMainDiskSn means no disk was picked and counts as no change.
        if (selectedMainDiskSn != null && !TextUtils.equals(selectedMainDiskSn, mainDiskSn) && partitions != null && partitions.size() > 1) {//指定主盘改变
            return true;
        }

        // A setting counts as unchanged only if the baseline has the same sn with the same byte
        // count; anything else, or a null baseline, counts as a change. For example, a baseline of
        // 100 GiB on disk A against a current 120 GiB returns true.
        if (deviceMiningReady && miningSettings != null) {//挖矿空间改变
            for (DevMiningSpaceRequest.MyBody.MiningSetInfo setting : miningSettings) {
                if (setting == null || setting.disk_sn == null) {
                    continue;
                }

                boolean found = true;
                if (originalMiningSettings != null) {
                    Iterator<DevMiningSpaceRequest.MyBody.MiningSetInfo> iter = originalMiningSettings.iterator();
                    while (iter.hasNext()) {
                        DevMiningSpaceRequest.MyBody.MiningSetInfo oldSetting = iter.next();
                        if (oldSetting != null && TextUtils.equals(setting.disk_sn, oldSetting.disk_sn) &&
                                setting.disk_mine == oldSetting.disk_mine) {
                            found = false;
                            break;
                        }
                    }
                }

                if (found) {
                    return true;
                }
            }
        }
        return false;
    }

    private DiskPartition findPartition(String diskSn) {//磁盘信息
        // Returns the first partition with an equal sn, or null when partitions have not been
        // loaded or the sn is empty.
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

    private void onClickHelp(){//帮助
        // The FAQ page opens only while a network is available; otherwise a retry toast shows.
        if(NetHelper.isNetworkAvailable(activity)){
            WebViewActivity.start(activity, ApiEndpoints.FILE_MANAGEMENT_FAQ_URL, getString(R.string.main_frag_setting_help));
        }else{
            ToastUtil2.show(R.string.no_network_pls_retry);
        }
    }

    /**
     * Steps by 20 GiB. Minus stops at 0, so 15 becomes 0. Plus is not capped here; the watcher
     * clamps it, so 490 plus 20 with a limit of 500 becomes 510 and then 500. The text is
     * rewritten only when it changes, so the watcher fires only then.
     */
    private void adjustSpace(boolean isPlus, int index) {
        EditText editText;
        if ( index == 0) {
            editText = miningSpaceEdit1;
        } else {
            editText = miningSpaceEdit2;
        }
        int space = parseSpace(editText);
        if (isPlus) {
            space += 20;
        } else {
            if (space > 20) {
                space -= 20;
            } else {
                space = 0;
            }
        }
        String text = String.valueOf(space);
        if (!editText.getText().toString().equals(text)) {
            editText.setText(text);
            editText.setSelection(editText.getText().length());
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back://左上角退出
                // Routing through onBackPressed gives the back button the same unsaved-changes
                // dialog as the system back key.
                onBackPressed();
                break;
            case R.id.tv_right_title://保存
                onSaveClicked();
                break;
            case R.id.ll_set_maindisk_btn_1://设置主盘
                // hasUserEdited is set before the action, so Save stays enabled even when the
                // press changes nothing, such as minus at 0.
                hasUserEdited = true;
                setMainDisk(0);
                updateSaveButton();
                break;
            case R.id.ll_set_maindisk_btn_2:
                hasUserEdited = true;
                setMainDisk(1);
                updateSaveButton();
                break;
            case R.id.iv_setdisk_help_1://问号-帮助
            case R.id.iv_setdisk_help_2:
                new DiskSettingTipsDialog(activity).show();//弹窗
                break;
            case R.id.ll_help_disk_setting:
                onClickHelp();//网页
                break;
            case R.id.tv_btn_minus_1://->disk1-
                hasUserEdited = true;
                adjustSpace(false,0);
                updateSaveButton();
                break;
            case R.id.tv_btn_plus_1://->disk1+
                hasUserEdited = true;
                adjustSpace(true, 0);
                updateSaveButton();
                break;
            case R.id.tv_btn_minus_2://->disk2-
                hasUserEdited = true;
                adjustSpace(false,1);
                updateSaveButton();
                break;
            case R.id.tv_btn_plus_2://->disk2+
                hasUserEdited = true;
                adjustSpace(true, 1);
                updateSaveButton();
                break;
        }
    }
}
