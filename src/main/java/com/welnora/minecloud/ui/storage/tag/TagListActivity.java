/*
 * Displays the tag list as a passive view. Every click, back press, tag tap, rename and removal is
 * forwarded to TagListPresenter, which calls back through the TagListView methods to show
 * sections, toggle edit mode, and show loading and the empty state. Three TagsView groups (all
 * tags, frequently used and other) share this activity as their listener. onCreate builds the
 * presenter and hands it the intent extras, and onPostCreate asks it to load tags, so loading
 * starts after onCreate has finished. initViews binds the views that the setters use.
 */
package com.welnora.minecloud.ui.storage.tag;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest.MyResponse.MyTagInfo;
import com.welnora.minecloud.ui2.customview.TagsView;

import java.util.List;

public final class TagListActivity extends BaseActivity implements TagListView, TagsView.OnTagClickListener, TagsView.RemoveTagWorker, TagsView.RenameTagWorker,
		TagsView.OnMoreClickListener {
	/**
	 * needLoad is stored under the key isActive and reaches the presenter through the extras
	 * passed in onCreate.
	 */
	public static void start(Context context, boolean needLoad) {
		Intent intent = new Intent(context, TagListActivity.class);
		intent.putExtra("isActive", needLoad);
		context.startActivity(intent);
	}

	/**
	 * Created in onCreate and used by every callback after that; it also receives onDestroy.
	 */
	private TagListPresenter presenter;

	private View titleBar;
	private TextView titleText;
	private TextView smallTitleText;
	private TextView subTitleText;
	private TextView saveText;
	private TextView selectAllText;
	private TextView unselectAllText;
	private TextView manageText;
	private TextView cancelText;
	private ImageView backImage;
	private ImageView searchImage;
	private ImageView editImage;
	private ViewGroup contentLayout;
	private TagsView allTagsView;
	private TextView frequentlyTitle;
	private TagsView frequentlyTagsView;
	private ImageView dottedLine;
	private TextView otherTitle;
	private TagsView otherTagsView;
	private ViewGroup emptyLayout;
	private TextView emptyText;

	/**
	 * Starting a rename in any group is reported to the presenter's onTabClick.
	 */
	@Override
	public void onRenameStarted(TagsView tagsView) {
		presenter.onTabClick(tagsView);
	}

	@Override
	public boolean onRemoveTag(TagsView tagsView, MyTagInfo tagInfo) {
		// The presenter's answer is returned unchanged to the TagsView that asked.
		return presenter.deleteTag(tagsView, tagInfo);
	}

	@Override
	public int onRenameTag(TagsView tagsView, MyTagInfo oldInfo, MyTagInfo newInfo) {
		return presenter.renameTag(tagsView, oldInfo, newInfo);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_list);
		presenter = new TagListPresenter(this);
		// getExtras can be null when the activity is started without extras; start always adds
		// one.
		presenter.onCreate(getIntent().getExtras());
	}

	@Override
	public void initViews() {
		// Binds every view and registers this activity on each group. Only the frequently and
		// other groups get the more listener, so allTagsView never reaches onMoreClicked.
		titleBar = ButterKnife.findById(this, R.id.tag_list_title_bar);
		titleText = ButterKnife.findById(this, R.id.title_text_view);
		smallTitleText = ButterKnife.findById(this, R.id.small_title_text_view);
		subTitleText = ButterKnife.findById(this, R.id.sub_title_text_view);
		saveText = ButterKnife.findById(this, R.id.save_text_view);
		selectAllText = ButterKnife.findById(this, R.id.select_all_text_view);
		unselectAllText = ButterKnife.findById(this, R.id.unselect_all_text_view);
		manageText = ButterKnife.findById(this, R.id.manage_text_view);
		cancelText = ButterKnife.findById(this, R.id.cancel_text_view);
		backImage = ButterKnife.findById(this, R.id.back_image_view);
		searchImage = ButterKnife.findById(this, R.id.search_image_view);
		editImage = ButterKnife.findById(this, R.id.edit_image_view);
		contentLayout = ButterKnife.findById(this, R.id.tag_list_content_layout);
		allTagsView = ButterKnife.findById(this, R.id.tag_list_all_tags_view);
		frequentlyTitle = ButterKnife.findById(this, R.id.tag_list_frequently_text_view);
		frequentlyTagsView = ButterKnife.findById(this, R.id.tag_list_frequently_tags_view);
		dottedLine = ButterKnife.findById(this, R.id.tag_list_dotted_line);
		otherTitle = ButterKnife.findById(this, R.id.tag_list_other_text_view);
		otherTagsView = ButterKnife.findById(this, R.id.tag_list_other_tags_view);
		emptyLayout = ButterKnife.findById(this, R.id.tag_list_empty_layout);
		// The empty text is looked up inside emptyLayout, not in the whole window.
		emptyText = ButterKnife.findById(emptyLayout, android.R.id.text1);
		allTagsView.setOnTagClickListener(this);
		allTagsView.setRemoveTagWorker(this);
		allTagsView.setRenameTagWorker(this);
		frequentlyTagsView.setOnTagClickListener(this);
		frequentlyTagsView.setRemoveTagWorker(this);
		frequentlyTagsView.setRenameTagWorker(this);
		frequentlyTagsView.setOnMoreClickedListener(this);
		otherTagsView.setOnTagClickListener(this);
		otherTagsView.setRemoveTagWorker(this);
		otherTagsView.setRenameTagWorker(this);
		otherTagsView.setOnMoreClickedListener(this);
	}

	@Override
	protected void onDestroy() {
		presenter.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Loading runs here, after onCreate and state restoration have finished.
		presenter.loadTags(true);
	}

	@Override
	public void onBackPressed() {
		// Back handling belongs entirely to the presenter; the base behaviour is reached only
		// through goBack.
		presenter.onBackPressed(activity);
	}

	@Override
	public void onClick(View v) {
		// BaseActivity's onClick is not called here; the presenter handles every click.
		presenter.onClick2(v);
	}

	@Override
    public void onTagClick(TagsView tabGroup, MyTagInfo tab) {
        presenter.openTagDetail(tabGroup, tab);
    }

	/**
	 * Hides the other section and the dotted line, and fills only the frequently group. allTags
	 * feeds its autocomplete, while frequentlyTags is what it shows.
	 */
	@Override
	public void showFrequentlyTagsOnly(List<MyTagInfo> allTags, List<MyTagInfo> frequentlyTags) {
		dottedLine.setVisibility(View.GONE);
		otherTitle.setVisibility(View.GONE);
		otherTagsView.setVisibility(View.GONE);
		frequentlyTitle.setVisibility(View.VISIBLE);
		frequentlyTagsView.setVisibility(View.VISIBLE);
		frequentlyTagsView.setAutoCompleteTags(allTags);
		frequentlyTagsView.setTags(frequentlyTags);
	}

	@Override
	public void setOtherTags(List<MyTagInfo> allTags, List<MyTagInfo> otherTags) {
		otherTagsView.setAutoCompleteTags(allTags);
		otherTagsView.setTags(otherTags);
	}

	@Override
	public void setAllTags(List<MyTagInfo> allTags) {
		allTagsView.setAutoCompleteTags(allTags);
		allTagsView.setTags(allTags);
	}

	@Override
	public void setSaveEnabled(boolean enabled) {
		// Posting to the view's queue applies the change on the UI thread after the current
		// message, so the presenter can call this from any thread.
		saveText.post(new Runnable() {
			@Override
			public void run() {
				saveText.setEnabled(enabled);
			}
		});
	}

	@Override
	public void initTitleBar(String message) {
		titleText.setText(message);
		smallTitleText.setVisibility(View.GONE);
		subTitleText.setVisibility(View.GONE);
		saveText.setVisibility(View.GONE);
		selectAllText.setVisibility(View.GONE);
		unselectAllText.setVisibility(View.GONE);
		cancelText.setVisibility(View.GONE);
		searchImage.setVisibility(View.GONE);
		editImage.setVisibility(View.GONE);
		backImage.setVisibility(View.VISIBLE);
		manageText.setVisibility(View.VISIBLE);
		saveText.setOnClickListener(this);
		backImage.setOnClickListener(this);
		manageText.setOnClickListener(this);
	}

	@Override
	public void setContentVisible(boolean visible) {
		contentLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setEmptyVisible(boolean visible) {
		emptyLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean isEditing() {
		// Editing is true if any of the three groups is editable.
		return allTagsView.isEditable() || frequentlyTagsView.isEditable() || otherTagsView.isEditable();
	}

	@Override
	public void setManageEnabled(boolean enable) {
		// Posted to the view's queue, just as in setSaveEnabled.
		manageText.post(new Runnable() {
			@Override
			public void run() {
				manageText.setEnabled(enable);
			}
		});
	}

	@Override
	public void setOtherVisible(boolean visible) {
		// The dotted line is shared with setFrequentlyVisible, so whichever runs last decides it:
		// setOtherVisible(true) followed by setFrequentlyVisible(false) hides it.
		otherTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
		otherTagsView.setVisibility(visible ? View.VISIBLE : View.GONE);
		dottedLine.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setFrequentlyVisible(boolean visible) {
		frequentlyTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
		frequentlyTagsView.setVisibility(visible ? View.VISIBLE : View.GONE);
		dottedLine.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setLoadingVisible(boolean visible) {
		// Defaults to a cancelable loading indicator.
		setLoadingVisible(visible, true);
	}

	@Override
	public void setLoadingVisible(boolean visible, boolean cancelable) {
		if (visible) {
			showLoading((String) null, cancelable);
		} else {
			dismissLoading();
		}
	}

	@Override
	public void onMoreClicked(TagsView tagsView) {
		// Opens another tag list screen with needLoad false, stacked on top of this one.
		TagListActivity.start(activity, false);
	}

	@Override
	public void setAllTagsVisible(boolean visible) {
		allTagsView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void goBack() {
		try {
			super.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public boolean dismissDropdown() {
		// Short-circuits: the groups are asked in the order all, frequently, other, and the first
		// that closes a dropdown stops the rest. Returns true if any did.
		return allTagsView.dismissDropdown() || frequentlyTagsView.dismissDropdown() || otherTagsView.dismissDropdown();
	}

	@Override
	public void showEmptyTextRes(int resId) {
		showEmptyText(getString(resId));
	}

	@Override
	public void setMoreButton(boolean show, String title) {
		List<MyTagInfo> frequentlyTags = frequentlyTagsView.getTags();
		List<MyTagInfo> otherTags = otherTagsView.getTags();
		if ((frequentlyTags == null || frequentlyTags.isEmpty()) || (otherTags == null || otherTags.isEmpty())) {
			frequentlyTagsView.setMoreButton(show, title);
			otherTagsView.setMoreButton(false, null);
		} else {
			frequentlyTagsView.setMoreButton(false, null);
			otherTagsView.setMoreButton(show, title);
		}
	}

	@Override
	public void setFrequentlyTitle(String msg) {
		frequentlyTitle.setText(msg);
	}

	@Override
	public void showEmptyText(String text) {
		// Also makes the empty layout visible, independently of setEmptyVisible.
		emptyLayout.setVisibility(View.VISIBLE);
		emptyText.setText(text);
	}

	@Override
	public void setFrequentlyTags(List<MyTagInfo> allTags, List<MyTagInfo> frequentlyTags) {
		frequentlyTagsView.setAutoCompleteTags(allTags);
		frequentlyTagsView.setTags(frequentlyTags);
	}

	@Override
	public void resetTagColors(int viewId) {
		// Only the frequently and other groups have their colors reset.
		switch (viewId) {
		case R.id.tag_list_frequently_tags_view:
			frequentlyTagsView.resetTagColors();
			break;
		case R.id.tag_list_other_tags_view:
			otherTagsView.resetTagColors();
			break;
		default:
			break;
		}
	}

	@Override
	public void exitEditMode() {
		manageText.setVisibility(View.VISIBLE);
		saveText.setVisibility(View.GONE);
		allTagsView.resetTagColors();
		allTagsView.setEditable(false);
		frequentlyTagsView.resetTagColors();
		frequentlyTagsView.setEditable(false);
		otherTagsView.resetTagColors();
		otherTagsView.setEditable(false);
		allTagsView.setLayoutTransition(null);
		frequentlyTagsView.setLayoutTransition(null);
		otherTagsView.setLayoutTransition(null);
	}

	@Override
	public void enterEditMode() {
		manageText.setVisibility(View.GONE);
		saveText.setVisibility(View.VISIBLE);
		allTagsView.setEditable(true);
		frequentlyTagsView.setEditable(true);
		otherTagsView.setEditable(true);
		setSaveEnabled(false);
		allTagsView.setLayoutTransition(new LayoutTransition());
		frequentlyTagsView.setLayoutTransition(new LayoutTransition());
		otherTagsView.setLayoutTransition(new LayoutTransition());
	}
}
