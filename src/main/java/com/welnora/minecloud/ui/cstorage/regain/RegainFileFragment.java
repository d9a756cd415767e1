/*
 * Hosts a stack of cloud-storage listing pages for choosing files to bring back, and switches its
 * title bar between a normal layout and a multi-select layout. RegainFileNavigator owns the pages,
 * and each page reports its state through onFileListLoaded, which stores the counts and selection
 * and then redraws the bar via refreshViewMode. In select mode a bottom bar opens a dialog that
 * offers either delete from cloud (appendFiles) or regain to a chosen destination (showFiles).
 * Most public actions delegate to the navigator's current page, so they work only after
 * onViewCreated has created dirPresenter.
 */
package com.welnora.minecloud.ui.cstorage.regain;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.ApiResponse;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.cloudstorage.CloudStorageDelFileRequest;
import com.welnora.minecloud.net.cloudstorage.CloudStorageDelFileResponse;
import com.welnora.minecloud.net.cloudstorage.CloudStorageReadDirResponse.CloudStorageReadDirInfo;
import com.welnora.minecloud.ui2.dialog.ConfirmBottomDialog;
import com.welnora.minecloud.ui2.dialog.FileHandleDialog;
import com.welnora.minecloud.ui2.dialog.SelectRegainDesDialog;
import com.welnora.minecloud.ui2.dialog.SelectionBottomDialog;
import com.welnora.minecloud.ui.storage.doc.SortPopupWindow;
import com.welnora.minecloud.util.ToastUtil2;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegainFileFragment extends BaseFragment implements RegainFileListener{

    /**
     * Resolved once when the class loads, so the application instance must already exist by then.
     */
    private static final String DEFAULT_TITLE = AppApplication.getInstance().getResources().getString(R.string.choose_regain_file);
		
	private TextView titleTextView;
	private TextView smallTitleTextView;
	private TextView subTitleTextView;
	private TextView selectAllTextView;
	private TextView unselectAllTextView;
	private TextView cancelTextView;
	
	private ImageView backImageView;
	private ImageView searchImageView;
	private ImageView editImageView;

	/**
	 * 当前路径导航
	 */
	private RegainFileNavigator dirPresenter;
	/**
	 * 是否多选模式
	 */
	private boolean selectMode;

	/**
	 * 当前路径下选择的文件夹或文件个数
	 */
	private int selectedCount;
	/**
	 * 当前路径下文件夹和文件的总数
	 */
	private int totalCount;
	/**
	 * 选择的文件夹或文件列表
	 */
	private List<CloudStorageReadDirInfo> selectedItems;
	/**
	 * 多选模式下，底部显示的弹框
	 */
	private SelectionBottomDialog actionDialog;

	/**
	 * 排序
	 */
	private SortPopupWindow sortMenu;

	/**
	 * Sort key handed to pages through getViewType. It starts at 0 and is always set together with
	 * sortReversed from the sort menu's index.
	 */
	protected int sortType = 0;
	
	/**
	 *  与排序方式对应的标志，默认为true
	 */
	protected boolean sortReversed = true;
	
	/**
	 * Both arguments are read back in initData; a null or empty fileDir makes the page stack start
	 * at the root instead.
	 */
	public static RegainFileFragment newInstance(String fileDir, String fileName){
		RegainFileFragment fragment = new RegainFileFragment();
		Bundle bundle = new Bundle();
		bundle.putString("fileDir", fileDir);
		bundle.putString("fileName", fileName);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindViews(view);
		initData();
	}

	/**
	 * 绑定view
	 */
	private void bindViews(View view) {
		titleTextView = ButterKnife.findById(view, R.id.title_text_view);
		
		smallTitleTextView = ButterKnife.findById(view, R.id.small_title_text_view);
		subTitleTextView = ButterKnife.findById(view, R.id.sub_title_text_view);
		selectAllTextView = ButterKnife.findById(view, R.id.select_all_text_view);
		unselectAllTextView = ButterKnife.findById(view, R.id.unselect_all_text_view);
		cancelTextView = ButterKnife.findById(view, R.id.cancel_text_view);
		
		backImageView = ButterKnife.findById(view, R.id.back_image_view);
		searchImageView = ButterKnife.findById(view, R.id.search_image_view);
		editImageView = ButterKnife.findById(view, R.id.edit_image_view);
		searchImageView.setVisibility(View.GONE);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		titleTextView.setText(DEFAULT_TITLE);
		
		backImageView.setOnClickListener(this);
		selectAllTextView.setOnClickListener(this);
		unselectAllTextView.setOnClickListener(this);
		cancelTextView.setOnClickListener(this);
		editImageView.setOnClickListener(this);
		
		// The menu's saved sort type picks the initial sort: 0 gives sortType 3 with sortReversed
		// false, and 1 gives 0 with true. Any other value keeps the field defaults, which match
		// the case-1 result.
		if (sortMenu == null) {
			sortMenu = new SortPopupWindow(mActivity);
			switch (sortMenu.getSortType()){
				case 0:
					sortType = 3;
					sortReversed = false;
					break;
				case 1:
					sortType = 0;
					sortReversed = true;
					break;
			}
		}
		// 初始化导航
		dirPresenter = new RegainFileNavigator(mActivity, R.id.fl_fragment_disk_dir, this);
		Bundle bundle = getArguments();
		// Example: fileDir "/a/b" opens type 0 at path "/a/b" titled "b", with fileName passed as
		// the parent-name argument. Without fileDir the stack opens type 2 at "/" under the
		// default title.
		if (bundle != null && !TextUtils.isEmpty(bundle.getString("fileDir"))){
			File fd = new File(bundle.getString("fileDir"));
			dirPresenter.pushFragment(0, fd.getPath(), fd.getName(), bundle.getString("fileName"));
		}else{
			dirPresenter.pushFragment(2, "/", DEFAULT_TITLE, "");
		}

	}

	private void refreshViewMode() {
		if (selectMode) {
			showSelectMode();
		} else {
			showNormalMode();
		}
	}

	/**
	 * 显示选择模式的UI
	 */
	private void showSelectMode() {
		
		// Once at least one item is picked, the large title gives way to a small title plus a
		// picked/total counter, for example 2 of 5.
		if (selectedCount > 0){
			titleTextView.setVisibility(View.GONE);
			smallTitleTextView.setVisibility(View.VISIBLE);
			smallTitleTextView.setText(R.string.cloud_select_file);
			subTitleTextView.setVisibility(View.VISIBLE);
			subTitleTextView.setText(String.format(Locale.getDefault(), getString(R.string.cloud_upload_with_count), selectedCount, totalCount));
		}else{
			titleTextView.setVisibility(View.VISIBLE);
			smallTitleTextView.setVisibility(View.GONE);
			subTitleTextView.setVisibility(View.GONE);
		}
		
		// Unselect-all is offered only when every item is picked and there is at least one item,
		// so an empty folder (0 of 0) still shows select-all.
		if (selectedCount == totalCount && totalCount > 0){
			selectAllTextView.setVisibility(View.GONE);
			unselectAllTextView.setVisibility(View.VISIBLE);
		}else{
			selectAllTextView.setVisibility(View.VISIBLE);
			unselectAllTextView.setVisibility(View.GONE);
		}
		cancelTextView.setVisibility(View.VISIBLE);
		
		backImageView.setVisibility(View.GONE);
		editImageView.setVisibility(View.GONE);

		// Created once and reused; later calls only refresh the count and show it again.
		if (actionDialog == null) {
			actionDialog = new SelectionBottomDialog(mActivity) {
				/**
				 * 点击选择栏的时候响应事件
				 */
				@Override
				public void onClick(View view) {
					// 所选择的文件或文件夹列表为空，提示后返回
					if (selectedItems == null || selectedItems.isEmpty()) {
						ToastUtil2.show(R.string.please_select_file);
						return;
					}
					// 复制所选择的文件或文件夹列表
					final List<CloudStorageReadDirInfo> selectedInfos = new ArrayList<>();
					// Copied into a new list so the dialog and its handlers keep this selection
					// even after onFileListLoaded replaces selectedItems.
					for (CloudStorageReadDirInfo item : selectedItems){
						selectedInfos.add(item);
					}
					
					FileHandleDialog dialog = new FileHandleDialog(RegainFileFragment.this.mActivity);
					dialog.setCloudFiles(selectedInfos);
					ArrayList<Integer> buttons = new ArrayList<>();
					buttons.add(R.id.btn_del_by_cloud_storage);
					buttons.add(R.id.btn_regain_file);
					dialog.setVisibleButtons(buttons);
					// A single item is titled by its name, and several by the formatted count.
					if (selectedInfos.size() == 1){
						dialog.setTitleText(selectedInfos.get(0).getName());
					}else{
						dialog.setTitleText(getString(R.string.selected_files, selectedInfos.size()));
					}
					dialog.setClickInterceptor(new FileHandleDialog.ClickInterceptor() {
						@Override
						public void onClickedView(int viewId) {
							// The delete button runs appendFiles, which asks for confirmation
							// first; the regain button runs showFiles to choose a destination.
							switch(viewId) {
							case R.id.btn_del_by_cloud_storage:
								appendFiles(selectedInfos);
								break;
							case R.id.btn_regain_file:
								showFiles(selectedInfos);
								break;
							}
						}
					});
					dialog.show();
				}
			};
			actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Closing the bar while still selecting also ends the selection. When
					// showNormalMode dismisses it, selectMode is already false, so the exit does
					// not run twice.
					if (selectMode) {
						exitSelectMode();
					}
				}
			});
		}
		actionDialog.updateCount(selectedCount);
		actionDialog.show();
	}

	/**
	 * 显示正常模式的UI
	 */
	private void showNormalMode() {
		titleTextView.setVisibility(View.VISIBLE);
		smallTitleTextView.setVisibility(View.GONE);
		subTitleTextView.setVisibility(View.GONE);
		selectAllTextView.setVisibility(View.GONE);
		unselectAllTextView.setVisibility(View.GONE);
		cancelTextView.setVisibility(View.GONE);
		
		backImageView.setVisibility(View.VISIBLE);
		// Edit is offered only when the page has items.
		editImageView.setVisibility(totalCount <= 0 ? View.GONE : View.VISIBLE);

		if (actionDialog != null) {
			actionDialog.dismiss();
		}
	}

	@Override
	public int getViewType() {
		return sortType;
	}

	@Override
	public void openFolder(int type, String path, String folderName, String parrentName) {
		// Skipped once the fragment is detached, so late callbacks from a page do not push onto a
		// stale stack.
		if (getActivity() != null) {
			dirPresenter.pushFragment(type, path, folderName, parrentName);
		}
	}

	@Override
	public boolean isSelectionMode() {
		return sortReversed;
	}

	@Override
	public void onFileListLoaded(int type, boolean selectMode, int selected,
								 int total, List<CloudStorageReadDirInfo> selectedItems,
								 String parentName, String path, boolean isPause) {
		// The current page is the source of these values; they are overwritten on every report
		// before the bar is redrawn.
		this.mode = type;
		this.selectMode = selectMode;
		this.selectedCount = selected;
		this.totalCount = total;
		this.selectedItems = selectedItems;
		
		this.currentPath = path;
		this.readOnly = isPause;

		refreshViewMode();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_disk_manager;
	}

	/**
	 * 进行多选选择
	 */
	public void enterEditMode() {
		dirPresenter.getCurrentFragment().startEditMode();
	}

	/**
	 * 退出多选模式
	 */
	public void exitSelectMode() {
		dirPresenter.getCurrentFragment().exitEditMode();
	}

	/**
	 * 全选或取消全选
	 */
	public void toggleSelectAll() {
		dirPresenter.getCurrentFragment().toggleSelectAll();
	}

	/**
	 * 当前是否有选择文件或文件夹
	 */
	public boolean hasSelection() {
		return dirPresenter.getCurrentFragment().hasSelection();
	}

	public void resetSearch() {
		if (hasSelection()) {
			applyFilter(null);
		}
	}

	public void showSortMenu(View v){
		// Created here as well in case initData has not run yet.
		if (sortMenu == null){
			sortMenu = new SortPopupWindow(mActivity);
		}
		sortMenu.showPopup(v, new SortPopupWindow.SortSelectListener(){

			@Override
			public void onSortSelected(int index) {
				// Same index mapping as initData. The fields change before sortFiles is called, so
				// any read of getViewType during that sort sees the new values.
				switch (index){
					case 0:
						sortType = 3;
						sortReversed = false;
						break;
					case 1:
						sortType = 0;
						sortReversed = true;
						break;

				}
				dirPresenter.getCurrentFragment().sortFiles();
			}
		});
	}

	public void applyFilter(String keyword){
		dirPresenter.getCurrentFragment().filter(keyword);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Select-all and unselect-all both toggle, and showSelectMode decides which of the two is
		// visible.
		switch(v.getId()) {
		case R.id.back_image_view:
			mActivity.onBackPressed();
			break;
			case R.id.search_image_view:
				showSortMenu(v);
				break;
			case R.id.edit_image_view:
				enterEditMode();
				break;
			case R.id.select_all_text_view:
				toggleSelectAll();
				break;
			case R.id.unselect_all_text_view:
				toggleSelectAll();
				break;
			case R.id.cancel_text_view:
				exitSelectMode();
				break;
		}
	}

	private String currentPath;
	private int mode;
	private boolean readOnly;

	@Override
	public boolean isTopFragment(Fragment f) {
		// False before initData creates the navigator.
		return dirPresenter != null && f == dirPresenter.getCurrentFragment();
	}

	/**
	 * 选择取回的目标位置
	 * @param files 需要取回的文件或文件夹
	 */
	@Override
	public void showFiles(List<CloudStorageReadDirInfo> files) {
		SelectRegainDesDialog dialog = new SelectRegainDesDialog(mActivity);
		dialog.setPaths(files);

		// getWindow can return null, hence the check before pinning the dialog to the bottom.
		if (dialog.getWindow() != null){
			dialog.getWindow().setGravity(Gravity.BOTTOM);
		}
		
		dialog.show();
	}

	public void setSelectAll(boolean selectAll) {
		dirPresenter.getCurrentFragment().setSelectAll(selectAll);
	}
	
	
	/**
	 * 从云端删除文件或文件夹
	 * @param files 需要删除的文件或文件夹
	 */
	@Override
	public void appendFiles(final List<CloudStorageReadDirInfo> files) {
		// Null or empty input does nothing. One file gets a fixed title with its name as content;
		// several get a title with the count and no content.
		if (files != null && files.size() > 0){
			String title = null;
			String content = null;
			if (files.size() == 1){
				title = mActivity.getString(R.string.cloud_storage_handle_delete_title);
				content = files.get(0).getName();
			}else{
				title = mActivity.getString(R.string.cloud_storage_handle_delete_title_num, files.size());
			}
			ConfirmBottomDialog dialog = new ConfirmBottomDialog(mActivity, title, content);
			dialog.setListener(new ConfirmBottomDialog.ConfirmListener() {
				@Override
				public void onConfirm() {
					// The delete request takes plain paths, one per selected entry, in list order.
					ArrayList<String> pathList = new ArrayList<String>();
					for(CloudStorageReadDirInfo fileInfo : files) {
						pathList.add(fileInfo.getPath());
					}
					mActivity.showDefaultLoading();
					CloudStorageDelFileRequest.sendDeleteFiles(pathList, new RequestCallbacks.SuccessCallback<CloudStorageDelFileResponse>() {
						@Override
						public void onSuccess(CloudStorageDelFileResponse result) {
							mActivity.dismissLoading();
							// Entries are removed from the current page, and select mode is left,
							// only on success. On failure the list stays as it was and only a
							// toast is shown.
							dirPresenter.getCurrentFragment().removeItems(files);
							if (selectMode) {
								exitSelectMode();
							}
						}
					}, new RequestCallbacks.FailureCallback<CloudStorageDelFileResponse>() {
						@Override
						public void onFailure(CloudStorageDelFileResponse result, RequestException e) {
							mActivity.dismissLoading();
							ToastUtil2.showWithIcon(getString(R.string.cadd_delete_fail), R.drawable.icon_toast_cry);
						}
					});
				}
			});
			dialog.show();
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unregister in onDestroy so the bus does not keep a reference to the fragment
		// after it is destroyed.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * The handler is empty, but greenrobot EventBus register requires at least one onEvent method,
	 * so this keeps the fragment registrable.
	 */
	public void onEventMainThread(ApiResponse resp) {

	}

	@Override
	public boolean onBackPressed() {
		// The current page gets the first chance to handle back. Otherwise the navigator pops, and
		// the result is the inverse of popFragment's return value.
		return dirPresenter.getCurrentFragment().onBackPressed() || !dirPresenter.popFragment();
	}
}
