/*
 * Gson model of a user's profile. Only the @Expose fields map to JSON keys through
 * @SerializedName, and UserCenter compares accountType with ACCOUNT_TYPY_MAIL to choose mail over
 * phone.
 */
package com.welnora.minecloud.manager.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnora.minecloud.base.BaseJavaBean;

public class UserInfo extends BaseJavaBean {
	public static String ACCOUNT_TYPY_MAIL = "5";

	@Expose
	@SerializedName("userid")
	public String userId;

	@Expose
	@SerializedName("phone")
	public String phone;

	@Expose
	@SerializedName("phone_area")
	public String phone_area;

	@Expose
	@SerializedName("mail")
	public String mail;

	@Expose
	@SerializedName("account_type")
	public String accountType;

	@Expose
	@SerializedName("bind_pwd")
	public int bindPwd;

	public String weixinId;
	public String xunleiId;
}
