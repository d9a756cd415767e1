package com.cyvolio.yueyangvod.dlna;

import org.cybergarage.upnp.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * The media renderers found on the LAN, and the one the user cast to. SearchThread fills it; the
 * player reads it and is told of every change.
 */
public class DLNAContainer {

	private static final DLNAContainer mInstance = new DLNAContainer();

	private final List<Device> mDevices = new ArrayList<Device>();
	private Device mSelectedDevice;
	private DeviceChangeListener mDeviceChangeListener;

	private DLNAContainer() {
	}

	public static DLNAContainer getInstance() {
		return mInstance;
	}

	/**
	 * Only media renderers are kept; a device already listed (same UDN) is not added twice.
	 */
	public synchronized void addDevice(Device d) {
		if (!DLNAUtil.isMediaRenderDevice(d)) {
			return;
		}
		for (Device device : mDevices) {
			if (device.getUDN().equals(d.getUDN())) {
				return;
			}
		}
		mDevices.add(d);
		if (mDeviceChangeListener != null) {
			mDeviceChangeListener.onDeviceChange(d);
		}
	}

	public synchronized void removeDevice(Device d) {
		for (int i = 0; i < mDevices.size(); i++) {
			if (mDevices.get(i).getUDN().equals(d.getUDN())) {
				mDevices.remove(i);
				if (mDeviceChangeListener != null) {
					mDeviceChangeListener.onDeviceChange(d);
				}
				return;
			}
		}
	}

	public synchronized void clear() {
		mDevices.clear();
		mSelectedDevice = null;
	}

	public synchronized List<Device> getDevices() {
		return new ArrayList<Device>(mDevices);
	}

	public Device getSelectedDevice() {
		return mSelectedDevice;
	}

	public void setSelectedDevice(Device selectedDevice) {
		mSelectedDevice = selectedDevice;
	}

	public void setDeviceChangeListener(DeviceChangeListener deviceChangeListener) {
		mDeviceChangeListener = deviceChangeListener;
	}

	public interface DeviceChangeListener {
		void onDeviceChange(Device device);
	}
}
