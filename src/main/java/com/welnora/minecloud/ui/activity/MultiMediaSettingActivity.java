/*
 * Shows the connected device's media-sharing settings: DLNA and Samba state, HDMI connection
 * state, and a link to a bundled guide page. start opens the screen only when DeviceManager has a
 * current device, and shows a toast otherwise. Every onResume re-runs the three status queries, so
 * the values refresh after returning from the DLNA or Samba settings screens; each reply updates
 * its own menu's right subtitle. Taps on DLNA or Samba open their settings screens only when the
 * phone has a network.
 */
package com.welnora.minecloud.ui.activity;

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
import com.welnora.minecloud.device.protocol.sysmgr.DevHeartBeatRequest;
import com.welnora.minecloud.device.protocol.sysmgr.MediaDLNASwitchRequest;
import com.welnora.minecloud.device.protocol.sysmgr.MediaSambaSwitchRequest;
import com.welnora.minecloud.ui.dialog.DialogHelper;
import com.welnora.minecloud.ui.view.CustomMenuView;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
import com.cyvolio.yueyangvod.vodplayer.VodUtil;

public class MultiMediaSettingActivity extends BaseActivity {

    private final String TAG = MultiMediaSettingActivity.class.getSimpleName();
    /**
     * Local asset page opened in WebViewActivity when the guide text is tapped.
     */
    private static final String DLNA_GUIDE_URL = "file:///android_asset/web/guide_media_settings.html";

    private View backButton;
    private TextView titleText, guideText;
    private CustomMenuView dlnaMenu, sambaMenu, hdmiMenu;

    private void initViews() {
        backButton = ButterKnife.findById(this, R.id.btn_back);
        backButton.setOnClickListener(this);

        titleText = (TextView) ButterKnife.findById(this, R.id.tv_title);
        titleText.setText(R.string.main_frag_setting_media);

        dlnaMenu = (CustomMenuView) ButterKnife.findById(this, R.id.multi_media_dlna);
        dlnaMenu.setOnClickListener(this);

        sambaMenu = (CustomMenuView) ButterKnife.findById(this, R.id.multi_media_samba);
        sambaMenu.setOnClickListener(this);

        // The HDMI row gets no click listener; it only displays state.
        hdmiMenu = (CustomMenuView) ButterKnife.findById(this, R.id.multi_media_hdmi);

        guideText = (TextView) ButterKnife.findById(this, R.id.multi_media_guide);
        guideText.setOnClickListener(this);
    }

    public static void start(Context context){
        if (DeviceManager.getInstance().getCurrentDevice() == null) {
            ToastUtil2.show(R.string.no_device_found);
        } else {
            Intent intent = new Intent(context, MultiMediaSettingActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * The three requests are independent, so their replies can arrive in any order. A failed DLNA
     * or Samba reply leaves that subtitle unchanged.
     */
    private void queryStatus() {
        MediaDLNASwitchRequest.query(new MediaDLNASwitchRequest.QueryCallback() {
            @Override
            public void onQuery(int rtn, String msg, MediaDLNASwitchRequest.DlnaResponse rsp) {
                XLLog.i(TAG, "Dlna onQuery rtn : " + rtn + " , msg : " + msg);
                if (rtn == 0 && rsp != null) {
                    XLLog.i(TAG, "Dlna onQuery status : " + rsp.status);

                    // Only the exact string "enable" shows as enabled; any other value, including
                    // null, shows as disabled.
                    dlnaMenu.setRightSubtitle(getString("enable".equals(rsp.status) ? R.string.text_enabled : R.string.text_disabled));

                }
            }
        });

        MediaSambaSwitchRequest.query(new MediaSambaSwitchRequest.QueryCallback() {
            @Override
            public void onQuery(int rtn, String msg, MediaSambaSwitchRequest.SambaResponse rsp) {
                XLLog.i(TAG, "Samba onQuery rtn : " + rtn + " , msg : " + msg);
                if (rtn == 0 && rsp != null) {
                    XLLog.i(TAG, "Samba onQuery status : " + rsp.status);
                    sambaMenu.setRightSubtitle(getString("enable".equals(rsp.status) ? R.string.text_enabled : R.string.text_disabled));
                }
            }
        });

	    DevHeartBeatRequest.request(new DevHeartBeatRequest.HeartBeatListener() {
		    @Override
		    public void onHeartBeat(int rtn, int status) {
			    // Unlike the other two, the HDMI subtitle is set even on a failed reply, from the
			    // state VodUtil last stored; a good reply stores the new status first, so the
			    // subtitle reflects it.
			    if (rtn == 0 && status >= 0) {
				    VodUtil.getInstance().setHDMIStatus(AppApplication.getInstance(), status);
			    }

			    hdmiMenu.setRightSubtitle(getString(VodUtil.getInstance().isHDMIStatusConnected(activity) ?
					    R.string.text_connected : R.string.text_disconnected));
		    }
	    });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;

            case R.id.multi_media_dlna:
                // DLNA and Samba settings both need the phone's network, so each tap checks it
                // first and shows a toast instead when it is missing.
                if(!NetworkUtil.isNetworkAvailable((Context) activity)){
                    ToastUtil2.show(getString(R.string.check_phone_net_disconnection));
                } else {
                    DLNASettingActivity.start(activity);
                }
                break;

            case R.id.multi_media_samba:
                if(!NetworkUtil.isNetworkAvailable((Context) activity)){
                    ToastUtil2.show(getString(R.string.check_phone_net_disconnection));
                } else {
                    SambaSettingActivity.launch(activity);
                }
                break;

            case R.id.multi_media_guide:
                WebViewActivity.start(activity, DLNA_GUIDE_URL, getString(R.string.multi_media_activity_item_guide_title));
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_media_setting);
        initViews();

        // Runs once per creation, while queryStatus runs on every resume, including the first one
        // after onCreate.
        DialogHelper.show(2, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-querying here rather than in onCreate keeps all three subtitles current after
        // returning from a child settings screen.
        queryStatus();
    }

}
