package com.cyvolio.yueyangvod.net.base;

import com.google.gson.Gson;

/**
 * One Gson shared by the requests that map replies.
 */
public class GsonProvider {

	private static final GsonProvider INSTANCE = new GsonProvider();
	private final Gson mGson = new Gson();

	private GsonProvider() {
	}

	public static GsonProvider getInstance() {
		return INSTANCE;
	}

	public Gson getGson() {
		return mGson;
	}
}
