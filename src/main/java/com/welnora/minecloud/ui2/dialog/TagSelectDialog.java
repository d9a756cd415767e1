/*
 * Shows a one-line tag picker and requests the tag list as soon as the dialog is built. Each tap
 * on a tag toggles its checked state and its membership in the selection, then reports the whole
 * selection to the listener. The close icon and the two blank areas only dismiss the dialog. The
 * "more" view dismisses it and then calls onMoreClicked.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.view.View;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest;
import com.welnora.minecloud.ui.storage.tag.TagRepository;
import com.welnora.minecloud.ui2.customview.TagsView;

import java.util.ArrayList;
import java.util.List;

public class TagSelectDialog extends BaseDialog implements View.OnClickListener {

    private TagsView tagsView;
    private List<DevGetTagListRequest.MyResponse.MyTagInfo> selectedTags;
    private OnTagSelectListener listener;

    public TagSelectDialog(Context context) {
        this(context, R.style.dialog_file_classify);
    }

    /**
     * Sets the listener, allows dismissal by touching outside, applies the upload dialog window
     * animation when a window exists, and then shows the dialog.
     */
    public static void show2(Context context, OnTagSelectListener listener) {
        TagSelectDialog dialog = new TagSelectDialog(context);
        dialog.setListener(listener);
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.uploadDialogWindowAnim);
        }
        dialog.show();
    }

    public TagSelectDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_set_upload_tag);

        tagsView = (TagsView) findViewById(R.id.view_upload_tag);
        tagsView.setMaxLines(1);
        // The selection list is created on the first tap and toggled by the tags' own equality.
        // The listener receives this same list object every time, not a copy, so later taps change
        // what it already holds.
        tagsView.setOnTagClickListener(new TagsView.OnTagClickListener() {
            @Override
            public void onTagClick(TagsView tagsView, DevGetTagListRequest.MyResponse.MyTagInfo tag) {
                if (null == selectedTags) {
                    selectedTags = new ArrayList<>();
                }
                if (selectedTags.contains(tag)) {
                    tagsView.setTagChecked(tag, false);
                    selectedTags.remove(tag);
                } else {
                    tagsView.setTagChecked(tag, true);
                    selectedTags.add(tag);
                }
                if (listener != null) {
                    listener.onTagsChanged(selectedTags);
                }
            }
        });
        findViewById(R.id.iv_upload_tag_close).setOnClickListener(this);
        findViewById(R.id.tv_upload_tag_more).setOnClickListener(this);
        findViewById(R.id.view_blank_1).setOnClickListener(this);
        findViewById(R.id.view_blank_2).setOnClickListener(this);
        loadTags();
    }

    /**
     * Only the first page of tags is fetched. On error the view is handed null.
     */
    private void loadTags() {
        TagRepository repository = new TagRepository();
        repository.loadFirstPage(new TagRepository.TagListCallback() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                tagsView.setTags(null);
            }

            @Override
            public void onSuccess(int totalRecords, List<DevGetTagListRequest.MyResponse.MyTagInfo> tagList) {
                tagsView.setTags(tagList);
            }
        });
    }

    public void setListener(OnTagSelectListener listener) {
        this.listener = listener;
    }

    public interface OnTagSelectListener {
        void onTagsChanged(List<DevGetTagListRequest.MyResponse.MyTagInfo> selectedTags);

        void onMoreClicked();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_blank_1:
            case R.id.view_blank_2:
            case R.id.iv_upload_tag_close:
                dismiss();
                break;

            // This is the only target that notifies the listener. It does so after dismissal, and
            // any selection made so far has already been delivered through onTagsChanged.
            case R.id.tv_upload_tag_more:
                dismiss();
                if (listener != null) {
                    listener.onMoreClicked();
                }
                break;
            default:
                break;
        }
    }
}
