/*
 * Sends UPnP control actions to the renderer device passed in on each call. getAction finds the
 * service and action and sets InstanceID. post fills name/value pairs and sends the action; query
 * does the same and then reads one output argument. Only play keeps state: the statuses of its two
 * steps, read later through getDlnaInitStatus and getDlnaPlayStatus.
 */
package com.cyvolio.yueyangvod.dlna;

import android.text.TextUtils;

import com.cyvolio.yueyangvod.utils.ConvertUtil;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnPStatus;

/**
 * Drives a media renderer through its AVTransport and RenderingControl services, one UPnP action
 * per call, always on instance 0 and the Master channel. Calls block on the network.
 */
public class MultiPointController implements IController {

	private static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
	private static final String RENDERINGCONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

	/**
	 * Both statuses are reset to null at the start of every play and are only set once the
	 * matching action has been posted.
	 */
	private UPnPStatus mDlnaInitStatus;
	private UPnPStatus mDlnaPlayStatus;

	/**
	 * Returns null when the device is null, lacks the service or lacks the action; any action it
	 * returns already has InstanceID set to "0".
	 */
	private Action getAction(Device device, String serviceType, String actionName) {
		if (device == null) {
			return null;
		}
		Service service = device.getService(serviceType);
		if (service == null) {
			return null;
		}
		Action action = service.getAction(actionName);
		if (action != null) {
			action.setArgumentValue("InstanceID", "0");
		}
		return action;
	}

	/**
	 * args are name/value pairs, so ("Channel", "Master", "DesiredVolume", "30") sets two
	 * arguments; a trailing name without a value is skipped because the loop needs i + 1 < length.
	 */
	private boolean post(Device device, String serviceType, String actionName, String... args) {
		Action action = getAction(device, serviceType, actionName);
		if (action == null) {
			return false;
		}
		for (int i = 0; i + 1 < args.length; i += 2) {
			action.setArgumentValue(args[i], args[i + 1]);
		}
		return action.postControlAction();
	}

	/**
	 * result names the output argument that is read after a successful post; the method gives null
	 * if the action is missing or the post fails.
	 */
	private String query(Device device, String serviceType, String actionName, String result, String... args) {
		Action action = getAction(device, serviceType, actionName);
		if (action == null) {
			return null;
		}
		for (int i = 0; i + 1 < args.length; i += 2) {
			action.setArgumentValue(args[i], args[i + 1]);
		}
		return action.postControlAction() ? action.getArgumentValue(result) : null;
	}

	/**
	 * Hands the url to the renderer (SetAVTransportURI, its status kept as the init status), then
	 * starts it (Play, kept as the play status).
	 */
	@Override
	public boolean play(Device device, String data) {
		// Cleared first so that an early return does not leave the statuses of an earlier play in
		// place.
		mDlnaInitStatus = null;
		mDlnaPlayStatus = null;
		Action setUri = getAction(device, AVTRANSPORT, "SetAVTransportURI");
		if (setUri == null) {
			return false;
		}
		// The url is percent-encoded so that spaces and non-ASCII characters reach the renderer as
		// escapes.
		setUri.setArgumentValue("CurrentURI", ConvertUtil.toDlnaURLEncoded(data));
		setUri.setArgumentValue("CurrentURIMetaData", "");
		boolean ok = setUri.postControlAction();
		// The status is stored before ok is checked, so a failed SetAVTransportURI still leaves
		// its code for getDlnaInitStatus.
		mDlnaInitStatus = setUri.getStatus();
		if (!ok) {
			return false;
		}
		Action play = getAction(device, AVTRANSPORT, "Play");
		if (play == null) {
			return false;
		}
		play.setArgumentValue("Speed", "1");
		ok = play.postControlAction();
		mDlnaPlayStatus = play.getStatus();
		return ok;
	}

	@Override
	public boolean pause(Device device) {
		return post(device, AVTRANSPORT, "Pause");
	}

	@Override
	public boolean stop(Device device) {
		return post(device, AVTRANSPORT, "Stop");
	}

	/**
	 * Resumes at the given time ("HH:MM:SS"): seek there, then play.
	 */
	@Override
	public boolean goon(Device device, String data) {
		// The result of seek is ignored: Play is posted even when Seek fails.
		seek(device, data);
		return post(device, AVTRANSPORT, "Play", "Speed", "1");
	}

	@Override
	public boolean seek(Device device, String data) {
		// With REL_TIME as the unit, data is a time such as "00:01:30".
		return post(device, AVTRANSPORT, "Seek", "Unit", "REL_TIME", "Target", data);
	}

	/**
	 * The playing time as "HH:MM:SS", or null.
	 */
	@Override
	public String getPositionInfo(Device device) {
		return query(device, AVTRANSPORT, "GetPositionInfo", "RelTime");
	}

	@Override
	public String getMediaDuration(Device device) {
		return query(device, AVTRANSPORT, "GetMediaInfo", "MediaDuration");
	}

	/**
	 * PLAYING, PAUSED_PLAYBACK, STOPPED, TRANSITIONING or NO_MEDIA_PRESENT, or null.
	 */
	@Override
	public String getTransportState(Device device) {
		return query(device, AVTRANSPORT, "GetTransportInfo", "CurrentTransportState");
	}

	@Override
	public boolean setMute(Device device, String desiredMute) {
		return post(device, RENDERINGCONTROL, "SetMute", "Channel", "Master", "DesiredMute", desiredMute);
	}

	@Override
	public String getMute(Device device) {
		return query(device, RENDERINGCONTROL, "GetMute", "CurrentMute", "Channel", "Master");
	}

	@Override
	public int getMaxVolumeValue(Device device) {
		// Gives -1 when the range cannot be read or is not an integer.
		return parseInt(getVolumeDbRange(device, "MaxValue"));
	}

	@Override
	public int getMinVolumeValue(Device device) {
		return parseInt(getVolumeDbRange(device, "MinValue"));
	}

	@Override
	public String getVolumeDbRange(Device device, String targetValue) {
		// targetValue is the output argument to read, "MaxValue" or "MinValue" in the two callers
		// above.
		return query(device, RENDERINGCONTROL, "GetVolumeDBRange", targetValue, "Channel", "Master");
	}

	@Override
	public boolean setVoice(Device device, int desiredVolume) {
		return post(device, RENDERINGCONTROL, "SetVolume", "Channel", "Master", "DesiredVolume", String.valueOf(desiredVolume));
	}

	/**
	 * The volume 0..100, or -1 when it cannot be read.
	 */
	@Override
	public int getVoice(Device device) {
		return parseInt(query(device, RENDERINGCONTROL, "GetVolume", "CurrentVolume", "Channel", "Master"));
	}

	@Override
	public UPnPStatus getDlnaPlayStatus() {
		return mDlnaPlayStatus;
	}

	@Override
	public UPnPStatus getDlnaInitStatus() {
		return mDlnaInitStatus;
	}

	/**
	 * Trims before parsing, so " 30 " gives 30; null, empty or non-numeric text such as "abc"
	 * gives -1.
	 */
	private static int parseInt(String value) {
		if (TextUtils.isEmpty(value)) {
			return -1;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
