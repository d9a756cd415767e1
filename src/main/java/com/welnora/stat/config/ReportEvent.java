/*
 * Enumerates the statistics events the app can report. Each constant pairs a relative report path
 * with a Chinese label that describes the event. The path carries no host part, and most paths sit
 * under a "report/" prefix grouped by feature area.
 */
package com.welnora.stat.config;

// 上报事件：path 为上报路径，label 为说明
public enum ReportEvent {
    /*
    * 账户登陆相关的统计项
    * */
    ACCOUNT_REGISTER("report/account/register", "注册"),
    ACCOUNT_LOGIN("report/account/login", "登录"),
    /*
    * APP 启动、使用时长
    * */
    LAUNCH("report/app/launch", "启动"),
    /**
     * Same path string as ServerUrls.usetimeReportPath; changing one does not change the other.
     */
    USETIME("report/app/usetime", "使用时长"),

    /*
    * 上传
    * */
    UPLOAD_PHOTO_NEW("report/upload/photo/new", "上传（照片）任务建立"),
    UPLOAD_VIDEO_NEW("report/upload/video/new", "上传（视频）任务建立"),
    UPLOAD_OTHER_NEW("report/upload/other/new", "上传（其他）任务建立"),

    UPLOAD_PHOTO_COMPLETE("report/upload/photo/complete", "上传（照片）任务成功"),

    UPLOAD_VIDEO_COMPLETE("report/upload/video/complete", "上传（视频）任务成功"),
    UPLOAD_OTHER_COMPLETE("report/upload/other/complete", "上传（其他）任务成功"),

    /**
     * Upload failure is one event for every file type, unlike the new and complete events, which
     * are split into photo, video and other.
     */
    UPLOAD_TASK_FAILED("report/upload/task/failed", "传输列表上传失败"),

    /*
     * 文件抽屉
     * */
    FDRAWER_UPLOAD("report/fdrawer/upload", "建立一次上传任务"),
    FDRAWER_UPLOAD_TAG("report/fdrawer/upload/tag", "建立一次上传任务并加了标签"),
    FILE_SEARCH("report/fdrawer/file/search", "搜索"),
    /*
    * 传输 下载
    * */
    DOWNLOAD_OTHER("report/download/file","下载文档"),
    DOWNLOAD_VIDEO("report/download/video","下载视频"),
    DOWNLOAD_PHOTO("report/download/photo","下载照片"),
    /**
     * Download completion and failure are single events rather than being split by file type like
     * the three events above.
     */
    DOWNLOAD_TASK_COMPLETE("report/download/task/complete", "下载任务成功"),
    DOWNLOAD_TASK_FAILED("report/download/task/failed", "下载传输列表失败"),
    /*
    * sd 卡
    * */
    BACKUP_SDCARD_FILE("report/backup/sdcard/file", "sd卡备份文件数"),
    /*
    * 云添加
    * */
    CLOUD_ADD_SEARCH_KEY("report/remotedownload/use", "云添加热词搜索"),
    /**
     * Both this and CLOUD_ADD_SEARCH_KEY use the remotedownload prefix instead of the cloudadd
     * one, so grouping by path prefix separates them from the other cloud-add events.
     */
    CLOUD_ADD_SCENE("report/remotedownload/stat", "云添加有效域名统计"),

    /*
    * 首页
    * */
    // 首页打开“+”页面的用户数
    CLICK_MAIN_ADD("report/main/add", "首页打开 “+”页面用户数"),
    // “+”页面点击插件的次数
    CLICK_ADD_PLUGIN("report/add/plugin", "+页面点击插件次数"),
    // 玩客计划点击统计
    CLICK_WKCOIN("report/click/wkcoin", "玩客计划点击统计"),
    // 云添加收藏页面数目
    CNT_COLLECTION("report/cloudadd/collection", "云添加收藏页面数目"),
    // 收藏点击链接统计
    CNT_COLLECTION_CLK("report/collection/linkclick", "通过收藏链接打开第三方页面"),

    /*
    * 云添加
    * */
    CLOUD_ADD_HOME("report/behavior/mainpage", "云添加首页"),
    CLOUD_ADD_THIRD_PAGE("report/behavior/searchview", "云添加第三方页面"),
    CLOUD_ADD_DIALOG_SHOW("report/behavior/linkadd", "云添加显示弹窗"),
    CLOUD_ADD_CREATE_TASK("report/behavior/linksuccess", "云添加添加任务成功"),

    CLOUD_ADD_SCAN("report/cloudadd/scan", "云添加扫一扫结果"),
    // 云添加扫一扫调起
    CLOUD_ADD_SCAN_START("report/cloudadd/scanstart", "云添加扫一扫调起"),
    // 双盘设置挖矿空间
    MULTIPLE_DISK_SAVE("multiple_disk", "双盘设置挖矿空间"),
    /*
    * 云存储
    * */
    // 首次使用云存储成功创建备份任务的用户数
    CS_CREATE_UPLOAD_TASK_FIRST("report/cloudstorage/newuser", "首次使用云存储成功创建备份任务的用户数"),
    // 创建备份任务的用户数
    CS_CREATE_UPLOAD_TASK("report/cloudstorage/backup", "创建备份任务的用户数"),

    /*
    * dlna
    * */
    // 路径设置：alldisk:1 全盘，0 自定义路径
    DLNA_SELECT_PATH_TYPE("report/dlna/clickpathsetting", "DLNA路径设置，alldisk:1全盘，0自定义路径"),
    /*
    * samba
    * */
    SAMBA_SELECT_PATH_TYPE("report/samba/clickpathsetting", "SAMBA路径设置，alldisk:1全盘，0自定义路径"),

    /**
     * These three constants and MULTIPLE_DISK_SAVE use a bare key without the "report/" prefix, so
     * any code that checks or strips that prefix has to handle them separately.
     */
    FILE_MANAGE("file_manage", "文件管理"),
    FIRMWARE("firmware", "固件信息"),
    MESSAGE_CENTER("message_center", "消息中心");

    /**
     * Both fields are public and not final, so reassigning one changes it for every later reader
     * of that constant in the process.
     */
    public String path;
    public String label;
    /**
     * Enum constructors are implicitly private, so instances only come from the constants listed
     * above.
     */
    ReportEvent(String path, String label) {
        this.path = path;
        this.label = label;
    }
}
