/*
 * Shows a dialog of upload entry points (all files, photos, videos and, when the config allows,
 * cloud download) together with a paged strip of the user's plugins. showUploadDialog builds the
 * dialog, fills in the free-space text, shows it and asks the current device to sync its upload
 * directory and partitions. Each upload button must pass canUpload before it starts a selection
 * activity with a target directory and closes the dialog. The inner adapter puts three plugin
 * cells on each page and adds one "add plugin" cell after the last plugin. show registers for
 * EventBus plugin events and dismiss unregisters, and a DataSetObserver rebuilds the page dots
 * whenever the adapter changes.
 */
package com.welnora.minecloud.ui2.dialog;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.Space;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.device.protocol.sysmgr.DevGetUploadDirRequest;
import com.welnora.minecloud.manager.UserPluginManager;
import com.welnora.minecloud.manager.event.EmptyHint;
import com.welnora.minecloud.manager.event.WishBottleEvent;
import com.welnora.minecloud.net.account.GetPluginsRequest;
import com.welnora.minecloud.ui.cadd.main.CloudAddActivity;
import com.welnora.minecloud.ui.main.web.WebViewActivity;
import com.welnora.minecloud.ui.upload.selectalbum.FileAlbumListActivity;
import com.welnora.minecloud.ui.upload.selectfile.FileSelectActivity;
import com.welnora.minecloud.util.BitmapCache;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

public class UploadFileDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Set only by showUploadDialog; a dialog built through the constructor alone keeps this null,
     * and onClick passes it to every start call.
     */
    private Activity     activity;
    private PluginPagerAdapter pluginAdapter;
    private ViewPager    pluginsPager;
    private TextView     uploadToOneCloudText;
    private TextView     pluginsTitle;
    private LinearLayout dotsContainer;
    private Space        space;
    /**
     * When non-empty, this directory is used for every button in place of the per-partition
     * default directory.
     */
    private String       uploadDir;

    /**
     * Registered on the adapter in the constructor and unregistered in dismiss, so each
     * notifyDataSetChanged rebuilds the dots to match the new page count.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateDots();
        }
    };

    public UploadFileDialog(Context context) {
        this(context, R.style.dialog_file_classify);
    }

    public UploadFileDialog(final Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_cloud_file_upload);
        uploadToOneCloudText = (TextView) findViewById(R.id.tv_upload_to_onecloud);
        findViewById(R.id.btn_upload_all).setOnClickListener(this);
        findViewById(R.id.btn_upload_photo).setOnClickListener(this);
        findViewById(R.id.btn_upload_video).setOnClickListener(this);
        View downloadBtn = findViewById(R.id.btn_download_net);
        // With cloud addition off, both the button and its spacer are removed from the layout;
        // onClick checks the flag again before acting.
        if (AppConfig.getInstance().getConfigOrDefault().showCloudAddition) {
            downloadBtn.setOnClickListener(this);
        } else {
            findViewById(R.id.content_space).setVisibility(View.GONE);
            downloadBtn.setVisibility(View.GONE);
        }
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.rl_dialog_content).setOnClickListener(this);
        dotsContainer   = (LinearLayout) findViewById(R.id.dots_container);
        space           = (Space) findViewById(R.id.space);
        pluginsTitle    = (TextView) findViewById(R.id.plugins_title);
        pluginsPager    = (ViewPager) findViewById(R.id.plugins_container);
        pluginsPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener () {
            @Override
            public void onPageSelected(int selectedPageIndex) {
                int count = dotsContainer.getChildCount();
                // Skips repainting when the dots were not rebuilt for the current page count, for
                // example two dots while page 2 is selected.
                if (dotsContainer.getChildCount() > selectedPageIndex) {
                    for (int i = 0; i < count; i++) {
                        ((ImageView) dotsContainer.getChildAt(i)).setImageResource(i == selectedPageIndex ?
                                R.drawable.dot_page_selected : R.drawable.dot_page_unselected);
                    }
                }
            }
        });
        GetPluginsRequest.PluginsData pluginsData = UserPluginManager.getInstance().getInstalledPlugins();
        pluginAdapter = new PluginPagerAdapter(pluginsData);
        // The observer only reacts to later changes, so the initial visibility and dots are set by
        // the two calls that follow setAdapter.
        pluginAdapter.registerDataSetObserver(dataSetObserver);
        pluginsPager.setAdapter(pluginAdapter);
        updatePluginsVisibility();
        updateDots();
    }

    public static void showUploadDialog(Activity activity, String uploadDir) {
        UploadFileDialog dialog = new UploadFileDialog(activity);
        dialog.activity = activity;
        dialog.uploadDir = uploadDir;
        long availableSpace = PartitionManager.getInstance().getAvailableSpace(false);

        // Free space is shown with two digits of precision.
        dialog.uploadToOneCloudText.setText(String.format(activity.getString(R.string.useable_space_show), StorageInfo.formatSizeWithPrecision(availableSpace, 2)));
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.uploadDialogWindowAnim);
        }
        dialog.show();
        ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
        if (currentDevice != null) {
            // Both syncs run only when a current device exists; their results are not read here.
            DevGetUploadDirRequest.syncUploadDir();
            DevGetPartitionsRequest.getPartitions(null);
        }
    }

    /**
     * Resolves the target directory. A non-empty uploadDir always wins. Otherwise a negative
     * partition id gives "" (the all-files button passes -1), and any other id asks the current
     * device for its default directory, or gives "" when there is no device. Example: uploadDir
     * null and partitionId 1 returns currentDevice.getDefaultDir(1).
     */
    private String getUploadDir(int partitionId) {
        String dir;
        if (TextUtils.isEmpty(uploadDir)) {
            if (partitionId < 0) {
                dir = "";
            } else {
                ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
                dir = currentDevice == null ? "" : currentDevice.getDefaultDir(partitionId);
            }
        } else {
            dir = uploadDir;
        }
        return dir;
    }

    /**
     * Checks run in a fixed order, and only the first failure shows its toast before returning
     * false: network, then device link, then disk, then main partition directory.
     */
    private boolean canUpload() {
        if (!WirelessUtils.isActiveNetworkConnected(AppApplication.getInstance())) {
            ToastUtil2.show(R.string.tips_no_net);
            return false;
        }
        // With no device link, the toast tells apart a device that is online but not reachable
        // from one that is offline or missing.
        if (!UrlConstantsDevice.isAnyConnected()) {
            ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
            if (currentDevice != null && currentDevice.isOnline()) {
                ToastUtil2.show(R.string.tips_device_not_connected);
            } else {
                ToastUtil2.show(R.string.tips_device_offline);
            }
            return false;
        }
        if (isDiskMissing()) {
            ToastUtil2.show(R.string.tips_device_no_disk);
            return false;
        }
        // Partition 0 must resolve to a non-empty directory. When uploadDir is set, this check
        // always passes.
        if (TextUtils.isEmpty(getUploadDir(0))) {
            ToastUtil2.show(R.string.tips_device_no_main_partition);
            return false;
        }
        return true;
    }

    /**
     * 没有设备或设备无磁盘
     */
    private boolean isDiskMissing() {
        ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
        return currentDevice == null || currentDevice.isNoDisk();
    }

    private void updatePluginsVisibility() {
        boolean hasPlugin = UserPluginManager.getInstance().hasPlugins();
        if (hasPlugin) {
            pluginsTitle.setVisibility(View.VISIBLE);
            pluginsPager.setVisibility(View.VISIBLE);
            dotsContainer.setVisibility(View.VISIBLE);
        } else {
            pluginsTitle.setVisibility(View.GONE);
            pluginsPager.setVisibility(View.GONE);
            dotsContainer.setVisibility(View.GONE);
        }
        // The spacer weight shrinks to 0.6 when plugins are shown, leaving room for the pager. It
        // is only changed when the spacer sits in a LinearLayout.
        if (space.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) space.getLayoutParams();
            params.weight = hasPlugin ? 0.6f : 1.0f;
            space.setLayoutParams(params);
        }
    }

    /**
     * Rebuilds every dot from scratch. Because updatePluginsVisibility may have just made the
     * container visible, this must run after it so a single page still hides the dots.
     */
    private void updateDots() {
        if (pluginAdapter == null || pluginsPager == null || dotsContainer == null) {
            return;
        }
        int count = pluginAdapter.getCount();
        if (count > 1) {
            dotsContainer.setVisibility(View.VISIBLE);
            dotsContainer.removeAllViews();
            // Each dot is twice as wide as it is high; at a density of 2, 5 dp gives a 20 by 10 px
            // dot.
            int size = ScreenUtils2.dpToPx(5.0F);
            for (int i = 0; i < count; i++) {
                ImageView imageView = new ImageView(dotsContainer.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setBackgroundColor(Color.WHITE);
                imageView.setImageResource(i == pluginsPager.getCurrentItem() ?
                        R.drawable.dot_page_selected : R.drawable.dot_page_unselected);
                dotsContainer.addView(imageView, size * 2, size);
            }
        } else {
            dotsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean shouldSkipStack() {
        return true;
    }

    @Override
    public void dismiss() {
        // The observer and EventBus registrations are released here, pairing with the constructor
        // and show, and plugins are fetched again after the dialog closes.
        super.dismiss();
        if (pluginAdapter != null) {
            pluginAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        EventBus.getDefault().unregister(this);
        UserPluginManager.getInstance().fetchPlugins();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
            // Tapping the dialog background closes it, just as the cancel button does.
            case R.id.rl_dialog_content:
                dismiss();
                break;
            case R.id.btn_upload_all:
                if (canUpload()) {
                    // Uses partition -1, so without an explicit uploadDir the file selector gets
                    // "".
                    FileSelectActivity.start(activity, 25, null, getUploadDir(-1));
                    dismiss();
                }
                break;
            case R.id.btn_upload_photo:
                if (canUpload()) {
                    FileAlbumListActivity.start(activity, 21, getUploadDir(1));
                    dismiss();
                }
                break;
            case R.id.btn_upload_video:
                if (canUpload()) {
                    // Videos go through the file selector with the "all" argument and the
                    // partition-2 directory.
                    FileSelectActivity.start(activity, 22, "all", getUploadDir(2));
                    dismiss();
                }
                break;
            case R.id.btn_download_net:
                if (canUpload() && AppConfig.getInstance().getConfigOrDefault().showCloudAddition) {
                    CloudAddActivity.start(activity);
                    dismiss();
                }
                break;
        }
    }

    /**
     * Reloads the installed plugins into the adapter. notifyDataSetChanged rebuilds the pages and
     * fires the observer, and updateDots runs again after the visibility reset so the dot
     * container's final state follows the page count.
     */
    public void onEventMainThread(EmptyHint empty) {
        GetPluginsRequest.PluginsData pluginsData = UserPluginManager.getInstance().getInstalledPlugins();
        pluginAdapter.setPluginsData(pluginsData);
        pluginAdapter.notifyDataSetChanged();
        updatePluginsVisibility();
        updateDots();
    }

    /**
     * This event only starts a plugin fetch; the pager is refreshed later through
     * onEventMainThread(EmptyHint).
     */
    public void onEventMainThread(WishBottleEvent wishBottleEvent) {
        UserPluginManager.getInstance().fetchPlugins();
    }

    @Override
    public void show() {
        super.show();
        // Events are received only while the dialog is shown; dismiss unregisters.
        EventBus.getDefault().register(this);
        UserPluginManager.getInstance().fetchPlugins();
    }

    /**
     * Lays out plugin cells three per page, with one "add plugin" cell placed right after the last
     * plugin. Plugin name taps open a web page, and any other registered click closes the dialog.
     */
    private final class PluginPagerAdapter extends PagerAdapter implements View.OnClickListener {

        private static final int itemsPerPage = 3;
        private GetPluginsRequest.PluginsData pluginsData;

        private PluginPagerAdapter(GetPluginsRequest.PluginsData pluginsData) {
            this.pluginsData = pluginsData;
        }

        private View createPluginView(LayoutInflater inflater, ViewGroup parent, int index) {
            // Any index outside the plugin list, including the -2 used by instantiateItem,
            // produces the "add plugin" cell.
            final boolean miniCloud =
                    pluginsData == null || pluginsData.getApp_list() == null || index < 0 || index >= pluginsData.getApp_list().size();
            final Context context = parent.getContext();
            View pluginView = inflater.inflate(R.layout.item_plugin, parent, false);
            TextView messageNumber = (TextView) pluginView.findViewById(R.id.tv_msg_number);
            final TextView pluginName = (TextView) pluginView.findViewById(R.id.tv_plugin_name);
            pluginName.setOnClickListener(this);
            if (miniCloud) {
                // The add cell's badge shows the pending plugin count, capped at "99+" and hidden
                // at zero.
                int newPluginsCount = UserPluginManager.getInstance().countPendingPlugins();
                if (newPluginsCount == 0) {
                    messageNumber.setVisibility(View.GONE);
                } else {
                    messageNumber.setVisibility(View.VISIBLE);
                    messageNumber.setText(newPluginsCount > 99 ? "99+" : String.valueOf(newPluginsCount));
                }
                pluginName.setText(R.string.add_plugin);
                // The tag holds the URL that onClick opens. With no plugin data the tag is null,
                // so a tap opens nothing.
                pluginName.setTag(pluginsData == null ? null : pluginsData.getApp_detail_list_url());
                pluginName.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_add_plugin, 0, 0);
            } else {
                final GetPluginsRequest.PluginInfo pluginInfo = pluginsData.getApp_list().get(index);
                if (pluginInfo.getMsg_num() == 0) {
                    messageNumber.setVisibility(View.GONE);
                } else {
                    messageNumber.setVisibility(View.VISIBLE);
                    messageNumber.setText(pluginInfo.getMsg_num() > 99 ? "99+" : String.valueOf(pluginInfo.getMsg_num()));
                }
                pluginName.setText(pluginInfo.getName());
                pluginName.setTag(pluginInfo.getDetail_url());
                final String logo = pluginInfo.getLogo();
                if (TextUtils.isEmpty(logo)) {
                    pluginName.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_plugin_default, 0, 0);
                } else {
                    // Logos are scaled to a square whose side is the default icon's intrinsic
                    // height, so they match the placeholder size.
                    int defaultHeight =
                            ContextCompat.getDrawable(context, R.drawable.icon_plugin_default).getIntrinsicHeight();
                    final int targetHeight = defaultHeight;
                    Bitmap bitmap = BitmapCache.getInstance().getBitmap(logo);
                    // On a cache miss the default icon is shown first. Glide then loads the logo
                    // without disk caching and swaps in the scaled bitmap when it is ready.
                    if (bitmap == null) {
                        pluginName.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_plugin_default, 0, 0);
                        Glide.with(context).load(logo).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                Bitmap resized = Bitmap.createScaledBitmap(resource, targetHeight, targetHeight, false);
                                pluginName.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(context.getResources(), resized), null, null);
                                // The unscaled bitmap is cached under the logo URL, so later cache
                                // hits scale it again to the target size.
                                BitmapCache.getInstance().putBitmap(logo, resource);
                            }
                        });
                    } else {
                        Bitmap resized = Bitmap.createScaledBitmap(bitmap, targetHeight, targetHeight, false);
                        pluginName.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(context.getResources(), resized), null, null);
                    }
                }
            }
            return pluginView;
        }

        private void setPluginsData(GetPluginsRequest.PluginsData pluginsData) {
            this.pluginsData = pluginsData;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // One slot is added for the add cell before rounding up. For example, 0 plugins give
            // ceil(1/3)=1 page, 3 give ceil(4/3)=2, and 5 give ceil(6/3)=2. Null data gives one
            // page holding only the add cell.
            return pluginsData == null || pluginsData.getApp_list() == null ? 1 :
                    (int) Math.ceil((pluginsData.getApp_list().size() + 1) / ((float) itemsPerPage));
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is treated as changed, so notifyDataSetChanged recreates all pages with
            // fresh cells and badges.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.item_plugins, container, false);
            layout.setOnClickListener(this);
            int listSize = pluginsData == null || pluginsData.getApp_list() == null ? 0 : pluginsData.getApp_list().size();
            // Example with 5 plugins: page 0 covers indices 0 to 2, all plugins. On page 1,
            // indices 3 and 4 are plugins, and index 5 equals listSize, so the add cell is placed
            // and the loop stops. With 3 plugins, page 1 starts at listSize and holds only the add
            // cell.
            int theFirstIndex = position * itemsPerPage;
            int theLastIndex = (position + 1) * itemsPerPage;
            if (listSize == theFirstIndex) {
                // 页面为空，或下一页为空，默认添加一个空表示添加图标的位置
                View pluginView = createPluginView(inflater, layout, -2);
                layout.addView(pluginView);
            } else {
                for (int index = theFirstIndex; index < theLastIndex; index++) {
                    if (index == listSize) {
                        // 当前页补上空表示添加图标的位置
                        View pluginView = createPluginView(inflater, layout, -2);
                        layout.addView(pluginView);
                        break;
                    }
                    View pluginView = createPluginView(inflater, layout, index);
                    layout.addView(pluginView);
                }
            }
            // Insert position does not matter here, because the ViewPager finds pages through
            // isViewFromObject and lays them out itself.
            container.addView(layout, 0);
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is its own layout view, so a plain identity check is enough.
            return view == object;
        }

        @Override
        public void onClick(View v) {
            // Only plugin name taps are handled. The page layout also has this listener, so taps
            // on empty page space fall to default and close the dialog.
            switch (v.getId()) {
                case R.id.tv_plugin_name:// 点击了插件
                    final TextView pluginName = (TextView) v;
                    String url = pluginName.getTag() == null ? null : pluginName.getTag().toString();
                    if (!TextUtils.isEmpty(url)) {
                        // The add cell is recognized by its text matching the add_plugin string.
                        // Its tap saves the plugins to config and refreshes the pages before the
                        // web page opens.
                        if (TextUtils.equals(pluginName.getContext().getString(R.string.add_plugin), pluginName.getText())) {// 点击了最后一个添加按钮
                            UserPluginManager.getInstance().savePluginsToConfig();
                            notifyDataSetChanged();
                        }
                        WebViewActivity.start(pluginName.getContext(), url, null, true);
                    }

                    //统计一下
                    if (pluginName != null && !TextUtils.isEmpty(pluginName.getText().toString())) {
                        Map<String, String> params = new HashMap<>();
                        params.put("plugin_name", pluginName.getText().toString());
                        StatManager.postAsync(ReportEvent.CLICK_ADD_PLUGIN.path, params, null, null);
                    }
                    break;
                default:
                    dismiss();
                    break;
            }
        }
    }
}
