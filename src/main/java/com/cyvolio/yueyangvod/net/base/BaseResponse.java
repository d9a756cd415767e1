/*
 * Base for response models; toString serializes the whole object to JSON with Gson for logging.
 */
package com.cyvolio.yueyangvod.net.base;

import com.google.gson.Gson;

import java.io.Serializable;

public class BaseResponse extends BaseNoConfoundClass implements Serializable{
	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
