/*
 * Shows the list of search engines and lets the user choose the default one. onCreate sets the
 * layout, initView sets the title and back button and finds the list, and initListView attaches a
 * CloudAddSearchEngineAdapter. Tapping a row stores that row's position in AppConfig as the engine
 * index, so the saved value is only as stable as the order of the resource arrays.
 */
package com.welnora.minecloud.ui.cadd.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;

public class CloudAddSearchEngineActivity extends BaseActivity {
    private ListView engineListView;
    private CloudAddSearchEngineAdapter adapter;

    /**
     * Uses a plain intent with no extras, because the current choice is read from AppConfig rather
     * than passed in.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, CloudAddSearchEngineActivity.class);
        context.startActivity(intent);
    }

    private void initView() {
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.setting_default_search_engine);

        View backView = findViewById(R.id.btn_back);
        // The activity is the click listener here and does not override onClick itself, so the
        // back tap is handled by the onClick it inherits.
        backView.setOnClickListener(this);

        engineListView = (ListView) findViewById(R.id.lv_default_search_engine);
    }

    private void initListView() {
        // The null check keeps a repeated call from replacing an adapter that is already attached.
        if (adapter == null)
            adapter = new CloudAddSearchEngineAdapter(this);
        if (engineListView != null) {
            engineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The stored index is the raw row position, which the adapter compares with
                    // getSearchEngineIndex; notifyDataSetChanged rebinds the visible rows so the
                    // old check mark clears and the new one appears.
                    AppConfig.getInstance().setSearchEngineIndex(position);
                    adapter.notifyDataSetChanged();
                }
            });

            engineListView.setAdapter(adapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView looks up views, and initView must run before
        // initListView, which needs engineListView.
        setContentView(R.layout.activity_cloud_add_search_engine);
        initView();
        initListView();
    }
}
