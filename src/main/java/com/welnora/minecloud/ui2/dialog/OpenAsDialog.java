/*
 * Lets the user pick an installed app to open a file. showOpenAs first tries a saved opener
 * through FileOpenHelper.openWithSaved and stops if that returns true. Otherwise it lists the apps
 * that can open the file, leaving out this app's own package, and shows them as radio rows with
 * the first one preselected. OK launches the selected component with the file, saves it as the
 * default if the checkbox is checked, and always dismisses. Cancel only dismisses.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.ui.storage.fmgr.FileOpenHelper;
import com.welnora.minecloud.util.FileUtils;

import java.io.File;
import java.util.List;

public class OpenAsDialog extends BaseDialog {

    private BaseAdapter adapter;
    /**
     * This is null until loadApps runs; getCount treats null as an empty list.
     */
    private List<ResolveInfo> resolveInfos;
    private ListView listView;
    /**
     * An index into resolveInfos. loadApps resets it to 0, so the first app starts selected.
     */
    private int selectedIndex;
    private CheckBox alwaysOpenCheckBox;
    private File file;

    public OpenAsDialog(Context context) {
        this(context, R.style.BaseDialog);
    }

    public OpenAsDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_cloud_open_as);
        listView = (ListView) findViewById(R.id.lv_open_as);
        alwaysOpenCheckBox = (CheckBox) findViewById(R.id.cb_open_always);
        // The checkbox is hidden here and never made visible in this class, so savePreference runs
        // only if it starts checked.
        alwaysOpenCheckBox.setVisibility(View.GONE);

        // setCompoundDrawables uses the drawable's bounds as given, so they are set explicitly to
        // a square of item_checkbox_size_small on each side.
        Drawable d = context.getResources().getDrawable(R.drawable.checkbox_selector);
        d.setBounds(0, 0,
                context.getResources().getDimensionPixelOffset(R.dimen.item_checkbox_size_small),
                context.getResources().getDimensionPixelOffset(R.dimen.item_checkbox_size_small));
        alwaysOpenCheckBox.setCompoundDrawables(d, null, null, null);

        adapter = new BaseAdapter() {
            class ViewHolder {
                ImageView iconView;
                TextView nameView;
                ImageView checkView;
            }

            @Override
            public int getCount() {
                return resolveInfos == null ? 0 : resolveInfos.size();
            }

            @Override
            public Object getItem(int i) {
                return resolveInfos.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                ViewHolder holder;
                if (view == null) {
                    view = View.inflate(getContext(), R.layout.item_file_open_as, null);
                    holder = new ViewHolder();
                    holder.iconView = (ImageView) view.findViewById(R.id.iv_app_icon);
                    holder.nameView = (TextView) view.findViewById(R.id.tv_app_name);
                    holder.checkView = (ImageView) view.findViewById(R.id.iv_check_icon);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                ResolveInfo info = resolveInfos.get(i);
                // The icon and label are loaded through the PackageManager on every bind,
                // including for recycled rows.
                holder.iconView.setImageDrawable(info.loadIcon(getContext().getPackageManager()));
                String label = info.loadLabel(getContext().getPackageManager()).toString();
                holder.nameView.setText(label);
                if (selectedIndex == i) {
                    holder.checkView.setImageResource(R.drawable.common_radio_button_selected);
                } else {
                    holder.checkView.setImageResource(R.drawable.common_radio_button_normal);
                }
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                // Rebinding all visible rows clears the radio mark on the previously selected row.
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // With an empty or null list, this get throws. The catch then swallows it, and
                    // the dialog closes without launching anything.
                    ResolveInfo info = resolveInfos.get(selectedIndex);
                    FileOpenHelper.startWithComponent(getContext(), file, info.activityInfo.packageName, info.activityInfo.name);
                    // When checked, the app is saved as the opener for the file's extension.
                    if (alwaysOpenCheckBox.isChecked()) {
                        FileOpenHelper.savePreference(getContext(),
                                FileUtils.getFileExtensionOf(file),
                                info.activityInfo.packageName, info.activityInfo.name);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs whether the launch succeeded or threw, so OK always closes the dialog.
                dismiss();
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Call this before show(). Calling it again replaces the list and resets the selection to the
     * first app.
     */
    public void loadApps(File file) {
        this.file = file;
        selectedIndex = 0;
        resolveInfos = FileOpenHelper.queryOpenersExcluding(getContext(), this.file, "com.welnora.minecloud");
        adapter.notifyDataSetChanged();
    }

    public static void showOpenAs(final Context context, final File file) {
        // A true result means a saved opener was used and no dialog is created.
        if (FileOpenHelper.openWithSaved(context, file)) {
            return;
        }
        final OpenAsDialog dialog = new OpenAsDialog(context);
        dialog.loadApps(file);
        dialog.show();
    }
}
