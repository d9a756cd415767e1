package com.cyvolio.yueyangvod.vodplayer.customplayer.model.data;

import java.io.Serializable;

/**
 * One video a player model hands on as the next or previous one.
 */
public class CustomVideoData implements Serializable {

	public String id;
	public String title;
	public String url;

	public CustomVideoData(String id, String title, String url) {
		this.id = id;
		this.title = title;
		this.url = url;
	}
}
