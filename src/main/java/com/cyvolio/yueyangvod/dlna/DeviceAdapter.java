/*
 * Lists cast targets in a BaseAdapter, one row with an icon and a name per Device. setDevices
 * stores the list and the count follows it, giving 0 while it is null. A device at position 0 that
 * has no device node is drawn as the HDMI entry; every other row is drawn as a DLNA device.
 */
package com.cyvolio.yueyangvod.dlna;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.yueyangvod.R;

import java.util.List;

import org.cybergarage.upnp.Device;

public class DeviceAdapter extends BaseAdapter {
	private Context mContext;
	private List<Device> mDevices;

	public DeviceAdapter(Context context) {
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return mDevices == null ? 0 : mDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return mDevices != null ? mDevices.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with a null parent; the holder is stored in the tag so recycled rows can
			// reuse it.
			convertView = View.inflate(mContext, R.layout.item_dlna_device, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The lookups run on every call, for new and recycled rows alike.
		holder.iv_device_item = (ImageView) convertView.findViewById(R.id.iv_device_item);
		holder.tv_name_item = (TextView) convertView.findViewById(R.id.tv_name_item);

		if (isHDMIDevice(position)) {
			holder.iv_device_item.setImageResource(R.drawable.vod_casting_device_hdmi);
			if (mContext != null) {
				holder.tv_name_item.setText(mContext.getResources().getString(R.string.vod_hdmi_casting_text));
			}
		} else {
			holder.iv_device_item.setImageResource(R.drawable.vod_casting_device_dlna);
			// Entries without a node that are not at position 0 get an empty name, so a recycled row
			// does not keep its previous text.
			if (mDevices.get(position).getDeviceNode() != null) // 防止dlna设备节点为null
			{
				holder.tv_name_item.setText(DLNAUtil.formatDeviceName(mContext, mDevices.get(position)));
			} else {
				holder.tv_name_item.setText("");
			}
		}
		return convertView;
	}

	/**
	 * Returns true for a null list or an out-of-range position, and true at position 0 when its
	 * node is null; otherwise false. For [A without node, B without node], position 0 is HDMI and
	 * position 1 is DLNA with an empty name.
	 */
	public boolean isHDMIDevice(int position) {
		boolean ret = true;
		if (mDevices == null || position < 0 || position >= mDevices.size()) {
			ret = true;
		} else {
			if (position == 0 && mDevices.get(position).getDeviceNode() == null) {
				ret = true;
			} else {
				ret = false;
			}
		}
		return ret;
	}

	public void setDevices(List<Device> devices) {
		// Keeps the caller's list itself rather than a copy.
		this.mDevices = devices;
	}

	static class ViewHolder {
		private ImageView iv_device_item;
		private TextView tv_name_item;
	}
}
