/*
 * Fetches the error-code description documents as JSON from the config server, one in English and
 * one in Chinese, and hands each to an ErrorDocCallback as a map from string keys to ErrorBean
 * entries. Both loaders issue an OkGo GET and handle the outcome in an anonymous BaseCallBack.
 * Every branch shown calls the callback with a map and never with null: onResult, failure, a blank
 * body and a parse error. A null callback is allowed and simply drops the result.
 */
package com.welnora.minecloud.net.cloudadd;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.BaseResponse;

import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.Response;

/**
 * des:加载错误码文档.
 */
public class CloudAddErrorDocRequest {

	/**
	 * Receives the loaded documents; the map is empty when the fetch or parse yields nothing
	 * usable.
	 */
	public interface ErrorDocCallback {
		void onLoaded(HashMap<String, ErrorBean> errorDocs);
	}


	/**
	 * 加载英文错误码文档
	 */
	public static void loadEnglishErrorDocs(final ErrorDocCallback callback) {
		String url = ApiEndpoints.CONFIG_BASE_URL + "/pmap/ycxz/wky_ycxz_err_doc_en.json";
		OkGo.get(url).execute(new BaseCallBack() {
			@Override
			public void onResult(int errCode, String msg, Response response) {
				if (callback != null) {
					callback.onLoaded(new HashMap<>());
				}
			}

			@Override
			public void onFailure(Exception ex, String tag) {
				if (callback != null) {
					callback.onLoaded(new HashMap<>());
				}
			}

			@Override
			public void onSuccess2(String msg) {
				// A null or empty body skips parsing entirely and falls to the else branch, which
				// reports an empty map.
				if (!TextUtils.isEmpty(msg)) {
					try {
						// The TypeToken keeps the generic HashMap<String, ErrorBean> type at
						// runtime, so Gson builds ErrorBean values instead of plain maps.
						Type type = new TypeToken<HashMap<String, ErrorBean>>() {
						}.getType();
						// A body of only whitespace makes Gson return null, and that null is
						// passed on as an empty map.
						HashMap<String, ErrorBean> datas = new Gson().fromJson(msg, type);
						if (callback != null) {
							callback.onLoaded(datas != null ? datas : new HashMap<String, ErrorBean>());
						}
					} catch (Exception e) {
						// Malformed JSON lands here; the stack trace is printed and the callback
						// still receives an empty map rather than no call at all.
						e.printStackTrace();
						if (callback != null) {
							callback.onLoaded(new HashMap<String, ErrorBean>());
						}
					}
				} else if (callback != null) {
					callback.onLoaded(new HashMap<String, ErrorBean>());
				}
			}
		});
	}

	/**
	 * 加载中文错误码文档
	 */
	public static void loadChineseErrorDocs(final ErrorDocCallback callback) {
		String url = ApiEndpoints.CONFIG_BASE_URL + "/pmap/ycxz/wky_ycxz_err_doc_cn.json";
		OkGo.get(url).execute(new BaseCallBack() {
			@Override
			public void onResult(int errCode, String msg, Response response) {
				if (callback != null) {
					callback.onLoaded(new HashMap<>());
				}
			}

			@Override
			public void onFailure(Exception ex, String tag) {
				if (callback != null) {
					callback.onLoaded(new HashMap<>());
				}
			}

			@Override
			public void onSuccess2(String msg) {

				// Same parsing path as the English loader; only the document URL differs.
				if (!TextUtils.isEmpty(msg)) {
					try {
						Type type = new TypeToken<HashMap<String, ErrorBean>>() {
						}.getType();
						HashMap<String, ErrorBean> datas = new Gson().fromJson(msg, type);
						if (callback != null) {
							callback.onLoaded(datas != null ? datas : new HashMap<String, ErrorBean>());
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (callback != null) {
							callback.onLoaded(new HashMap<String, ErrorBean>());
						}
					}
				} else if (callback != null) {
					callback.onLoaded(new HashMap<String, ErrorBean>());
				}
			}
		});
	}

	/**
	 * 错误码文档对应值详情
	 */
	public final static class ErrorBean extends BaseResponse {
		private static final long serialVersionUID = 2075176791444126203L;
		/**
		 * Gson fills these fields by name from each entry's desc, handle and reason properties; a
		 * property missing from the JSON leaves its field null.
		 */
		private String desc; // 错误描述
		private String handle; // 错误处理方法
		private String reason; // 错误原因

		public ErrorBean() {
		}

		public String getDesc() {
			return desc;
		}

		public String getHandle() {
			return handle;
		}

		public String getReason() {
			return reason;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public void setHandle(String handle) {
			this.handle = handle;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

	}

}
