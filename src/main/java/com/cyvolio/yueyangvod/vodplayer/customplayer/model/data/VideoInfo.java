/*
 * One video record: an id, a title, poster (placard) fields, a category and a video_type flag.
 * video_url_list holds one VideoUrlInfo per playable entry. Every field is public and set from
 * outside. toString prints every field, with string values wrapped in single quotes and the nested
 * list printed through VideoUrlInfo.toString.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.model.data;

import java.io.Serializable;
import java.util.List;

public class VideoInfo implements Serializable {

	public String id;//视频的id
	public String create_time;//创建时间
	public String title;//标题
	public String placard_id;//图片id
	public String placard_key;//图片key
	/**
	 * This is a boxed Integer, so a missing value stays null. Compare it with equals, or check it
	 * for null before unboxing, to avoid a NullPointerException.
	 */
	public Integer video_type;//视频类型   2:电影    1:电视剧
	public String category_type_id;//分类id
	public String placard_path;//图片url
	public String video_url_id;//视频url id
	public List<VideoUrlInfo> video_url_list;//如果video_type为2：电影。videoUrlList集合只有一个元素  &如果video_type为1：电视剧： videoUrlList集合表示全部集合。
	public Integer video_url_count;//如果video_type为1：电视剧。videoUrlCount：表示全部集数   &如果video_type为2：电影： videoUrlCount 为1，表示电影

	@Override
	public String toString() {
		return "VideoInfo{" +
				"id='" + id + '\'' +
				", create_time='" + create_time + '\'' +
				", title='" + title + '\'' +
				", placard_id='" + placard_id + '\'' +
				", placard_key='" + placard_key + '\'' +
				", video_type=" + video_type +
				", category_type_id='" + category_type_id + '\'' +
				", placard_path='" + placard_path + '\'' +
				", video_url_id='" + video_url_id + '\'' +
				", video_url_list=" + video_url_list +
				", video_url_count=" + video_url_count +
				'}';
	}
}
