/*
 * Manages downloads of remote device files through the okserver DownloadManager, with each task
 * keyed by an MD5 of device ID plus path. Task-changing calls post messages to a single background
 * HandlerThread, which creates, resumes, pauses or removes tasks in posting order; init must run
 * first or those calls are silently dropped. A per-task listener retries failed tasks up to five
 * times and reports and broadcasts completions, while a global listener only raises a
 * pendingUpdate flag that a two-second periodic check turns into one DownloadEvent. Network and
 * near-link broadcasts, plus StatusCode events, trigger retries of tasks paused automatically
 * rather than by hand, with ManualPauseManager holding that distinction and the error counts.
 */
package com.welnora.minecloud.device.protocol.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadInfo;
import com.lzy.okserver.download.DownloadManager;
import com.lzy.okserver.download.db.DownloadDBManager;
import com.lzy.okserver.listener.DownloadListener;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.manager.event.StatusCode;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.Md5Utils;
import com.welnora.stat.StatManager;
import com.welnora.stat.config.ReportEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件下载管理类
 */
public class DownloadFileManager {

  private static final String TAG = DownloadFileManager.class.getSimpleName();
  /**
   * Created eagerly when the class loads, so the constructor's EventBus registration and
   * DownloadManager setup happen once per process.
   */
  private static DownloadFileManager instance = new DownloadFileManager();


  /**
   * Kept from the first init call given a non-null context; the network receiver and the
   * media-scan broadcast in onFinish both depend on it.
   */
  private Context context;



  /**
   * Registered once in init, both for system connectivity changes and for the local near-link port
   * broadcast.
   */
  private BroadcastReceiver networkReceiver;



  /**
   * 下载出错后的最大自动重试次数
   */
  public static final int MAX_RETRY_COUNT = 5;

  /**
   * 无下载任务且本地未找到文件
   */
  public static final int STATE_UNKNOWN = -1;

  /**
   * 无下载任务，但本地已存在同名且大小一致的文件
   */
  public static final int STATE_LOCAL_EXISTS = -2;

  /**
   * Message codes handled on the background thread by the Handler built in initHandlerThread.
   */
  private static final int MSG_CREATE_TASK = 0;
  private static final int MSG_RESUME_TASK = 1;
  private static final int MSG_PAUSE_TASK = 2;
  private static final int MSG_REMOVE_TASK = 3;
  private static final int MSG_SYNC = 4;

  /**
   * Bundle keys carried by pause and remove messages; create and resume messages pass their object
   * in Message.obj instead.
   */
  private static final String EXTRA_TASK_KEY = "TASK_KEY";
  private static final String EXTRA_DELETE_FILE = "IS_DELETE_FILE";
  private static final String EXTRA_MANUALLY_PAUSE = "IS_MANUALLY_PAUSE";

  /**
   * Both stay null until init runs; the message-sending methods check handler for null and drop
   * the request until then.
   */
  private HandlerThread handlerThread;
  private Handler handler;

  /**
   * Task 失败 keys ， 避免重复上报
   */
  private static Set<String> failedTaskKeys = new HashSet<>();

  /**
   * 是否有任务信息需要更新
   */
  private boolean pendingUpdate;


  private DownloadFileManager() {
    // Registers the onEventMainThread handlers below, which greenrobot EventBus delivers on the
    // main thread.
    EventBus.getDefault().register(this);
    // 文件存储位置
    DownloadManager downloadManager = DownloadManager.getInstance();
    // Downloads land under the app data root's download folder, and the okserver thread pool's
    // core size is set to five.
    downloadManager.setTargetFolder(AppApplication.getAppDataRoot() + "/download");
    downloadManager.getThreadPool().setCorePoolSize(5);

    /**
     * 全局监听：任意任务状态变化都标记需要刷新
     */
    DownloadManager.getInstance().getHandler().setGlobalDownloadListener(new DownloadListener() {
      @Override
      public void onAdd(DownloadInfo downloadInfo) {
        // Only a flag is set here; periodicCheck turns any number of callbacks between ticks into
        // a single TYPE_CHANGED event.
        pendingUpdate = true;
      }

      @Override
      public void onError(DownloadInfo downloadInfo, String errorMsg, Exception e) {
        pendingUpdate = true;
      }

      @Override
      public void onFinish(DownloadInfo downloadInfo) {
        pendingUpdate = true;
      }

      @Override
      public void onProgress(DownloadInfo downloadInfo) {
        pendingUpdate = true;
      }

      @Override
      public void onRemove(DownloadInfo downloadInfo) {
        pendingUpdate = true;
      }
    });
    // The repeating check runs on DownloadManager's own handler, not on the HandlerThread, which
    // does not exist until init.
    startPeriodicCheck();
  }

  public static DownloadFileManager getInstance() {
    return instance;
  }

  /**
   * 在本地查找文件
   *
   * @param file      目标文件
   * @param checkTask 查找任务列表
   * @return 找到的本地文件，未找到时为 null
   */
  private File findExistingFile(DiskFile file, boolean checkTask) {
    // With checkTask, a finished task's recorded target path wins if it still exists as a file;
    // otherwise the download folder is scanned by name and exact byte length.
    if (file == null) {
      return null;
    }
    if (checkTask) {
      String taskKey = buildTaskKey(file);
      DownloadInfo downloadInfo = DownloadManager.getInstance().getDownloadInfo(taskKey);
      if (downloadInfo != null
          && downloadInfo.getState() == DownloadManager.FINISH
          && downloadInfo.getTargetPath() != null) {
        File localFile = new File(downloadInfo.getTargetPath());

        if (localFile.exists() && !localFile.isDirectory()) {
          return localFile;
        }
      }
    }
    String rawFileName = file.getName();
    if (TextUtils.isEmpty(rawFileName)) {
      return null;
    }
    String fileName = rawFileName;
    String extension = null;
    long fileLength = file.length();
    final int dotIndex = fileName.lastIndexOf(".");
    // A leading dot or no dot leaves the whole name as the base, so ".nomedia" stays intact while
    // "clip.mp4" splits into "clip" and ".mp4".
    if (dotIndex <= 0) {
      extension = "";
    } else {
      extension = fileName.substring(dotIndex);
      fileName = fileName.substring(0, dotIndex);
    }
    String path = DownloadManager.getInstance().getTargetFolder();
    String finalName;

    // Only suffixes up to (5) are probed, so a copy that generateUniqueName numbered (6) or higher
    // is not found here.
    for (int i = 0; i <= MAX_RETRY_COUNT; i++) {
      /**
       * 依次检查 name、name(1) … name(5)，且文件字节数须一致
       */
      finalName = (i == 0) ? fileName + extension : fileName + "(" + i + ")" + extension;
      File localFile = new File(path, finalName);
      if (localFile.exists() && !localFile.isDirectory() && localFile.length() == fileLength) {
        return localFile;
      }
    }
    return null;
  }

  /**
   * Posts a deferred dispatchPendingUpdate on the background handler, which must already exist.
   */
  private void scheduleRefresh(long delay) {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        dispatchPendingUpdate();
      }
    }, delay);
  }

  /**
   * 根据 info 中保存的任务信息重建请求并恢复下载
   *
   * @param downloadInfo 要恢复的任务
   */
  private void resumeDownload(DownloadInfo downloadInfo) {
    try {
      // Finished tasks are left untouched, which also lets resumeAllTasks post every task without
      // restarting completed ones.
      if (downloadInfo.getState() == DownloadManager.FINISH) {
        return;
      }
      // Any failure below, such as a null task passed from resumeTask or missing data, lands in
      // the catch and the resume is dropped.
      DownloadData data = ((DownloadData) downloadInfo.getData());


      // 这里校验一下这个 DownloadInfo 和当前的账号是否一致
      if (!TextUtils.isEmpty(data.getUserId()) && !data.getUserId().equals(UserCenter.getInstance().getUserId())) {
        return;
      }

      // 这里校验一下这个 DownloadInfo 和当前绑定的设备是否一致
      if (!TextUtils.isEmpty(data.getDeviceId()) && !data.getDeviceId().equals(DeviceManager.getInstance().getDeviceId())) {
        return;
      }

      // The request is rebuilt from the stored device ID, path and size instead of reusing the
      // saved URL and request.
      DiskFile file = new DiskFile();
      file.setDeviceId(data.getDeviceId());
      file.setPath(data.getPath());
      file.setSize(data.getSize());
      String downloadUrl = file.getDownloadUrl(1);

      downloadInfo.setUrl(downloadUrl);
      downloadInfo.setRequest(OkGo.get(downloadUrl));
      if (!TextUtils.isEmpty(downloadInfo.getTargetPath())) {
        File targetFile = new File(downloadInfo.getTargetPath());
        File tmpFile = new File(downloadInfo.getTargetPath() + ".tmp");
        // If neither the file nor its .tmp partial remains, stored length and progress are zeroed
        // so the download starts from the beginning rather than past missing bytes.
        if (!targetFile.exists() && !tmpFile.exists()) {
          downloadInfo.setDownloadLength(0);
          downloadInfo.setProgress(0);
        }
      }
      // Persisted before addTask so the database row matches the rebuilt request.
      DownloadDBManager.INSTANCE.replace(downloadInfo);
      XLLog.info(TAG, "resumeDownloadInfo getFileName : " + downloadInfo.getFileName() + " , getState : " + downloadInfo.getState());
      DownloadManager.getInstance().addTask(downloadInfo.getTaskKey(), downloadInfo.getRequest(), downloadListener);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void reportDownloadStart(DiskFile file, String taskKey) {
    Map<String, String> eParam = new HashMap<>();
    eParam.put("task_id", taskKey);
    int fileType =  FileTypeUtil.getFileType(file.getPath());
    // Types 2 and 5 get their own start events; every other type is counted under the "other"
    // event.
    switch (fileType) {
      case 2: // 视频
        StatManager.postAsync(ReportEvent.DOWNLOAD_VIDEO.path, eParam, null, null);
        break;
      case 5: // 图片
        StatManager.postAsync(ReportEvent.DOWNLOAD_PHOTO.path, eParam, null, null);
        break;
      default:
        StatManager.postAsync(ReportEvent.DOWNLOAD_OTHER.path, eParam, null, null);
        break;
    }
  }

  private void updateTaskData(DiskFile file, String taskKey, DownloadInfo downloadInfo) {
    // Used when an existing task no longer matches the remote file: fresh metadata and URL replace
    // the old ones, the row is persisted, then the task restarts under the same key.
    DownloadData data = new DownloadData(file);
    data.setCreateTime(System.currentTimeMillis());
    downloadInfo.setData(data);
    downloadInfo.setUrl(file.getDownloadUrl(1));
    downloadInfo.setListener(downloadListener);
    DownloadDBManager.INSTANCE.replace(downloadInfo);
    DownloadManager.getInstance().restartTask(taskKey);
  }

  private void reportTaskFailed(String taskKey, int errorCode, String errorMessage) {
    // The static set limits this report to once per task key for the life of the process; an empty
    // key or message sends nothing.
    if (!TextUtils.isEmpty(taskKey)
        && !TextUtils.isEmpty(errorMessage)
        && !failedTaskKeys.contains(taskKey)) {
      Map<String, String> param = new HashMap<>();
      param.put("task_id", taskKey);
      param.put("failreason", errorCode + "-" + errorMessage);
      StatManager.postAsync(ReportEvent.DOWNLOAD_TASK_FAILED.path, param, null, null);
      failedTaskKeys.add(taskKey);
    }
  }

  private void pauseTasks(boolean isManualPause) {
    try {
      // Each unfinished task gets its own pause message; with isManualPause false the tasks stay
      // eligible for retryAutoPausedTasks.
      if(getAllTasks() != null){
        for (DownloadInfo info: getAllTasks()) {
          if(info.getState() != DownloadManager.FINISH) {
            sendPauseMessage(info.getTaskKey(), isManualPause);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Going through the background handler orders the pause after any earlier create or resume
   * posted for the same task.
   */
  private void sendPauseMessage(String taskKey, boolean isManualPause) {
    if (handler != null) {
      Message message = handler.obtainMessage();
      message.what = MSG_PAUSE_TASK;
      Bundle bundle = new Bundle();
      bundle.putString(EXTRA_TASK_KEY, taskKey);
      bundle.putBoolean(EXTRA_MANUALLY_PAUSE, isManualPause);
      message.setData(bundle);
      handler.sendMessage(message);
    }
  }


  private void createTaskInternal(DiskFile file) {
    XLLog.info(TAG, "createTaskRealJob file : " + file.getName());

    // The same device and path always give the same key, so a repeated request for a file finds
    // the existing task instead of adding a duplicate.
    String taskKey = buildTaskKey(file);
    //内部通过 taskKey 作为 tag 查询任务
    DownloadInfo downloadInfo = DownloadManager.getInstance().getDownloadInfo(taskKey);

    if (downloadInfo == null) {

      // A new task gets a name not used by any task, file or .tmp partial in the download folder.
      String uniqueName = generateUniqueName(file);
      DownloadData downloadData = new DownloadData(file);
      downloadData.setCreateTime(System.currentTimeMillis());

      GetRequest request = OkGo.get(file.getDownloadUrl(1));
      DownloadManager.getInstance().addTask(uniqueName, file.getSize(), taskKey, downloadData, request, downloadListener, false);

      reportDownloadStart(file, taskKey);
    } else {
      //文件大小不一致
      if (((DownloadData) downloadInfo.getData()).getSize() != file.getSize()) {
        updateTaskData(file, taskKey, downloadInfo);
      } else {
        //已完成的任务需检查本地文件是否完好
        if (downloadInfo.getState() == DownloadManager.FINISH) {
          File targetFile = new File(downloadInfo.getTargetPath());
          if (targetFile.exists() && targetFile.length() == file.getSize()) {
            DownloadData downloadData = ((DownloadData) downloadInfo.getData());
            downloadData.setCreateTime(System.currentTimeMillis());
            downloadData.setCompleteTime(System.currentTimeMillis());
            DownloadDBManager.INSTANCE.replace(downloadInfo);
          } else {
            updateTaskData(file, taskKey, downloadInfo);
          }
        }
        resumeDownload(downloadInfo);
      }
    }
  }

  private void reportTaskComplete(String taskKey) {
    Map<String, String> param = new HashMap<>();
    param.put("task_id", taskKey);
    StatManager.postAsync(ReportEvent.DOWNLOAD_TASK_COMPLETE.path, param, null, null);
  }

  /**
   * Appends or bumps a numbered suffix until fileExists is false: if "a.mp4" is taken it becomes
   * "a(1).mp4", and if that is taken the regex reads base "a" and number 1 and yields "a(2).mp4".
   * A null file or name gives null; an exception, such as a suffix too large for int, ends the
   * loop and returns the name reached so far.
   */
  private String generateUniqueName(DiskFile file) {
    if (file == null || file.getName() == null) return null;
    String result = file.getName();
    try {
      while (fileExists(result)) {
        // 名称已被占用时，在扩展名前追加或递增 "(n)"
        String name = null;
        String extension = null;
        int dotIndex = result.lastIndexOf(".");
        if (dotIndex <= 0) {
          name = result;
          extension = "";
        } else {
          name = result.substring(0, dotIndex);
          extension = result.substring(dotIndex);
        }
        // The pattern needs at least one character before "(n)", so a bare "(3)" gets "(1)"
        // appended as "(3)(1)".
        Matcher matcher = Pattern.compile("^(.+)\\((\\d+)\\)$").matcher(name);
        if (matcher.find()) {
          result = matcher.group(1) + "(" + (Integer.parseInt(matcher.group(2)) + 1) + ")" + extension;
        } else {
          result = name + "(1)" + extension;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * 文件（或其 .tmp 临时文件）是否已经存在
   *
   * @param name 文件名
   * @return 是否存在
   */
  private boolean fileExists(String name) {
    // A .tmp counts as taken, so a name in mid-download stays reserved, as does a name held by a
    // queued task.
    List<DownloadInfo> tasks = getAllTasks();
    if (tasks != null) {
      for (DownloadInfo info : tasks) {
        if (name.equals(info.getFileName())) {
          return true;
        }
      }
    }
    // Matching is exact and case-sensitive, against both the tasks' recorded file names and the
    // files on disk.
    File file = new File(DownloadManager.getInstance().getTargetFolder(), name);
    File tmpFile = new File(DownloadManager.getInstance().getTargetFolder(), name + ".tmp");
    return file.exists() || tmpFile.exists();
  }

  /**
   * 创建后台处理线程和消息 Handler
   */
  private void initHandlerThread() {
    // Every task-changing operation runs on this one thread, so creates, resumes, pauses and
    // removes are handled one at a time in the order posted.
    handlerThread = new HandlerThread("DownloadHandlerThread");
    handlerThread.start();

    handler = new Handler(handlerThread.getLooper()) {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
          case MSG_CREATE_TASK:
            createTaskInternal((DiskFile) msg.obj);
            break;
          case MSG_RESUME_TASK:
            resumeDownload((DownloadInfo) msg.obj);
            break;
          case MSG_PAUSE_TASK:
            try {
              Bundle data = msg.getData();
              String taskKey = data.getString(EXTRA_TASK_KEY);
              // A missing flag defaults to manual; the mark is recorded before pausing so
              // retryAutoPausedTasks, which checks it, skips this task.
              boolean isManualPause = data.getBoolean(EXTRA_MANUALLY_PAUSE, true);
              if (isManualPause) {
                ManualPauseManager.getInstance().setManuallyPaused(taskKey, true);
              }
              DownloadManager.getInstance().pauseTask(taskKey);
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;
          case MSG_REMOVE_TASK:
            try {
              Bundle data = msg.getData();
              String taskKey = data.getString(EXTRA_TASK_KEY);
              // File deletion defaults to off when the flag is absent.
              boolean isDeleteFile = data.getBoolean(EXTRA_DELETE_FILE, false);
              DownloadManager.getInstance().removeTask(taskKey, isDeleteFile);
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;
        }
      }
    };
  }

  /**
   * Posts one TYPE_CHANGED DownloadEvent covering all callbacks since the last dispatch, then
   * clears the flag; with nothing pending, nothing is posted.
   */
  private void dispatchPendingUpdate() {
    if (pendingUpdate) {
      EventBus.getDefault().post(new DownloadEvent());
      pendingUpdate = false;
    }
  }

  private void startPeriodicCheck() {
    // First run after 8 seconds, then every 2 seconds; the next run is queued before periodicCheck
    // itself executes.
    DownloadManager.getInstance().getHandler().postDelayed(new Runnable() {
      @Override
      public void run() {
        DownloadManager.getInstance().getHandler().postDelayed(this, 1000 * 2);
        periodicCheck();
      }
    }, 1000 * 8);
  }

  private void periodicCheck() {
    // With the Wi-Fi-only setting on and no active Wi-Fi, all unfinished tasks are paused as
    // automatic pauses on every tick, so they stay eligible for retry once Wi-Fi returns.
    if (!WirelessUtils.isWifiActive(AppApplication.getInstance()) && isAutoRetryEnabled()) {
      pauseTasks(false);
    }
    dispatchPendingUpdate();
  }

  /**
   * 是否仅在 WiFi 下执行下载任务
   *
   * @return 配置值
   */
  private boolean isAutoRetryEnabled() {
    // Reads the Wi-Fi-only task setting from AppConfig.
    return AppConfig.getInstance().isTaskOnlyWifi();
  }

  /**
   * Runs on an RxJava IO thread and holds the class lock, so overlapping triggers from broadcasts
   * and StatusCode events take turns. Error counts are reset first, giving each retried task a
   * fresh budget of five automatic retries, and only PAUSE, ERROR or NONE tasks not marked manual
   * are posted for resume.
   */
  private void retryAutoPausedTasks() {
    try {
      Observable.just(true).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
          .subscribe(new Action1<Object>() {
            @Override
            public void call(Object aBoolean) {
              synchronized (DownloadFileManager.class) {
                XLLog.info(TAG, "WiFi网络下，近远场切换了，自动重试非手动暂停的下载任务");
                ManualPauseManager.getInstance().clearTaskErrorCodes();
                List<DownloadInfo> downloadInfos = getAllTasks();
                if(downloadInfos != null){
                  for (DownloadInfo info : downloadInfos) {
                    switch (info.getState()) {
                      case DownloadManager.PAUSE:
                      case DownloadManager.ERROR:
                      case DownloadManager.NONE:
                        if (!ManualPauseManager.getInstance().isManuallyPaused(info.getTaskKey())
                            && handler != null) {
                          handler.obtainMessage(MSG_RESUME_TASK, info).sendToTarget();
                        }
                        break;
                    }
                  }
                }
              }
            }
          });
    } catch (OutOfMemoryError oom) {
      // Only an OutOfMemoryError raised while setting up the subscription is caught here.
      oom.printStackTrace();
      XLLog.error(TAG, oom.getMessage());
    }
  }


  public DownloadInfo getDownloadInfo2(String taskKye) {
    return DownloadManager.getInstance().getDownloadInfo(taskKye);
  }

  @NonNull
  public String buildTaskKey(DiskFile file) {
    // Device ID and path are joined without a separator before hashing, e.g. device "d1" with path
    // "/a/b.jpg" hashes "d1/a/b.jpg".
    return Md5Utils.md5Hex(file.getDeviceId() + file.getPath());
  }

  public void init(Context context) {
    XLLog.info(TAG, "DownloadFileManager init ...");

    // A null context keeps the previous one; the handler thread and the receiver are each created
    // only once, and if the first call passes null the receiver waits for a later call that
    // supplies a context.
    if (context != null) {
      this.context = context;
    }

    if (handlerThread == null) {
      initHandlerThread();
    }
    if (networkReceiver == null && this.context != null) {
      //手机网络连接状态广播监听
      networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Retries run only when Wi-Fi is active and some device connection exists; other
          // connectivity changes are ignored.
          if (WirelessUtils.isWifiActive(DownloadFileManager.this.context)
              && UrlConstantsDevice.isAnyConnected()) {
            retryAutoPausedTasks();
          }
        }
      };

      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
      this.context.registerReceiver(networkReceiver, intentFilter);

      // 近场端口变化
      IntentFilter nearlink = new IntentFilter();
      nearlink.addAction("com.welnora.minecloud.coturn.action.LOCAL_PORT_CHANGED");
      // The same receiver also listens on the app-local bus for near-link port changes, so a port
      // switch triggers the same retry check.
      LocalBroadcastManager.getInstance(this.context).registerReceiver(networkReceiver, nearlink);
    }
  }

  /**
   * 删除下载
   *
   * @param taskKey      任务 key
   * @param isDeleteFile 是否删除文件
   */
  public void sendRemoveMessage(String taskKey, boolean isDeleteFile) {
    // Before init the handler is null and the request is dropped without notice.
    if (handler != null) {
      Message message = handler.obtainMessage();
      message.what = MSG_REMOVE_TASK;
      Bundle data = new Bundle();
      data.putString(EXTRA_TASK_KEY, taskKey);
      data.putBoolean(EXTRA_DELETE_FILE, isDeleteFile);
      message.setData(data);
      handler.sendMessage(message);
    }
  }

  /**
   * 获取远程文件的下载状态
   *
   * @param file 远程文件
   * @return 任务状态，或 STATE_UNKNOWN / STATE_LOCAL_EXISTS
   */
  public int getDownloadState(DiskFile file) {
    // A null or directory entry is STATE_UNKNOWN; an existing task reports its okserver state;
    // otherwise STATE_LOCAL_EXISTS is returned if a same-named, same-sized file is in the download
    // folder.
    if (file == null) {
      return STATE_UNKNOWN;
    }
    if (file.isDirectory()) {
      return STATE_UNKNOWN;
    }
    int state = STATE_UNKNOWN;
    String taskKey = buildTaskKey(file);
    DownloadInfo downloadInfo = DownloadManager.getInstance().getDownloadInfo(taskKey);
    if (downloadInfo == null) {
      // The task lookup is already known to be empty, so findExistingFile skips it.
      File localFile = findExistingFile(file, false);
      if (localFile != null)
        state = STATE_LOCAL_EXISTS;
    } else {
      state = downloadInfo.getState();
    }
    return state;
  }

  public List<DownloadInfo> getAllTasks() {
    return DownloadManager.getInstance().getAllTask();
  }

  public void resumeTask(String taskKey) {
    // The manual mark is cleared even when no handler exists yet, and a key with no task posts a
    // null object that resumeDownload's catch absorbs.
    ManualPauseManager.getInstance().setManuallyPaused(taskKey, false);
    if (handler != null) {
      Message message = handler.obtainMessage();
      message.what = MSG_RESUME_TASK;
      message.obj = DownloadManager.getInstance().getDownloadInfo(taskKey);
      handler.sendMessage(message);
    }
  }

  /**
   * 根据文件在本地查找
   *
   * @param file 目标文件
   * @return 找到的本地文件，未找到时为 null
   */
  public File getLocalFile(DiskFile file) {
    // Unlike getDownloadState, this also accepts a finished task's recorded path, which can differ
    // from the scanned names.
    return findExistingFile(file, true);
  }


  public void resumeAllTasks() {
    // Finished tasks are posted too, but resumeDownload returns for them at once; error counts and
    // manual marks are cleared on the calling thread, possibly before the queued resumes run.
    for (DownloadInfo info : getAllTasks()) {
      if (handler != null) {
        Message message = handler.obtainMessage();
        message.what = MSG_RESUME_TASK;
        message.obj = info;
        handler.sendMessage(message);
      }
    }
    ManualPauseManager.getInstance().clearTaskErrorCodes();
    ManualPauseManager.getInstance().clearManuallyPaused();
  }

  /**
   * 暂停指定任务，并标记为手动暂停
   *
   * @param taskKey 任务 key
   */
  public void pauseTask2(String taskKey) {
    sendPauseMessage(taskKey, true);
  }

  /**
   * 在后台暂停所有的任务
   */
  public void pauseAllTasks() {
    // Marks every unfinished task as manually paused, so automatic retries leave them alone until
    // resumeTask or resumeAllTasks.
    pauseTasks(true);
  }

  /**
   * 传入 diskfile 作为下载任务
   *
   * @param file 远程文件
   */
  public void createTask(DiskFile file) {

    // The work happens in createTaskInternal on the background thread; before init the request is
    // dropped.
    if (handler != null) {
      Message message = handler.obtainMessage();
      message.what = MSG_CREATE_TASK;
      message.obj = file;
      handler.sendMessage(message);
    }
  }

  /**
   * 移除下载并删除文件
   *
   * @param taskKey 任务 key
   */
  public void removeTask2(String taskKey) {
    sendRemoveMessage(taskKey, true);
  }

  /**
   * remove all task(delete file)
   */
  public void removeAllTasks() {
    // Keys are collected first, then each gets a remove message that also deletes the file; the
    // removal itself happens later on the background thread.
    ArrayList<String> taskKeys = new ArrayList<>();
    for (DownloadInfo info : getAllTasks()) {
      taskKeys.add(info.getTaskKey());
    }

    for (String taskKey : taskKeys) {
      removeTask2(taskKey);
    }
  }

  /**
   * 单个下载任务的回调：出错时自动重试，完成时通知媒体扫描并上报
   */
  DownloadListener downloadListener = new DownloadListener() {
    // Progress reaches the UI through the global listener's flag instead.
    @Override
    public void onProgress(DownloadInfo downloadInfo) {

    }

    @Override
    public void onError(DownloadInfo info, String errorMsg, Exception e) {
      // The handling runs on an RxJava IO thread rather than on the callback's thread.
      Observable.just(true).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
          .subscribe(new Action1<Object>() {
            @Override
            public void call(Object aBoolean) {
              XLLog.d(TAG, "createTask DownloadListener onError downloadInfo : " + info.getFileName() + " , getState : " + info.getState() + " , errorMsg : " + errorMsg);
              EventBus.getDefault().post(new DownloadEvent(DownloadEvent.TYPE_ERROR, info));
              String taskKey = info.getTaskKey();
              // The per-task count allows at most five retries, each 2 seconds after its error: a
              // count of 4 becomes 5 and retries once more, and the next error at count 5 stops
              // retrying and reports the failure if a device connection exists.
              int count = ManualPauseManager.getInstance().getTaskErrorCode(taskKey);
              if (count < MAX_RETRY_COUNT) {
                ManualPauseManager.getInstance().setTaskErrorCode(taskKey, ++count);
                XLLog.d(TAG, "任务:" + info.getFileName() + "，下载出错，即将进行第" + count + "次重试");
                handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    // resumeTask also clears the manual mark, so a task paused by hand during the
                    // 2-second wait is resumed anyway.
                    resumeTask(taskKey);
                  }
                }, 2000);
              } else if (UrlConstantsDevice.isAnyConnected()) {
                reportTaskFailed(taskKey, DownloadHelper.getErrorCode(info), errorMsg);
              }
            }
          });

    }

    @Override
    public void onFinish(DownloadInfo downloadInfo) {

      Observable.just(true).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
          .subscribe(new Action1<Object>() {
            @Override
            public void call(Object aBoolean) {
              // The completion time is persisted first; then a media scan of the target file is
              // requested through the context from init, a TYPE_FINISHED event is posted and the
              // completion is reported.
              if (downloadInfo != null) {
                if (downloadInfo.getData() != null) {
                  ((DownloadData) downloadInfo.getData()).setCompleteTime(System.currentTimeMillis());
                  DownloadDBManager.INSTANCE.replace(downloadInfo);
                }
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(downloadInfo.getTargetPath()))));
                EventBus.getDefault().post(new DownloadEvent(DownloadEvent.TYPE_FINISHED, downloadInfo));
                reportTaskComplete(downloadInfo.getTaskKey());
              }
            }
          });
    }
  };

  public void onEventMainThread(StatusCode event) {
    // Only a StatusCode with getCode() equal to 0 triggers a retry, and only on Wi-Fi with a
    // device reachable.
    if (event.getCode() == 0) {
      if (WirelessUtils.isWifiActive(DownloadFileManager.this.context) && UrlConstantsDevice.isAnyConnected()) {
        retryAutoPausedTasks();
      }
    }
  }

  public void onEventMainThread(UserCenter.LoginEvent event) {
  }

  public void onEventMainThread(UserCenter.AccountEvent event) {
  }

  public void onEventMainThread(UserCenter.LogoutEvent event) {
  }

}
