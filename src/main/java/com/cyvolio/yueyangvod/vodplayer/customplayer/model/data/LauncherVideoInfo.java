/*
 * A Serializable response holder for the recommendation list: the VideoInfo entries plus a total
 * count. toString prints both fields, and each entry is printed by VideoInfo's own toString.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.model.data;

import java.io.Serializable;
import java.util.List;

public class LauncherVideoInfo implements Serializable {
	public List<VideoInfo> data;//全部的推荐列表
	public Integer total_num;//推荐的总数量

	@Override
	public String toString() {
		return "LauncherVideoInfo{" +
				"data=" + data +
				", total_num=" + total_num +
				'}';
	}
}
