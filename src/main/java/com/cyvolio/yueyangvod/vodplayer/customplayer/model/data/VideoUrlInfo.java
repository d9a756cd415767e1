/*
 * One playable entry of a VideoInfo, linked back to it by video_id. video_url is the address
 * handed to the player, and the poster fields repeat the parent's. toString prints every field for
 * inspection.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.model.data;

import java.io.Serializable;

public class VideoUrlInfo implements Serializable {

	public String id;//第几集的id
	public String create_time;//create_time
	public String video_id;//电视剧或者电影的id
	public String title;//第几集名称
	public String video_url;//第几集的url
	public String placard_path;//和videoInfo的placardPath一样
	public String placard_key;//和videoInfo的placardKey一样
	public String placard_id;//和videoInfo的placardId一样
	/**
	 * This is a boxed Integer and may be null. Unboxing it without a check throws a
	 * NullPointerException.
	 */
	public Integer is_view;//是否可看

	@Override
	public String toString() {
		return "VideoUrlInfo{" +
				"id='" + id + '\'' +
				", create_time='" + create_time + '\'' +
				", video_id='" + video_id + '\'' +
				", title='" + title + '\'' +
				", video_url='" + video_url + '\'' +
				", placard_path='" + placard_path + '\'' +
				", placard_key='" + placard_key + '\'' +
				", placard_id='" + placard_id + '\'' +
				", is_view=" + is_view +
				'}';
	}
}
