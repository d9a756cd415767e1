/*
 * Shows first-run guide overlays (popups and dialogs) on the app's main screens and records which
 * ones the user has finished in one packed integer held by AppConfig. Callers pass a step constant
 * to showGuideIfNeeded, which reads that step's 4-bit count and, when it is still zero or the
 * check is waived, builds the overlay on the top activity's content view once layout has run.
 * Dismissing an overlay writes its count back through saveGuideState. The add-tab guide chains
 * into a signal-strength popup, then a prize-type server lookup that may open the cloud-plan
 * popup, and then the distributed-storage guide. The cloud-plan popup stores itself in the wkjh
 * button's tag, and dismissGuidePopup and the popup's own dismiss listener read that tag to decide
 * whether to open the coins-plan web page.
 */
package com.welnora.minecloud.ui2.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.ErrorCode;
import com.welnora.minecloud.net.account.ActivateUserInfoRequest;
import com.welnora.minecloud.net.account.PrizeTypeApi;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.main.web.WebViewActivity;
import com.welnora.minecloud.util.ActivityHolder;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.RecyclerViewUtil;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.ToastUtil2;

/**
 * 新用户引导管理类
 */
public final class BeginnerGuideManager {

    /**
     * 显示信号提示对话框
     */
    public static void showSignalTipsDialog(Context context){
        // The image is picked from whether a local device IP is known: the LAN tip when it is, the
        // remote tip otherwise.
        int imageRes;
        // The dialog is created first so the image's click listener below can capture it and close
        // it.
        final BaseDialog dialog = new BaseDialog(context, R.style.CenterShowDialog);
        if (UrlConstantsDevice.hasDeviceIp()) { // 有局域网
            imageRes = R.drawable.beginner_guide_main_page_signal_lan_tips;
        } else {
            imageRes = R.drawable.beginner_guide_main_page_signal_remote_tips;
        }
        Drawable drawable = ContextCompat.getDrawable(context, imageRes);

        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(drawable);
        // The image is made clickable so a tap anywhere on it closes the dialog, in addition to
        // back and an outside touch.
        imageView.setClickable(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check skips dismiss when the dialog has already been closed by
                // back or an outside touch.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(imageView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Process-wide flag set once DistributedStorageGuide.tryShow reports success; after that
     * markGuideShown does nothing until the process restarts.
     */
    private static boolean guideShown = false;

    /**
     * 引导页是否已显示过
     * @return true: 已显示过，或当前没有 Activity
     */
    public static boolean shouldShowGuide(int step) {
        // Starts at true, so when there is no top activity the method reports the guide as already
        // shown and callers skip it.
        boolean result = true;
        // Read before the activity check; an unknown step makes getGuideCount throw, so the switch
        // below never sees one.
        int version = getGuideCount(step);

        Activity ac = ActivityHolder.getInstance().getTopActivity();
        if (ac != null) {
            // Each of the four cases applies the same test: a stored count of at least
            // MIN_SHOW_COUNT (1) means the guide has been completed.
            switch (step) {
                case GUIDE_ADD_TAB:
                    result = version >= MIN_SHOW_COUNT;
                    break;
                case GUIDE_MORE_PAGE:
                    result = version >= MIN_SHOW_COUNT;
                    break;
                case GUIDE_MEDIA_SETTINGS:
                    result = version >= MIN_SHOW_COUNT;
                    break;
                case GUIDE_ONECLOUD_PLAN:
                    result = version >= MIN_SHOW_COUNT;
                    break;
            }
        }

        return result;
    }

    /**
     * 刷新免费领取页面状态
     */
    private static void refreshOneCloudPlanGuide() {
        // Nothing happens without a device serial, so the cloud-plan guide cannot appear before a
        // device is bound.
        if (!TextUtils.isEmpty(DeviceManager.getInstance().getDeviceSn())) {
            PrizeTypeApi.fetchPrizeType(DeviceManager.getInstance().getDeviceSn(), new PrizeTypeApi.PrizeTypeCallback() {
                @Override
                public void onResult(int retCode, String msg, int prizeType) {
                    // On success the guide is offered only when prizeType is neither 1 nor 2, e.g.
                    // prizeType 0 or 3 shows it and 1 suppresses it.
                    if (retCode == ErrorCode.SUCCEED.getCode()) {
                        if (prizeType != 1 && prizeType != 2) {
                            // needCheckVersion is true here, so showGuideIfNeeded still skips the
                            // popup if the cloud-plan count is already set.
                            BeginnerGuideManager.showGuideIfNeeded(GUIDE_ONECLOUD_PLAN, true);
                        }
                    } else {
                        // A failed lookup still offers the guide, so a server error does not hide
                        // it.
                        BeginnerGuideManager.showGuideIfNeeded(GUIDE_ONECLOUD_PLAN, true);
                    }
                }
            });
        }
    }

    /**
     * 关闭wkjh按钮上的引导弹窗
     */
    public static void dismissGuidePopup(Activity ac) {
        // dismiss popup
        if (ac != null) {
            // The wkjh button's tag holds the PopupWindow only while the cloud-plan guide is on
            // screen; any other tag value is left alone.
            View iv = ButterKnife.findById(ac, R.id.iv_btn_wkjh);
            if (iv != null && iv.getTag() instanceof PopupWindow) {
                PopupWindow popup = ((PopupWindow) iv.getTag());
                // The tag is cleared before dismiss so the popup's dismiss listener sees null and
                // does not call openCoinsPlan again, which would loop back here.
                iv.setTag(null);
                popup.dismiss();
            }
        }
    }

    /**
     * 跳转到费领取页面
     */
    public static void openCoinsPlan(final Activity ac) {
        // Without a device serial the call is a no-op and the user gets no feedback.
        if (!TextUtils.isEmpty(DeviceManager.getInstance().getDeviceSn())) {
            ActivateUserInfoRequest.getUserInfo(DeviceManager.getInstance().getDeviceSn(), new ActivateUserInfoRequest.UserInfoCallback() {
                @Override
                public void onResult(int retCode, String msg, int isVipType) {
                    if (retCode == ErrorCode.SUCCEED.getCode()) {
                        // The URL passes the VIP type returned by the server and the localized
                        // page title as query parameters.
                        String url = ApiEndpoints.WKJLJH_URL + "?type=" + isVipType + "&title=" + ac.getString(R.string.main_frag_setting_my_coins_plan);
                        WebViewActivity.start(ac, url);

                        // Closing the guide and saving the cloud-plan count after opening the page
                        // makes the guide count as done once the user has reached the page.
                        BeginnerGuideManager.dismissGuidePopup(ac);
                        BeginnerGuideManager.saveGuideState(BeginnerGuideManager.GUIDE_ONECLOUD_PLAN);
                    } else {
                        // On any non-success code only a toast is shown; the popup stays and the
                        // guide state is not saved.
                        ToastUtil2.show(R.string.main_frag_setting_my_coins_fail);
                    }
                }
            });
        }
    }

    /**
     * 更新wkjh图标行为
     */
    private static void updateWkjhIcon(final View view) {
        // Without a device serial the icon is left as it is.
        if (!TextUtils.isEmpty(DeviceManager.getInstance().getDeviceSn())) {
            // The result code is not checked, so on a failed request the icon is chosen from
            // whatever prizeType the callback passes.
            PrizeTypeApi.fetchPrizeType(DeviceManager.getInstance().getDeviceSn(), new PrizeTypeApi.PrizeTypeCallback() {
                @Override
                public void onResult(int retCode, String msg, int prizeType) {
                    // When the cloud-plan guide has been completed (or there is no top activity),
                    // a prizeType of zero or less greys the icon; before completion the normal
                    // icon is kept regardless of prize type.
                    if (BeginnerGuideManager.shouldShowGuide(BeginnerGuideManager.GUIDE_ONECLOUD_PLAN)) {
                        // The view is cast to ImageView, so callers must pass the wkjh image
                        // button.
                        if (prizeType <= 0) {
                            ((ImageView)view).setImageResource(R.drawable.icon_title_bar_wkjh_grey);
                        } else {
                            ((ImageView)view).setImageResource(R.drawable.icon_title_bar_wkjh);
                        }
                    } else {
                        ((ImageView) view).setImageResource(R.drawable.icon_title_bar_wkjh);
                    }
                }
            });
        }
    }

    /**
     * 显示引导页
     */
    public static void showGuideIfNeeded(int step, boolean needCheckVersion) {
        // Unknown steps throw in getGuideCount here, before the activity check.
        int version = getGuideCount(step);

        // With no top activity the method returns without showing anything or saving state.
        Activity ac = ActivityHolder.getInstance().getTopActivity();
        if (ac != null) {
            switch (step) {
                case GUIDE_ADD_TAB: {
                    // needCheckVersion false forces the guide even if it has been completed; true
                    // shows it only while the step's count is below 1.
                    if (!needCheckVersion
                        || version < MIN_SHOW_COUNT) {
                        showAddTabGuide(ac);
                    } else {
                        // When the add-tab guide is already done, the chain it would have started
                        // on dismissal runs directly: the cloud-plan lookup, then the
                        // distributed-storage guide.
                        refreshOneCloudPlanGuide();
                        markGuideShown(ac);
                    }
                    break;
                }
                // The more-page, media-settings and cloud-plan steps do nothing once completed;
                // only the add-tab step has a fallback path.
                case GUIDE_MORE_PAGE: {
                    if (!needCheckVersion
                        || version < MIN_SHOW_COUNT) {
                        showMoreGuide(ac);
                    }
                    break;
                }
                case GUIDE_MEDIA_SETTINGS: {
                    if (!needCheckVersion
                        || version < MIN_SHOW_COUNT) {
                        showMediaSettingsGuide(ac);
                    }
                    break;
                }
                case GUIDE_ONECLOUD_PLAN: {
                    if (!needCheckVersion
                        || version < MIN_SHOW_COUNT) {
                        showOneCloudPlanGuide(ac);
                    }
                    break;
                }
            }
        }
    }

    /**
     * 尝试显示 DistributedStorageGuide，显示成功后不再尝试
     */
    public static void markGuideShown(Activity ac) {
        // Retries on every call while the previous attempt returned false, and stops calling
        // tryShow after the first true.
        if (!guideShown) {
            guideShown = DistributedStorageGuide.tryShow(ac);
        }
    }


    //======================================= 以下是实现细节 =======================================

    private static final int MAX_SHOW_COUNT = 1;
    /**
     * Threshold on the 4-bit count: a guide is treated as completed when its count is at least 1.
     */
    private static final int MIN_SHOW_COUNT = 1;

    /**
     * Step ids 0 to 3 also select which 4-bit field of the stored value belongs to the guide.
     */
    public static final int GUIDE_ADD_TAB = 0;

    public static final int GUIDE_MORE_PAGE = 1;

    public static final int GUIDE_MEDIA_SETTINGS = 2;

    public static final int GUIDE_ONECLOUD_PLAN = 3;

    /**
     * Value written into the add-tab field when that guide finishes; the other three steps write a
     * literal 1.
     */
    private static final int INITIAL_GUIDE_STEP = 1;
    /**
     * Alpha passed to the dim helpers while a guide popup is shown.
     */
    private static final float DIM_ALPHA = 0.7f;

    /**
     * 获取引导页显示次数（每个引导在配置值中占 4 位）
     */
    private static int getGuideCount(int step) {
        // The stored value packs one 4-bit count per step, from the lowest bits up: add-tab,
        // more-page, media-settings, cloud-plan.
        int count = 0;
        int version = AppConfig.getInstance().getBeginnerGuideVersion();
        switch (step) {
            case GUIDE_ADD_TAB:
                // Example: a stored value of 0x1011 gives add-tab 1, more-page 1, media-settings
                // 0, cloud-plan 1.
                count = version&0x00000f;
                break;
            case GUIDE_MORE_PAGE:
                count = (version&0x0000f0)>>4;
                break;
            case GUIDE_MEDIA_SETTINGS:
                count = (version&0x000f00)>>8;
                break;
            case GUIDE_ONECLOUD_PLAN:
                count = (version&0x00f000)>>12;
                break;
            default:
                // Any step outside 0 to 3 is treated as a programming error and throws.
                throw new RuntimeException();
        }
        return count;
    }

    /**
     * 显示添加设备引导页面
     */
    private static void showAddTabGuide(final Activity ac) {
        // Work is posted to the content root so that it runs after layout, when the anchor views
        // report their real sizes.
        final View rootView = ButterKnife.findById(ac, android.R.id.content);
        rootView.post(new Runnable() {
            @Override
            public void run() {
                View ivAdd = ButterKnife.findById(ac, R.id.iv_tab_add);
                // The view tag under key R.id.iv_tab_add marks that the add-tab popup has already
                // been shown on this view instance; it is not persisted.
                Object addTabGuideTag = ivAdd == null ? null : ivAdd.getTag(R.id.iv_tab_add);
                // If the add button is missing or not laid out yet, the whole method does nothing
                // and no state is saved.
                if (ivAdd != null && ivAdd.getWidth() > 0 && ivAdd.getHeight() > 0) {
                    if (addTabGuideTag == null) {
                        // 显示添加设备引导
                        Drawable drawable = ContextCompat.getDrawable(ac, R.drawable.beginner_guide_main_page_1);
                        ImageView imageView = new ImageView(ac);
                        imageView.setImageDrawable(drawable);
                        imageView.setClickable(true);
                        // The popup is focusable and outside-touchable with a transparent
                        // background, so back or a touch outside closes it as well as a tap on the
                        // image.
                        final PopupWindow popup = new PopupWindow(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        popup.setOutsideTouchable(true);
                        popup.setFocusable(true);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();
                            }
                        });
                        try {
                            // The x offset centres the image over the button, e.g. image 300 px
                            // and button 60 px gives -120; the y offset lifts the popup by the
                            // image's own height.
                            popup.showAsDropDown(ivAdd, -(drawable.getIntrinsicWidth()-ivAdd.getWidth())/2, -(drawable.getIntrinsicHeight()));
                            // The tag is set only after showAsDropDown succeeds, so a failed show
                            // lets a later call try again.
                            ivAdd.setTag(R.id.iv_tab_add, new Object());

                            // From API 18 the content root is dimmed and restored on dismiss;
                            // below 18 the popup's window is dimmed instead and no restore call is
                            // made here.
                            if(Build.VERSION.SDK_INT >= 18) {
                                RecyclerViewUtil.dimParent((ViewGroup) rootView, DIM_ALPHA);//此方法需要API 18以上才能用，如果需要兼容18以前的平台另行修改
                            } else {
                                RecyclerViewUtil.dimWindow(popup, DIM_ALPHA);
                            }

                            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    // The signal step runs only from the add-tab popup's
                                    // dismissal, so the two popups appear one after the other.
                                    if(Build.VERSION.SDK_INT >= 18) {
                                        RecyclerViewUtil.restoreParent((ViewGroup) rootView);//此方法需要API 18以上才能用，如果需要兼容18以前的平台另行修改
                                    }

                                    // 信号引导
                                    View signalView = ButterKnife.findById(ac, R.id.view_signal_strength);
                                    // If the signal view has no size yet, the chain stops here:
                                    // the add-tab state is not saved and the cloud-plan check does
                                    // not run.
                                    if (signalView != null && signalView.getWidth() > 0 && signalView.getHeight() > 0) {
                                        try {
                                            // The LAN/remote choice is read once and used for both
                                            // the image and the vertical offset below.
                                            boolean hasIP = UrlConstantsDevice.hasDeviceIp();

                                            int imageRes;
                                            if (hasIP) { // 有局域网
                                                imageRes = R.drawable.beginner_guide_main_page_2_lan;
                                            } else {
                                                imageRes = R.drawable.beginner_guide_main_page_2_far;
                                            }
                                            Drawable signalDrawable = ContextCompat.getDrawable(ac, imageRes);
                                            ImageView signalImageView = new ImageView(ac);
                                            signalImageView.setImageDrawable(signalDrawable);
                                            signalImageView.setClickable(true);
                                            final PopupWindow signalPopup = new PopupWindow(signalImageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                                            signalPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                            signalPopup.setOutsideTouchable(true);
                                            signalPopup.setFocusable(true);
                                            signalImageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    signalPopup.dismiss();
                                                }
                                            });
                                            try {
                                                if (hasIP) {
                                                    // Both variants shift left by 21 dp; the LAN image
                                                    // is raised 33 dp and the remote image 35 dp.
                                                    signalPopup.showAsDropDown(signalView, -ScreenUtils2.dpToPx(21f), -ScreenUtils2.dpToPx(33f));
                                                } else {
                                                    signalPopup.showAsDropDown(signalView, -ScreenUtils2.dpToPx(21f), -ScreenUtils2.dpToPx(35f));
                                                }

                                                if(Build.VERSION.SDK_INT >= 18) {
                                                    RecyclerViewUtil.dimParent((ViewGroup) rootView, DIM_ALPHA);//此方法需要API 18以上才能用，如果需要兼容18以前的平台另行修改
                                                } else {
                                                    RecyclerViewUtil.dimWindow(signalPopup, DIM_ALPHA);
                                                }

                                                signalPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                        if(Build.VERSION.SDK_INT >= 18) {
                                                            RecyclerViewUtil.restoreParent((ViewGroup) rootView);//此方法需要API 18以上才能用，如果需要兼容18以前的平台另行修改
                                                        }

                                                        // The add-tab guide is recorded only after the
                                                        // second, signal popup closes, so quitting during
                                                        // the first popup leaves it to be shown again.
                                                        BeginnerGuideManager.saveGuideState(BeginnerGuideManager.GUIDE_ADD_TAB);

                                                        // Order matters: the cloud-plan lookup is started
                                                        // before the distributed-storage guide is tried.
                                                        BeginnerGuideManager.refreshOneCloudPlanGuide();
                                                        BeginnerGuideManager.markGuideShown(ac);
                                                    }
                                                });
                                            } catch (Exception e) {
                                                // Show or listener failures are only logged; the
                                                // chain ends and nothing is saved.
                                                XLLog.logError(e.getMessage());
                                            }

                                        } catch (Exception e) {
                                            XLLog.logError(e.getMessage());
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            XLLog.logError(e.getMessage());
                        }
                    } else {
                        // Reached when the add-tab popup was already shown on this view but not
                        // yet completed, so only the signal step is offered.
                        View signalView = ButterKnife.findById(ac, R.id.view_signal_strength);
                        // The tag under key R.id.view_signal_strength marks that the signal popup
                        // has already been shown on this view instance.
                        Object signalGuideTag = signalView == null ? null : signalView.getTag(R.id.view_signal_strength);
                        // 信号引导
                        if (signalView != null && signalView.getWidth() > 0 && signalView.getHeight() > 0) {
                            if (signalGuideTag == null) {
                                boolean hasIP = UrlConstantsDevice.hasDeviceIp();

                                int imageRes;
                                if (hasIP) { // 有局域网
                                    imageRes = R.drawable.beginner_guide_main_page_2_lan;
                                } else {
                                    imageRes = R.drawable.beginner_guide_main_page_2_far;
                                }
                                Drawable signalDrawable = ContextCompat.getDrawable(ac, imageRes);
                                ImageView signalImageView = new ImageView(ac);
                                signalImageView.setImageDrawable(signalDrawable);
                                signalImageView.setClickable(true);
                                final PopupWindow signalPopup = new PopupWindow(signalImageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                                signalPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                signalPopup.setOutsideTouchable(true);
                                signalPopup.setFocusable(true);
                                signalImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        signalPopup.dismiss();
                                    }
                                });
                                try {
                                    if (hasIP) {
                                        signalPopup.showAsDropDown(signalView, -ScreenUtils2.dpToPx(21f), -ScreenUtils2.dpToPx(33f));
                                    } else {
                                        signalPopup.showAsDropDown(signalView, -ScreenUtils2.dpToPx(21f), -ScreenUtils2.dpToPx(35f));
                                    }
                                    // Unlike the chained path above, this path marks the signal
                                    // view so a repeated call does not stack a second popup.
                                    signalView.setTag(R.id.view_signal_strength, new Object());

                                    if(Build.VERSION.SDK_INT >= 18) {
                                        RecyclerViewUtil.dimParent((ViewGroup) rootView, DIM_ALPHA);//此方法需要API 18以上才能用，如果需要兼容18以前的平台另行修改
                                    } else {
                                        RecyclerViewUtil.dimWindow(signalPopup, DIM_ALPHA);
                                    }

                                    signalPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            if(Build.VERSION.SDK_INT >= 18) {
                                                RecyclerViewUtil.restoreParent((ViewGroup) rootView);//此方法需要API 18以上才能用，如果需要兼容18以前的平台另行修改
                                            }

                                            // Same completion sequence as the chained path: save
                                            // add-tab, start the cloud-plan lookup, then try the
                                            // distributed-storage guide.
                                            BeginnerGuideManager.saveGuideState(BeginnerGuideManager.GUIDE_ADD_TAB);

                                            BeginnerGuideManager.refreshOneCloudPlanGuide();
                                            BeginnerGuideManager.markGuideShown(ac);
                                        }
                                    });
                                } catch (Exception e) {
                                    XLLog.logError(e.getMessage());
                                }
                            } else {
                                // Both popups were already shown on these views, so only the
                                // follow-up steps run, without saving add-tab state.
                                BeginnerGuideManager.refreshOneCloudPlanGuide();
                                BeginnerGuideManager.markGuideShown(ac);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 保存引导页显示状态
     */
    private static void saveGuideState(int step) {
        // Each case rebuilds the whole value from the other three 4-bit counts and sets the step's
        // own field to 1; any bits above the fourth field are dropped.
        switch (step) {
            case GUIDE_ADD_TAB:
                // Example: from 0x1010, saving add-tab writes 0x1000 | 0x0000 | 0x0010 | 1 =
                // 0x1011.
                AppConfig.getInstance().setBeginnerGuideVersion((getGuideCount(GUIDE_ONECLOUD_PLAN)<<12)|(getGuideCount(GUIDE_MEDIA_SETTINGS)<<8)|(getGuideCount(GUIDE_MORE_PAGE)<<4)|INITIAL_GUIDE_STEP);
                break;
            case GUIDE_MORE_PAGE:
                AppConfig.getInstance().setBeginnerGuideVersion((getGuideCount(GUIDE_ONECLOUD_PLAN)<<12)|(getGuideCount(GUIDE_MEDIA_SETTINGS)<<8)|(1<<4)|getGuideCount(GUIDE_ADD_TAB));
                break;
            case GUIDE_MEDIA_SETTINGS:
                AppConfig.getInstance().setBeginnerGuideVersion((getGuideCount(GUIDE_ONECLOUD_PLAN)<<12)|(1<<8)|(getGuideCount(GUIDE_MORE_PAGE)<<4)|getGuideCount(GUIDE_ADD_TAB));
                break;
            case GUIDE_ONECLOUD_PLAN:
                // Example: from 0x0011, saving cloud-plan writes 0x1000 | 0x0000 | 0x0010 | 0x0001
                // = 0x1011.
                AppConfig.getInstance().setBeginnerGuideVersion((1<<12)|(getGuideCount(GUIDE_MEDIA_SETTINGS)<<8)|(getGuideCount(GUIDE_MORE_PAGE)<<4)|getGuideCount(GUIDE_ADD_TAB));
                break;
            default:
                // Unknown steps are ignored here rather than thrown, leaving the stored value
                // unchanged.
                break;
        }
    }

    /**
     * 引导页是否已显示过
     * @return true: 已显示过
     */
    public static boolean hasGuideSteps(int step) {
        // Same test as shouldShowGuide but without the top-activity check, so with no activity
        // this still reports the stored state.
        boolean result = false;
        // An unknown step throws in getGuideCount, so the default branch below is not reached.
        int version = getGuideCount(step);
        switch (step) {
            case GUIDE_ADD_TAB:
                if (version >= MIN_SHOW_COUNT) {
                    result = true;
                }
                break;
            case GUIDE_MORE_PAGE:
                if (version >= MIN_SHOW_COUNT) {
                    result = true;
                }
                break;
            case GUIDE_MEDIA_SETTINGS:
                if (version >= MIN_SHOW_COUNT) {
                    result = true;
                }
                break;
            case GUIDE_ONECLOUD_PLAN:
                if (version >= MIN_SHOW_COUNT) {
                    result = true;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 显示‘更多’引导页
     */
    private static void showMoreGuide(final Activity ac) {
        // Work is posted to the content root so that the lookup below runs after the first layout
        // pass.
        final View rootView = ButterKnife.findById(ac, android.R.id.content);
        rootView.post(new Runnable() {
            @Override
            public void run() {
                final View vtabMe = ButterKnife.findById(ac, R.id.rl_mine_multi_media);
                // When the screen has no media tab view the guide is skipped without saving state.
                if (vtabMe == null) {
                    return;
                }
                // A second post on the tab view itself waits for that view's own layout before its
                // size is checked.
                vtabMe.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the tab view still has no size, nothing is shown and the more-page
                        // state stays unsaved.
                        if (vtabMe != null && vtabMe.getWidth() > 0 && vtabMe.getHeight() > 0) {
                            // 显示Tab引导
                            Drawable drawable = ContextCompat.getDrawable(ac, R.drawable.beginner_guide_more_page_1);
                            ImageView imageView = new ImageView(ac);
                            imageView.setImageDrawable(drawable);
                            imageView.setClickable(true);
                            final PopupWindow popup = new PopupWindow(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            popup.setOutsideTouchable(true);
                            popup.setFocusable(true);
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    popup.dismiss();
                                }
                            });
                            try {
                                // The image is shifted 1 dp left and 25 dp up from the tab's
                                // bottom-left corner.
                                popup.showAsDropDown(vtabMe, -ScreenUtils2.dpToPx(1f), -ScreenUtils2.dpToPx(25f));

                                if(Build.VERSION.SDK_INT >= 18) {
                                    RecyclerViewUtil.dimParent((ViewGroup) rootView, DIM_ALPHA);//此方法需要API 18以上才能用，如果需要兼容18以前的平台另行修改
                                } else {
                                    RecyclerViewUtil.dimWindow(popup, DIM_ALPHA);
                                }

                                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        if(Build.VERSION.SDK_INT >= 18) {
                                            RecyclerViewUtil.restoreParent((ViewGroup) rootView);//此方法需要API 18以上才能用，如果需要兼容18以前的平台另行修改
                                        }

                                        // The more-page guide is recorded however the popup is
                                        // closed: image tap, back or an outside touch.
                                        BeginnerGuideManager.saveGuideState(BeginnerGuideManager.GUIDE_MORE_PAGE);
                                    }
                                });
                            } catch (Exception e) {
                                XLLog.logError(e.getMessage());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 显示媒体/生活/设置 引导页
     */
    private static void showMediaSettingsGuide(final Activity ac) {
        ButterKnife.findById(ac, android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                // Three pages; their count drives the adapter, the dots and which page reveals the
                // button.
                final int[] images = new int[] {
                        R.drawable.beginner_guide_media_settings_1,
                        R.drawable.beginner_guide_media_settings_2,
                        R.drawable.beginner_guide_media_settings_3
                };
                final int imageCount = images.length;

                final RelativeLayout layout = new RelativeLayout(ac);
                layout.setBackgroundColor(0xffffffff);

                final BaseDialog dialog = new BaseDialog(ac, R.style.BaseDialog);
                dialog.setContentView(layout);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                // The dialog window's attributes are copied and widened to the full screen width
                // and parent height.
                WindowManager.LayoutParams adjustParams = new WindowManager.LayoutParams();
                if (dialog.getWindow() != null) {
                    adjustParams.copyFrom(dialog.getWindow().getAttributes());
                }
                adjustParams.width = ScreenUtils2.screenWidth(ac);
                adjustParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setAttributes(adjustParams);

                final LinearLayout dotsLayout = new LinearLayout(ac);
                dotsLayout.setOrientation(LinearLayout.HORIZONTAL);
                int dotSize = ScreenUtils2.dpToPx(5f);
                // One dot per page, each 10 dp wide by 5 dp tall; the first starts selected to
                // match page 0.
                for (int pageIndex = 0;pageIndex < imageCount;pageIndex += 1) {
                    ImageView idot = new ImageView(ac);
                    idot.setScaleType(ImageView.ScaleType.CENTER);
                    idot.setBackgroundColor(0xffffffff);
                    idot.setImageResource(pageIndex == 0 ? R.drawable.dot_page_selected : R.drawable.dot_page_unselected);
                    dotsLayout.addView(idot, dotSize*2, dotSize);
                }

                final Button skipBtn = new Button(ac);
                // The enter button stays hidden until the last page is selected.
                skipBtn.setVisibility(View.GONE);
                skipBtn.setBackgroundResource(R.drawable.blue_rectangle_btn_selector);
                skipBtn.setGravity(Gravity.CENTER);
                skipBtn.setText(R.string.enter_media_smart_life);
                skipBtn.setTextColor(0xffffffff);
                skipBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                skipBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                final ViewPager vp = new ViewPager(ac);
                vp.setBackgroundColor(0xffffffff);
                vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // The dot views are read back by index, so dotsLayout must hold exactly
                        // imageCount dots in page order.
                        for (int pageIndex = 0;pageIndex < imageCount;pageIndex += 1) {
                            ImageView idot = (ImageView) dotsLayout.getChildAt(pageIndex);
                            idot.setImageResource(pageIndex == position ? R.drawable.dot_page_selected : R.drawable.dot_page_unselected);
                        }
                        // With three pages the button becomes visible only at position 2 and hides
                        // again when the user swipes back.
                        skipBtn.setVisibility(position == imageCount-1 ? View.VISIBLE : View.GONE);
                    }
                });
                vp.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return imageCount;
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        return view == object;
                    }

                    @Override
                    public int getItemPosition(Object object) {
                        // POSITION_NONE makes the pager recreate its pages whenever the adapter
                        // reports a data change.
                        return PagerAdapter.POSITION_NONE;
                    }

                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        ImageView image = new ImageView(ac);
                        image.setScaleType(ImageView.ScaleType.CENTER);
                        // The 75 dp bottom padding keeps each image clear of the dots and button
                        // laid over the bottom of the pager.
                        image.setPadding(0, 0, 0, ScreenUtils2.dpToPx(75f));
                        image.setImageResource(images[position]);
                        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        return image;
                    }

                    @Override
                    public void destroyItem(ViewGroup container, int position, Object object) {
                        // Pages are plain ImageViews returned from instantiateItem, so the object
                        // is the view to remove.
                        container.removeView((View) object);
                    }
                });

                RelativeLayout.LayoutParams dlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                dlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // The dots sit centred 35 dp above the bottom; the button sits 85 dp above the
                // bottom with 30 dp side margins.
                dlp.bottomMargin = ScreenUtils2.dpToPx(35f);

                RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils2.dpToPx(42f));
                blp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                blp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                blp.bottomMargin = ScreenUtils2.dpToPx(85f);
                blp.leftMargin = ScreenUtils2.dpToPx(30f);
                blp.rightMargin = ScreenUtils2.dpToPx(30f);

                RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Children are added pager first, so the dots and button are drawn on top of it.
                layout.addView(vp, vlp);
                layout.addView(dotsLayout, dlp);
                layout.addView(skipBtn, blp);

                dialog.show();

                // The listener is attached after show but still runs on any later dismissal
                // (button, back or outside touch), saving the media-settings state each time.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        BeginnerGuideManager.saveGuideState(BeginnerGuideManager.GUIDE_MEDIA_SETTINGS);
                    }
                });
            }
        });
    }

    /**
     * 显示获取网快加计划引导页
     */
    private static void showOneCloudPlanGuide(final Activity ac) {
        // Only MainActivity has the tab ids and wkjh button this guide needs; other activities get
        // nothing.
        if (ac instanceof MainActivity) {
            ButterKnife.findById(ac, android.R.id.content).post(new Runnable() {
                @Override
                public void run() {
                    // The guide is shown only while the value from getCurrentTabId equals
                    // tabIds[0].
                    if (TextUtils.equals(MainActivity.tabIds[0], ((MainActivity) ac).getCurrentTabId())) {
                        // wkjh按钮
                        final View wkjhButton = ButterKnife.findById(ac, R.id.iv_btn_wkjh);
                        // The button must exist and be laid out, and a null tag means no
                        // cloud-plan popup is already attached to it.
                        if (wkjhButton != null && wkjhButton.getWidth() > 0 && wkjhButton.getHeight() > 0) {
                            if (wkjhButton.getTag() == null) {
                                int[] loc = new int[2];
                                wkjhButton.getLocationOnScreen(loc);
                                // 按钮尚未位于状态栏下方时延时显示
                                long delay = 0;
                                // A button whose top is still within the status bar gets a
                                // one-second delay before the popup appears.
                                if (loc[1] <= ScreenUtils2.statusBarHeight(ac)) {
                                    delay = 1000;
                                }
                                wkjhButton.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The tab is checked again after the delay because the
                                        // user may have switched tabs meanwhile.
                                        if (TextUtils.equals(MainActivity.tabIds[0], ((MainActivity) ac).getCurrentTabId())) {
                                            int[] loc = new int[2];
                                            wkjhButton.getLocationOnScreen(loc);
                                            // 显示按钮引导
                                            Drawable drawable = ContextCompat.getDrawable(ac, R.drawable.beginner_guide_main_page_onecloud_plan);
                                            ImageView imageView = new ImageView(ac);
                                            imageView.setImageDrawable(drawable);
                                            // The popup is neither focusable nor
                                            // outside-touchable, so it stays until the image is
                                            // tapped or dismissGuidePopup closes it.
                                            final PopupWindow popup = new PopupWindow(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                                            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                            popup.setOutsideTouchable(false);
                                            popup.setFocusable(false);
                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    popup.dismiss();
                                                }
                                            });
                                            try {
                                                // The x offset places the image to the left of the
                                                // button, e.g. image 200 px, button 48 px with 12 px
                                                // padding on each side gives -128, ending 24 px past
                                                // the button's right edge.
                                                popup.showAsDropDown(wkjhButton, -(drawable.getIntrinsicWidth() - wkjhButton.getWidth() - wkjhButton.getPaddingLeft() - wkjhButton.getPaddingRight()), 0);
                                                // The icon is refreshed once when the popup appears
                                                // and again when it closes.
                                                BeginnerGuideManager.updateWkjhIcon(wkjhButton);
                                                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                        BeginnerGuideManager.updateWkjhIcon(wkjhButton);
                                                        // A non-null tag means the popup closed by its own
                                                        // tap rather than through dismissGuidePopup, so the
                                                        // coins-plan page is opened.
                                                        if (wkjhButton.getTag() != null) {
                                                            BeginnerGuideManager.openCoinsPlan(ac);
                                                        }
                                                        // The tag is cleared right after, so the later
                                                        // callback of openCoinsPlan finds no popup to
                                                        // dismiss.
                                                        wkjhButton.setTag(null);
                                                    }
                                                });
                                                // The popup is stored in the button's tag only after
                                                // a successful show; dismissGuidePopup and the
                                                // dismiss listener above rely on it.
                                                wkjhButton.setTag(popup);
                                            } catch (Exception e) {
                                                // If showing fails the tag stays null, so a later
                                                // call can try again.
                                                XLLog.logError(e.getMessage());
                                            }
                                        }
                                    }
                                }, delay);
                            }
                        }
                    }
                }
            });
        }
    }

}
