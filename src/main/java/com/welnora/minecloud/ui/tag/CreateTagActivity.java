/*
 * Hosts the screen for adding tags to one or more cloud files, or for choosing tags for a caller
 * that waits for a result. The activity is a passive view: onCreate hands the Intent extras to a
 * CreateTagPresenter, and every text edit, tag event, click and back press is forwarded to that
 * presenter. The presenter drives the screen back through the CreateTagView methods, which show or
 * hide sections and fill the tag views. There are four TagsView widgets: an editable one for
 * creating tags, plus "all", "frequent" and "other" lists whose checked state is kept in step by
 * updateTag. Some inputs travel through static setters on CreateTagPresenter rather than through
 * the Intent.
 */
package com.welnora.minecloud.ui.tag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.aa;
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
import com.welnora.minecloud.ui.view.TagsView;

import java.util.List;

public final class CreateTagActivity extends BaseActivity implements
        CreateTagView,TextWatcher,
        TagsView.OnTagRemovedListener,TagsView.OnAutoCompleteTagSelectedListener,
        TagsView.CreateTagWorker, TagsView.OnTagClickListener,
        TagsView.OnAutoCompleteTagsDropdownListener {

    private View titleBarView;
    private TextView tipsText;
    private TextView titleText;
    private TextView smallTitleText;
    private TextView subTitleText;
    private TextView saveText;
    private TextView uploadText;
    private TextView selectAllText;
    private TextView unselectAllText;
    private TextView cancelText;
    private ImageView backImage;
    private ImageView searchImage;
    private ImageView editImage;

    private ViewGroup contentLayout;
    private ViewGroup bottomLayout;
    private TagsView creatingTagsView;

    private TagsView allTagsView;
    private TextView frequentlyText;
    private TagsView frequentlyTagsView;
    private ImageView dottedLine;
    private TextView otherText;
    private TagsView otherTagsView;

    private ViewGroup emptyLayout; // includes empty text
    private TextView emptyMessageText;

    private CreateTagPresenter presenter;

    /**
     * The tag list is not put in the Intent. It is stored through a static setter on
     * CreateTagPresenter before the launch. The "tagType" extra of 1 is the value showTitleMode
     * tests on presenter.tagType.
     */
    public static void startForResult(Activity activity, List<DevGetTagListRequest.MyResponse.MyTagInfo> creatingTags, int requestCode) {
        Intent intent = new Intent(activity, CreateTagActivity.class);
        intent.putExtra("tagType", 1);
        CreateTagPresenter.setCreatingTags(creatingTags);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A null file throws at once, before anything is launched.
     */
    public static void start(Context context, DiskFile diskFile) {
        if (diskFile == null) {
            throw new RuntimeException();
        }
        Intent intent = new Intent(context, CreateTagActivity.class);
        intent.putExtra("diskFile", diskFile);
        context.startActivity(intent);
    }

    /**
     * Both the file and the preset tag are required, and both travel as Intent extras.
     */
    public static void startWithTag(Context context, DiskFile diskFile, DevGetTagListRequest.MyResponse.MyTagInfo newTag) {
        if (diskFile == null || newTag == null) {
            throw new RuntimeException();
        }
        Intent intent = new Intent(context, CreateTagActivity.class);
        intent.putExtra("diskFile", diskFile);
        intent.putExtra("tag", newTag);
        context.startActivity(intent);
    }

    /**
     * The files go through the static CreateTagPresenter.setDiskFiles rather than the Intent, so
     * they must be set before startActivity. A null or empty list throws.
     */
    public static void startBatch(Context context, List<DiskFile> diskFiles) {
        if (diskFiles == null || diskFiles.isEmpty()) {
            throw new RuntimeException();
        }
        Intent intent = new Intent(context, CreateTagActivity.class);
        CreateTagPresenter.setDiskFiles(diskFiles);
        context.startActivity(intent);
    }

    /**
     * Like startBatch, but the preset tag also travels as an Intent extra. A null tag throws as
     * well.
     */
    public static void startBatchWithTag(Context context, List<DiskFile> diskFiles, DevGetTagListRequest.MyResponse.MyTagInfo newTag) {
        if (diskFiles == null || diskFiles.isEmpty() || newTag == null) {
            throw new RuntimeException();
        }
        Intent intent = new Intent(context, CreateTagActivity.class);
        CreateTagPresenter.setDiskFiles(diskFiles);
        intent.putExtra("tag", newTag);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_tag);
        presenter = new CreateTagPresenter(this);
        // The layout is set before the presenter is created, so any view lookups triggered during
        // init find the inflated views.
        presenter.init(getIntent().getExtras());
    }

    @Override
    public void initViews() {
        // Binds every view and registers this activity as the listener for all four TagsView
        // widgets. Each listener callback below only forwards to the presenter.
        titleBarView = ButterKnife.findById(this, R.id.create_tag_title_bar);
        tipsText = ButterKnife.findById(this,R.id.tv_select_tag_tips);
        titleText = ButterKnife.findById(this, R.id.title_text_view);
        smallTitleText = ButterKnife.findById(this, R.id.small_title_text_view);
        subTitleText = ButterKnife.findById(this, R.id.sub_title_text_view);
        saveText = ButterKnife.findById(this, R.id.save_text_view);
        uploadText = ButterKnife.findById(this, R.id.upload_text_view);
        selectAllText = ButterKnife.findById(this, R.id.select_all_text_view);
        unselectAllText = ButterKnife.findById(this, R.id.unselect_all_text_view);
        cancelText = ButterKnife.findById(this, R.id.cancel_text_view);
        backImage = ButterKnife.findById(this, R.id.back_image_view);
        searchImage = ButterKnife.findById(this, R.id.search_image_view);
        editImage = ButterKnife.findById(this, R.id.edit_image_view);

        contentLayout = ButterKnife.findById(this, R.id.create_tag_content_layout);
        bottomLayout = ButterKnife.findById(this, R.id.create_tag_bottom_layout);
        creatingTagsView = ButterKnife.findById(this, R.id.create_tags_view);

        allTagsView = ButterKnife.findById(this, R.id.create_tag_all_tags_view);
        frequentlyText = ButterKnife.findById(this, R.id.create_tag_frequently_text_view);
        frequentlyTagsView = ButterKnife.findById(this, R.id.create_tag_frequently_tags_view);
        dottedLine = ButterKnife.findById(this, R.id.create_tag_dotted_line);
        otherText = ButterKnife.findById(this, R.id.create_tag_other_text_view);
        otherTagsView = ButterKnife.findById(this, R.id.create_tag_other_tags_view);

        emptyLayout = ButterKnife.findById(this, R.id.create_tag_empty_layout);
        // The message text is looked up inside emptyLayout, using the framework id
        // android.R.id.text1.
        emptyMessageText = ButterKnife.findById(emptyLayout, android.R.id.text1);

        creatingTagsView.setTextWatcher(this);
        creatingTagsView.setCreateTagWorker(this);
        creatingTagsView.setOnTagRemovedListener(this);

        creatingTagsView.setOnAutoCompleteTagSelectedListener(this);
        creatingTagsView.setOnAutoCompleteTagsDropdownListener(this);
        allTagsView.setOnTagClickListener(this);
        frequentlyTagsView.setOnTagClickListener(this);
        otherTagsView.setOnTagClickListener(this);
    }

    @Override
    public void closeOnBack() {
        try {
            // super.onBackPressed is called directly to skip this class's own onBackPressed, which
            // routes to the presenter. If the framework call throws, finish still closes the
            // screen.
            super.onBackPressed();
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    @Override
    public void setEmptyVisible(boolean visible) {
        emptyLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setAllTagsVisible(boolean visible) {
        allTagsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setFrequentVisible(boolean visible) {
        frequentlyText.setVisibility(visible ? View.VISIBLE : View.GONE);
        frequentlyTagsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        dottedLine.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setOtherVisible(boolean visible) {
        otherText.setVisibility(visible ? View.VISIBLE : View.GONE);
        otherTagsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        dottedLine.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean hasSelection() {
        // A tag checked in any one of the three lists counts as a selection. The creating view is
        // not consulted.
        return allTagsView.hasCheckedTag() || frequentlyTagsView.hasCheckedTag() || otherTagsView.hasCheckedTag();
    }

    @Override
    public void showEmptyMessage(int messageId) {
        showEmptyText(getString(messageId));
    }

    @Override
    public void showEmptyText(String message) {
        // Showing a message also makes the whole empty layout visible, so callers need not call
        // setEmptyVisible as well.
        emptyLayout.setVisibility(View.VISIBLE);
        emptyMessageText.setText(message);
    }

    @Override
    public void setTagsVisible(boolean visible) {
        // This always passes delay as true.
        refreshState(visible, true);
    }

    @Override
    public void refreshState(final boolean showTags, boolean delay) {
        // True shows the loading indicator, with the delay flag passed through, and false hides
        // it. No tag view's visibility is changed here.
        if (showTags) {
            showLoading(null, delay);
        } else {
            hideLoading();
        }
    }

    @Override
    public void setContentVisible(boolean visible) {
        contentLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only afterTextChanged is forwarded. The other two TextWatcher callbacks are required by
        // the interface but do nothing.
        presenter.afterTextChanged(s);
    }

    @Override
    public boolean onTagInput(TagsView tagsView, String tagText) {
        // The presenter's boolean result is passed straight back to the TagsView.
        return presenter.onTagInput(tagsView, tagText);
    }

    @Override
    public void onTagAdded(TagsView tagsView, DevGetTagListRequest.MyResponse.MyTagInfo tagInfo) {
        presenter.onTagAdded(tagsView, tagInfo);
    }

    @Override
    public void onTagRemoved(TagsView tagsView,
                             DevGetTagListRequest.MyResponse.MyTagInfo tagInfo) {
        presenter.onTagRemoved(tagsView, tagInfo);
    }

    @Override
    public void onTagsCleared(TagsView tagsView) {
        presenter.onTagsCleared();
    }

    @Override
    public void onTagsFocused(TagsView tagsView) {
        presenter.onTagsFocused();
    }

    @Override
    public void onTagClicked(TagsView tagsView,
                             DevGetTagListRequest.MyResponse.MyTagInfo tagInfo) {
        presenter.onTagClicked(tagsView, tagInfo);
    }

    @Override
    public void setCreatingTags(List<DevGetTagListRequest.MyResponse.MyTagInfo> autoCompleteList,
                                List<DevGetTagListRequest.MyResponse.MyTagInfo> tagList) {
        creatingTagsView.setAutoCompleteTags(autoCompleteList);
        creatingTagsView.setTags(tagList);
    }

    @Override
    public void setAllTags(List<DevGetTagListRequest.MyResponse.MyTagInfo> tagList) {
        // The same list serves as both the suggestion source and the displayed tags of the "all"
        // view.
        allTagsView.setAutoCompleteTags(tagList);
        allTagsView.setTags(tagList);
    }

    @Override
    public void setFrequentTags(List<DevGetTagListRequest.MyResponse.MyTagInfo> autoCompleteList,
                                List<DevGetTagListRequest.MyResponse.MyTagInfo> tagList) {
        frequentlyTagsView.setAutoCompleteTags(autoCompleteList);
        frequentlyTagsView.setTags(tagList);
    }

    @Override
    public void setOtherTags(List<DevGetTagListRequest.MyResponse.MyTagInfo> autoCompleteList,
                             List<DevGetTagListRequest.MyResponse.MyTagInfo> tagList) {
        otherTagsView.setAutoCompleteTags(autoCompleteList);
        otherTagsView.setTags(tagList);
    }

    @Override
    public void updateTag(final DevGetTagListRequest.MyResponse.MyTagInfo tagInfo, boolean value) {
        // The check state is applied to the three list views at once. A view that does not show
        // the tag is simply asked to set it too.
        allTagsView.setTagChecked(tagInfo, value);
        frequentlyTagsView.setTagChecked(tagInfo, value);
        otherTagsView.setTagChecked(tagInfo, value);

        // After 300 ms the creating view's check state is recomputed from whether the "all" view's
        // tag list contains the tag. Membership depends on MyTagInfo.equals. If the "all" list is
        // null, the creating view is left unchanged.
        creatingTagsView.postDelayed(new Runnable() {

            @Override
            public void run() {
                List<DevGetTagListRequest.MyResponse.MyTagInfo> creatingTagList = allTagsView.getTags();
                if (creatingTagList != null) {
                    creatingTagsView.setTagChecked(tagInfo, creatingTagList.contains(tagInfo));
                }
            }
        }, 300L);
    }

    @Override
    public void setBottomVisible(boolean visible) {
        bottomLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean hasTag(DevGetTagListRequest.MyResponse.MyTagInfo tagInfo) {
        // Only the creating view is checked, not the three list views.
        return creatingTagsView.containsTag(tagInfo);
    }

    @Override
    public void setSaveEnabled(boolean enabled) {
        saveText.setEnabled(enabled);
    }

    @Override
    public void showTitleMode() {
        // This resets the title bar to a plain tag-editing mode: back and save are shown, the
        // other controls are hidden, and save, upload and back clicks are routed through onClick
        // to the presenter.
        titleText.setText("标签");
        smallTitleText.setVisibility(View.GONE);
        subTitleText.setVisibility(View.GONE);
        selectAllText.setVisibility(View.GONE);
        unselectAllText.setVisibility(View.GONE);
        cancelText.setVisibility(View.GONE);
        searchImage.setVisibility(View.GONE);
        editImage.setVisibility(View.GONE);
        backImage.setVisibility(View.VISIBLE);
        saveText.setVisibility(View.VISIBLE);
        saveText.setOnClickListener(this);
        uploadText.setOnClickListener(this);
        backImage.setOnClickListener(this);
        // With tagType 1, the screen launched by startForResult, the title is blanked, the
        // selection tip is shown, and the upload button replaces the save button.
        if(presenter.tagType == 1){
            titleText.setText("");
            tipsText.setVisibility(View.VISIBLE);
            saveText.setVisibility(View.GONE);
            uploadText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getCreatingTagText() {
        return creatingTagsView.getCreatingTag();
    }

    @Override
    public BaseActivity getHostActivity() {
        // Returns the activity field from BaseActivity, so the presenter can reach the hosting
        // activity.
        return activity;
    }

    @Override
    public void onBackPressed() {
        // The system back press is sent to the presenter. closeOnBack is the path that actually
        // closes the screen.
        presenter.onBackPressed(activity);
    }

    @Override
    public void onClick(View v) {
        presenter.onClick(v);
    }

    @Override
    protected void onPostCreate(@aa Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        presenter.onPostCreate();
    }

    @Override
    protected void onDestroy() {
        // The presenter is destroyed before the activity's own teardown, while the views it may
        // touch still exist.
        presenter.destroy();
        super.onDestroy();
    }
}
