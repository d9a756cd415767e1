/*
 * Shows the media settings hub, with DLNA, Samba and HDMI status rows that are fetched from the
 * device each time the screen resumes. Each status query callback writes a row subtitle, and for
 * DLNA and Samba it also stores the on/off state as a Boolean tag on the row. onClick reads that
 * tag and passes it to the matching setting screen, so the next screen starts from the last known
 * state. The guide row opens a bundled HTML page chosen by the phone's language.
 */
package com.welnora.minecloud.ui.devmgr.mediaset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.protocol.sysmgr.HeartbeatRequest;
import com.welnora.minecloud.device.protocol.sysmgr.MediaDLNASwitchRequest;
import com.welnora.minecloud.device.protocol.sysmgr.MediaSambaSwitchRequest;
import com.welnora.minecloud.ui.devmgr.dlnaset.DLNASettingActivity;
import com.welnora.minecloud.ui.devmgr.samba.SambaSettingActivity;
import com.welnora.minecloud.ui.main.web.WebViewActivity;
import com.welnora.minecloud.ui2.customview.CustomMenuView;
import com.welnora.minecloud.ui2.dialog.BeginnerGuideManager;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;

import java.util.Locale;

public class MultiMediaSettingActivity extends BaseActivity {
    private final String TAG = MultiMediaSettingActivity.class.getSimpleName();

    private View backButton;
    private TextView titleView;

    /**
     * Service rows; the DLNA and Samba rows also carry the last queried on/off state as a Boolean
     * tag for onClick.
     */
    private CustomMenuView dlnaMenu;
    private CustomMenuView sambaMenu;
    /**
     * HDMI row only shows status; initView sets no click listener on it.
     */
    private CustomMenuView hdmiMenu;
    private TextView guideView;

    public static void start(Context context) {
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (device == null) {
            ToastUtil2.show(R.string.no_device_found);
            return;
        }

        Intent intent = new Intent(context, MultiMediaSettingActivity.class);
        context.startActivity(intent);
    }

    private void initView() {
        backButton = ButterKnife.findById(this, R.id.btn_back);
        backButton.setOnClickListener(this);
        titleView = (TextView) ButterKnife.findById(this, R.id.tv_title);
        titleView.setText(R.string.main_frag_setting_media);
        dlnaMenu = (CustomMenuView) ButterKnife.findById(this, R.id.multi_media_dlna);
        dlnaMenu.setOnClickListener(this);
        sambaMenu = (CustomMenuView) ButterKnife.findById(this, R.id.multi_media_samba);
        sambaMenu.setOnClickListener(this);
        hdmiMenu = (CustomMenuView) ButterKnife.findById(this, R.id.multi_media_hdmi);
        guideView = (TextView) ButterKnife.findById(this, R.id.multi_media_guide);
        guideView.setOnClickListener(this);
    }

    /**
     * Starts three independent device queries, and their callbacks update the rows in whatever
     * order the answers arrive.
     */
    private void queryStatuses() {
        MediaDLNASwitchRequest.queryDlnaStatus(new MediaDLNASwitchRequest.DlnaStatusCallback() {
            @Override
            public void onResult(int rtn, String msg, MediaDLNASwitchRequest.DlnaResponse dlna) {
                XLLog.i(TAG, "Dlna onQuery rtn : " + rtn + " , msg : " + msg);
                if (rtn == 0 && dlna != null) {
                    XLLog.i(TAG, "Dlna onQuery status : " + dlna.status);
                    // Any status other than exactly enable, null included, is treated as disabled.
                    Boolean flag = "enable".equals(dlna.status);
                    dlnaMenu.setRightSubtitle(getString(flag ? R.string.text_enabled : R.string.text_disabled));
                    // On a failed query the tag stays as it was, possibly unset, which onClick
                    // handles with its fallback.
                    dlnaMenu.setTag(flag);
                }
            }
        });

        MediaSambaSwitchRequest.queryStatus(new MediaSambaSwitchRequest.SambaStatusCallback() {
            @Override
            public void onResult(int rtn, String msg, MediaSambaSwitchRequest.SambaResponse samba) {
                XLLog.i(TAG, "Samba onQuery rtn : " + rtn + " , msg : " + msg);
                if (rtn == 0 && samba != null) {
                    XLLog.i(TAG, "Samba onQuery status : " + samba.status);
                    Boolean flag = "enable".equals(samba.status);
                    sambaMenu.setRightSubtitle(getString(flag ? R.string.text_enabled : R.string.text_disabled));
                    sambaMenu.setTag(flag);
                }
            }
        });

        HeartbeatRequest.heartbeat(new HeartbeatRequest.HeartbeatCallback() {
            @Override
            public void onResult(int rtn, int status) {
                if (rtn == 0) {
                    // A negative status is not stored, so the previously stored value remains.
                    if (status >= 0) {
                        VodUtil.getInstance().setHDMIStatus(AppApplication.getInstance(), status);
                    }
                }
                // This also runs when rtn is nonzero, so the row shows the last stored HDMI
                // status.
                hdmiMenu.setRightSubtitle(getString(VodUtil.getInstance().isHDMIStatusConnected(AppApplication.getInstance())
                        ? R.string.text_connected : R.string.text_disconnected));
            }
        });
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.multi_media_dlna:
                // The phone's network is checked before either settings screen opens; without it
                // only a toast appears.
                if (!WirelessUtils.isActiveNetworkConnected(activity)) {
                    ToastUtil2.show(getString(R.string.check_phone_net_disconnection));
                    return;
                }
                try {
                    // If the tag was never set, the null Boolean fails to unbox into start's
                    // boolean parameter, and the caught exception opens the screen as off.
                    // Example: tapping before the status query returns opens DLNA settings with
                    // the switch off.
                    DLNASettingActivity.start(activity, (Boolean) v.getTag());
                } catch (Exception e) {
                    e.printStackTrace();
                    DLNASettingActivity.start(activity, false);
                }
                break;
            case R.id.multi_media_samba:
                if (!WirelessUtils.isActiveNetworkConnected(activity)) {
                    ToastUtil2.show(getString(R.string.check_phone_net_disconnection));
                    return;
                }
                try {
                    // Same fallback to off as the DLNA row when the tag is missing or not a
                    // Boolean.
                    SambaSettingActivity.start(activity, (Boolean) v.getTag());
                } catch (Exception e) {
                    e.printStackTrace();
                    SambaSettingActivity.start(activity, false);
                }
                break;
            case R.id.multi_media_guide:
                // Only the language code zh of Locale.SIMPLIFIED_CHINESE is compared, so any
                // Chinese locale, regional variants included, gets the Chinese guide page.
                WebViewActivity.start(activity, Locale.SIMPLIFIED_CHINESE.getLanguage().equals(Locale.getDefault().getLanguage())
                        ? "file:///android_asset/web/zh_guide_media_settings.html"
                        : "file:///android_asset/web/guide_media_settings.html",
                        getString(R.string.multi_media_activity_item_guide_title));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_media_setting);
        initView();
        // This call runs once per creation, not on each resume.
        BeginnerGuideManager.showGuideIfNeeded(2, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Querying on every resume refreshes the rows after returning from the DLNA or Samba
        // screens, where the state may have changed.
        queryStatuses();
    }
}
