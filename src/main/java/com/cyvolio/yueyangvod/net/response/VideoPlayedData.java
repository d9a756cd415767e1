package com.cyvolio.yueyangvod.net.response;

import com.cyvolio.yueyangvod.net.base.BaseNoConfoundClass;

import java.io.Serializable;

/**
 * Reply to marking a video played: code 0 is success, id names the stored play record.
 */
public class VideoPlayedData extends BaseNoConfoundClass implements Serializable {

	private int code;
	private String message;
	private String id;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getId() {
		return id;
	}
}
