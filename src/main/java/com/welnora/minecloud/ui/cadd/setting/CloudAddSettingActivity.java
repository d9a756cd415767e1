/*
 * Screen for the remote-download settings. Each onResume reads the alias and search-engine index
 * from AppConfig, shows a loading state and asks CloudAddSettingPresenter to load settings from
 * the server. The presenter then calls back onSpeedLimitLoaded or onSettingsLoadFailed. The speed
 * limit lives in the presenter while the screen is open: the switch and the seek bar only change
 * that in-memory value, and it is sent to the server when back is pressed.
 */
package com.welnora.minecloud.ui.cadd.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.ui.cadd.engine.CloudAddSearchEngineActivity;
import com.welnora.minecloud.ui2.customview.SlideSwitch;
import com.welnora.minecloud.ui2.dialog.CloudAssistWordDialog;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.ToastUtil2;

import java.util.Arrays;
import java.util.List;

public class CloudAddSettingActivity extends BaseActivity implements CloudAddSettingView {

    @Override
    public void onSpeedLimitLoaded(int speedLimit) {
        dismissLoading();
        speedLimitSwitch.setChecked(speedLimit > 0);
        speedLimitView.setVisibility(speedLimitSwitch.isChecked() ? View.VISIBLE : View.GONE);
        updateSpeedLimitUi();
    }

    @Override
    public CloudAddSettingPresenter createPresenter() {
        return new CloudAddSettingPresenter();
    }

    @Override
    public void onSettingsLoadFailed() {
        // finish() does not go through onBackPressed, so a failed load closes the screen without
        // saving any speed limit.
        dismissLoading();
        ToastUtil2.showToast(R.string.cloud_add_get_init_setting_fail);
        finish();
    }

    public static void start(Context context) {
        Intent i = new Intent(context, CloudAddSettingActivity.class);
        context.startActivity(i);
    }

    private CloudAssistWordDialog wordDialog;

    private TextView aliasText;

    private SlideSwitch speedLimitSwitch;
    private View speedLimitView;
    private TextView speedText;
    private SeekBar speedSeekBar;

    private RelativeLayout searchEngineLayout;
    private TextView searchEngineNameText;
    private List<String> searchEngineNames;
    private int searchEngineIndex;

    /**
     * Upper end of the speed scale in KB/s, since the labels show values under 1024 as KB/s.
     * 102400 shows as 100MB/s.
     */
    private final int maxSpeed = 100 * 1024;

    /**
     * Quadratic mapping, so the low end of the bar gets finer steps. For example, progress 51200
     * gives (0.5)² × 102400 = 25600, shown as 25MB/s. Zero becomes 1 because onBackPressed treats
     * a limit of 0 or less as "no limit".
     */
    private double progressToSpeed(float progress) {
        double speed = Math.pow(progress / maxSpeed, 2) * maxSpeed;
        if (speed == 0) {
            speed = 1;
        }
        return speed;
    }

    /**
     * Inverse of progressToSpeed. For example, 5120 gives sqrt(0.05) × 102400 ≈ 22897. The int
     * cast truncates, so a round trip can land slightly below the starting value.
     */
    private int speedToProgress(float speed) {
        int progress = (int) (Math.sqrt(speed / maxSpeed) * maxSpeed);
        return progress;
    }


    /**
     * Sets the label's left margin so it sits over the thumb: percent × (bar width − thumb offset
     * − half the label width), plus the bar's left edge, 10dp and half the offset, minus half the
     * label width. It needs measured widths, so it must run after layout. The cast requires the
     * label's parent to be a LinearLayout.
     */
    private void updateSpeedTextPosition() {
        int progress = speedSeekBar.getProgress();

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) speedText.getLayoutParams();
        int speedTextWidth = speedText.getWidth();
        int speedSeekWidth = speedSeekBar.getWidth();

        float percent = progress / (float) speedSeekBar.getMax();
        float seekThumbSize = ScreenUtils2.dpToPx(10);
        int offset = speedSeekBar.getThumbOffset();
        int left = (int) (percent * (speedSeekWidth - offset - speedTextWidth / 2) + speedSeekBar.getLeft() + seekThumbSize
                + offset / 2 - speedTextWidth / 2);

        lp.leftMargin = left;

        speedText.setLayoutParams(lp);
    }

    private void initViews() {
        // The back button and the alias row are routed to onClick below.
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.cadd_alias_word).setOnClickListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.setting_remote_download_setting);

        aliasText = (TextView) findViewById(R.id.text_alias);

        speedLimitSwitch = (SlideSwitch) findViewById(R.id.speed_limit_switch);
        speedLimitView = findViewById(R.id.view_speed_limit);

        speedText = (TextView) findViewById(R.id.speed_text);
        speedSeekBar = (SeekBar) findViewById(R.id.speed_limit_seek_bar);
        speedSeekBar.setOnSeekBarChangeListener(seekChangeListener);
        speedLimitSwitch.setOnCheckedChangeListener(switchChangeListener);

        searchEngineLayout = (RelativeLayout) findViewById(R.id.cadd_default_search_engine);
        searchEngineNameText = (TextView) findViewById(R.id.text_search_engine_name);

        searchEngineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CloudAddSearchEngineActivity.start(CloudAddSettingActivity.this);
            }
        });
    }

    /**
     * Runs on every onResume, so returning from the search-engine screen shows the newly chosen
     * name, and the speed limit is fetched from the server again.
     */
    private void refreshSettings() {
        String alias = AppConfig.getInstance().getString2("prefs_alias_word", "");
        // An empty stored alias leaves whatever text the layout already shows.
        if (!StringUtils.isEmpty(alias)) {
            aliasText.setText(alias);
        }

        // Both presenter callbacks dismiss this loading state.
        showDefaultLoading();
        ((CloudAddSettingPresenter) getPresenter()).loadSettings();

        searchEngineNames = Arrays.asList(getResources().getStringArray(R.array.setting_default_search_engine_name_array));
        if (searchEngineNameText != null) {
            searchEngineIndex = AppConfig.getInstance().getSearchEngineIndex();
            // An index outside the name array leaves the current text unchanged.
            if (searchEngineIndex >= 0 && searchEngineIndex < searchEngineNames.size()) {
                searchEngineNameText.setText(searchEngineNames.get(searchEngineIndex));
            }
        }
    }

    private SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            // Only user drags are handled. The setProgress call in updateSpeedLimitUi does not
            // come back through here to overwrite the presenter value.
            if (fromTouch) {
                double speedLimit = progressToSpeed(progress);
                String speedText;
                // Integer truncation applies: 1500 shows as "1MB/s", and 25600 as "25MB/s".
                if (speedLimit < 1024) {
                    speedText = (int) speedLimit + "KB/s";
                } else {
                    speedText = (int) (speedLimit / 1024) + "MB/s";
                }
                CloudAddSettingActivity.this.speedText.setText(speedText);
                ((CloudAddSettingPresenter) getPresenter()).setSpeedLimit((int) speedLimit);
                updateSpeedTextPosition();
            }
        }
    };

    /**
     * 修改下载限速
     */
    private SlideSwitch.OnCheckedChangeListener switchChangeListener = new SlideSwitch.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(SlideSwitch switchButton, boolean isChecked) {
            // Turning the switch off keeps the presenter value, but onBackPressed then saves -1
            // regardless of it.
            speedLimitView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            updateSpeedLimitUi();
        }
    };

    private CloudAssistWordDialog.ResultListener resultListener = new CloudAssistWordDialog.ResultListener() {
        @Override
        public void onConfirm() {
            String alias = wordDialog.getInputText();
            //检查别名
            if (StringUtils.isEmpty(alias)) {
                alias = getString(R.string.cadd_alias_hint);
            }

            aliasText.setText(alias);
        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * With the switch on, this shows the presenter's limit. A limit of 0 or less becomes a default
     * of 5 × 1024 = 5120 ("5MB/s"). That default is written back to the presenter so a later back
     * press saves it.
     */
    private void updateSpeedLimitUi() {
        if (speedLimitSwitch.isChecked()) {
            int speed = ((CloudAddSettingPresenter) getPresenter()).getSpeedLimit();
            if (speed <= 0) {
                speed = 5 * 1024;
            }
            if (speed < 1024) {
                speedText.setText(speed + "KB/s");
            } else {
                speedText.setText(speed / 1024 + "MB/s");
            }
            speedSeekBar.setProgress(speedToProgress(speed <= 0 ? 5 * 1024 : speed));
            ((CloudAddSettingPresenter) getPresenter()).setSpeedLimit(speed);
            // The label is hidden until the posted runnable runs after layout, when its width is
            // known and it can be placed over the thumb.
            speedText.setVisibility(View.INVISIBLE);
            speedText.post(new Runnable() {
                @Override
                public void run() {
                    speedText.setVisibility(View.VISIBLE);
                    updateSpeedTextPosition();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Off, or on with a non-positive limit, is saved as -1. Otherwise the presenter's current
        // value is saved. This covers both the system back key and btn_back, which calls this
        // method.
        if (!speedLimitSwitch.isChecked()) {
            ((CloudAddSettingPresenter) getPresenter()).saveSpeedLimit(-1);
        } else if (((CloudAddSettingPresenter) getPresenter()).getSpeedLimit() <= 0) {
            ((CloudAddSettingPresenter) getPresenter()).saveSpeedLimit(-1);
        } else {
            ((CloudAddSettingPresenter) getPresenter()).saveSpeedLimit(((CloudAddSettingPresenter) getPresenter()).getSpeedLimit());
        }

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_add_setting);
        initViews();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.cadd_alias_word:
                // The dialog is created once and reused, so the listener is attached only a single
                // time.
                if (wordDialog == null) {
                    wordDialog = new CloudAssistWordDialog(this);
                    wordDialog.setListener(resultListener);
                }
                wordDialog.show();
                break;
        }
    }


}
