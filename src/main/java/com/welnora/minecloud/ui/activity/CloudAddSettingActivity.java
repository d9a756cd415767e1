/*
 * Shows the stored alias word on a cloud-add settings screen and lets the user change it through a
 * dialog. onCreate binds the views, then fills the label from an AppConfig preference. A click on
 * the alias row opens the dialog, which is created on first use and reused after that, and
 * confirming it updates the label.
 */
package com.welnora.minecloud.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.ui.dialog.CloudAssistWordDialog;
import com.welnora.minecloud.util.StringUtil;

public class CloudAddSettingActivity extends BaseActivity{

    private TextView aliasText;
    private CloudAssistWordDialog aliasWordDialog;

    private void initViews(){
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.cadd_alias_word).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_title)).setText(R.string.setting_remote_download_setting);
        aliasText = (TextView)findViewById(R.id.text_alias);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, CloudAddSettingActivity.class);
        context.startActivity(intent);
    }

    private void loadAliasWord(){
        // If the preference is missing or empty, the label keeps the text from the layout.
        String aliasText = AppConfig.getInstance().getString("prefs_alias_word", "");
        if (!StringUtil.isEmpty(aliasText)) {
            this.aliasText.setText(aliasText);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.cadd_alias_word:
                // The dialog and its listener are created once, and later clicks reuse them.
                if(aliasWordDialog == null){
                    aliasWordDialog = new CloudAssistWordDialog(this);
                    aliasWordDialog.setListener(new CloudAssistWordDialog.WordDialogListener() {
                        @Override
                        public void onConfirm() {
                            String aliasText = aliasWordDialog.getInputText();
                            // An empty input puts the hint text in the label rather than leaving
                            // it blank. Only the label is updated here.
                            if (StringUtil.isEmpty(aliasText)) {
                                aliasText = getString(R.string.cadd_alias_hint);
                            }
                            CloudAddSettingActivity.this.aliasText.setText(aliasText);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
                aliasWordDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_add_setting);
        initViews();
        loadAliasWord();
    }
}
