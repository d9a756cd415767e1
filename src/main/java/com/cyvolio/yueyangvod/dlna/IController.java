/*
 * Declares the controls a player issues to a UPnP Device: play, pause, stop, goon, seek, queries
 * that return position, duration, transport state and mute as strings, volume range and level,
 * plus two status getters that take no device.
 */
package com.cyvolio.yueyangvod.dlna;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnPStatus;

/**
 * 控制设备接口
 */
public interface IController {
	public boolean play(Device device, String data);

	public boolean pause(Device device);

	public boolean stop(Device device);

	public boolean goon(Device device, String data);

	public boolean seek(Device device, String data);

	public String getPositionInfo(Device device);

	public String getMediaDuration(Device device);

	public String getTransportState(Device device);

	public boolean setMute(Device device, String desiredMute);

	public String getMute(Device device);

	public int getMaxVolumeValue(Device device);

	public int getMinVolumeValue(Device device);

	public String getVolumeDbRange(Device device, String targetValue);

	public boolean setVoice(Device device, int desiredVolume);

	public int getVoice(Device device);

	public UPnPStatus getDlnaPlayStatus();

	public UPnPStatus getDlnaInitStatus();
}
