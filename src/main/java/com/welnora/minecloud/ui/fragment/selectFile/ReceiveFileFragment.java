/*
 * Shows a read-only list of files whose paths were handed over through SelectFileManager, and
 * opens a file when its row is tapped. onCreate turns the pending paths into File objects, clears
 * them from the manager and reports the whole list to the host callback as the selection; with no
 * pending paths the host activity is finished instead. onViewCreated then builds the adapter and,
 * for a non-empty list, a footer with the item count, while onActivityCreated warns by toast when
 * the device reports no free space. Rows never show a checkbox, because every received file is
 * already reported as selected.
 */
package com.welnora.minecloud.ui.fragment.selectFile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.ui.activity.LocalImageViewerActivity;
import com.welnora.minecloud.ui.dialog.FileOpenHelper;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.FileTypeUtil2;
import com.welnora.minecloud.util.selectFile.ApkIconLoader;
import com.welnora.minecloud.util.FileSizeUtil;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReceiveFileFragment extends SelectFileBaseFragment{
	
	private final String TAG=ReceiveFileFragment.class.getSimpleName();
	
	/**
	 * Filled only in onCreate; it stays null when there were no pending paths, in which case the
	 * activity is already finishing.
	 */
	private List<File> files;
	private ListView listView;
	private BaseAdapter adapter;
	protected TextView footerText;
	
	public static SelectFileBaseFragment newInstance() {
		ReceiveFileFragment frag = new ReceiveFileFragment();
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			android.os.Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_cloud_select_doc, null);
		listView=(ListView) view.findViewById(R.id.lv_files_list);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setupListView();
		
		// The footer is added only when there is something to count, and it sits at list position
		// files.size(), which the click handler rejects.
		if (files == null || files.isEmpty()) {
		} else {
			View footerView = LayoutInflater.from(activity).inflate(R.layout.item_file_manager_footerview, null);
			footerText = (TextView) footerView.findViewById(R.id.tv_footer);
			footerText.setText(String.format("共%d项内容", files.size()));
			listView.addFooterView(footerView);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// super runs first so the base class can mark the view ready and start any lazy load.
		super.onActivityCreated(savedInstanceState);
		// A free-space result of zero or below only triggers a warning toast; the list stays
		// usable.
		long capacity = DeviceManager.getInstance().getFreeSpace(true);
		if (capacity <= 0) {
			ToastUtil2.showToast(R.string.tips_receive_file_space_empty);
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// onAttach has already set activity and callback by the time onCreate runs, so both can be
		// used here.
		if (SelectFileManager.getInstance().hasFilePaths()) {
			files = new ArrayList<File>();
			List<String> filePaths = SelectFileManager.getInstance().getFilePaths();
			for (String path : filePaths) {
				files.add(new File(path));
			}
			// The manager's stored paths are cleared once copied; files keeps its own File
			// objects.
			SelectFileManager.getInstance().setFilePaths(null);
			callback.setTipText("");
			// files is passed as both the selection and the total, so the host sees every received
			// file as selected; the tip text is blanked because this page has no select-all
			// toggle.
			callback.onSelectionChanged(files, files.size());
		}else{
			activity.finish();
		}
		
	}
	
	
	private void setupListView() {
		
		adapter = new BaseAdapter() {

			// One holder reference is shared by all getView calls and is reassigned on every call
			// before use.
			ReceiveFileViewHolder viewHolder;

			public int getCount() {
				return files != null ? files.size() : 0;
			}

			public Object getItem(int position) {
				return files.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(activity, R.layout.item_cloud_select_file_info, null);

					viewHolder = new ReceiveFileViewHolder();
					viewHolder.icon = ButterKnife.findById(convertView, R.id.iv_file_icon);
					viewHolder.name = ButterKnife.findById(convertView, R.id.tv_file_name);
					viewHolder.date = ButterKnife.findById(convertView, R.id.tv_file_date);
					viewHolder.checkBox = ButterKnife.findById(convertView, R.id.cb_select_file);

					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ReceiveFileViewHolder) convertView.getTag();
				}

				final File file = files.get(position);
				
				XLLog.debug(TAG, "position : "+position+" , "+file.toString());
				
				// Each branch either starts a new load or cancels any ImageLoader task still
				// pending for this recycled ImageView, so an older asynchronous result cannot
				// replace the icon set here.
				if (file.isDirectory()) {
					ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon);
					viewHolder.icon.setImageResource(R.drawable.query_dir_folder);
				} else {
					if (FileTypeUtil2.getFileType(file.getName()) == 5) {
						ImageLoader2.display("file://"+file.getAbsolutePath(), viewHolder.icon);

					} else if (FileTypeUtil2.getFileType(file.getName()) == 2) {
						ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon);
						ApkIconLoader.getInstance().load(file.getAbsolutePath(), viewHolder.icon,
								FileTypeUtil2.getIconRes(file.getName(), false));
					} else {
						ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon);
						viewHolder.icon.setImageResource(FileTypeUtil2.getIconRes(file.getName(), false));
					}
				}

				viewHolder.name.setText(file.getName());

				String date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(file.lastModified()));

				String size = FileSizeUtil.format(file.length(), 2);
				// The date and the size are joined by a full-width space.
				viewHolder.date.setText(date + "　" + size);
				viewHolder.checkBox.setVisibility(View.GONE);

				return convertView;
			}

			class ReceiveFileViewHolder {
				ImageView icon;
				TextView name;
				TextView date;
				CheckBox checkBox;
			};
		};

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The position equals files.size() when the count footer is tapped, so this guard
				// also keeps footer taps from indexing past the list.
				if (files == null || position < 0 || position >= files.size()) {
					XLLog.error(TAG, "IndexOutOfBoundsException");
					return;
				}
				File file = files.get(position);
				if(FileTypeUtil2.isVideo(file.getName())){
					CustomVideoPlayerActivity.startVideoPlayer(activity,file.getName(),"file://"+file.getAbsolutePath());
				}else if(FileTypeUtil2.isImage(file.getName())){
					// Every file path goes to the viewer, not only the images, so position still
					// points at the same entry it had in files.
					ArrayList<String> images=new ArrayList<String>();
					for (File f : files) {
						images.add(f.getAbsolutePath());
					}
					LocalImageViewerActivity.start(activity,images, position);
				}else {
					FileOpenHelper.open(activity, file);
				}
			}
		});
	}

}
