package com.welnora.minecloud.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.welnora.minecloud.base.AppBaseDialog;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.manager.DrawerStatusManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.device.protocol.sysmgr.DevGetUploadDirRequest;
import com.welnora.minecloud.manager.CloudTaskManager;
import com.welnora.minecloud.manager.event.MessageCountEvent;
import com.welnora.minecloud.manager.event.PluginsEvent;
import com.welnora.minecloud.net.account.GetPluginsRequest;
import com.welnora.minecloud.ui.activity.CloudAddActivity;
import com.welnora.minecloud.ui.activity.FileAlbumListActivity;
import com.welnora.minecloud.ui.activity.FileSelectActivity;
import com.welnora.minecloud.ui.activity.WebViewActivity;
import com.welnora.minecloud.util.DensityUtil;
import com.welnora.minecloud.util.FileSizeUtil;
import com.welnora.minecloud.util.ImageCache;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.ToastUtil2;

import de.greenrobot.event.EventBus;

public class UploadFileDialog extends AppBaseDialog implements View.OnClickListener {
    private Activity activity;
    private String uploadDir;

    private TextView uploadToOneCloudText;
    private LinearLayout dotsContainer;
    private Space spacer;

    private TextView pluginsTitle;
    private ViewPager pluginsPager;
    private PluginPagerAdapter pluginsAdapter;

    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateDots();
        }
    };

    /**
     * A directory passed to showUploadDialog overrides the per-type default for every button. With
     * no device and no directory the result is empty, which canUpload rejects.
     */
    private String getDefaultUploadDir(int type) {
        String defaultDir;
        if (TextUtils.isEmpty(uploadDir)) {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
            if (device == null) {
                defaultDir = "";
            } else {
                defaultDir = device.getDefaultDir(type);
            }
        } else {
            defaultDir = uploadDir;
        }
        return defaultDir;
    }

    /**
     * The constructor builds the views before activity and uploadDir are set, so neither may be
     * used during construction.
     */
    public static void showUploadDialog(Activity activity, String uploadDir) {
        UploadFileDialog dialog = new UploadFileDialog(activity);
        dialog.activity = activity;
        dialog.uploadDir = uploadDir;
        long freeSpace = DeviceManager.getInstance().getAvailableSpace(false);
        dialog.uploadToOneCloudText.setText("玩客云可用空间" + FileSizeUtil.formatSize(freeSpace, 1));
        dialog.setCanceledOnTouchOutside(true);
        android.view.Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.uploadDialogWindowAnim);
        dialog.show();
        // The directory and partition requests are sent only when a current device exists.
        if (DeviceManager.getInstance().getCurrentDevice() != null) {
            DevGetUploadDirRequest.send();
            DevGetPartitionsRequest.send(null);
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is shown as a toast. An empty type-0
     * directory blocks every upload, even the buttons that then upload to type 1 or 2.
     */
    private boolean canUpload() {
        boolean ret = false;
        if (!NetworkUtil.isNetworkAvailable(AppApplication.getInstance())) {
            ToastUtil2.show(R.string.tips_no_net);
        } else if (!UrlConstantsDevice.isDeviceConnected()) {
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
            if (device != null && device.isOnline()) {
                ToastUtil2.show(R.string.tips_device_not_connected);
            } else {
                ToastUtil2.show(R.string.tips_device_offline);
            }
        } else if (DrawerStatusManager.getInstance().isDiskScanning()) {
            ToastUtil2.show(R.string.tips_device_disk_scaning);
        } else if (hasNoDisk()) {
            ToastUtil2.show(R.string.tips_device_no_disk);
        } else if (TextUtils.isEmpty(getDefaultUploadDir(0))) {
            ToastUtil2.show(R.string.tips_device_no_main_partition);
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * No current device counts as having no disk.
     */
    private boolean hasNoDisk() {
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        return device == null || device.isNoDisk();
    }

    public UploadFileDialog(Context context) {
        this(context, R.style.dialog_file_classify);
    }

    public UploadFileDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_cloud_file_upload);
        uploadToOneCloudText = (TextView) findViewById(R.id.tv_upload_to_onecloud);
        findViewById(R.id.btn_upload_all).setOnClickListener(this);
        findViewById(R.id.btn_upload_photo).setOnClickListener(this);
        findViewById(R.id.btn_upload_video).setOnClickListener(this);
        findViewById(R.id.btn_download_net).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.rl_dialog_content).setOnClickListener(this);

        dotsContainer = (LinearLayout) findViewById(R.id.dots_container);

        spacer = (Space) findViewById(R.id.space);

        pluginsTitle = (TextView) findViewById(R.id.plugins_title);
        pluginsPager = (ViewPager) findViewById(R.id.plugins_container);
        pluginsPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                final int dotCount = dotsContainer.getChildCount();
                // The dots can be missing or stale, for example with a single page, so indices
                // past the existing dots are ignored.
                if (dotsContainer.getChildCount() > position) {
                    for (int i = 0; i < dotCount; i++) {
                        ImageView dot = (ImageView) dotsContainer.getChildAt(i);
                        dot.setImageResource(i == position ? R.drawable.dot_page_selected : R.drawable.dot_page_unselected);
                    }
                }
            }
        });

        GetPluginsRequest.PluginsData pluginsData = CloudTaskManager.getInstance().getPluginsData();
        pluginsAdapter = new PluginPagerAdapter(pluginsData);
        // The observer is attached before the adapter is set, so every notifyDataSetChanged
        // redraws the dots.
        pluginsAdapter.registerDataSetObserver(dataObserver);
        pluginsPager.setAdapter(pluginsAdapter);

        // refreshPluginsLayout must run before updateDots. It makes the dots visible whenever
        // plugins exist, and updateDots then hides them again when there is only one page.
        refreshPluginsLayout();
        updateDots();
    }

    private void refreshPluginsLayout() {
        boolean hasPlugin = CloudTaskManager.getInstance().hasPlugins();
        if (hasPlugin) {
            pluginsTitle.setVisibility(View.VISIBLE);
            pluginsPager.setVisibility(View.VISIBLE);
            dotsContainer.setVisibility(View.VISIBLE);
        } else {
            pluginsTitle.setVisibility(View.GONE);
            pluginsPager.setVisibility(View.GONE);
            dotsContainer.setVisibility(View.GONE);
        }
        // The weight only applies when the spacer sits in a LinearLayout. Any other parent keeps
        // its params unchanged. The spacer gets 0.6 with plugins and 1 without.
        if (spacer.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spacer.getLayoutParams();
            params.weight = hasPlugin ? 0.6f : 1f;
            spacer.setLayoutParams(params);
        }
    }

    /**
     * Rebuilds every dot from scratch, so the dot count always matches the page count. Each dot is
     * 10dp wide and 5dp high, and the current page is marked selected.
     */
    private void updateDots() {
        if (pluginsAdapter == null || pluginsPager == null || dotsContainer == null) {
            return;
        }
        final int pageCount = pluginsAdapter.getCount();
        if (pageCount > 1) {
            dotsContainer.setVisibility(View.VISIBLE);
            dotsContainer.removeAllViews();
            int dotSize = DensityUtil.dp2px(5f);
            for (int i = 0; i < pageCount; i++) {
                ImageView dot = new ImageView(dotsContainer.getContext());
                dot.setScaleType(ImageView.ScaleType.CENTER);
                dot.setBackgroundColor(0xFFFFFFFF);
                dot.setImageResource(i == pluginsPager.getCurrentItem() ? R.drawable.dot_page_selected : R.drawable.dot_page_unselected);
                dotsContainer.addView(dot, dotSize * 2, dotSize);
            }
        } else {
            dotsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (pluginsAdapter != null) {
            pluginsAdapter.unregisterDataSetObserver(dataObserver);
        }
        EventBus.getDefault().unregister(this);
        CloudTaskManager.getInstance().requestPlugins();
    }

    @Override
    public void show() {
        super.show();
        EventBus.getDefault().register(this);
        CloudTaskManager.getInstance().requestPlugins();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
            case R.id.rl_dialog_content:
                dismiss();
                break;
            case R.id.btn_upload_photo:
                // A failed check leaves the dialog open. The dialog closes only after the next
                // screen has been started.
                if (!canUpload()) {
                    return;
                }
                FileAlbumListActivity.start(activity, 21, getDefaultUploadDir(1));
                dismiss();
                break;
            case R.id.btn_upload_video:
                if (!canUpload()) {
                    return;
                }
                FileSelectActivity.start2(activity, 22, "all", getDefaultUploadDir(2));
                dismiss();
                break;
            case R.id.btn_download_net:
                if (!canUpload()) {
                    return;
                }
                CloudAddActivity.start(activity);
                dismiss();
                break;
            case R.id.btn_upload_all:
                if (!canUpload()) {
                    return;
                }
                FileSelectActivity.start2(activity, 25, null, getDefaultUploadDir(0));
                dismiss();
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(PluginsEvent event) {
        GetPluginsRequest.PluginsData pluginsData = CloudTaskManager.getInstance().getPluginsData();
        pluginsAdapter.setPluginsData(pluginsData);
        pluginsAdapter.notifyDataSetChanged();

        // Same order as in the constructor. The adapter observer has already redrawn the dots on
        // notifyDataSetChanged, and this call redraws them after the visibility reset.
        refreshPluginsLayout();
        updateDots();
    }

    /**
     * A change in message count reloads plugin data, so the badges come from the PluginsEvent that
     * follows.
     */
    public void onEventMainThread(MessageCountEvent event) {
        CloudTaskManager.getInstance().requestPlugins();
    }

    private final class PluginPagerAdapter extends PagerAdapter implements View.OnClickListener {
        private static final int ITEMS_PER_PAGE = 3;

        private GetPluginsRequest.PluginsData pluginsData;

        private View createPluginView(LayoutInflater inflater, ViewGroup parent, int pluginIndex) {
            // An index outside the plugin list stands for the "add plugin" entry
            final boolean isAddMorePlugin = pluginsData == null || pluginsData.getApp_list() == null || pluginIndex < 0 || pluginIndex >= pluginsData.getApp_list().size();
            final Context context = parent.getContext();
            View view = inflater.inflate(R.layout.item_plugin, parent, false);
            TextView pluginBudgeView = (TextView)view.findViewById(R.id.tv_msg_number);
            final TextView pluginNameView = (TextView)view.findViewById(R.id.tv_plugin_name);
            pluginNameView.setOnClickListener(this);

            if (isAddMorePlugin) {
                final int unreadMessageCount = CloudTaskManager.getInstance().getUnreadMessageCount();
                if (unreadMessageCount == 0) {
                    pluginBudgeView.setVisibility(View.GONE);
                } else {
                    pluginBudgeView.setVisibility(View.VISIBLE);
                    pluginBudgeView.setText(unreadMessageCount > 99 ? "99+" : String.valueOf(unreadMessageCount));
                }
                pluginNameView.setText(R.string.add_plugin);
                // With no data the tag is null, and the click handler then opens nothing.
                pluginNameView.setTag(pluginsData == null ? null : pluginsData.getApp_detail_list_url());
                pluginNameView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_add_plugin, 0, 0);
            } else {
                GetPluginsRequest.PluginInfo pluginInfo = pluginsData.getApp_list().get(pluginIndex);
                if (pluginInfo.getMsg_num() == 0) {
                    pluginBudgeView.setVisibility(View.GONE);
                } else {
                    pluginBudgeView.setVisibility(View.VISIBLE);
                    pluginBudgeView.setText(pluginInfo.getMsg_num() > 99 ? "99+" : String.valueOf(pluginInfo.getMsg_num()));
                }
                pluginNameView.setText(pluginInfo.getName());
                pluginNameView.setTag(pluginInfo.getDetail_url());
                final String logoUrl = pluginInfo.getLogo();
                if (TextUtils.isEmpty(logoUrl)) {
                    pluginNameView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_plugin_default, 0, 0);
                } else {
                    // The default icon's height sets the logo size, so downloaded logos match the
                    // placeholder.
                    Drawable defaultDrawable = ContextCompat.getDrawable(context, R.drawable.icon_plugin_default);
                    final int iconSize = defaultDrawable.getIntrinsicHeight();
                    Bitmap logoImg = ImageCache.getInstance().get(logoUrl);
                    if (logoImg == null) {
                        pluginNameView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_plugin_default, 0, 0);
                        // The default icon shows until the download finishes. Glide keeps nothing
                        // on disk, so ImageCache is the only cache. It stores the unscaled bitmap
                        // and each view scales its own copy.
                        Glide.with(context)
                                .load(logoUrl)
                                .asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        pluginNameView.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(resource, iconSize, iconSize, false)), null, null);
                                        ImageCache.getInstance().put(logoUrl, resource);
                                    }});
                    } else {
                        pluginNameView.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(logoImg, iconSize, iconSize, false)), null, null);
                    }
                }
            }

            return view;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_plugin_name:
                    TextView pluginNameView = (TextView) v;
                    final String url = pluginNameView.getTag() == null ? null : pluginNameView.getTag().toString();
                    if (!TextUtils.isEmpty(url)) {
                        // The "add plugin" entry is recognised by its label, not by the URL.
                        // Opening it clears the unread count and reloads the pages so its badge
                        // disappears.
                        if (TextUtils.equals(pluginNameView.getContext().getString(R.string.add_plugin), pluginNameView.getText())) {
                            CloudTaskManager.getInstance().clearUnreadMessageCount();
                            notifyDataSetChanged();
                        }
                        WebViewActivity.start(pluginNameView.getContext(), url, null);
                    }
                    break;
                // Taps on a page outside any plugin name close the dialog.
                default:
                    dismiss();
                    break;
            }
        }

        private PluginPagerAdapter(GetPluginsRequest.PluginsData pluginsData) {
            this.pluginsData = pluginsData;
        }

        private void setPluginsData(GetPluginsRequest.PluginsData pluginsData) {
            this.pluginsData = pluginsData;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Remove the page
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // One extra slot is kept after the plugins for the "add plugin" entry, so 5 plugins
            // fill 6 slots on 2 pages and 6 plugins need 3 pages. Null data or a null list still
            // gives one page holding only that entry.
            return pluginsData == null || pluginsData.getApp_list() == null ? 1 : (int)Math.ceil((pluginsData.getApp_list().size() + 1) / (float)ITEMS_PER_PAGE);
        }

        @Override
        public int getItemPosition(Object object) {
            // Causes adapter to reload all pages when
            // notifyDataSetChanged is called
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflate the layout resource that'll be returned
            LayoutInflater layoutInflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup rootView = (ViewGroup) layoutInflater.inflate(R.layout.item_plugins, container, false);
            rootView.setOnClickListener(this);

            int pluginsCount = (pluginsData == null || pluginsData.getApp_list() == null ? 0 : pluginsData.getApp_list().size());
            // Page p covers slot indices 3p to 3p+2. The slot equal to the plugin count gets the
            // "add plugin" entry and ends the page. With 4 plugins, page 1 shows plugin 3 and then
            // the entry.
            for (int i = position * ITEMS_PER_PAGE, end = (position + 1) * ITEMS_PER_PAGE; i < end; i++) {
                if (pluginsCount == i) {
                    // POSITION_NONE is negative, so createPluginView treats it as out of range and
                    // builds the "add plugin" entry.
                    rootView.addView(createPluginView(layoutInflater, rootView, PluginPagerAdapter.POSITION_NONE));
                    break;
                } else {
                    rootView.addView(createPluginView(layoutInflater, rootView, i));
                }
            }
            container.addView(rootView, 0);
            return rootView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // See if object from instantiateItem is related to the given view
            return view == object;
        }
    }
}
