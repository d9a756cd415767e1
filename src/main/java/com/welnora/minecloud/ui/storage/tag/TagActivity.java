/*
 * Shows the files that carry one tag, with a header of related tags above them, and lets the user
 * select files and act on them. onCreate reads the tag from the intent, builds the title bar and
 * header, and commits a SearchAllFragment that renders both. It then starts the related-tag load
 * at once and the tagged-file load 120 ms later, each on an RxJava io thread. The fragment reports
 * selection changes through a result listener, which caches the counts and drives the bottom
 * action dialog and the title-bar buttons. EventBus events about file or tag changes rerun both
 * loads, and the lockKey monitor ties the related-tag worker's wait to its callback and to
 * onDestroy.
 */
package com.welnora.minecloud.ui.storage.tag;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.ApiResponse;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagFileListRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest;
import com.welnora.minecloud.manager.event.EmptyDetail;
import com.welnora.minecloud.manager.event.EmptyState;
import com.welnora.minecloud.manager.event.FileOperation;
import com.welnora.minecloud.manager.event.FileSelection;
import com.welnora.minecloud.manager.event.UploadRequest;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.storage.search.SearchController;
import com.welnora.minecloud.ui.storage.search.SearchFileData;
import com.welnora.minecloud.ui.storage.search.page.SearchAllFragment;
import com.welnora.minecloud.ui2.customview.TagsView;
import com.welnora.minecloud.ui2.dialog.FileHandleDialog;
import com.welnora.minecloud.ui2.dialog.SelectionBottomDialog;
import com.welnora.minecloud.util.ActivityHolder;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.XLLog;
import com.welnora.stat.StatManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 标签文件界面
 */
public final class TagActivity extends BaseActivity {

    /**
     * Monitor used by both loaders and by onDestroy. A string literal is interned, so every
     * TagActivity instance shares this one object, and a notifyAll from any screen wakes workers
     * waiting in other stacked tag screens too.
     */
    private static final String lockKey = "LOCK";
    /**
     * Number of related-tag rows shown while the header is collapsed; a layout with more rows than
     * this gets the expand arrow.
     */
    private static final int maxCollapsedRows = 2;

    /**
     * Opens a tag screen for aTagInfo. onCreate reads it back with getSerializableExtra under the
     * same key, tag, and finishes at once if it is missing.
     */
    public static void start(Context context, DevGetTagListRequest.MyResponse.MyTagInfo aTagInfo) {
        Intent intent = new Intent(context, TagActivity.class);
        intent.putExtra("tag", aTagInfo);
        context.startActivity(intent);
    }

    private DevGetTagListRequest.MyResponse.MyTagInfo tagInfo;

    private SearchAllFragment searchFragment;

    /**
     * A non-null value makes the next EmptyDetail event clear it instead of reloading, so exactly
     * one event is swallowed.
     */
    private volatile EmptyDetail skippedTagEvent;
    /**
     * Set by refreshSearchEnabled. While it is false, the home button stays hidden whatever
     * setSearchVisibility is asked for.
     */
    private boolean searchEnabled = false;
    private ImageView backImage;
    private TextView titleText;
    private ImageView searchImage;
    private ImageView editImage;
    private TextView cancelText;
    private TextView selectAllText;
    private TextView unselectAllText;
    private View headerView;
    private TextView relativeTagsTitle;
    private TagsView relativeTags;
    private ImageView moreTagsImage;
    /**
     * These three values, along with selectMode, are the last ones reported by the fragment's
     * result listener. showActionDialog and its click handler read them instead of querying the
     * fragment.
     */
    private int totalCount;
    private int selectedCount;
    private List<SearchFileData> selectedFiles;
    private boolean selectMode;
    private com.welnora.minecloud.ui2.dialog.SelectionBottomDialog actionDialog;
    /**
     * True while the related-tag header shows every row. It decides whether reloaded tags are cut
     * to maxCollapsedRows and which way the arrow toggles.
     */
    private boolean tagsExpanded;

    /**
     * Switches the title bar into selection mode and shows the bottom action dialog with the
     * current count. full means every file is selected, so Unselect all replaces Select all: 5 of
     * 5 selected shows Unselect all, and 4 of 5 shows Select all.
     */
    private void showActionDialog(boolean full) {
        setSearchVisibility(View.GONE);
        editImage.setVisibility(View.GONE);
        backImage.setVisibility(View.GONE);
        if (full) {
            selectAllText.setVisibility(View.GONE);
            unselectAllText.setVisibility(View.VISIBLE);
        } else {
            selectAllText.setVisibility(View.VISIBLE);
            unselectAllText.setVisibility(View.GONE);
        }
        cancelText.setVisibility(View.VISIBLE);
        // The dialog is built once and reused; later calls only refresh its count and show it
        // again.
        if (actionDialog == null) {
            actionDialog = new SelectionBottomDialog(activity) {
                @Override
                public void onClick(View v) {
                    // Pressing the dialog with nothing selected only shows a hint and keeps
                    // selection mode.
                    if (selectedFiles == null || selectedFiles.isEmpty()) {
                        ToastUtil2.show(R.string.please_select_file);
                        return;
                    }
                    List<DiskFile> _files = new ArrayList<>();
                    for (SearchFileData data : selectedFiles) {
                        _files.add(data.toDiskFile());
                    }
                    FileHandleDialog _dialog = new FileHandleDialog(activity);
                    // Several files open the handle dialog in tag mode with this screen's tag; a
                    // single file is shown on its own.
                    if (_files.size() > 1) {
                        _dialog.setSelectedTags(_files, tagInfo);
                    } else {
                        _dialog.showFiles(_files);
                    }
                    _dialog.show();
                    // When the file dialog closes, the action dialog is closed too if it is still
                    // up.
                    _dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (isShowing()) {
                                dismiss();
                            }
                        }
                    });
                    // Selection mode ends as soon as the file dialog is opened, not when it is
                    // dismissed.
                    exitSelectMode();
                }
            };
        }
        actionDialog.updateCount(selectedCount);
        actionDialog.show();
    }

    /**
     * visibility is honoured only while searchEnabled is true; otherwise the button is forced to
     * GONE.
     */
    private void setSearchVisibility(int visibility) {
        if (searchEnabled) {
            searchImage.setVisibility(visibility);
        } else {
            searchImage.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the title-bar views, routes their clicks to onClick, and inflates the related-tag
     * header without a parent so that the fragment can place it.
     */
    private void initTitleAndHeader() {
        titleText = (TextView) findViewById(R.id.title_text_view);
        backImage = (ImageView) findViewById(R.id.back_image_view);
        searchImage = (ImageView) findViewById(R.id.search_image_view);
        editImage = (ImageView) findViewById(R.id.edit_image_view);
        cancelText = (TextView) findViewById(R.id.cancel_text_view);
        selectAllText = (TextView) findViewById(R.id.select_all_text_view);
        unselectAllText = (TextView) findViewById(R.id.unselect_all_text_view);

        titleText.setText(tagInfo.name);
        backImage.setOnClickListener(this);
        // This view carries a home icon, and onClick opens MainActivity from it.
        searchImage.setImageResource(R.drawable.icon_title_bar_home_white);
        searchImage.setOnClickListener(this);
        refreshSearchEnabled();
        editImage.setImageResource(R.drawable.icon_title_bar_edit_white);
        editImage.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        selectAllText.setOnClickListener(this);
        unselectAllText.setOnClickListener(this);

        headerView = View.inflate(activity, R.layout.item_relative_tag_header, null);
        relativeTagsTitle = (TextView) headerView.findViewById(R.id.tv_relative_tags_title);
        relativeTags = (TagsView) headerView.findViewById(R.id.relative_tags);
        moreTagsImage = (ImageView) headerView.findViewById(R.id.iv_more_tags);
        moreTagsImage.setOnClickListener(this);
    }

    // The home button is only offered once three or more tag screens are stacked on top of each other
    private void refreshSearchEnabled() {
        List<Activity> activities = ActivityHolder.getInstance().getActivityList();
        int count = 0;
        if (activities != null) {
            // Counts consecutive TagActivity entries from the end of the list and stops at the
            // first other activity. For [Main, Tag, Tag, Tag] the count is 3 and the button is
            // enabled; for [Tag, Main, Tag] the loop stops after one.
            for (int i = activities.size() - 1; i >= 0 && activities.get(i) instanceof TagActivity; i--) {
                count++;
            }
        }
        if (count >= 3) {
            searchEnabled = true;
        } else {
            searchEnabled = false;
        }
        // Applied right away, so the button appears or disappears without waiting for a mode
        // change.
        setSearchVisibility(View.VISIBLE);
    }

    private void initFragment() {
        searchFragment = SearchAllFragment.newInstance(1);
        // loadRelativeTags later swaps this same header instance for null, or back again,
        // depending on whether related tags exist.
        searchFragment.setHeaderView(headerView);
        searchFragment.setResultListener(new SearchController.ResultListener() {
            @Override
            public void onSearchResult(boolean selectMode, List<SearchFileData> selectedFiles, int selectedCount, int totalCount) {
                XLLog.d(TAG, "onSelectChange--" + selectMode + "--" + selectedCount + "/" + totalCount);
                TagActivity.this.selectMode = selectMode;
                TagActivity.this.selectedFiles = selectedFiles;
                TagActivity.this.selectedCount = selectedCount;
                TagActivity.this.totalCount = totalCount;
                // A report with selectMode false only updates the cached fields; the title bar is
                // restored by exitSelectMode.
                if (selectMode) {
                    // full compares the two counts, so 0 of 0 also counts as full.
                    showActionDialog(selectedCount == totalCount);
                }
            }
        });
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, searchFragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);
        if (getIntent() != null) {
            tagInfo = (DevGetTagListRequest.MyResponse.MyTagInfo) getIntent().getSerializableExtra("tag");
        }
        // Without a tag the screen finishes before anything is set up, so no load runs and there
        // is no EventBus registration.
        if (tagInfo == null) {
            ToastUtil2.show(R.string.get_tag_fail);
            finish();
        } else {
            // Reports the tag click asynchronously. The map is an anonymous HashMap subclass
            // filled in its initializer, and it needs a serialVersionUID because HashMap is
            // Serializable.
            StatManager.postAsync("report/click/tag", new HashMap<String, String>() {
                private static final long serialVersionUID = -2165560519928500845L;

                {
                    put("tag_name", tagInfo.name);
                }
            }, null, null);
            initTitleAndHeader();
            initFragment();
            loadRelativeTags();
            // The file load is posted 120 ms later on the main handler, while the related-tag load
            // starts at once. The fragment transaction's commit() also runs asynchronously.
            AppApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadTagFiles();
                }
            }, 120L);
            // Registration comes last, so change events can only arrive after the views and the
            // fragment exist.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Wakes a loadRelativeTags worker that is still blocked in wait, so its io thread is
        // released once the screen is destroyed.
        synchronized (lockKey) {
            lockKey.notifyAll();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * File changes, selections and uploads rerun both loads, while EmptyState only clears the
     * fragment's results. Any other ApiResponse is ignored.
     */
    public void onEventMainThread(ApiResponse msg) {
        if ((msg instanceof FileOperation) || (msg instanceof FileSelection) || msg instanceof UploadRequest) {
            XLLog.d(TAG, "文件数据改变了，刷新搜索标签相关文件的结果");
            loadRelativeTags();
            loadTagFiles();
        } else if (msg instanceof EmptyState) {
            searchFragment.clearResults();
        }
    }

    public void onEventMainThread(EmptyDetail msg) {
        if (skippedTagEvent == null) {
            XLLog.d(TAG, "标签数据改变了，刷新搜索标签相关文件的结果");
            loadRelativeTags();
            loadTagFiles();
        } else {
            skippedTagEvent = null;
        }
    }

    private void updateRelativeTagsTitle() {
        // The title is visible only when the TagsView has laid out at least one flex line; before
        // the first layout, or with no tags, it is hidden.
        relativeTagsTitle.setVisibility(relativeTags.getFlexLines() != null && relativeTags.getFlexLines().size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Fetches the tags related to this tag on an io thread and fills the header. The worker blocks
     * on lockKey until the repository callback sets replied[0] or onDestroy calls notifyAll. The
     * one-element array serves as a flag that the anonymous callback can write.
     */
    private void loadRelativeTags() {
        updateRelativeTagsTitle();
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                final boolean[] replied = {false};
                new TagRepository().fetchTagList(tagInfo.tagid, new TagRepository.TagListCallback() {
                    @Override
                    public void onError(int code, String msg) {
                        // On error the header is removed from the fragment.
                        searchFragment.setHeaderView((View) null);
                        synchronized (lockKey) {
                            replied[0] = true;
                            lockKey.notifyAll();
                        }
                    }

                    @Override
                    public void onSuccess(int code, List<DevGetTagListRequest.MyResponse.MyTagInfo> tags) {
                        // Success needs a positive code and a non-empty list; anything else drops
                        // the header, as onError does.
                        if (code > 0 && tags != null && tags.size() > 0) {
                            searchFragment.setHeaderView(headerView);
                            // The expanded state is kept across reloads; a collapsed header is
                            // limited to maxCollapsedRows rows.
                            if (TagActivity.this.tagsExpanded) {
                                TagActivity.this.relativeTags.setTags(tags);
                            } else {
                                TagActivity.this.relativeTags.setTagsWithMaxLines(tags, maxCollapsedRows);
                            }
                            TagActivity.this.relativeTags.setOnTagClickListener(new TagsView.OnTagClickListener() {
                                @Override
                                public void onTagClick(TagsView tagsView, DevGetTagListRequest.MyResponse.MyTagInfo tagInfo) {
                                    // Opens another TagActivity for the clicked tag (the parameter
                                    // shadows the field), stacking the screens that
                                    // refreshSearchEnabled counts.
                                    TagActivity.start(activity, tagInfo);
                                }
                            });

                            // Runs once after the next layout, when the real row count is known.
                            // More than maxCollapsedRows rows shows the arrow; otherwise the full
                            // height is restored, the arrow is hidden and the header is marked
                            // collapsed. For example, tags filling 3 rows show the arrow, and tags
                            // filling 2 rows do not.
                            TagActivity.this.relativeTags.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if (relativeTags.getFlexLines() != null && relativeTags.getFlexLines().size() > maxCollapsedRows) {
                                        moreTagsImage.setVisibility(View.VISIBLE);
                                    } else {
                                        relativeTags.resetHeight();
                                        moreTagsImage.setVisibility(View.GONE);
                                        tagsExpanded = false;
                                    }
                                    updateRelativeTagsTitle();
                                    // removeOnGlobalLayoutListener exists only from API 16 on, so
                                    // older devices use the earlier method name.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        relativeTags.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } else {
                                        relativeTags.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                }
                            });
                        } else {
                            searchFragment.setHeaderView((View) null);
                        }
                        synchronized (lockKey) {
                            replied[0] = true;
                            lockKey.notifyAll();
                        }
                    }
                });
                // Hold this worker until the request callback (or onDestroy) releases it
                synchronized (lockKey) {
                    try {
                        // Checking the flag under the lock covers a callback that already ran
                        // before this block; without the check, wait would have nothing left to
                        // wake it.
                        if (!replied[0]) {
                            lockKey.wait();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early, and the worker then returns just as if
                        // the reply had come.
                        e.printStackTrace();
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe();
    }

    /**
     * Loads the files that carry this tag and hands them to the fragment, newest first. With no
     * active network it only calls showState(1) and sends no request.
     */
    private void loadTagFiles() {
        if (!WirelessUtils.isActiveNetworkConnected(activity)) {
            searchFragment.showState(1);
        } else {
            activity.showLoading("", true);
            Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    // The request is issued while holding lockKey, which orders it against the
                    // flag-and-notify blocks in loadRelativeTags. A related-tag worker that is
                    // waiting has released the monitor, so it does not block this one.
                    synchronized (lockKey) {
                        DevGetTagFileListRequest.getTagFiles(tagInfo.tagid, new DevGetTagFileListRequest.ResultCallback() {
                            @Override
                            public void onResult(int code, String msg, DevGetTagFileListRequest.MyResponse data) {
                                // Every reply, success or failure, closes the loading indicator
                                // shown before the request.
                                activity.dismissLoading();
                                // A failed code, or a missing or empty list, shows the title
                                // without a count and passes null as the results.
                                if (code != ErrorCode.SUCCEED.getCode() || data == null || data.albumlist == null || data.albumlist.size() <= 0) {
                                    titleText.setText(tagInfo.name);
                                    searchFragment.showState(0);
                                    searchFragment.showResults(null, true);
                                } else {
                                    List<SearchFileData> files = new ArrayList<>();
                                    for (DevGetTagFileListRequest.MyResponse.MyPathInfo file : data.albumlist) {
                                        SearchFileData diskFile = new SearchFileData();
                                        diskFile.id = file.id;
                                        // type 1 marks a folder; folders are mapped but then
                                        // dropped, so only files reach the list.
                                        diskFile.isDir = (file.type == 1);
                                        diskFile.path = file.path;
                                        diskFile.size = file.size;
                                        // time and duration are multiplied by 1000 as longs, so 90
                                        // becomes 90000 with no int overflow.
                                        diskFile.time = file.time * 1000L;
                                        diskFile.duration = file.duration * 1000L;
                                        diskFile.rotation = file.rotation;
                                        diskFile.setFileType(file.typeext);
                                        if (!diskFile.isDir) {
                                            files.add(diskFile);
                                        }
                                    }
                                    if (files.size() > 0) {
                                        // The count covers files only: 4 files and 2 folders give
                                        // name(4).
                                        titleText.setText(tagInfo.name + "(" + files.size() + ")");
                                        Collections.sort(files, new Comparator<SearchFileData>() {
                                            @Override
                                            public int compare(SearchFileData o1, SearchFileData o2) {
                                                // signum keeps the sign of the long difference
                                                // instead of truncating it. Times 3,000,000,000
                                                // apart would cast to a negative int, while signum
                                                // gives 1. Larger times sort first.
                                                return (int) Math.signum(o2.time - o1.time);
                                            }
                                        });
                                    } else {
                                        // If only folders came back, the title is plain and an
                                        // empty list, not null, is shown.
                                        titleText.setText(tagInfo.name);
                                    }
                                    searchFragment.showState(0);
                                    searchFragment.showResults(files, true);
                                }
                            }
                        });
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe();
        }
    }

    /**
     * Leaves selection mode: it stops the fragment's selection, restores the normal title-bar
     * buttons and closes the action dialog.
     */
    private void exitSelectMode() {
        searchFragment.stopSearch();
        setSearchVisibility(View.VISIBLE);
        editImage.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.VISIBLE);
        selectAllText.setVisibility(View.GONE);
        unselectAllText.setVisibility(View.GONE);
        cancelText.setVisibility(View.GONE);
        dismissActionDialog();
    }

    private void dismissActionDialog() {
        if (actionDialog != null) {
            actionDialog.dismiss();
        }
    }

    private void startEditMode() {
        // Edit mode is entered only when the fragment reports hasMore; otherwise the edit button
        // does nothing.
        if (searchFragment.hasMore()) {
            showActionDialog(false);
        }
    }

    @Override
    public void onBackPressed() {
        // In select mode, back first leaves the selection instead of closing the screen.
        if (selectMode) {
            exitSelectMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // BaseActivity sees every click before the ids below are handled.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back_image_view: {
                onBackPressed();
            }
            break;
            case R.id.search_image_view: {
                MainActivity.start(activity);
            }
            break;
            case R.id.edit_image_view: {
                startEditMode();
            }
            break;
            case R.id.cancel_text_view: {
                exitSelectMode();
            }
            break;
            // Both buttons call the same fragment method. Which of the two is visible is set by
            // showActionDialog from the counts last reported to onSearchResult.
            case R.id.select_all_text_view:
            case R.id.unselect_all_text_view: {
                searchFragment.startSearch();
            }
            break;
            // Toggles the related-tag header. Collapsing limits it to maxCollapsedRows rows and
            // sets the arrow's rotation back to 0; expanding restores the full height and turns
            // the arrow 180 degrees.
            case R.id.iv_more_tags:
                if (tagsExpanded) {
                    moreTagsImage.setRotation(0);
                    relativeTags.setMaxLines(maxCollapsedRows);
                    tagsExpanded = false;
                } else {
                    moreTagsImage.setRotation(180);
                    relativeTags.resetHeight();
                    tagsExpanded = true;
                }
                break;
            default:
                break;
        }
    }
}
