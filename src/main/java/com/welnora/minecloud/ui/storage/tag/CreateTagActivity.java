/*
 * Runs a screen for attaching tags to one or more storage files, or for picking tags to return to
 * a caller, with the screen's logic handed off to an UploadTagPresenter. Static launchers validate
 * their inputs and pass files, a tag or tag type either as intent extras or through static setters
 * on the presenter. onCreate builds the presenter and feeds it the extras, and onPostCreate asks
 * it to load remote tags. The presenter then drives the view through the TagSelectView methods,
 * which show or hide sections and fill four TagsView widgets. User input flows back as listener
 * callbacks, each of which forwards straight to the presenter.
 */
package com.welnora.minecloud.ui.storage.tag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest;
import com.welnora.minecloud.ui2.customview.TagsView;

import java.util.List;

/**
 * Of the four TagsView widgets, tagsView is the editable input, wired for typing, tag creation,
 * removal and autocomplete. The all, frequently-used and other views only report clicks.
 * Visibility setters below use the raw Android values 0 (VISIBLE) and 8 (GONE).
 */
public final class CreateTagActivity extends BaseActivity implements TextWatcher, TagSelectView, TagsView.OnCreateTagListener, TagsView.OnAutoCompleteTagSelectedListener, TagsView.OnAutoCompleteDropdownListener, TagsView.OnTagClickListener, TagsView.OnTagRemovedListener {
    private TextView subTitleTextView;
    private ImageView dottedLineView;
    /**
     * Created in onCreate and detached in onDestroy. Most callbacks dereference it, so they assume
     * they run between those two points.
     */
    private UploadTagPresenter presenter;
    private TextView selectAllTextView;
    private TextView uploadTextView;
    private ImageView searchImageView;
    private TagsView tagsView;
    private TextView titleTextView;
    private TextView tipsTextView;
    private TagsView allTagsView;
    private TextView cancelTextView;
    private TextView smallTitleTextView;
    private View titleBar;
    private TextView otherTextView;
    private ImageView backImageView;
    private ViewGroup bottomLayout;
    private TextView frequentlyTextView;
    private TextView unselectAllTextView;
    private TagsView otherTagsView;
    private ViewGroup emptyLayout;
    private ViewGroup contentLayout;
    private TextView saveTextView;
    private TagsView frequentlyTagsView;
    private ImageView editImageView;
    private TextView emptyTextView;

    /**
     * Selection mode: tagType 1 makes initListeners swap the save button for the upload button.
     * The tag list is not put in the intent but handed to the presenter before the activity
     * starts.
     */
    public static void launchForResult(Activity activity, List<DevGetTagListRequest.MyResponse.MyTagInfo> tags, int requestCode) {
        Intent intent = new Intent(activity, CreateTagActivity.class);
        intent.putExtra("tagType", 1);
        UploadTagPresenter.setPendingTags(tags);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Single-file mode. A null file fails fast with a RuntimeException instead of opening a screen
     * with nothing to tag.
     */
    public static void launchWithFile(Context context, DiskFile file) {
        if(file == null) {
            throw new RuntimeException();
        }

        Intent intent = new Intent(context, CreateTagActivity.class);
        intent.putExtra("diskFile", file);
        context.startActivity(intent);
    }

    /**
     * Like launchWithFile, but also passes a tag in the "tag" extra. Both arguments must be
     * non-null.
     */
    public static void launchWithFileAndTag(Context context, DiskFile file, DevGetTagListRequest.MyResponse.MyTagInfo tag) {
        if(file == null || tag == null) {
            throw new RuntimeException();
        }

        Intent intent = new Intent(context, CreateTagActivity.class);
        intent.putExtra("diskFile", file);
        intent.putExtra("tag", tag);
        context.startActivity(intent);
    }

    /**
     * The file list travels through UploadTagPresenter.setPendingFiles, not the intent. Null and
     * empty lists are both rejected.
     */
    public static void launchWithFiles(Context context, List<DiskFile> files) {
        if(files == null || files.isEmpty()) {
            throw new RuntimeException();
        }

        Intent intent = new Intent(context, CreateTagActivity.class);
        UploadTagPresenter.setPendingFiles(files);
        context.startActivity(intent);
    }

    /**
     * Files go through the presenter's static setter as in launchWithFiles, while the tag goes in
     * the "tag" extra.
     */
    public static void launchWithFilesAndTag(Context context, List<DiskFile> files, DevGetTagListRequest.MyResponse.MyTagInfo tag) {
        if(files == null || files.isEmpty() || tag == null) {
            throw new RuntimeException();
        }

        Intent intent = new Intent(context, CreateTagActivity.class);
        UploadTagPresenter.setPendingFiles(files);
        intent.putExtra("tag", tag);
        context.startActivity(intent);
    }

    @Override
    public void setTagSelected(DevGetTagListRequest.MyResponse.MyTagInfo tag, boolean checked) {
        this.allTagsView.setTagChecked(tag, checked);
        this.frequentlyTagsView.setTagChecked(tag, checked);
        this.otherTagsView.setTagChecked(tag, checked);
        this.tagsView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<DevGetTagListRequest.MyResponse.MyTagInfo> allTags = CreateTagActivity.this.allTagsView.getTags();
                if(allTags != null) {
                    CreateTagActivity.this.tagsView.setTagChecked(tag, allTags.contains(tag));
                }
            }
        }, 300L);
    }

    @Override
    public void onDropdownShown(TagsView view) {
        this.presenter.hideLoading();
    }

    @Override
    public void onTagClick(TagsView view, DevGetTagListRequest.MyResponse.MyTagInfo tag) {
        this.presenter.onTagToggled(view, tag);
    }

    @Override
    public void showAllTags(List<DevGetTagListRequest.MyResponse.MyTagInfo> tags) {
        this.allTagsView.setAutoCompleteTags(tags);
        this.allTagsView.setTags(tags);
    }

    @Override
    public void bindTags(List<DevGetTagListRequest.MyResponse.MyTagInfo> autoCompleteTags, List<DevGetTagListRequest.MyResponse.MyTagInfo> tags) {
        this.tagsView.setAutoCompleteTags(autoCompleteTags);
        this.tagsView.setTags(tags);
    }

    @Override
    public void setContentVisible(boolean visible) {
        int visibility = 0;
        ViewGroup layout = this.contentLayout;
        if(!visible) {
            visibility = 8;
        }

        layout.setVisibility(visibility);
    }

    @Override
    public void showProgress(boolean loading, boolean cancelable) {
        if(loading) {
            this.showLoading((String) null, cancelable);
            return;
        }

        this.dismissLoading();
    }

    @Override
    public boolean isTagSelected(DevGetTagListRequest.MyResponse.MyTagInfo tag) {
        return this.tagsView.toggleTag(tag);
    }

    @Override
    public boolean onCreateTag(TagsView view, String text) {
        return this.presenter.addTagFromText(view, text);
    }

    @Override  // android.text.TextWatcher
    public void afterTextChanged(Editable editable) {
        this.presenter.onTextChanged(editable);
    }

    @Override  // android.text.TextWatcher
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        this.presenter.onInputRemoved(text);
    }

    @Override
    public void showTitleRes(int resId) {
        this.showToast(this.getString(resId));
    }

    @Override
    public void onDropdownDismissed(TagsView view) {
        this.presenter.showLoading();
    }

    @Override
    public void onAutoCompleteTagSelected(TagsView view, DevGetTagListRequest.MyResponse.MyTagInfo tag) {
        this.presenter.onTagSelected(view, tag);
    }

    @Override
    public void showToast(String message) {
        emptyLayout.setVisibility(View.VISIBLE);
        emptyTextView.setText(message);
    }

    @Override
    public void updateTagList(List<DevGetTagListRequest.MyResponse.MyTagInfo> autoCompleteTags, List<DevGetTagListRequest.MyResponse.MyTagInfo> tags) {
        this.frequentlyTagsView.setAutoCompleteTags(autoCompleteTags);
        this.frequentlyTagsView.setTags(tags);
    }

    @Override
    public void showLoading(boolean visible) {
        int visibility = 0;
        ViewGroup layout = this.bottomLayout;
        if(!visible) {
            visibility = 8;
        }

        layout.setVisibility(visibility);
    }

    @Override  // android.text.TextWatcher
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void onTagRemoved(TagsView view, DevGetTagListRequest.MyResponse.MyTagInfo tag) {
        this.presenter.onTagDeselected(view, tag);
    }

    @Override
    public void appendTags(List<DevGetTagListRequest.MyResponse.MyTagInfo> autoCompleteTags, List<DevGetTagListRequest.MyResponse.MyTagInfo> tags) {
        this.otherTagsView.setAutoCompleteTags(autoCompleteTags);
        this.otherTagsView.setTags(tags);
    }

    @Override
    public void setProgressVisible(boolean loading) {
        this.showProgress(loading, true);
    }

    @Override
    public void setErrorViewVisible(boolean visible) {
        int visibility = 0;
        ViewGroup layout = this.emptyLayout;
        if(!visible) {
            visibility = 8;
        }

        layout.setVisibility(visibility);
    }

    @Override
    public void setTagsViewVisible(boolean visible) {
        int visibility = 0;
        TagsView view = this.allTagsView;
        if(!visible) {
            visibility = 8;
        }

        view.setVisibility(visibility);
    }

    @Override
    public void initViews() {
        this.titleBar = ButterKnife.findById(this, R.id.create_tag_title_bar);
        this.tipsTextView = ButterKnife.findById(this, R.id.tv_select_tag_tips);
        this.titleTextView = ButterKnife.findById(this, R.id.title_text_view);
        this.smallTitleTextView = ButterKnife.findById(this, R.id.small_title_text_view);
        this.subTitleTextView = ButterKnife.findById(this, R.id.sub_title_text_view);
        this.saveTextView = ButterKnife.findById(this, R.id.save_text_view);
        this.uploadTextView = ButterKnife.findById(this, R.id.upload_text_view);
        this.selectAllTextView = ButterKnife.findById(this, R.id.select_all_text_view);
        this.unselectAllTextView = ButterKnife.findById(this, R.id.unselect_all_text_view);
        this.cancelTextView = ButterKnife.findById(this, R.id.cancel_text_view);
        this.backImageView = ButterKnife.findById(this, R.id.back_image_view);
        this.searchImageView = ButterKnife.findById(this, R.id.search_image_view);
        this.editImageView = ButterKnife.findById(this, R.id.edit_image_view);
        this.contentLayout = ButterKnife.findById(this, R.id.create_tag_content_layout);
        this.bottomLayout = ButterKnife.findById(this, R.id.create_tag_bottom_layout);
        this.tagsView = ButterKnife.findById(this, R.id.create_tags_view);
        this.allTagsView = ButterKnife.findById(this, R.id.create_tag_all_tags_view);
        this.frequentlyTextView = ButterKnife.findById(this, R.id.create_tag_frequently_text_view);
        this.frequentlyTagsView = ButterKnife.findById(this, R.id.create_tag_frequently_tags_view);
        this.dottedLineView = ButterKnife.findById(this, R.id.create_tag_dotted_line);
        this.otherTextView = ButterKnife.findById(this, R.id.create_tag_other_text_view);
        this.otherTagsView = ButterKnife.findById(this, R.id.create_tag_other_tags_view);
        this.emptyLayout = ButterKnife.findById(this, R.id.create_tag_empty_layout);
        this.emptyTextView = ButterKnife.findById(this.emptyLayout, android.R.id.text1);
        this.tagsView.setTextWatcher(this);
        this.tagsView.setCreateTagWorker(this);
        this.tagsView.setOnTagRemovedListener(this);
        this.tagsView.setOnAutoCompleteTagSelectedListener(this);
        this.tagsView.setOnAutoCompleteTagsDropdownListener(this);
        this.allTagsView.setOnTagClickListener(this);
        this.frequentlyTagsView.setOnTagClickListener(this);
        this.otherTagsView.setOnTagClickListener(this);
    }

    @Override
    public void setAllTagsTitleVisible(boolean visible) {
        // Shows or hides the frequently-used header and tags. It also sets the shared dotted line,
        // which setAllTagsViewVisible writes too, so whichever runs last decides the line.
        int visibility = 8;
        this.frequentlyTextView.setVisibility(visible ? 0 : 8);
        this.frequentlyTagsView.setVisibility(visible ? 0 : 8);
        ImageView lineView = this.dottedLineView;
        if(!visible) {
        }
        else {
            visibility = 0;
        }

        lineView.setVisibility(visibility);
    }

    @Override
    public void initListeners() {
        this.titleTextView.setText(R.string.name_tag);
        this.smallTitleTextView.setVisibility(View.GONE);
        this.subTitleTextView.setVisibility(View.GONE);
        this.selectAllTextView.setVisibility(View.GONE);
        this.unselectAllTextView.setVisibility(View.GONE);
        this.cancelTextView.setVisibility(View.GONE);
        this.searchImageView.setVisibility(View.GONE);
        this.editImageView.setVisibility(View.GONE);
        this.backImageView.setVisibility(View.VISIBLE);
        this.saveTextView.setVisibility(View.VISIBLE);
        this.saveTextView.setOnClickListener(this);
        this.uploadTextView.setOnClickListener(this);
        this.backImageView.setOnClickListener(this);
        if(this.presenter.tagType == 1) {
            this.titleTextView.setText("");
            this.tipsTextView.setVisibility(View.VISIBLE);
            this.saveTextView.setVisibility(View.GONE);
            this.uploadTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setAllTagsViewVisible(boolean visible) {
        int visibility = 8;
        this.otherTextView.setVisibility(visible ? 0 : 8);
        this.otherTagsView.setVisibility(visible ? 0 : 8);
        ImageView lineView = this.dottedLineView;
        if(!visible) {
        }
        else {
            visibility = 0;
        }

        lineView.setVisibility(visibility);
    }

    @Override
    public void closePage() {
        try {
            super.onBackPressed();
        }
        catch(Exception e) {
            e.printStackTrace();
            this.finish();
        }
    }

    @Override
    public void setSaveEnabled(boolean enabled) {
        this.saveTextView.setEnabled(enabled);
    }

    @Override
    public boolean isBusy() {
        return this.allTagsView.dismissDropdown() || (this.frequentlyTagsView.dismissDropdown()) || (this.otherTagsView.dismissDropdown()) ? true : false;
    }

    @Override
    public String getInputText() {
        // Returns the input view's text-in-progress, which is separate from its committed tags.
        return this.tagsView.getCreatingTag();
    }

    @Override
    public BaseActivity getHostActivity() {
        return this.activity;
    }

    @Override  // android.app.Activity
    public void onBackPressed() {
        // Hardware back goes to the presenter with the host activity instead of closing the page.
        // The presenter can close it through closePage.
        this.presenter.onBack(this.activity);
    }

    @Override  // android.view.View$OnClickListener
    public void onClick(View view) {
        // Receives clicks from the save, upload and back controls registered in initListeners. The
        // presenter dispatches on the clicked view.
        this.presenter.onClick3(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_tag);
        this.presenter = new UploadTagPresenter(this);
        // getExtras() may be null when a launcher added no extras, as launchWithFiles does.
        // loadArguments receives it as-is.
        this.presenter.loadArguments(this.getIntent().getExtras());
    }

    @Override
    protected void onDestroy() {
        // Detaches the presenter before the superclass teardown, while this activity is still
        // intact.
        this.presenter.detach();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, once setup is complete, so remote tag loading starts only after the
        // presenter has its arguments.
        this.presenter.loadRemoteTags();
    }
}
