/*
 * Lists the phone's image albums (MediaStore image buckets) in a two-column grid and lets the user
 * choose which ones are auto-backed up for the current device. onCreate builds the views and calls
 * loadBuckets. loadBuckets groups the MediaStore rows by bucket id on an IO thread and, back on
 * the main thread, either builds AlbumAdapter or shows the empty view. The adapter owns the
 * selected-id list, seeded from AppConfig, and every row click or select-all toggle reports that
 * list through updateSelection. updateSelection stores the list as the ok button's tag and
 * switches the right-hand title label. Ok reads the tag, saves the ids for the device serial,
 * calls sendConfig and finishes. The load subscription is cancelled before a reload and in
 * onDestroy.
 */
package com.welnora.minecloud.ui.upload.autobackup;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;
import com.welnora.minecloud.R;
import com.welnora.minecloud.auto_backup.BackupServiceNotification;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.util.ToastUtil2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseAlbumsActivity extends BaseActivity {

    private static final String TAG = "ChooseAlbumsActivity";
    private static final String ALL_FILTER = "all";

    private View backButton;
    private TextView titleView;
    private TextView selectAllView;
    private RecyclerView recyclerView;
    private View okButton;
    private View emptyView;

    /**
     * The pending MediaStore load; kept so cancelLoading can unsubscribe it before a reload or
     * when the activity is destroyed.
     */
    private Subscription loadSubscription;
    /**
     * Stays null until a non-empty load with a device serial finishes; select-all clicks are
     * ignored while it is null.
     */
    private AlbumAdapter adapter;

    public static void start(Context context) {
        if (DeviceManager.getInstance().getCurrentDevice() == null) {
            ToastUtil2.show(R.string.no_device_found);
            return;
        }

        context.startActivity(new Intent(context, ChooseAlbumsActivity.class));
    }

    /**
     * The ok button's tag is how the selection reaches onClick, and it holds the adapter's own
     * list, which the adapter keeps changing. When every album is selected, the label offers "no
     * select"; otherwise it offers "all select". The select-all click compares this label text to
     * choose its action, so the label doubles as the toggle state.
     */
    private void updateSelection(List<String> ids, boolean selectAll) {
        okButton.setTag(ids);
        selectAllView.setText(selectAll
                ? R.string.choose_albums_no_select
                : R.string.choose_albums_all_select);
    }

    /**
     * Either the empty view alone is shown, or the list, ok button and select-all label are shown
     * together.
     */
    private void showEmptyView(boolean visible) {
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            selectAllView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            selectAllView.setVisibility(View.VISIBLE);
        }
    }

    private void loadBuckets(final Context context) {
        // A load still running is unsubscribed first, so only the newest result reaches the UI.
        cancelLoading();

        setLoading(true);
        // The emitted true only triggers the work; map ignores its value.
        loadSubscription = Observable.just(true)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Func1<Boolean, List<ImageBucket>>() {
                    @Override
                    public List<ImageBucket> call(Boolean doLoad) {
                        List<ImageBucket> buckets = new ArrayList<>();
                        Map<String, ImageBucket> bucketMap = new HashMap<>();
                        String[] projection = new String[]{
                                MediaStore.Images.Media.BUCKET_ID,
                                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                                MediaStore.Images.Media.DATA
                        };
                        // Rows are ordered by DATE_TAKEN descending, so the first row seen for a
                        // bucket is its newest image and becomes its first preview. For example,
                        // rows A1, B1, A2, A3, A4, A5 give bucket A with size 5 and previews A1 to
                        // A4, and bucket B with size 1. The buckets list keeps first-seen order,
                        // which is the order of each album's newest image.
                        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " desc");
                        // A null cursor yields an empty list, which shows the empty view.
                        if (cursor != null) {
                            // Group images by bucket, counting them and keeping a few preview paths
                            while (cursor.moveToNext()) {
                                String bucketId = cursor.getString(cursor.getColumnIndex(projection[0]));
                                String bucketName = cursor.getString(cursor.getColumnIndex(projection[1]));
                                String path = cursor.getString(cursor.getColumnIndex(projection[2]));
                                ImageBucket bucket = bucketMap.get(bucketId);
                                if (bucket == null) {
                                    bucket = new ImageBucket(bucketId, bucketName, 1, path);
                                    bucketMap.put(bucketId, bucket);
                                    buckets.add(bucket);
                                } else {
                                    bucket.setSize(bucket.getSize() + 1);
                                    bucket.addTagImagePath(path);
                                }
                            }

                            cursor.close();
                        }

                        return buckets;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<ImageBucket>>() {
                    @Override
                    public void call(List<ImageBucket> imageBuckets) {
                        // The loading dialog is dismissed before branching, so it closes on every
                        // successful result.
                        setLoading(false);

                        if (imageBuckets != null && !imageBuckets.isEmpty()) {
                            showEmptyView(false);

                            String deviceSn = DeviceManager.getInstance().getDeviceSn();
                            // With no serial, a toast is shown and no adapter is set. The empty
                            // view is already hidden, so the grid stays blank and select-all does
                            // nothing.
                            if (TextUtils.isEmpty(deviceSn)) {
                                ToastUtil2.show(R.string.no_device_found);
                            } else {
                                adapter = new AlbumAdapter(ChooseAlbumsActivity.this, imageBuckets, deviceSn);
                                recyclerView.setAdapter(adapter);
                            }
                        } else {
                            showEmptyView(true);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed query is shown the same way as having no albums.
                        setLoading(false);
                        showEmptyView(true);
                    }
                });
    }

    private void setLoading(boolean isLoading) {
        if (isLoading) {
            // Ok is disabled while loading and enabled again when the load ends, whether it
            // succeeds or fails.
            okButton.setEnabled(false);
            activity.showLoading(null, true);
        } else {
            okButton.setEnabled(true);
            activity.dismissLoading();
        }
    }

    private void initView() {
        backButton = ButterKnife.findById(this, R.id.btn_back);
        backButton.setOnClickListener(this);

        titleView = (TextView) ButterKnife.findById(this, R.id.tv_title);
        titleView.setText(R.string.choose_albums_activity_title);

        selectAllView = (TextView) ButterKnife.findById(this, R.id.tv_right_title);
        selectAllView.setText(R.string.choose_albums_all_select);
        selectAllView.setOnClickListener(this);

        recyclerView = (RecyclerView) ButterKnife.findById(this, R.id.choose_albums_recycler_view);
        // Two albums per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        okButton = ButterKnife.findById(this, R.id.choose_albums_ok_text_view);
        okButton.setOnClickListener(this);

        emptyView = ButterKnife.findById(this, R.id.choose_albums_empty_view);
    }

    private void cancelLoading() {
        // Unsubscribes only a load that is still active, and clears the field only in that case.
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
            loadSubscription = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:

                onBackPressed();
                break;

            case R.id.choose_albums_ok_text_view:
                List<String> selectedIds;
                // The tag is set only by updateSelection. Before an adapter exists the tag is
                // unset, which is treated as an empty selection and blocks saving.
                if (view.getTag() instanceof List) {
                    selectedIds = (List<String>) view.getTag();
                } else {
                    selectedIds = new ArrayList<>();
                }

                // An empty selection is refused with a toast and nothing is saved, so a successful
                // save in this path always stores at least one album id.
                if (selectedIds == null || selectedIds.isEmpty()) {
                    ToastUtil2.show(R.string.choose_albums_select_empty);
                    return;
                }

                if (TextUtils.isEmpty(DeviceManager.getInstance().getDeviceSn())) {
                    ToastUtil2.show(R.string.choose_albums_failed);
                } else {
                    // The ids are stored under the device serial, then the configuration is pushed
                    // and the screen closes.
                    AppConfig.getInstance().putAutoBackupAlbumIds(DeviceManager.getInstance().getDeviceSn(), selectedIds);
                    BackupServiceNotification.getInstance().sendConfig();

                    ToastUtil2.show(R.string.choose_albums_success);
                    finish();
                }

                break;

            case R.id.tv_right_title:
                if (adapter != null) {
                    String select = selectAllView.getText().toString();
                    // The current label decides the action; text matching neither string does
                    // nothing.
                    if (TextUtils.equals(select, getString(R.string.choose_albums_all_select))) {
                        adapter.selectAll(true);
                    } else if (TextUtils.equals(select, getString(R.string.choose_albums_no_select))) {
                        adapter.selectAll(false);
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_albums);

        initView();
        loadBuckets(this);
    }

    @Override
    protected void onDestroy() {
        cancelLoading();
        super.onDestroy();
    }

    private static final class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder>
            implements View.OnClickListener {
        private final ChooseAlbumsActivity activity;
        private final List<ImageBucket> buckets;
        private final LayoutInflater inflater;
        /**
         * Seeded from the ids AppConfig stores for the device, with the ids of all loaded buckets
         * passed to that lookup. The adapter then changes this list in place, and the ok button's
         * tag refers to it.
         */
        private final List<String> selectedIds;

        private AlbumAdapter(ChooseAlbumsActivity activity, List<ImageBucket> buckets, String deviceSn) {
            this.activity = activity;
            this.buckets = buckets;
            this.selectedIds = AppConfig.getInstance().getAutoBackupAlbumIds(deviceSn, collectBucketIds(buckets));
            this.inflater = LayoutInflater.from(activity);
            // Sets the initial label: "no select" only when the stored selection count equals the
            // bucket count.
            activity.updateSelection(selectedIds, selectedIds.size() == buckets.size());
        }

        /**
         * Buckets that are null or have an empty id are left out.
         */
        private List<String> collectBucketIds(List<ImageBucket> buckets) {
            List<String> ids = new ArrayList<>();
            for (ImageBucket bucket : buckets) {
                if (bucket != null && !TextUtils.isEmpty(bucket.getId())) {
                    ids.add(bucket.getId());
                }
            }

            return ids;
        }

        /**
         * Select adds only the missing ids, so no id is added twice; deselect clears the list.
         * Rows rebind and the label refreshes only when something changed. Example: with 3 buckets
         * and 1 selected, select adds 2 ids, 3 equals 3, and the label becomes "no select".
         */
        private void selectAll(boolean select) {
            boolean changed = false;
            if (select) {
                for (ImageBucket bucket : buckets) {
                    if (!selectedIds.contains(bucket.getId())) {
                        selectedIds.add(bucket.getId());

                        if (!changed) {
                            changed = true;
                        }
                    }
                }
            } else {
                if (!selectedIds.isEmpty()) {
                    selectedIds.clear();

                    changed = true;
                }
            }

            if (changed) {
                notifyDataSetChanged();

                activity.updateSelection(selectedIds, selectedIds.size() == buckets.size());
            }
        }

        public AlbumViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_choose_albums, parent, false);
            view.setOnClickListener(this);

            return new AlbumViewHolder(view);
        }

        public void bindHolder(AlbumViewHolder holder, int position) {
            Context context = holder.itemView.getContext();
            ImageBucket bucket = buckets.get(position);
            // The holder is stored on its own item view so the shared click listener can find the
            // row's current position.
            holder.itemView.setTag(holder);

            holder.titleView.setText(bucket.getName());
            // A recycled holder may carry a checkbox state from another album. The box is flipped
            // to match selectedIds, and updateSelection runs only when such a flip was needed.
            if (holder.checkBox.isChecked()) {
                if (!selectedIds.contains(bucket.getId())) {
                    holder.checkBox.setChecked(false);
                    activity.updateSelection(selectedIds, selectedIds.size() == buckets.size());
                }
            } else {
                if (selectedIds.contains(bucket.getId())) {
                    holder.checkBox.setChecked(true);
                    activity.updateSelection(selectedIds, selectedIds.size() == buckets.size());
                }
            }

            // Each preview slot gets the matching stored path, falling back to the default
            // drawable on a load error. Slots beyond the stored paths get the default drawable
            // directly. For example, 2 paths and 4 slots give two photos and two defaults.
            for (int i = 0, len = holder.imageViews.size(); i < len; i++) {
                ImageView imageView = holder.imageViews.get(i);
                if (i < bucket.getTagImagePaths().size()) {
                    Glide.with(context).load(bucket.getTagImagePaths().get(i))
                            .error(R.drawable.pic_default)
                            .into(imageView);
                } else {
                    Glide.with(context).load(R.drawable.pic_default)
                            .into(imageView);
                }
            }
        }

        @Override
        public int getItemCount() {
            return buckets == null ? 0 : buckets.size();
        }

        @Override
        public void onBindViewHolder(AlbumViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public void onClick(View view) {
            if (view.getTag() instanceof AlbumViewHolder) {
                AlbumViewHolder viewHolder = (AlbumViewHolder) view.getTag();
                // getAdapterPosition returns NO_POSITION (-1) while the adapter is updating, so
                // the range check drops such clicks.
                int position = viewHolder.getAdapterPosition();
                if (position >= 0 && position < buckets.size()) {
                    // The checkbox flips first, and the list is then synced to its new state; the
                    // contains checks prevent duplicate ids and needless label updates.
                    viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());

                    ImageBucket bucket = buckets.get(position);
                    if (viewHolder.checkBox.isChecked()) {
                        if (!selectedIds.contains(bucket.getId())) {
                            selectedIds.add(bucket.getId());
                            activity.updateSelection(selectedIds, selectedIds.size() == buckets.size());
                        }
                    } else {
                        if (selectedIds.contains(bucket.getId())) {
                            selectedIds.remove(bucket.getId());
                            activity.updateSelection(selectedIds, selectedIds.size() == buckets.size());
                        }
                    }
                }
            }
        }

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Preview slots are every ImageView child of the flexbox, in child order; other child
         * types are skipped.
         */
        class AlbumViewHolder extends RecyclerView.ViewHolder {
            private final CheckBox checkBox;
            private final TextView titleView;
            private final List<ImageView> imageViews;

            private AlbumViewHolder(View itemView) {
                super(itemView);

                checkBox = (CheckBox) ButterKnife.findById(itemView, R.id.item_choose_albums_check_box);
                titleView = (TextView) ButterKnife.findById(itemView, R.id.item_choose_albums_text_view);

                imageViews = new ArrayList<>();
                FlexboxLayout flexboxLayout = (FlexboxLayout) ButterKnife.findById(itemView, R.id.item_choose_albums_flexbox);
                for (int i = 0, len = flexboxLayout.getChildCount(); i < len; i++) {
                    if (flexboxLayout.getChildAt(i) instanceof ImageView) {
                        imageViews.add((ImageView) flexboxLayout.getChildAt(i));
                    }
                }
            }
        }
    }

    /**
     * One album: size counts all its images, tagImagePaths keeps at most TAG_IMAGES_SIZE preview
     * paths, and equality and hashing use the id alone.
     */
    private static final class ImageBucket extends BaseJavaBean {
        private static final int TAG_IMAGES_SIZE = 4;

        private String id;
        private String name;
        private int size;

        private List<String> tagImagePaths = new ArrayList<>();

        private ImageBucket() {
        }

        private ImageBucket(String id, String name, int size, String tagImagePath) {
            this.id = id;
            this.name = name;
            this.size = size;

            addTagImagePath(tagImagePath);
        }

        private void addTagImagePath(String imagePath) {
            // Once four paths are kept, further paths are dropped, while the caller still
            // increments size.
            if (tagImagePaths.size() < TAG_IMAGES_SIZE) {
                tagImagePaths.add(imagePath);
            }
        }

        private String getId() {
            return id;
        }

        private String getName() {
            return name;
        }

        private int getSize() {
            return size;
        }

        private List<String> getTagImagePaths() {
            return tagImagePaths;
        }

        private void setId(String id) {
            this.id = id;
        }

        private void setName(String name) {
            this.name = name;
        }

        private void setSize(int size) {
            this.size = size;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ImageBucket that = (ImageBucket) o;

            return id != null ? id.equals(that.id) : that.id == null;
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }
    }
}
