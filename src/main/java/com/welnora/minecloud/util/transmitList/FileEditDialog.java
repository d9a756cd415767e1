/*
 * Dialog that shows a title and one tappable text row per string in the list, each row followed by
 * a 1 dp divider. A tap reports the row's text, with the payload object set through setPayload, to
 * the registered OnEditItemClickListener. The click handler itself does not dismiss the dialog.
 */
package com.welnora.minecloud.util.transmitList;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.util.ScreenUtils2;

import java.util.List;

public class FileEditDialog extends BaseDialog {
    private Activity activity;
    private TextView titleView;
    private OnEditItemClickListener listener;

    public interface OnEditItemClickListener {
        public void onItemClick(FileEditDialog editDialog, String text, Object payload);
    }

    private String title;
    private List<String> items;

    /**
     * Read at click time, so it may be set or changed after construction and each tap gets the
     * current value.
     */
    private Object payload;

    public FileEditDialog(Activity activity, List<String> items,
            String title) {
        super(activity, R.style.dc_bt_dialog);
        this.activity = activity;
        this.items = items;
        this.title = title;
        // Views are built here, so setTitle works right after construction. The item list is read
        // only at this point, so changing it later adds or removes no rows.
        initView();
    }

    private void initView() {

        View contentView = LayoutInflater.from(activity).inflate(
                R.layout.file_edit_dialog, null);
        setContentView(contentView);

        LinearLayout container = (LinearLayout) contentView.findViewById(R.id.file_editdlg_container);

        titleView = (TextView) contentView.findViewById(R.id.video_dlg_title);
        titleView.setText(title);

        // Rows are 50 dp tall with a 23 dp left margin, converted to pixels once before the loop.
        final int textHeight = ScreenUtils2.dpToPx(50.0F);
        int sideMargin = ScreenUtils2.dpToPx(23.0F);
        int lineHeight = ScreenUtils2.dpToPx(1.0F);
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);
            TextView itemText = new TextView(activity);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, textHeight);
            textParams.gravity = Gravity.CENTER_VERTICAL;
            textParams.leftMargin = sideMargin;
            itemText.setLayoutParams(textParams);
            itemText.setText(item);
            itemText.setTextColor(Color.BLACK);
            itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            // Ids start at 1 and follow list order, so the first row gets id 1.
            itemText.setId(i + 1);
            itemText.setGravity(Gravity.CENTER_VERTICAL);
            container.addView(itemText);
            
            itemText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        TextView tv = (TextView) v;
                        // The text comes from the clicked view, so the listener cannot tell apart
                        // two rows with equal strings.
                        listener.onItemClick(FileEditDialog.this, tv.getText().toString(), payload);
                    }
                }
            });
            
            ImageView split = new ImageView(activity);
            LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, lineHeight);
            split.setLayoutParams(splitParams);
            // A divider follows every row, including the last.
            split.setBackgroundResource(R.color.mine_line_color);
            container.addView(split);
        }
    }

    public void setListener(OnEditItemClickListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title){
        titleView.setText(title);
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
