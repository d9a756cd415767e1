/*
 * Drives a tag picker page that either returns chosen tags to its caller or writes them to files
 * on a connected device. A caller may hand over files and tags through the static pending lists
 * before loadArguments runs, which takes and clears them. Three lists hold the state: original is
 * the starting point, selected is what the user has now, and removed remembers deselected tags so
 * their ids can be reused. hasChanges compares selected with original to enable saving. Each
 * device call goes through TagRepository with a callback, and every view use checks for null so
 * the callbacks can still run after detach.
 */
package com.welnora.minecloud.ui.storage.tag;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import com.welnora.minecloud.R;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevNewTagRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevSetPathTagRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevSetTagRequest;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.manager.event.EmptyDetail;
import com.welnora.minecloud.manager.receiver.NetChangeReceiver;
import com.welnora.minecloud.ui2.customview.TagsView;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

final class UploadTagPresenter {
    /**
     * When tagType equals this value, back saves at once instead of asking, and a failed tag load
     * shows a toast.
     */
    public static final int TAG_TYPE_UPLOAD = 1;

    /**
     * A static handoff shared by all instances: the next loadArguments copies it into diskFiles
     * and sets it back to null.
     */
    private static volatile List<DiskFile> pendingFiles = null;

    /**
     * Same handoff as pendingFiles, for tags to preselect; loadArguments copies it into both
     * selected and original.
     */
    private static volatile List<DevGetTagListRequest.MyResponse.MyTagInfo> pendingTags = null;

    /**
     * Used for every device request; each method below passes a callback and carries on inside it.
     */
    @NonNull
    private final TagRepository tagRepository;

    /** 已选中的标签列表 */
    @NonNull
    private volatile List<DevGetTagListRequest.MyResponse.MyTagInfo> selectedTags;

    /** 服务器原始的标签列表 */
    @NonNull
    private volatile List<DevGetTagListRequest.MyResponse.MyTagInfo> originalTags;

    /** 从页面上弹出的标签 */
    @NonNull
    private volatile List<DevGetTagListRequest.MyResponse.MyTagInfo> removedTags;
    /**
     * The typed tag that saveChanges or returnUploadResult last added from the input box, so
     * onInputRemoved can undo it.
     */
    private DevGetTagListRequest.MyResponse.MyTagInfo currentTag;

    /** 远程的标签列表 */
    private List<DevGetTagListRequest.MyResponse.MyTagInfo> remoteTags;

    /**
     * Null or empty means the chosen tags go back to the caller as a result instead of being
     * written to files.
     */
    @Nullable
    private List<DiskFile> diskFiles;
    /**
     * Set to null by detach, so every method and callback checks it before use.
     */
    @Nullable
    private TagSelectView view;

    /** 是否有过更改(添加和移除)标签的变动 */
    private volatile boolean tagsChanged;

    /** 标签来源，1：表示来自上传 */
    public int tagType;

    /**
     * The lists are Vectors, so each single call on them is synchronized; they start empty and
     * loadArguments fills them.
     */
    UploadTagPresenter(@NonNull TagSelectView selectView) {
        this.view = selectView;
        this.tagRepository = new TagRepository();
        this.selectedTags = new Vector<>();
        this.originalTags = new Vector<>();
        this.removedTags = new Vector<>();
    }

    /**
     * Must be called before loadArguments, because only that call reads and clears the value.
     */
    static void setPendingFiles(List<DiskFile> files){
        pendingFiles = files;
    }

    /**
     * Must be called before loadArguments; each entry becomes a preselected tag there.
     */
    static void setPendingTags(List<DevGetTagListRequest.MyResponse.MyTagInfo> tags){
        pendingTags = tags;
    }

    /**
     * Callbacks that are still pending keep running and keep changing the lists, but they skip
     * every view call.
     */
    void detach(){
        this.view = null;
    }

    /**
     * Gathers files from the "diskFile" key and the pending list, and starting tags from the "tag"
     * key and the pending tags. Each tag goes into both selected and original as a separate copy,
     * so edits to a selected entry leave the original unchanged. Then it sets up the view with
     * content, progress and error all hidden.
     */
    void loadArguments(Bundle arguments){
        if(null != arguments && arguments.containsKey("diskFile")){
            if(null == diskFiles) diskFiles = new ArrayList<>();
            DiskFile diskFile = (DiskFile) arguments.getSerializable("diskFile");
            if(null != diskFile){
                diskFiles.add(diskFile);
            }
        }
        if(null != pendingFiles){
            if(null == diskFiles) diskFiles = new ArrayList<>();
            // Copied before the static is cleared, so nothing more is read from the shared list
            // after this point.
            List<DiskFile> files = new ArrayList<>(pendingFiles);
            setPendingFiles(null);
            diskFiles.addAll(new ArrayList<>(files));
        }

        if(null != arguments && arguments.containsKey("tag")){
            DevGetTagListRequest.MyResponse.MyTagInfo tagInfo = (DevGetTagListRequest.MyResponse.MyTagInfo) arguments.getSerializable("tag");
            // A tag from the bundle needs a positive id and a name; anything else is dropped and
            // not preselected.
            if(null != tagInfo && tagInfo.tagid > 0 && !TextUtils.isEmpty(tagInfo.name)){
                this.selectedTags.add(DevGetTagListRequest.MyResponse.MyTagInfo.copy(tagInfo));
                this.originalTags.add(DevGetTagListRequest.MyResponse.MyTagInfo.copy(tagInfo));
            }
        }

        if(null != pendingTags){
            List<DevGetTagListRequest.MyResponse.MyTagInfo> tags = new ArrayList<>(pendingTags);
            setPendingTags(null);
            if(tags.size() > 0){
                for(DevGetTagListRequest.MyResponse.MyTagInfo info : tags){
                    // The loop stops at the first null or nameless entry, so entries after it are
                    // not added; unlike the bundle tag, no id is required here.
                    if(null == info || TextUtils.isEmpty(info.name)){
                        break;
                    }
                    this.selectedTags.add(DevGetTagListRequest.MyResponse.MyTagInfo.copy(info));
                    this.originalTags.add(DevGetTagListRequest.MyResponse.MyTagInfo.copy(info));
                }
            }
        }

        if(null != arguments && arguments.containsKey("tagType")){
            this.tagType = arguments.getInt("tagType");
        }

        if (null != view) {

            view.initViews();
            view.initListeners();

            view.setContentVisible(false);
            view.setProgressVisible(false);
            view.setErrorViewVisible(false);

            // On a fresh presenter, selected and original have just received the same entries, so
            // hasChanges is false and saving starts disabled.
            view.setSaveEnabled(hasChanges());
        }

    }

    /**
     * Handles clicks on the back, save and upload views; nothing happens once the view is
     * detached.
     */
    void onClick3(View v) {
        if (null == view) {
            return ;
        }
        switch (v.getId()) {
            case R.id.back_image_view:
                onBack(v.getContext());
                break;

            case R.id.save_text_view:
                saveChanges();
                break;

            case R.id.upload_text_view:
                // Upload needs a connected device. The partition request's result and list are not
                // read; its completion only leads to the dialog, whose listener calls
                // returnUploadResult.
                if (UrlConstantsDevice.isAnyConnected()) {
                    view.getHostActivity().showDefaultLoading();
                    DevGetPartitionsRequest.getPartitions(new DevGetPartitionsRequest.PartitionsCallback() {
                        @Override
                        public void onResult(int result, List<DiskPartition> list) {
                            if (null != view) {
                                view.getHostActivity().dismissLoading();
                                NetChangeReceiver.showCreateTaskDialog(1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        returnUploadResult();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // With no device connected, only a toast is shown and no result is set.
                    ToastUtil2.show(R.string.tips_device_offline);
                }
                break;
        }
    }

    /**
     * Ignored while the view reports it is busy. Upload type saves with no prompt; other types ask
     * only when hasChanges is true, and otherwise just close.
     */
    void onBack(Context context) {
        if (null != view && !view.isBusy()) {
            if (tagType == TAG_TYPE_UPLOAD) {
                saveChanges();
            } else {
                if (hasChanges()) {
                    showSaveConfirm(context);
                } else {
                    view.closePage();
                }
            }
        }
    }

    void onTextChanged(Editable s) {
        if (null != view) {
            // Text in the input also enables saving, because saveChanges turns a typed name into a
            // selected tag.
            view.setSaveEnabled(hasChanges() || !TextUtils.isEmpty(s));
        }
    }

    /**
     * Stores a copy, so when saveChanges later writes a new id onto the selected entry it changes
     * the copy and not the object the view holds.
     */
    void onTagSelected(TagsView parent, DevGetTagListRequest.MyResponse.MyTagInfo info) {
        if (null != view) {
            if (!this.selectedTags.contains(info)) {
                this.selectedTags.add(DevGetTagListRequest.MyResponse.MyTagInfo.copy(info));
            }
            view.setTagSelected(info, true);
            view.setSaveEnabled(hasChanges());
        }
    }

    /**
     * The removed copy is recorded even after detach, so retyping that name later finds it again
     * with its id. The selection itself changes only while a view is attached.
     */
    void onTagDeselected(TagsView parent, DevGetTagListRequest.MyResponse.MyTagInfo info) {
        if (!removedTags.contains(info)) {
            removedTags.add(DevGetTagListRequest.MyResponse.MyTagInfo.copy(info));
        }
        if (null != view) {
            this.selectedTags.remove(info);
            view.setTagSelected(info, false);
            view.setSaveEnabled(hasChanges());
        }
    }

    /**
     * Reads the view's state after the toggle and mirrors it into selectedTags, adding a copy or
     * removing the entry.
     */
    void onTagToggled(TagsView parent, DevGetTagListRequest.MyResponse.MyTagInfo info) {
        if (null != view) {
            boolean isSelected = view.isTagSelected(info);
            if (isSelected) {
                if (!this.selectedTags.contains(info)) {
                    this.selectedTags.add(DevGetTagListRequest.MyResponse.MyTagInfo.copy(info));
                }
                view.setTagSelected(info, true);
            } else {
                this.selectedTags.remove(info);
                view.setTagSelected(info, false);
            }
            view.setSaveEnabled(hasChanges());
        }
    }

    /**
     * Undoes a typed tag only when the removed text equals currentTag's name and that tag is still
     * selected; then currentTag is cleared.
     */
    void onInputRemoved(CharSequence text) {
        if (null != view && null != this.currentTag) {
            if (TextUtils.equals(this.currentTag.name, text) && this.selectedTags.contains(this.currentTag)) {
                this.selectedTags.remove(this.currentTag);
                this.currentTag = null;
            }
        }
    }

    /**
     * Builds a tag from the text, then looks for an equal entry first in removedTags and then in
     * remoteTags, so a known tag brings back its id. A name found in neither keeps the id the text
     * constructor gives it, and saveChanges creates any tag whose id is 0. Returns true only when
     * a new entry was added to selectedTags.
     */
    boolean addTagFromText(TagsView parent, String text) {
        boolean added = false;
        if (!TextUtils.isEmpty(text)) {
            DevGetTagListRequest.MyResponse.MyTagInfo typedTag = new DevGetTagListRequest.MyResponse.MyTagInfo(text);
            if (removedTags.contains(typedTag)) {
                typedTag = removedTags.get(removedTags.indexOf(typedTag));
            } else if (null != remoteTags && remoteTags.contains(typedTag)) {
                typedTag = remoteTags.get(remoteTags.indexOf(typedTag));
            }
            if (!this.selectedTags.contains(typedTag)) {
                added = this.selectedTags.add(DevGetTagListRequest.MyResponse.MyTagInfo.copy(typedTag));
            }
            if (null != view) {
                // The view marks the tag even when it was already selected, so what it shows
                // matches the list.
                view.setTagSelected(typedTag, true);
                view.setSaveEnabled(hasChanges());
            }
        }
        return added;
    }

    void showLoading() {
        if (null != view) {
            view.showLoading(true);
        }
    }

    void hideLoading() {
        if (null != view) {
            view.showLoading(false);
        }
    }

    /**
     * Shows progress and then asks for all tags. On success the tags are bound and shown one of
     * three ways, depending on the files and the preset tags.
     */
    void loadRemoteTags() {
        if (null == view) {
            return ;
        }
        view.setProgressVisible(true);
        view.setContentVisible(false);
        view.setErrorViewVisible(false);

        tagRepository.loadAllTags(new TagRepository.TagListCallback() {
            @Override
            public void onError(int code, String desc) {
                // Cleared on error, so typed names can't match remote tags. The content is shown
                // without the all-tags section, and only upload type gets a toast.
                remoteTags = null;
                if (null != view) {
                    view.setProgressVisible(false);
                    view.setContentVisible(true);
                    view.setAllTagsTitleVisible(false);
                    view.setAllTagsViewVisible(false);
                    if (tagType == TAG_TYPE_UPLOAD) {
                        ToastUtil2.show(R.string.load_tag_error_on_upload);
                    }
                }
            }

            @Override
            public void onSuccess(int code, final List<DevGetTagListRequest.MyResponse.MyTagInfo> list) {
                // Stored before the view check, so later typed names can reuse remote ids even
                // after detach.
                remoteTags = list;
                if (null != view) {
                    if (null != list && !list.isEmpty()) {
                        // With files and preset tags present, those presets are treated as the
                        // files' current tags and no per-file fetch is made.
                        if (null != diskFiles &&
                                !diskFiles.isEmpty() &&
                                !originalTags.isEmpty() &&
                                !selectedTags.isEmpty()) {
                            view.bindTags(list, new ArrayList<>(originalTags));
                            showTags(list);
                        } else if (null != diskFiles &&
                                !diskFiles.isEmpty() &&
                                diskFiles.size() <= 1) {
                            // With exactly one file and no presets, that file's own tags are
                            // fetched by its id and added to both original and selected. For
                            // example, a file tagged A and B gives original [A,B] and selected
                            // [A,B], so hasChanges stays false until the user edits.
                            tagRepository.fetchTagListByPath(diskFiles.get(0).getId(), new TagRepository.TagListCallback() {
                                @Override
                                public void onError(int code, String desc) {
                                    // If the per-file fetch fails, the full list is still shown,
                                    // with only the existing originals preselected.
                                    showTags(list);
                                }

                                @Override
                                public void onSuccess(int code, List<DevGetTagListRequest.MyResponse.MyTagInfo> tagList) {
                                    if (null != tagList && !tagList.isEmpty()) {
                                        originalTags.addAll(new ArrayList<>(tagList));
                                        selectedTags.addAll(new ArrayList<>(tagList));
                                    }
                                    if (null != view) {
                                        view.bindTags(list, tagList);
                                    }
                                    showTags(list);
                                }
                            });
                        } else {
                            // With several files, or none, no per-file fetch is made and only the
                            // originals are bound.
                            view.bindTags(list, new ArrayList<>(originalTags));
                            showTags(list);
                        }
                    } else {
                        // A null or empty list hides the all-tags title and view but still shows
                        // the content.
                        view.setProgressVisible(false);
                        view.setContentVisible(true);
                        view.setAllTagsTitleVisible(false);
                        view.setAllTagsViewVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Fills the all-tags view first and then marks the originals, so the marks apply to tags that
     * are already on screen.
     */
    private void showTags(List<DevGetTagListRequest.MyResponse.MyTagInfo> tags) {
        if (null != view) {
            view.setProgressVisible(false);
            view.setContentVisible(true);
            view.setErrorViewVisible(false);
            view.setTagsViewVisible(true);

            view.showAllTags(tags);
            selectOriginalTags();
        }
    }

    /**
     * Marks each original tag as selected, skipping null and nameless entries.
     */
    private void selectOriginalTags() {
        if (null == view) {
            return ;
        }
        if (!this.originalTags.isEmpty()) {
            for (DevGetTagListRequest.MyResponse.MyTagInfo tag : this.originalTags) {
                if (null != tag && !TextUtils.isEmpty(tag.name)) {
                    view.setTagSelected(tag, true);
                }
            }
        }
    }

    /**
     * With no originals, any selection counts as a change. Otherwise the lists must hold the same
     * entries and the same count. For example, original [A,B] with selected [B,A] gives false, [A]
     * gives true, and [A,B,B] gives true because the sizes differ.
     */
    private boolean hasChanges() {
        boolean changed = true;
        if (this.originalTags.isEmpty()) {
            changed = !this.selectedTags.isEmpty();
        } else {
            changed = !(this.selectedTags.containsAll(this.originalTags) &&
                    this.originalTags.containsAll(this.selectedTags) &&
                    this.selectedTags.size() == this.originalTags.size());
        }
        return changed;
    }

    /**
     * Merges the typed name into the selection the same way saveChanges does, records stats, and
     * returns the tags with clickUploadBtn set to true. Nothing is written to the device here, and
     * the result is set whether or not anything changed.
     */
    private void returnUploadResult() {
        String name = null == view ? null : view.getInputText();
        if (!TextUtils.isEmpty(name)) {
            DevGetTagListRequest.MyResponse.MyTagInfo typedTag = new DevGetTagListRequest.MyResponse.MyTagInfo(name);
            if (removedTags.contains(typedTag)) {
                typedTag = removedTags.get(removedTags.indexOf(typedTag));
            } else if (null != remoteTags && remoteTags.contains(typedTag)) {
                typedTag = remoteTags.get(remoteTags.indexOf(typedTag));
            }
            if (null != view) {
                view.setTagSelected(typedTag, true);
            }
            if (!this.selectedTags.contains(typedTag)) {
                this.currentTag = typedTag;
                this.selectedTags.add(DevGetTagListRequest.MyResponse.MyTagInfo.copy(typedTag));
            }
        }
        // Both reports read selectedTags, so they must run before the list is cleared below.
        reportAddTagClick();
        reportUploadStat();
        if (null != view) {
            Intent intent = new Intent();
            // The extra holds a new ArrayList built from selectedTags, so clearing selectedTags
            // afterwards does not change what the intent carries.
            intent.putExtra("tags", new ArrayList<>(this.selectedTags));
            intent.putExtra("clickUploadBtn", true);
            view.setResult(Activity.RESULT_OK, intent);
        }
        this.selectedTags.clear();
        // Passes true so exit plays the bottom slide-out animation after closing.
        exit(true);
    }

    /**
     * Records at most one event, and only when some selected tag has a positive id.
     */
    private void reportAddTagClick() {
        for (DevGetTagListRequest.MyResponse.MyTagInfo tag : this.selectedTags) {
            if (null != tag && tag.tagid > 0) {
                StatManager.cacheEvent("report/click/addtag");
                break;
            }
        }
    }

    /**
     * The upload event is always recorded; the tag event only when at least one tag is selected.
     */
    private void reportUploadStat() {
        StatManager.cacheEvent(ReportEvent.FDRAWER_UPLOAD.path);
        if (!this.selectedTags.isEmpty()) {
            StatManager.cacheEvent(ReportEvent.FDRAWER_UPLOAD_TAG.path);
        }
    }

    private void saveChanges() {
        // Reset first; it is set to true only in a callback that confirms a device write, and exit
        // reads it.
        this.tagsChanged = false;
        // 先处理输入框里的标签名，不管标签是否存在，都选中
        String name = null == view ? null : view.getInputText();
        if (!TextUtils.isEmpty(name)) {
            DevGetTagListRequest.MyResponse.MyTagInfo typedTag = new DevGetTagListRequest.MyResponse.MyTagInfo(name);
            if (removedTags.contains(typedTag)) {
                typedTag = removedTags.get(removedTags.indexOf(typedTag));
            } else if (null != remoteTags && remoteTags.contains(typedTag)) {
                typedTag = remoteTags.get(remoteTags.indexOf(typedTag));
            }
            if (null != view) {
                view.setTagSelected(typedTag, true);
            }
            if (!this.selectedTags.contains(typedTag)) {
                this.currentTag = typedTag;
                this.selectedTags.add(DevGetTagListRequest.MyResponse.MyTagInfo.copy(typedTag));
            }
        }

        // Checked after the typed name is merged, so an unchanged selection closes the page
        // without any request.
        if (!hasChanges()) {
            closeEditor();
            return ;
        }
        // With no files there is nothing to write; the selection goes back as the result and the
        // page closes.
        if (null == this.diskFiles || this.diskFiles.isEmpty()) {
            reportAddTagClick();
            if (null != view) {
                Intent intent = new Intent();
                intent.putExtra("tags", new ArrayList<>(this.selectedTags));
                view.setResult(Activity.RESULT_OK, intent);
            }
            this.selectedTags.clear();
            closeEditor();
        } else if (!this.selectedTags.isEmpty()) {
            if (null != view) {
                view.showProgress(true, false);
            }
            // A single file without an id is tagged by its path and tag names, so new names need
            // no create step first.
            if (this.diskFiles.size() == 1 && TextUtils.isEmpty(this.diskFiles.get(0).getId())) {
                List<String> tags = new ArrayList<>();
                for (DevGetTagListRequest.MyResponse.MyTagInfo tag : this.selectedTags) {
                    if (null != tag && !TextUtils.isEmpty(tag.name)) {
                        tags.add(tag.name);
                    }
                }
                // If every selected tag lacks a name, the page closes without sending anything.
                if (tags.isEmpty()) {
                    closeEditor();
                    return;
                }
                tagRepository.setPathTags(
                        this.diskFiles.get(0).getPath(),
                        tags, new TagRepository.SetPathCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                ToastUtil2.showText(desc);
                                selectedTags.clear();
                                closeEditor();
                            }

                            @Override
                            public void onSuccess(List<DevSetPathTagRequest.MyResponse.MyResult> list) {
                                // The first non-success code in the results marks the whole save
                                // as failed; a failure shows a toast, drops the selection and
                                // closes without setting tagsChanged.
                                int resultCode = ErrorCode.SUCCEED.getCode();
                                for (DevSetPathTagRequest.MyResponse.MyResult result : list) {
                                    if (result.result != ErrorCode.SUCCEED.getCode()) {
                                        resultCode = result.result;
                                        break;
                                    }
                                }
                                if (resultCode != ErrorCode.SUCCEED.getCode()) {
                                    ToastUtil2.show(R.string.tips_save_fail);
                                    selectedTags.clear();
                                    closeEditor();
                                    return;
                                }
                                reportAddTagClick();

                                tagsChanged = true;
                                selectedTags.clear();
                                closeEditor();
                            }
                        });
            } else {
                // Splits the selection into names to create (id 0) and existing tags to set,
                // skipping nulls.
                final List<DevGetTagListRequest.MyResponse.MyTagInfo> toBeSave = new Vector<>();
                final List<String> newTagNames = new Vector<>();
                for (DevGetTagListRequest.MyResponse.MyTagInfo info : this.selectedTags) {
                    if (null == info) {
                        continue ;
                    }
                    if (info.tagid == 0) {
                        newTagNames.add(info.name);
                    } else {
                        toBeSave.add(DevGetTagListRequest.MyResponse.MyTagInfo.copy(info));
                    }
                }
                // With no new names, existing tags go straight to saveTags.
                if (newTagNames.isEmpty()) {
                    saveTags(toBeSave);
                } else {
                    tagRepository.createTags(newTagNames, new TagRepository.NewTagCallback() {
                        @Override
                        public void onError(int code, String desc) {
                            // On a create error the progress is hidden and the page stays open
                            // with the selection kept.
                            ToastUtil2.showText(desc);
                            if (null != view) {
                                view.setProgressVisible(false);
                            }
                        }

                        @Override
                        public void onSuccess(DevNewTagRequest.MyResponse response) {
                            // Here rtn is already known to differ from success, so the nested
                            // checks always reach showSaveFailed.
                            if (response.rtn != ErrorCode.SUCCEED.getCode()) {
                                int resultCode = ErrorCode.SUCCEED.getCode();
                                resultCode = response.rtn != ErrorCode.SUCCEED.getCode() ? response.rtn : resultCode;
                                if (resultCode != ErrorCode.SUCCEED.getCode()) {
                                    showSaveFailed();
                                }
                            } else {
                                int resultCode = ErrorCode.SUCCEED.getCode();
                                // Result i holds the id for newTagNames[i]. For example, selected
                                // [A(7), X(0), Y(0)] gives toBeSave [A] and new names [X,Y];
                                // results of ids 12 and 13 set X to 12 and Y to 13, so toBeSave
                                // becomes [A,X,Y], matching the selection's size. On the first
                                // failed result the loop stops, toBeSave stays shorter than the
                                // selection, and saveTags sends nothing.
                                final int size = response.resultlist.size();
                                for (int i = 0; i < size; i++) {
                                    if (response.resultlist.get(i).result != ErrorCode.SUCCEED.getCode()) {
                                        resultCode = response.resultlist.get(i).result != ErrorCode.SUCCEED.getCode() ? response.resultlist.get(i).result : resultCode;
                                        if (resultCode != ErrorCode.SUCCEED.getCode()) {
                                            showSaveFailed();
                                        }
                                        break;
                                    }
                                    // Writes the new id onto the selected entry equal to a tag
                                    // built from the name, then saves a copy of it.
                                    DevGetTagListRequest.MyResponse.MyTagInfo info = selectedTags.get(selectedTags.indexOf(new DevGetTagListRequest.MyResponse.MyTagInfo(newTagNames.get(i))));
                                    info.tagid = response.resultlist.get(i).tagid;
                                    toBeSave.add(DevGetTagListRequest.MyResponse.MyTagInfo.copy(info));
                                }
                                saveTags(toBeSave);
                            }
                        }
                    });
                }
            }
        } else {
            // Reached when the selection is empty but differs from the originals, so every
            // original tag is removed from every file.
            if (!this.originalTags.isEmpty() && null != this.diskFiles && !this.diskFiles.isEmpty()) {
                if (null != view) {
                    view.showProgress(true, false);
                }
                final List<String> fileIds = new ArrayList<>();
                for (DiskFile df : this.diskFiles) {
                    if (null != df && !TextUtils.isEmpty(df.getId())) {
                        fileIds.add(df.getId());
                    }
                }
                // Tags are removed by file id, so a file without one fails the save and the page
                // stays open.
                if (fileIds.size() != this.diskFiles.size()) {
                    showSaveFailed();
                    return;
                }
                // The originals are snapshotted and cleared before any request, so a repeated save
                // does not send these removals again.
                final List<DevGetTagListRequest.MyResponse.MyTagInfo> toBeRemoved = new Vector<>(new Vector<>(this.originalTags));
                this.originalTags.clear();
                if (!toBeRemoved.isEmpty()) {
                    final List<DevGetTagListRequest.MyResponse.MyTagInfo> tmpList = new Vector<>();
                    // One removal request per tag. A tag without a positive id throws, after the
                    // requests for earlier entries have already been sent.
                    for (final DevGetTagListRequest.MyResponse.MyTagInfo info : toBeRemoved) {
                        if (null == info || info.tagid <= 0) {
                            throw new RuntimeException();
                        }
                        tagRepository.setTagsWithFlag(
                                fileIds,
                                info.tagid, new TagRepository.SetTagCallback() {
                                    @Override
                                    public void onError(int code, String desc) {
                                        ToastUtil2.showText(desc);
                                        if (null != view) {
                                            view.setProgressVisible(false);
                                        }
                                    }

                                    @Override
                                    public void onSuccess(List<DevSetTagRequest.MyResponse.MyResult> list) {
                                        int resultCode = ErrorCode.SUCCEED.getCode();
                                        for (DevSetTagRequest.MyResponse.MyResult result : list) {
                                            if (result.result != ErrorCode.SUCCEED.getCode()) {
                                                resultCode = result.result;
                                                break;
                                            }
                                        }
                                        if (resultCode != ErrorCode.SUCCEED.getCode()) {
                                            showSaveFailed();
                                            return;
                                        }
                                        // tmpList counts the successful removals. When it reaches
                                        // the total, toBeRemoved is cleared, and that empty list
                                        // is what lets this callback close the page. For example,
                                        // with three tags the third success closes it.
                                        tmpList.add(DevGetTagListRequest.MyResponse.MyTagInfo.copy(info));
                                        if (tmpList.size() == toBeRemoved.size()) {
                                            toBeRemoved.clear();
                                        }
                                        if (toBeRemoved.isEmpty()) {
                                            reportAddTagClick();

                                            tagsChanged = true;
                                            selectedTags.clear();
                                            closeEditor();
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Runs only when every selected tag has an id, which shows as toBeSave matching the
     * selection's size; otherwise it returns with nothing sent. It removes originals missing from
     * toBeSave and sets each tag in toBeSave, all in parallel. For example, original [A,B] and
     * toBeSave [B,C] remove A and set B and C, and the page closes after two sets and one removal
     * succeed, in any order.
     */
    private void saveTags(final List<DevGetTagListRequest.MyResponse.MyTagInfo> toBeSave) {
        if (toBeSave.size() != this.selectedTags.size()) {
            return ;
        }
        // The only caller reaches here with a non-empty file list, so null is treated as a broken
        // precondition.
        if (null == this.diskFiles) {
            throw new RuntimeException();
        }
        final List<String> fileIds = new ArrayList<>();
        for (DiskFile df : this.diskFiles) {
            if (null != df && !TextUtils.isEmpty(df.getId())) {
                fileIds.add(df.getId());
            }
        }
        // The same whole-file-id rule as the removal path in saveChanges applies here.
        if (fileIds.size() != this.diskFiles.size()) {
            showSaveFailed();
            return;
        }

        final List<DevGetTagListRequest.MyResponse.MyTagInfo> savedTags = new Vector<>();
        final List<DevGetTagListRequest.MyResponse.MyTagInfo> toBeRemoved = new Vector<>();
        for (DevGetTagListRequest.MyResponse.MyTagInfo origTag : originalTags) {
            if (null == origTag || TextUtils.isEmpty(origTag.name)) {
                continue ;
            }
            if (!toBeSave.contains(origTag)) {
                toBeRemoved.add(DevGetTagListRequest.MyResponse.MyTagInfo.copy(origTag));
            }
        }
        // Cleared before the requests finish, so after a partial failure the originals no longer
        // record what the files held.
        originalTags.clear();

        if (!toBeRemoved.isEmpty()) {
            final List<DevGetTagListRequest.MyResponse.MyTagInfo> tmpList = new Vector<>();
            for (final DevGetTagListRequest.MyResponse.MyTagInfo info : toBeRemoved) {
                if (null == info || info.tagid <= 0) {
                    throw new RuntimeException();
                }
                // Removals use the flag variant of the repository call, while the saves below use
                // setTags.
                tagRepository.setTagsWithFlag(fileIds, info.tagid, new TagRepository.SetTagCallback() {
                    @Override
                    public void onError(int code, String desc) {
                        ToastUtil2.showText(desc);
                        if (null != view) {
                            view.setProgressVisible(false);
                        }
                    }

                    @Override
                    public void onSuccess(List<DevSetTagRequest.MyResponse.MyResult> list) {
                        int resultCode = ErrorCode.SUCCEED.getCode();
                        for (DevSetTagRequest.MyResponse.MyResult result : list) {
                            if (result.result != ErrorCode.SUCCEED.getCode()) {
                                resultCode = result.result;
                                break;
                            }
                        }
                        if (resultCode != ErrorCode.SUCCEED.getCode()) {
                            showSaveFailed();
                            return;
                        }
                        tmpList.add(DevGetTagListRequest.MyResponse.MyTagInfo.copy(info));
                        if (tmpList.size() == toBeRemoved.size()) {
                            toBeRemoved.clear();
                        }
                        // Both kinds of callback run this same check, so whichever success comes
                        // last closes the page.
                        if (savedTags.size() == toBeSave.size() && toBeRemoved.isEmpty()) {
                            reportAddTagClick();

                            tagsChanged = true;
                            selectedTags.clear();
                            closeEditor();
                        }
                    }
                });
            }
        }

        // Each tag needs a positive id by now; one without it throws, after earlier requests have
        // been sent.
        for (final DevGetTagListRequest.MyResponse.MyTagInfo info : toBeSave) {
            if (null == info || info.tagid <= 0) {
                throw new RuntimeException();
            }
            tagRepository.setTags(fileIds, info.tagid, new TagRepository.SetTagCallback() {
                @Override
                public void onError(int code, String desc) {
                    ToastUtil2.showText(desc);
                    if (null != view) {
                        view.setProgressVisible(false);
                    }
                }

                @Override
                public void onSuccess(List<DevSetTagRequest.MyResponse.MyResult> list) {
                    int resultCode = ErrorCode.SUCCEED.getCode();
                    for (DevSetTagRequest.MyResponse.MyResult result : list) {
                        if (result.result != ErrorCode.SUCCEED.getCode()) {
                            resultCode = result.result;
                            break;
                        }
                    }
                    if (resultCode != ErrorCode.SUCCEED.getCode()) {
                        showSaveFailed();
                        return;
                    }
                    savedTags.add(DevGetTagListRequest.MyResponse.MyTagInfo.copy(info));
                    // With no removals pending, toBeRemoved is already empty and the last save
                    // closes the page.
                    if (savedTags.size() == toBeSave.size() && toBeRemoved.isEmpty()) {
                        reportAddTagClick();

                        tagsChanged = true;
                        selectedTags.clear();
                        closeEditor();
                    }
                }
            });
        }
    }

    /**
     * The left button discards the edits and closes; the right button runs saveChanges, which may
     * keep the page open if the save fails.
     */
    private void showSaveConfirm(Context context) {
        ConfirmDialog2 dialog = new ConfirmDialog2(context);
        dialog.setContentRes(R.string.edit_save_confirm);
        dialog.setLeftButtonRes(R.string.do_not_save);
        dialog.setRightButtonRes(R.string.save);
        dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (null != view) {
                    view.closePage();
                }
            }
        });

        dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveChanges();
            }
        });

        dialog.show();
    }

    /**
     * Clears the removed memory, then posts EmptyDetail and a done toast only if a device write
     * succeeded. The slide-out animation is applied right after closePage.
     */
    private void exit(boolean isTaskCreated) {
        this.removedTags.clear();

        if (this.tagsChanged) {
            EventBus.getDefault().post(new EmptyDetail());
            ToastUtil2.show(R.string.done_edit_save);
        }
        if (null != view) {
            view.setProgressVisible(false);
            view.closePage();
            if (isTaskCreated) {
                view.getHostActivity().overridePendingTransition(0, R.anim.activity_bottom_out);
            }
        }
    }

    /** A failed save: says so and hides the progress, leaving the page open for a retry. */
    private void showSaveFailed() {
        ToastUtil2.show(R.string.tips_save_fail);
        if (null != view) {
            view.setProgressVisible(false);
        }
    }

    /**
     * Closes without the slide-out animation that returnUploadResult asks for.
     */
    private void closeEditor() {
        exit(false);
    }
}
