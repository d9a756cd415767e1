/*
 * Collects usage statistics and sends them to a server, either immediately or by caching them for
 * later upload. The `postAsync` path builds a model and uploads it at once. The `cacheAsync` path
 * serialises the model to JSON in the local database (`StatDBManager`), where the scheduler
 * started by `initialize` uploads it every `uploadInterval`. Event work runs on one background
 * thread in submission order. `buildModel` stamps each event with channel, device, version,
 * network and cookie data taken from the `StatLogSink` passed to `initialize`. Page and app timing
 * store a start time on resume and turn it into a duration record on pause. `collectPageTime`
 * folds the app-use durations into one summed record. Most entry points do nothing unless
 * `StatConfig.statEnabled` is set.
 */
package com.welnora.stat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.welnora.stat.config.ReportEvent;
import com.welnora.stat.config.ServerUrls;
import com.welnora.stat.db.StatDBManager;
import com.welnora.stat.model.StatCookies;
import com.welnora.stat.model.StatRecord;
import com.welnora.stat.model.StatUpModel;
import com.welnora.stat.util.PageTimeStore;
import com.welnora.stat.util.StatConfig;
import com.welnora.stat.util.StatSession;
import com.welnora.stat.util.StatUploadScheduler;
import com.welnora.stat.util.StatUploader;
import com.welnora.stat.util.XLLogStat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatManager {

	public static final String TAG = "StatManager";
	
	/**
	 * Two minutes, 120000 ms; it is read only when initialize starts the scheduler, so a change
	 * after initialize does not affect the running scheduler.
	 */
	public static long uploadInterval = 2 * 60 * 1000L;
	
	/**
	 * A single worker runs submitted tasks one at a time in submission order, so a page resume
	 * submitted before its pause is stored before the pause reads it.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    
	/**
	 * Read from TelephonyManager in initDeviceInfo and sent as the uuid of each event; it stays
	 * null when there is no telephony service or the read throws.
	 */
	public String deviceId;
	
	/**
     * 运行期间防止多线程并发造成的错误
     */
	private static final class InstanceHolder {
		/**
		 * The holder class is initialised on first access, and the JVM runs that initialisation
		 * once, so exactly one instance exists.
		 */
		private static StatManager instance = new StatManager();
	}

    /**
     * Only true changes anything; false leaves the current URLs as they are. defaultUrl and
     * cdnBaseUrl are assigned before the URLs built from them, because each derived URL
     * concatenates the value just set. It also turns logging on.
     */
    public static void setServerEnv(boolean testEnv) {
        if (testEnv) {
            ServerUrls.defaultUrl = ServerUrls.ipServerUrl;
            ServerUrls.actionUrl = ServerUrls.defaultUrl
                    + "/Act/onecloud/action";

            ServerUrls.cdnBaseUrl = ServerUrls.devUrl;
            ServerUrls.firmwareControlUrl = ServerUrls.cdnBaseUrl
                    + "/o_onecloud_control_firmware";
            ServerUrls.remoteDownloadUrl = ServerUrls.cdnBaseUrl
                    + "/o_onecloud_control_remotedl";
            ServerUrls.transDataUrl = ServerUrls.cdnBaseUrl
                    + "/o_onecloud_transdata_appremote";
            StatManager.setLogEnabled(true);
        }
    }

    /**
     * Stops the periodic upload, then closes the database; calling initialize again re-runs the
     * database init and the scheduler start.
     */
    public static void clearCache() {
        StatUploadScheduler.getInstance().stop();
        StatDBManager.getInstance().close();
    }
	
	/**
	 * Only sets wifiOnlyUpload; logging is switched by setLogEnabled.
	 */
	public static void setDebugMode(boolean enabled) {
		StatConfig.wifiOnlyUpload = enabled;
	}
	
	/**
	 * 打印日志
	 * @param enabled true 打印日志  false 不打印日志
	 */
	public static void setLogEnabled(boolean enabled) {
		StatConfig.logEnabled = enabled;
	}
	
	/**
	 * false 禁用统计
	 * @param enabled
	 */
	public static void setStatEnabled(boolean enabled) {
		StatConfig.statEnabled = enabled;
	}
	
	public static synchronized StatManager getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * Must run before events carry device details, because buildModel only adds them when the sink
	 * stored here is non-null.
	 */
	public static void initialize(Context context, StatLogSink listener) {
		getInstance().initDeviceInfo(context, listener);
	}
	
	private StatLogSink listener;
	
	private void initDeviceInfo(Context context, StatLogSink listener) {
		this.listener = listener;
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				this.deviceId = null;
			} else {
				// Without the phone-state permission this call throws, and the catch below leaves
				// deviceId null.
				this.deviceId = tm.getDeviceId();
			}
		} catch (Exception e) {
			this.deviceId = null;
			XLLogStat.error(TAG, e.getMessage());
		}
		
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_CONFIGURATIONS);
			// Concatenation turns a null versionName into "null". If the package is not found,
			// appVersion keeps its previous value.
			StatSession.appVersion = pinfo.versionName + "";
            XLLogStat.info(TAG, StatSession.appVersion);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		startScheduler(context, uploadInterval);
	}
	
	private void startScheduler(Context context, long interval) {
		// The database is initialised before the scheduler starts, and the scheduler uploads from
		// it; the callback set afterwards only logs results.
		StatDBManager.getInstance().init(context);
		StatUploadScheduler.getInstance().start(context, interval);
		StatUploadScheduler.getInstance().setCallback(new StatUploadScheduler.SchedulerCallback() {
			
			@Override
			public void onUploadFinished(Context ctx, boolean status, int size, long last_upload_time) {
				if (StatConfig.logEnabled) {
					if (size >0) {
						XLLogStat.debug(TAG, "从数据库读取内容，是否成功：" + status + "~日志数量：" + size);
					} else {
						XLLogStat.debug(TAG, "从数据库读取内容：数据库中暂无缓存的统计数据");
					}
				}
			}
			
			@Override
			public void onUploadFinishedWithTag(Context ctx, boolean status,
					String tag, long size, long last_upload_time) {
				if (StatConfig.logEnabled) {
					XLLogStat.debug(TAG, "上传日志之后，是否成功：" + status + "~文件名：" + tag + "~文件大小：" + size);
				}
			}
		});
	}
	
	public void setChannel(String channel) {
		this.channel = channel;
	}
	
	public String getChannel() {
		// An unset channel becomes "", so the "nc" value put into every event is never null.
		return channel != null ? channel : "";
	}
	
	private String channel;
	
	public static void cacheObject(String apiUrl, Object obj) {
		getInstance().cacheObject2(apiUrl, obj);
	}
	
	/**
	 * 缓存JsonObject/JSONObject/byte[]等
	 * @param apiUrl
	 * @param obj
	 */
	public void cacheObject2(String apiUrl, Object obj) {
		if (obj != null) {
			Gson gson = new Gson();
			String json = gson.toJson(obj);
			StatDBManager.getInstance().saveRequestMonitor(apiUrl, json);
		}
	}
	
	/**
	 * Uploads straight away and bypasses the database, so nothing is kept if this upload fails.
	 */
	private void sendModel(String action, StatUpModel model) {
		if (StatConfig.statEnabled) {
			StatUploader.uploadSingle(buildModel(action, model));
		}
	}
	
	/**
	 * Stores the completed model as JSON under action for the scheduler to upload later.
	 */
	private void saveModel(String action, StatUpModel model) {
		if (StatConfig.statEnabled) {
			StatUpModel mdl = buildModel(action, model);
			Gson gson = new Gson();
			String json = gson.toJson(mdl);
			StatDBManager.getInstance().saveStat(action, json);
		}
	}
	
	/**
	 * Mutates and returns the model passed in, or a new one for null. "nc" always overwrites any
	 * channel already in posts. With no sink set, only action and "nc" are filled.
	 */
	private StatUpModel buildModel(String action, StatUpModel model){
		if (model == null) {
			model = new StatUpModel();
		}
		model.setAction(action);
		if (model.getPosts() != null) {
			model.getPosts().put("nc", getInstance().getChannel());
		} else {
			Map<String, String> posts = new HashMap<String, String>();
			posts.put("nc", getInstance().getChannel());
			model.setPosts(posts);
		}
		
		if (this.listener != null) {
			// The sink's device id is preferred here, while the telephony id always goes into
			// uuid, so an event can carry both.
			if (listener.getDeviceId() != null){
				model.setDevice_id(listener.getDeviceId());
			}
			model.setSys("Android");
			model.setUuid(deviceId);
			model.setSys_ver(Build.VERSION.RELEASE);
			model.setModel(Build.BRAND + ":" + Build.MODEL);
			model.setVer(StatSession.appVersion);
			
			if (!TextUtils.isEmpty(listener.getNetType())) {
				model.setNet(listener.getNetType());
			}
			
			// The event time is epoch milliseconds as a string, taken when the model is built
			// rather than when the event was reported.
			model.setTm(System.currentTimeMillis()+"");
			// Cookie keys missing from the map leave the matching StatCookies fields null; the
			// session copy is read by a second getCookies call, not from cookiesMap.
			Map<String, String> cookiesMap = listener.getCookies();
			if (cookiesMap != null) {
				StatCookies csm = new StatCookies();
				csm.setPath(cookiesMap.get("path"));
				csm.setDomain(cookiesMap.get("domain"));
				csm.setOrigin(cookiesMap.get("origin"));
				csm.setUserid(cookiesMap.get("userid"));
				csm.setExpires(cookiesMap.get("expires"));
				csm.setSessionid(cookiesMap.get("sessionid"));
				csm.setMaxAge(cookiesMap.get("Max-Age"));
				model.setCookies(csm);
				StatSession.cookies = listener.getCookies();
			}
		}
		
		return model;
	}
	
	/**
	 * 统计事件
	 * EG.StatManager.reportEvent("/global/123-102343");
	 * @param action
	 */
	public static void reportEvent(final String action) {
		if (StatConfig.statEnabled) {
			// Sends the bare action for immediate upload with no parameters and an empty status.
			StatManager.postAsync(action,(Map<String, String>)null,(Map<String, String>)null, (String)null);
		}
	}
	
	public static void reportEventPlaceholder(String path,String placeholder,String idName,String id){
		
	}
	
	/**
	 * report event by post params
	 * @param action 
	 * @param posts
	 */
    public static void postAsync(final String action,final Map<String,String> posts,Map<String,String> gets, final String status) {
    	if (StatConfig.statEnabled) {
    		try {
    			executor.submit(new Runnable() {
        			public void run() {
        				StatUpModel model = new StatUpModel();
        				if (posts != null) {
        					model.setPosts(posts);
        				}
        				if (gets!= null) {
        					model.setGets(gets);
        				}
        				if (!TextUtils.isEmpty(status)) {
        					model.setStatus(status);
        				} else {
        					model.setStatus("");
        				}
        				StatManager.getInstance().sendModel(action, model);
        			}
        		});
			}catch (OutOfMemoryError e) {
				e.printStackTrace();
				XLLogStat.error(TAG, e.getMessage());
			}
    	} 
    }
    
    /**
     * add params and cache stat model to the sqlite
     * @param action
     * @param posts
     */
    public static void cacheAsync(final String action,final Map<String,String> posts,Map<String,String> gets, final String status) {
    	if (StatConfig.statEnabled) {
    		try {
    			executor.submit(new Runnable() {
        			public void run() {
        				StatUpModel model = new StatUpModel();
        				if (posts != null) {
        					model.setPosts(posts);
        				}
        				if (gets!= null) {
        					model.setGets(gets);
        				}
        				if (!TextUtils.isEmpty(status)) {
        					model.setStatus(status);
        				} else {
        					model.setStatus("");
        				}
        				StatManager.getInstance().saveModel(action, model);
        			}
        		});
			}catch (OutOfMemoryError e) {
				e.printStackTrace();
				XLLogStat.error(TAG, e.getMessage());
			}
    	}
    }
	
    public static void cacheEvent(final String action) {
    	if (StatConfig.statEnabled) {
    		StatManager.cacheAsync(action,(Map<String, String>)null,(Map<String, String>)null, (String)null);
    	}
    }
    
    /**
     * Runs on the caller's thread. It sums the "duration" of every stored record and skips records
     * whose duration is absent or empty; for example "1200", "800" and "" give 2000. A non-numeric
     * duration makes Long.parseLong throw out of this method.
     */
    public static void collectPageTime() {
    	if (StatConfig.statEnabled) {
    		List<StatRecord> list = StatDBManager.getInstance().queryPageDuration();
    		if (StatConfig.logEnabled) {
    			XLLogStat.debug(TAG, "完成一次App启动时长统计：collectPageTime query ：" + (list == null ? 0 : list.size()));
    		}
    		if (list == null || list.size() == 0) {
    			return;
    		}
    		long time = 0;
    		for (StatRecord record : list) {
    			Gson gson = new Gson();
    			StatUpModel tmp = gson.fromJson(record.getJson(), StatUpModel.class);
    			if (tmp != null && tmp.getPosts() != null && !TextUtils.isEmpty(tmp.getPosts().get("duration"))) {
    				time += Long.parseLong(tmp.getPosts().get("duration"));
    			}
    		}
    		// The first record serves as the template, so the summary keeps its device and cookie
    		// fields while its action and duration are replaced.
    		StatRecord record = list.get(0);
    		Gson gson = new Gson();
			StatUpModel model = gson.fromJson(record.getJson(), StatUpModel.class);
			model.setAction(ServerUrls.usetimeReportPath);
			model.getPosts().put("duration", String.valueOf(time));
			model.getPosts().put("nc", StatManager.getInstance().getChannel());
			String json = gson.toJson(model);
			StatDBManager.getInstance().saveStat(ServerUrls.usetimeReportPath, json);
			// The page-duration table is cleared only after the summary is saved, so the same
			// durations are not summed again on the next call.
			StatDBManager.getInstance().clearTable("PAGE_DURATION");
    	}
    }
    
    
    /**
	 * 上传已经缓存的路子
	 */
	public static void flush() {
		if (StatConfig.statEnabled) {
			// Asks the scheduler to upload cached records now instead of waiting for the next
			// interval.
			StatUploadScheduler.getInstance().uploadNow();
		}
	}
    
    /**
     * App-level timing uses usetimeCachePath as its page key, so it shares PageTimeStore with page
     * timing but under its own key.
     */
    public static void onAppResume(final Context context) {
    	if (StatConfig.statEnabled) {
    		try {
    			executor.submit(new Runnable() {
        			public void run() {
        				StatManager.getInstance().recordAppResume(context);
        			}
        		});
			}catch (OutOfMemoryError e) {
				e.printStackTrace();
				XLLogStat.error(TAG, e.getMessage());
			}	
    	}
    }
    
    public static void onAppPause(final Context context) {
    	if (StatConfig.statEnabled) {
    		try {
    			executor.submit(new Runnable() {
        			public void run() {
        				StatManager.getInstance().recordAppPause(context);
        			}
        		});
			}catch (OutOfMemoryError e) {
				e.printStackTrace();
				XLLogStat.error(TAG, e.getMessage());
			}
    	}
    }
    
    public static void onPageResume(final Context context, final String pageName) {
    	if (StatConfig.statEnabled) {
    		try {
    			executor.submit(new Runnable() {
        			public void run() {
        				StatManager.getInstance().recordPageResume(context, pageName);
        			}
        		});
			}catch (OutOfMemoryError e) {
				e.printStackTrace();
				XLLogStat.error(TAG, e.getMessage());
			}	
    	}
    }
    
    public static void onPagePause(final Context context, final String pageName) {
    	if (StatConfig.statEnabled) {
    		try {
    			executor.submit(new Runnable() {
        			public void run() {
        				StatManager.getInstance().recordPagePause(context, pageName);
        			}
        		});
			}catch (OutOfMemoryError e) {
				e.printStackTrace();
				XLLogStat.error(TAG, e.getMessage());
			}
    	}
    }
    
    private void recordAppResume(Context context) {
    	if (StatConfig.statEnabled) {
    		// The start time is keyed by path plus the Context's class name, so onAppPause must be
    		// given a Context of the same class to find it.
    		PageTimeStore.saveResumeTime(context, ServerUrls.usetimeCachePath, context.getClass().getSimpleName(), String.valueOf(System.currentTimeMillis()));
    	}
    }
    
    private void recordPageResume(Context context, String pageName) {
    	if (StatConfig.statEnabled) {
    		PageTimeStore.saveResumeTime(context, pageName, context.getClass().getSimpleName(), String.valueOf(System.currentTimeMillis()));
    		if (StatConfig.logEnabled) {
    			XLLogStat.debug(TAG, "统计页面停留时间" + " onResume "  + pageName + " 保存到SharedPreference");
    		}
    	}
    }
    
    private void recordAppPause(Context context) {
    	if (StatConfig.statEnabled) {
    		String json = "";
    		String action = ServerUrls.usetimeCachePath;
    		// When getDuration gives an empty string, nothing is stored for this pause.
    		String duration = PageTimeStore.getDuration(context, action, context.getClass().getSimpleName(),String.valueOf(System.currentTimeMillis()));
    		if (!TextUtils.isEmpty(duration)) {
    			StatUpModel tmp = new StatUpModel();
    			Map<String, String> postMap  = new HashMap<String , String>();
    			postMap.put("duration", duration);
    			tmp.setPosts(postMap);
    			StatUpModel model = buildModel(action, tmp);
    			Gson gson = new Gson();
    			json = gson.toJson(model);
    			// Goes to the page-duration table rather than the normal stat table, where
    			// collectPageTime later sums it into one usetime record.
    			StatDBManager.getInstance().savePageDuration(action, json);
    		}
    	}
    }
    
    private void recordPagePause(Context context, String pageName) {
    	if (StatConfig.statEnabled) {
    		String json = "";
    		String duration = PageTimeStore.getDuration(context, pageName, context.getClass().getSimpleName(),String.valueOf(System.currentTimeMillis()));
    		if (!TextUtils.isEmpty(duration)) {
    			StatUpModel tmp = new StatUpModel();
    			Map<String, String> postMap  = new HashMap<String , String>();
    			postMap.put("duration", duration);
    			tmp.setPosts(postMap);
    			StatUpModel model = buildModel(pageName, tmp);
    			Gson gson = new Gson();
    			json = gson.toJson(model);
    			// Unlike app time, each page stay is saved as its own stat record under the page
    			// name.
    			StatDBManager.getInstance().saveStat(pageName, json);
    			if (StatConfig.logEnabled) {
    				XLLogStat.debug(TAG, "统计页面停留时间" + " onPause "  + pageName + "”已经加入到数据库：" + json);
    			}
    		}
    	}
    }
    
    /** TaskDetail上报 */
    public static void reportTaskEvent(final ReportEvent type, String taskid){

        Map<String, String> posts = new HashMap<String, String>();
        // The taskid is added only when non-empty; the event is cached, and cacheAsync applies the
        // statEnabled check.
        if(!TextUtils.isEmpty(taskid)){
            posts.put("taskid", taskid);
        }
        StatManager.cacheAsync(type.path, posts, null, null);
    }

    /** SambaSelectPath和SambaSelectPathType */
    public static void reportSambaSelectPath(int type){
        Map<String, String> posts = new HashMap<String, String>();
        // The int type is sent as its decimal string under "alldisk", for example 2 becomes "2".
        posts.put("alldisk", String.valueOf(type));
        StatManager.cacheAsync(ReportEvent.SAMBA_SELECT_PATH_TYPE.path, posts, null, null);
    }

    /** DlnaSelectPath和DlnaSelectPathType */
    public static void reportDlnaSelectPath(int type){
        Map<String, String> posts = new HashMap<String, String>();
        posts.put("alldisk", String.valueOf(type));
        StatManager.cacheAsync(ReportEvent.DLNA_SELECT_PATH_TYPE.path, posts, null, null);
    }


    /** CloudAddScene */
    public static void reportCloudAddScene(String url, String scene, int alert){
        Map<String, String> posts = new HashMap<String, String>();
        if(!TextUtils.isEmpty(url)){
            posts.put("weburl", url);
        }
        if(!TextUtils.isEmpty(scene)){
            posts.put("scene", scene);
        }
        // is_alert is always sent, even when url and scene are empty, for example 1 becomes "1".
        posts.put("is_alert", alert+"");
        StatManager.cacheAsync(ReportEvent.CLOUD_ADD_SCENE.path, posts, null, null);
    }

    /** CloudAddScan */
    public static void reportCloudAddScan(String localpath, int islocal){
        Map<String, String> posts = new HashMap<String, String>();
        if(!TextUtils.isEmpty(localpath)){
            posts.put("url", localpath);
        }
        // type is always sent, for example 0 becomes "0", while url is added only when non-empty.
        posts.put("type", islocal + "");
        StatManager.cacheAsync(ReportEvent.CLOUD_ADD_SCAN.path, posts, null, null);
    }

	/**
	 * Returns null until initialize has stored a sink.
	 */
	public StatLogSink getLogSink() {
		return listener;
	}

	private final GlobalInfo globalInfo = new GlobalInfo();

	public static GlobalInfo getGlobalInfo() {
		return getInstance().globalInfo;
	}

	/**
	 * What the app sets once at start (its region).
	 */
	public static class GlobalInfo {
		private String region;

		public void setRegion(String region) {
			this.region = region;
		}
	}
	
	/**
	 * buildModel calls getDeviceId, getNetType and getCookies twice each per event, so
	 * implementations should be cheap and return the same value on both calls.
	 */
	public static interface StatLogSink {
		
		public String getDeviceId();
		
		public String getNetType();
		
		public Map<String, String> getCookies();
		
		public void log(String level, String tag, String msg);
	}
}
