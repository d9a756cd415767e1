/*
 * Shows the tag list screen and holds tag edits locally until the user saves. Tags load through
 * TagRepository into the view. Renames, deletions and merges then wait in renamedTags, deletedTags
 * and mergeMap, and hasPendingChanges reads those three to decide on save prompts. commitChanges
 * sends each non-empty queue as its own repository request, and every callback clears its queue
 * and calls finishIfDone, which goes back or reloads and posts an EmptyDetail once all three are
 * empty. Rename and delete can block the calling thread on dialogLock while a dialog runs on the
 * main looper, then read the choice from resultCode or deleteConfirmed.
 */
package com.welnora.minecloud.ui.storage.tag;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.fdrawer.DevDeleteTagRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevMergeTagRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevRenameTagRequest;
import com.welnora.minecloud.manager.event.EmptyDetail;
import com.welnora.minecloud.ui2.customview.TagsView;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.ToastUtil2;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 全部标签View的Presenter类。
 */
public final class TagListPresenter {
    private static final String waitLock = "LOCK";
    /**
     * Monitor the calling thread waits on while a dialog posted to the main looper is open; each
     * dialog's dismiss listener calls notifyAll on it to release that thread.
     */
    private static final String dialogLock = "LOCK";
    /**
     * Read from the "isActive" extra in onCreate and otherwise left false; it picks the title and
     * decides whether the more button is updated.
     */
    private boolean active;
    @NonNull
    private final TagRepository repository;
    @Nullable
    private TagListView view;
    /**
     * Last list the repository returned, or null after a load error; renames change its entries in
     * place and deletions remove from it, so the screen matches the staged edits until the next
     * load.
     */
    private List<DevGetTagListRequest.MyResponse.MyTagInfo> allTags;
    private List<DevGetTagListRequest.MyResponse.MyTagInfo> frequentTags;
    private List<DevGetTagListRequest.MyResponse.MyTagInfo> otherTags;
    private List<DevGetTagListRequest.MyResponse.MyTagInfo> removedTags;
    @NonNull
    private volatile List<DevGetTagListRequest.MyResponse.MyTagInfo> renamedTags;
    @NonNull
    private volatile List<DevGetTagListRequest.MyResponse.MyTagInfo> deletedTags;
    @NonNull
    private Map<String, List<Integer>> mergeMap;
    /**
     * Outcome left by the blocking dialogs and returned by renameTag after a clash: 5 for cancel,
     * 1 for rename again, 2 or 3 for merge.
     */
    private volatile int resultCode = 1;
    /**
     * Set by the delete dialog's buttons and read by deleteTag once the dialog has been dismissed.
     */
    private volatile boolean deleteConfirmed;
    /**
     * True once any request in the current save succeeds; finishIfDone then reloads, posts the
     * save event and shows the toast.
     */
    private volatile boolean changed;

    /**
     * The presenter builds its own repository and thread-safe queues, which start empty, so
     * hasPendingChanges begins false.
     */
    TagListPresenter(@NonNull TagListView view) {
        this.view = view;
        repository = new TagRepository();
        renamedTags = new Vector<>();
        deletedTags = new Vector<>();
        mergeMap = new Hashtable<>();
    }

    /**
     * Reloads the list whenever an EmptyDetail arrives, except the first one after this presenter
     * posts its own saveEvent: that one only clears the marker, so the presenter's own save notice
     * is swallowed once.
     */
    public void onEventMainThread(EmptyDetail e) {
        if (saveEvent == null) {
            loadTags(false);
        } else {
            saveEvent = null;
        }
    }

    /**
     * Holds the event this presenter last posted until onEventMainThread sees the next event.
     */
    private volatile EmptyDetail saveEvent;

    /**
     * Undoes the registration made in onCreate; nulling the view makes pending repository and
     * dialog callbacks skip their screen updates.
     */
    void onDestroy() {
        EventBus.getDefault().unregister(this);
        view = null;
    }

    void onBackPressed(Context context) {
        // A back press that closes an open dropdown goes no further.
        if (view == null || view.dismissDropdown()) {
            return;
        }

        // With nothing pending, isEditing decides between reverting and a plain refresh.
        // Pending changes always bring up the save prompt.
        if (!hasPendingChanges() && view.isEditing()) {
            revertChanges();
        } else if (hasPendingChanges()) {
            showSaveConfirmDialog(context);
        } else {
            // Reached only with no queued changes while the view is not editing.
            view.goBack();
        }
    }

    /**
     * "Do not save" leaves without committing. "Save" commits with exitApplication true, so the
     * screen goes back in finishIfDone once every queued request has answered.
     */
    private void showSaveConfirmDialog(Context context) {
        ConfirmDialog2 dialog = new ConfirmDialog2(context);
        dialog.setContentRes(R.string.edit_save_confirm);
        dialog.setLeftButtonRes(R.string.do_not_save);
        dialog.setRightButtonRes(R.string.save);
        dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (view != null) {
                    view.goBack();
                }
            }
        });
        dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes at once; the actual exit waits for finishIfDone.
                dialog.dismiss();
                commitChanges(true);
            }
        });
        dialog.show();
    }

    /**
     * Registration comes first so a later EmptyDetail reaches onEventMainThread, and active stays
     * false unless the extras carry the key. The content, loading and empty areas all start
     * hidden, so nothing shows until a load updates them.
     */
    void onCreate(Bundle extras) {
        EventBus.getDefault().register(this);
        if (extras != null && extras.containsKey("isActive")) {
            active = extras.getBoolean("isActive", true);
        }

        if (view == null) {
            return;
        }

        view.initViews();
        view.initTitleBar(getTitle());
        view.setContentVisible(false);
        view.setLoadingVisible(false);
        view.setEmptyVisible(false);
    }

    /**
     * Example: started with isActive true, the title is the all-tags string; without the extra it
     * is the disabled-tags string.
     */
    private String getTitle() {
        if (active) {
            return AppApplication.getInstance().getString(R.string.all_tags);
        } else {
            return getDisabledTitle();
        }
    }

    private String getDisabledTitle() {
        return AppApplication.getInstance().getString(R.string.disabled_tags);
    }

    /**
     * The manage button clears every queued change before calling view.enterEditMode, so unsaved
     * edits are dropped rather than committed.
     */
    void onClick2(View v) {
        if (view == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.back_image_view: {
                onBackPressed(v.getContext());
                break;
            }
            case R.id.save_text_view: {
                commitChanges(false);
                break;
            }
            case R.id.manage_text_view: {
                exitManageMode();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Tapping either tag section resets the colors of the other one; taps on any other view are
     * ignored.
     */
    void onTabClick(TagsView v) {
        if (view == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.tag_list_frequently_tags_view: {
                view.resetTagColors(R.id.tag_list_other_tags_view);
                break;
            }
            case R.id.tag_list_other_tags_view: {
                view.resetTagColors(R.id.tag_list_frequently_tags_view);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the detail screen for the tapped tag directly; nothing is staged.
     */
    void openTagDetail(TagsView v, DevGetTagListRequest.MyResponse.MyTagInfo info) {
        TagActivity.start(v.getContext(), info);
    }

    /**
     * When the flag is set, the current content and empty views are hidden before the request, so
     * only the loading indicator shows; other callers keep the old content visible underneath it.
     */
    void loadTags(boolean callFromOnCheckedChanged) {
        if (view == null) {
            return;
        }

        view.setLoadingVisible(true);
        if (callFromOnCheckedChanged) {
            view.setContentVisible(false);
            view.setEmptyVisible(false);
        }
        repository.loadAllTags(new TagRepository.TagListCallback() {
            @Override
            public void onError(int code, String message) {
                // With the list cleared, later rename and delete staging skips the list edits
                // until a load succeeds.
                allTags = null;
                if (view == null) {
                    return;
                }
                view.setLoadingVisible(false);
                view.setContentVisible(false);
                String error = message;
                // An empty message from the repository falls back to the generic empty-page text.
                if (TextUtils.isEmpty(error)) {
                    view.showEmptyTextRes(R.string.msg_error_page_tag_empty);
                } else {
                    view.showEmptyText(error);
                }
                view.setManageEnabled(false);
            }

            @Override
            public void onSuccess(int total, List<DevGetTagListRequest.MyResponse.MyTagInfo> list) {
                allTags = list;
                // Null and empty lists both take the empty branch, which also disables managing.
                boolean notEmpty = list != null && !list.isEmpty();
                if (view == null) {
                    return;
                }
                if (notEmpty) {
                    view.setLoadingVisible(false);
                    view.setContentVisible(true);
                    view.setEmptyVisible(false);
                    view.setAllTagsVisible(true);
                    view.setAllTags(list);
                    view.setManageEnabled(true);
                } else {
                    view.setLoadingVisible(false);
                    view.setContentVisible(false);
                    view.showEmptyTextRes(R.string.msg_error_page_tag_empty);
                    view.setManageEnabled(false);
                }
            }
        });
    }

    /**
     * When the stored flag is set, the tag is removed at once and removeTagLocally's result is
     * returned. Otherwise the confirmation dialog runs, and the caller blocks until it is
     * dismissed. In both cases the save button follows hasPendingChanges afterwards.
     */
    boolean deleteTag(final TagsView view, DevGetTagListRequest.MyResponse.MyTagInfo tagInfo) {
        boolean deleted;
        if (AppConfig.getInstance().isShowTagRemoveConfirm()) {
            deleted = removeTagLocally(view, tagInfo);
            if (this.view != null) {
                this.view.setSaveEnabled(hasPendingChanges());
            }
        } else {
            showDeleteConfirmDialog(view, tagInfo);
            if (this.view != null) {
                this.view.setSaveEnabled(hasPendingChanges());
            }
            // This value is only meaningful because showDeleteConfirmDialog has already waited for
            // the dismissal; it is true only if the delete button was pressed.
            deleted = deleteConfirmed;
        }

        return deleted;
    }

    /**
     * The dialog is built on the main looper while the calling thread waits on dialogLock. The
     * wait ends when the dismiss listener notifies, so the caller must not be the main thread
     * itself. An interrupt ends the wait early and leaves deleteConfirmed as it was.
     */
    private void showDeleteConfirmDialog(final TagsView view, final DevGetTagListRequest.MyResponse.MyTagInfo tagInfo) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Context c = view.getContext();
                final ConfirmDialog2 dialog = new ConfirmDialog2(view.getContext());
                dialog.setTitleText(c.getString(R.string.delete_tag_confirm, tagInfo.name));
                dialog.getTitleView().setEllipsize(TextUtils.TruncateAt.MIDDLE);
                dialog.setContentRes(R.string.delete_tag_tips);
                final CheckBox checkBox = dialog.getDeleteCheckBox();
                checkBox.setText(R.string.cadd_no_note);
                checkBox.setVisibility(View.VISIBLE);
                dialog.setLeftButtonRes(R.string.cancel);
                dialog.setRightButtonRes(R.string.delete);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        deleteConfirmed = false;
                    }
                });
                dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteConfirmed = false;
                        dialog.dismiss();
                    }
                });
                dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tag is staged before deleteConfirmed is set and before dismissal, so
                        // the queues already hold the deletion when the waiting caller resumes.
                        removeTagLocally(view, tagInfo);
                        deleteConfirmed = true;
                        dialog.dismiss();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Saved on every dismissal, cancel included: a ticked box sets the flag
                        // that makes deleteTag skip this dialog next time.
                        AppConfig.getInstance().setShowTagRemoveConfirm(checkBox.isChecked());
                        synchronized (dialogLock) {
                            dialogLock.notifyAll();
                        }
                    }
                });
                dialog.show();
            }
        });
        try {
            synchronized (dialogLock) {
                dialogLock.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false without changes for a null tag, tagid 0 or an empty name. Otherwise the tag
     * leaves the shown list and any staged rename or delete of it. It is then queued for deletion
     * unless its name is a merge key.
     */
    private boolean removeTagLocally(TagsView view, DevGetTagListRequest.MyResponse.MyTagInfo tagInfo) {
        boolean removed;
        if (tagInfo == null || tagInfo.tagid == 0 || TextUtils.isEmpty(tagInfo.name)) {
            removed = false;
        } else {
            int index = allTags == null ? -1 : allTags.indexOf(tagInfo);
            if (index >= 0 && allTags.get(index).tagid == tagInfo.tagid) {
                allTags.remove(index);
            }
            index = renamedTags.indexOf(tagInfo);
            if (index >= 0 && renamedTags.get(index).tagid == tagInfo.tagid) {
                renamedTags.remove(index);
            }
            index = deletedTags.indexOf(tagInfo);
            if (index >= 0 && deletedTags.get(index).tagid == tagInfo.tagid) {
                deletedTags.remove(index);
            }
            // A staged merge under this name becomes deletions of every id it held. Example:
            // mergeMap {"Work": [9, 3]} and "Work" is removed, so deletedTags gains (9, "Work")
            // and (3, "Work").
            if (mergeMap.containsKey(tagInfo.name)) {
                // The merge entry is only dropped when it still holds tag ids to delete
                for (String name : mergeMap.keySet()) {
                    List<Integer> ids = mergeMap.get(name);
                    if (TextUtils.equals(name, tagInfo.name) && ids != null && !ids.isEmpty()) {
                        for (Integer id : ids) {
                            deletedTags.add(new DevGetTagListRequest.MyResponse.MyTagInfo(id, name));
                        }
                        mergeMap.remove(tagInfo.name);
                        break;
                    }
                }
            } else {
                // With no merge under its name, the tag itself is queued, and its id goes into the
                // later delete request.
                deletedTags.add(tagInfo);
            }
            removed = true;
        }

        return removed;
    }

    /**
     * Returns 5 for invalid input, 0 once the rename is staged, or the dialog's resultCode after a
     * clash. On success the shown entry takes the new name in place, earlier queued entries for
     * the old tag are dropped, and the save button follows hasPendingChanges.
     */
    int renameTag(TagsView view, DevGetTagListRequest.MyResponse.MyTagInfo oldInfo, DevGetTagListRequest.MyResponse.MyTagInfo newInfo) {
        int result;
        if (oldInfo == null || oldInfo.tagid == 0 || TextUtils.isEmpty(oldInfo.name)
                || newInfo == null || newInfo.tagid == 0 || TextUtils.isEmpty(newInfo.name)) {
            result = 5;
        } else {
            if (allTags != null && !allTags.isEmpty()) {
                int existingIndex = allTags.indexOf(newInfo);
                // An entry equal to newInfo but with another tagid counts as a clash. The call
                // then blocks on a dialog and returns the resultCode it leaves behind: 5 for
                // cancel, 1 for "rename again", 2 for a merge into the existing tag.
                if (existingIndex >= 0) {
                    DevGetTagListRequest.MyResponse.MyTagInfo existingInfo = allTags.get(existingIndex);
                    if (existingInfo != null && existingInfo.tagid != newInfo.tagid) {
                        showMergeDialog(view.getContext(), oldInfo.name, newInfo.name, oldInfo.tagid, existingInfo.tagid, true);
                        // The clash path stages nothing itself; only a merge choice inside the
                        // dialog changes mergeMap, and the save button is not refreshed here.
                        return resultCode;
                    }
                }
                existingIndex = allTags.indexOf(oldInfo);
                if (existingIndex >= 0 && allTags.get(existingIndex).tagid == oldInfo.tagid) {
                    allTags.get(existingIndex).name = newInfo.name;
                }
                existingIndex = renamedTags.indexOf(oldInfo);
                if (existingIndex >= 0 && renamedTags.get(existingIndex).tagid == oldInfo.tagid) {
                    renamedTags.remove(existingIndex);
                }
                existingIndex = deletedTags.indexOf(oldInfo);
                if (existingIndex >= 0 && deletedTags.get(existingIndex).tagid == oldInfo.tagid) {
                    deletedTags.remove(existingIndex);
                }
            }

            // A renamed merge target keeps its ids under the new key instead of queuing a rename.
            // Example: mergeMap {"A": [9, 3]} and "A" becomes "B" gives {"B": [9, 3]}, and the
            // merge request later uses "B".
            if (mergeMap.containsKey(oldInfo.name)) {
                mergeMap.put(newInfo.name, mergeMap.remove(oldInfo.name));
            } else {
                // When the earlier entry was found and removed above, a tag renamed twice is
                // queued once, with its latest name.
                renamedTags.add(newInfo);
            }

            if (this.view != null) {
                this.view.setSaveEnabled(hasPendingChanges());
            }
            result = 0;
        }

        return result;
    }

    private void showNameExistsDialog(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ConfirmDialog2 dialog = new ConfirmDialog2(context);
                dialog.setTitle(R.string.tag_name_already_exists_title);
                dialog.setContentRes(R.string.tag_name_already_exists_details);
                dialog.setLeftButtonRes(R.string.cancel);
                dialog.setRightButtonRes(R.string.rename_again);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        resultCode = 5;
                        dialog.dismiss();
                    }
                });
                dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resultCode = 5;
                        dialog.dismiss();
                    }
                });
                dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resultCode = 1;
                        dialog.dismiss();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        synchronized (dialogLock) {
                            dialogLock.notifyAll();
                        }
                    }
                });
                dialog.show();
            }
        });
        try {
            synchronized (dialogLock) {
                dialogLock.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: 10 tags in allTags with 4 frequent and 3 other gives 7 < 10, so the result is true;
     * a null list counts as zero.
     */
    private boolean hasMoreTags() {
        int size = 0;
        size += frequentTags == null ? 0 : frequentTags.size();
        size += otherTags == null ? 0 : otherTags.size();
        return size < (allTags == null ? 0 : allTags.size());
    }

    /**
     * Resets changed, then sends the three queues in parallel: one merge request per name, one
     * batch rename and one batch delete. Each answer clears its own queue and calls finishIfDone,
     * so the final step waits for the slowest request. With nothing queued it finishes at once and
     * goes back when exitApplication is set.
     */
    private void commitChanges(final boolean exitApplication) {
        changed = false;
        if (!hasPendingChanges()) {
            finishIfDone(exitApplication);
            return;
        }

        if (view != null) {
            view.setLoadingVisible(true, false);
        }

        if (!mergeMap.isEmpty()) {
            // The loop walks a copy because failing callbacks clear the live mergeMap, which must
            // not change under the iteration.
            final Map<String, List<Integer>> backup = new Hashtable<>(mergeMap);
            final List<String> doneList = new Vector<>();
            for (final String name : backup.keySet()) {
                List<Integer> tagIDs = backup.get(name);
                // Names with no ids are skipped without a request.
                if (TextUtils.isEmpty(name) || tagIDs == null || tagIDs.isEmpty()) {
                    continue;
                }

                repository.mergeTags(name, tagIDs, new TagRepository.MergeCallback() {
                    @Override
                    public void onSuccess(List<DevMergeTagRequest.MyResponse.MyResult> infos) {
                        int result = ErrorCode.SUCCEED.getCode();
                        // Any item that is not SUCCEED fails the whole answer, and the first such
                        // code is the one kept.
                        for (DevMergeTagRequest.MyResponse.MyResult info : infos) {
                            if (info.result != ErrorCode.SUCCEED.getCode()) {
                                result = info.result;
                                break;
                            }
                        }
                        // A failed merge drops all staged merges, including those still in flight,
                        // and leaves changed untouched.
                        if (result != ErrorCode.SUCCEED.getCode()) {
                            mergeMap.clear();
                            finishIfDone(exitApplication);
                            return;
                        }
                        doneList.add(name);
                        // The merges count as done only when the number of succeeded names equals
                        // the snapshot size. Example: with three names, the third success makes
                        // doneList 3, so changed is set and mergeMap cleared.
                        if (doneList.size() == backup.size()) {
                            changed = true;
                            mergeMap.clear();
                            finishIfDone(exitApplication);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        mergeMap.clear();
                        finishIfDone(exitApplication);
                    }
                });
            }
        }

        // The whole rename queue goes out in one request; the queue is cleared on success and on
        // failure, and only full success sets changed.
        if (!renamedTags.isEmpty()) {
            repository.renameTags(renamedTags, new TagRepository.RenameCallback() {
                @Override
                public void onSuccess(List<DevRenameTagRequest.MyResponse.MyResult> infos) {
                    int result = ErrorCode.SUCCEED.getCode();
                    for (DevRenameTagRequest.MyResponse.MyResult info : infos) {
                        if (info.result != ErrorCode.SUCCEED.getCode()) {
                            result = info.result;
                            break;
                        }
                    }
                    if (result != ErrorCode.SUCCEED.getCode()) {
                        renamedTags.clear();
                        finishIfDone(exitApplication);
                        return;
                    }
                    changed = true;
                    renamedTags.clear();
                    finishIfDone(exitApplication);
                }

                @Override
                public void onError(int errorCode, String message) {
                    renamedTags.clear();
                    finishIfDone(exitApplication);
                }
            });
        }

        if (!deletedTags.isEmpty()) {
            // Only positive ids are sent, so staged entries with tagid 0 or below never reach the
            // request.
            List<Integer> intList = new Vector<>();
            for (DevGetTagListRequest.MyResponse.MyTagInfo tagInfo : deletedTags) {
                if (tagInfo == null || tagInfo.tagid <= 0) {
                    continue;
                }
                intList.add(tagInfo.tagid);
            }
            // When no sendable id remains, no request is made and finishIfDone runs straight away.
            if (intList.isEmpty()) {
                finishIfDone(exitApplication);
            } else {
                repository.deleteTags(new TagRepository.DeleteCallback() {
                    @Override
                    public void onSuccess(List<DevDeleteTagRequest.MyResponse.MyDelTagInfo> infos) {
                        int result = ErrorCode.SUCCEED.getCode();
                        for (DevDeleteTagRequest.MyResponse.MyDelTagInfo info : infos) {
                            if (info.result != ErrorCode.SUCCEED.getCode()) {
                                result = info.result;
                                break;
                            }
                        }
                        if (result != ErrorCode.SUCCEED.getCode()) {
                            deletedTags.clear();
                            finishIfDone(exitApplication);
                            return;
                        }
                        changed = true;
                        deletedTags.clear();
                        finishIfDone(exitApplication);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        deletedTags.clear();
                        finishIfDone(exitApplication);
                    }
                }, toIntArray(intList));
            }
        }
    }

    /**
     * Acts only once the rename, delete and merge queues are all empty. It hides loading, then
     * goes back for a save-and-exit or reloads after a change, and after a change it posts
     * saveEvent and shows the success toast. revertChanges runs on every call, whether or not the
     * queues were empty.
     */
    private void finishIfDone(boolean exitApplication) {
        if (renamedTags.isEmpty() && deletedTags.isEmpty() && mergeMap.isEmpty()) {
            if (view != null) {
                view.setLoadingVisible(false);
                if (exitApplication) {
                    view.goBack();
                } else {
                    if (changed) {
                        loadTags(false);
                    }
                }
                if (changed) {
                    // The instance is kept so onEventMainThread can recognise this presenter's own
                    // notice.
                    saveEvent = new EmptyDetail();
                    EventBus.getDefault().post(saveEvent);
                    ToastUtil2.show(R.string.tips_save_success);
                }
            }
        }
        revertChanges();
    }

    /**
     * Drops every staged change and switches the view through enterEditMode; for an active list
     * the more button is hidden.
     */
    private void exitManageMode() {
        // The rename, delete and merge queues are all cleared, so hasPendingChanges becomes
        // false.
        renamedTags.clear();
        deletedTags.clear();
        mergeMap.clear();

        if (view != null) {
            view.enterEditMode();
            if (active) {
                view.setMoreButton(false, null);
            }
        }
    }

    /**
     * Clears renames and deletions but leaves mergeMap as it is, then restores the view; for an
     * active list the more button returns only when hasMoreTags is true.
     */
    private void revertChanges() {
        renamedTags.clear();
        deletedTags.clear();

        if (view != null) {
            view.exitEditMode();
            if (active) {
                view.setMoreButton(hasMoreTags(), getDisabledTitle());
            }
        }
    }

    /**
     * Any one non-empty queue counts; this drives the save button and the back-press prompt.
     */
    private boolean hasPendingChanges() {
        return !renamedTags.isEmpty() || !deletedTags.isEmpty() || !mergeMap.isEmpty();
    }

    /**
     * Unboxes in list order, so the array matches the ids collected in commitChanges.
     */
    private int[] toIntArray(List<Integer> intList) {
        int[] intArray = new int[intList.size()];
        int i = 0;
        for (int number : intList) {
            intArray[i] = number;
            i++;
        }

        return intArray;
    }

    /**
     * Blocks the caller like the delete dialog, and the choice comes back through resultCode after
     * dismissal. Cancel gives 5 and rename again gives 1, and both leave mergeMap unchanged.
     */
    private void showMergeDialog(final Context context, final String sourceName, final String targetName, final int sourceTagID, final int targetTagID, final boolean source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ConfirmDialog2 dialog = new ConfirmDialog2(context);
                dialog.setContentRes(R.string.tag_merge_confirm);
                dialog.setLeftButtonRes(R.string.rename_again);
                dialog.setRightButtonRes(R.string.merge);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        resultCode = 5;
                        dialog.dismiss();
                    }
                });
                dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resultCode = 1;
                        dialog.dismiss();
                    }
                });
                dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An inactive list always reports 2; an active one reports 2 for the
                        // source side and 3 otherwise.
                        if (active) {
                            resultCode = source ? 2 : 3;
                        } else {
                            resultCode = 2;
                        }

                        // Example: mergeMap {"A": [3, 4]}, and tag "A" with id 3 is renamed to "B"
                        // with id 9. "B" gets [9, 3], then 4 from "A" is added and "A" is removed,
                        // leaving {"B": [9, 3, 4]}.
                        List<Integer> tagIDs = mergeMap.get(targetName);
                        if (tagIDs == null) {
                            tagIDs = new ArrayList<>();
                            mergeMap.put(targetName, tagIDs);
                        }
                        if (!tagIDs.contains(targetTagID)) {
                            tagIDs.add(targetTagID);
                        }
                        if (!tagIDs.contains(sourceTagID)) {
                            tagIDs.add(sourceTagID);
                        }
                        if (mergeMap.containsKey(sourceName)) {
                            List<Integer> sourceList = mergeMap.get(sourceName);
                            if (sourceList != null && !sourceList.isEmpty()) {
                                for (int id : sourceList) {
                                    if (!tagIDs.contains(id)) {
                                        tagIDs.add(id);
                                    }
                                }
                            }
                            mergeMap.remove(sourceName);
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        synchronized (dialogLock) {
                            dialogLock.notifyAll();
                        }
                    }
                });
                dialog.show();
            }
        });
        // The map edits happen on the main looper before dismissal, so the caller sees them once
        // the wait ends; an interrupt ends the wait early and the last resultCode is returned.
        try {
            synchronized (dialogLock) {
                dialogLock.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
