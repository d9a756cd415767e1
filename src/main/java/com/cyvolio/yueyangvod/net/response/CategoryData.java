/*
 * Models a response holding a status code, a message, a list of Category entries and a total
 * count; code and message have getters only, so outside code can replace just the list and the
 * count.
 */
package com.cyvolio.yueyangvod.net.response;

import com.cyvolio.yueyangvod.net.base.BaseNoConfoundClass;

import java.io.Serializable;
import java.util.List;

/**
 * 主分类数据类
 * 
 */
public class CategoryData extends BaseNoConfoundClass implements Serializable {
	/**
	 * Fixed version id for Java serialization; changing it makes instances serialized under the
	 * old value fail to deserialize.
	 */
	public static final long serialVersionUID = 111122223L;

	/**
	 * One list entry with an id, a name, a creation time and two int type fields that default to 0
	 * when never set.
	 */
	public static class Category extends BaseNoConfoundClass {
		private String create_time;
		private int fix_type;
		private int home_type;
		private String id;
		private String name;

		public String getCreate_time() {
			return create_time;
		}

		public int getFix_type() {
			return fix_type;
		}

		public int getHome_type() {
			return home_type;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public void setCreate_time(String create_time) {
			this.create_time = create_time;
		}

		public void setFix_type(int fix_type) {
			this.fix_type = fix_type;
		}

		public void setHome_type(int home_type) {
			this.home_type = home_type;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setName(String name) {
			this.name = name;
		}

	}

	private int code;
	private List<Category> data;
	private String message;
	private int total_num;

	public int getCode() {
		return code;
	}

	public List<Category> getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}

	public int getTotal_num() {
		return total_num;
	}

	public void setData(List<Category> data) {
		this.data = data;
	}

	public void setTotal_num(int total_num) {
		this.total_num = total_num;
	}

}
