/*
 * Models a response whose list holds SubData entries, each carrying the same fields as a Category
 * plus the id of its parent category; unlike CategoryData it does not implement Serializable.
 */
package com.cyvolio.yueyangvod.net.response;

import com.cyvolio.yueyangvod.net.base.BaseNoConfoundClass;

import java.util.List;

/**
 * 分类获取数据类
 * 
 */
public class SubCategoryData extends BaseNoConfoundClass {

	/**
	 * The parent link is a plain string id that nothing here checks, so an entry can name a parent
	 * that is absent from any list.
	 */
	public static class SubData extends BaseNoConfoundClass {
		private String create_time;
		private String father_category_id; // 父分类id
		private int fix_type;
		private int home_type;
		private String id;
		private String name;

		public String getCreate_time() {
			return create_time;
		}

		public String getFather_category_id() {
			return father_category_id;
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

		public void setFather_category_id(String father_category_id) {
			this.father_category_id = father_category_id;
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
	private List<SubData> data;
	private String message;
	/**
	 * Stored apart from data, so nothing here keeps it equal to data.size(); a null list with a
	 * count of 0, or a count larger than the list, can both be stored.
	 */
	private int total_num;

	public int getCode() {
		return code;
	}

	public List<SubData> getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}

	public int getTotal_num() {
		return total_num;
	}

	public void setData(List<SubData> data) {
		this.data = data;
	}

	public void setTotal_num(int total_num) {
		this.total_num = total_num;
	}

}
