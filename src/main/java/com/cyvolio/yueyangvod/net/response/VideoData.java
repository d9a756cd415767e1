/*
 * Models a response whose data is a list of video groups, each group holding its title, main image
 * path and sub-category id plus a nested list of playable entries. A caller reaches a play address
 * through getData(), then getVideo_url_list() on a group, then getVideo_url() on an entry. Only
 * the outer class implements Serializable; the nested types do not.
 */
package com.cyvolio.yueyangvod.net.response;

import com.cyvolio.yueyangvod.net.base.BaseNoConfoundClass;

import java.io.Serializable;
import java.util.List;

public class VideoData extends BaseNoConfoundClass implements Serializable {

	/**
	 * video_url_count is stored apart from video_url_list, so it can differ from the list's size,
	 * and the list stays null if never set.
	 */
	public static class VideoGroupEntities extends BaseNoConfoundClass {

		/**
		 * One playable item; it holds both its own id and a separate video_id, and is_view is a
		 * plain int whose values are not interpreted in this class.
		 */
		public static class VideoEntities extends BaseNoConfoundClass {
			private String create_time;
			private String id;
			private int is_view;
			private String placard_path; // 视频每一播图片
			private String title; // 视频标题
			private String video_id;
			private String video_url; // 视频播放地址

			public String getCreate_time() {
				return create_time;
			}

			public String getId() {
				return id;
			}

			public int getIs_view() {
				return is_view;
			}

			public String getPlacard_path() {
				return placard_path;
			}

			public String getTitle() {
				return title;
			}

			public String getVideo_id() {
				return video_id;
			}

			public String getVideo_url() {
				return video_url;
			}

			public void setCreate_time(String create_time) {
				this.create_time = create_time;
			}

			public void setId(String id) {
				this.id = id;
			}

			public void setIs_view(int is_view) {
				this.is_view = is_view;
			}

			public void setPlacard_path(String placard_path) {
				this.placard_path = placard_path;
			}

			public void setTitle(String title) {
				this.title = title;
			}

			public void setVideo_id(String video_id) {
				this.video_id = video_id;
			}

			public void setVideo_url(String video_url) {
				this.video_url = video_url;
			}
		}

		private String category_type_id; // 子分类id
		private String create_time;
		private String id; // 视频id
		private String placard_path; // 主图片
		private String title; // 视频组标题
		/**
		 * An int code left uninterpreted here; it stays 0 when never set.
		 */
		private int video_type;
		private int video_url_count; // 每一组的视频数量
		private List<VideoEntities> video_url_list;

		public String getCategory_type_id() {
			return category_type_id;
		}

		public String getCreate_time() {
			return create_time;
		}

		public String getId() {
			return id;
		}

		public String getPlacard_path() {
			return placard_path;
		}

		public String getTitle() {
			return title;
		}

		public int getVideo_type() {
			return video_type;
		}

		public int getVideo_url_count() {
			return video_url_count;
		}

		public List<VideoEntities> getVideo_url_list() {
			return video_url_list;
		}

		public void setCategory_type_id(String category_type_id) {
			this.category_type_id = category_type_id;
		}

		public void setCreate_time(String create_time) {
			this.create_time = create_time;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setPlacard_path(String placard_path) {
			this.placard_path = placard_path;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setVideo_type(int video_type) {
			this.video_type = video_type;
		}

		public void setVideo_url_count(int video_url_count) {
			this.video_url_count = video_url_count;
		}

		public void setVideo_url_list(List<VideoEntities> video_url_list) {
			this.video_url_list = video_url_list;
		}

	}

	/**
	 * Fixed version id for Java serialization of the outer class, distinct in value from the one
	 * in CategoryData.
	 */
	public static final long serialVersionUID = 111122222L;

	/**
	 * As in the category responses, code and message have no setters, while data and total_num can
	 * be replaced.
	 */
	private int code;
	private List<VideoGroupEntities> data;
	private String message;
	private int total_num;

	public int getCode() {
		return code;
	}

	public List<VideoGroupEntities> getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}

	public int getTotal_num() {
		return total_num;
	}

	public void setData(List<VideoGroupEntities> data) {
		this.data = data;
	}

	public void setTotal_num(int total_num) {
		this.total_num = total_num;
	}

}
