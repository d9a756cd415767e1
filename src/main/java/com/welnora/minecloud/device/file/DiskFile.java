/*
 * Models one entry on a device's storage (directory, file, link, pipe, socket or device node) as a
 * serializable bean. It carries bit-valued constants for the entry's kind, content category,
 * origin and visibility. Every constructor stamps the entry with the DeviceManager's current
 * device id, and getDownloadUrl later compares that id with the device that is current at call
 * time to pick the HTTP base address. When no name is given, it is taken from the text after the
 * last "/" of the path. Identity in equals and hashCode rests on id and path alone.
 */
package com.welnora.minecloud.device.file;

import android.text.TextUtils;

import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.manager.DevProtocolEncryptHelper;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.util.FileUtils;

import java.io.Serializable;

public class DiskFile extends BaseJavaBean implements Serializable {


    /**
     * Apart from TYPE_DEFAULT, the kind values are distinct powers of two, but isDirectory
     * compares type for exact equality with TYPE_DIR rather than testing a bit.
     */
    public static final int TYPE_DEFAULT = 0;
    /**
     * 文件夹
     */
    public static final int TYPE_DIR = 1;
    /**
     * 文件
     */
    public static final int TYPE_FILE = 2;
    /**
     * 链接
     */
    public static final int TYPE_LINK = 4;
    /**
     * 管道
     */
    public static final int TYPE_PIPELINE = 8;
    /**
     * 套接字
     */
    public static final int TYPE_SOCKET = 16;
    /**
     * 字符设备
     */
    public static final int TYPE_CHAR = 64;
    /**
     * 块设备
     */
    public static final int TYPE_BLOCK = 32;


    public static final int TYPE_EXT_DEFAULT = 0;      //默认
    public static final int TYPE_EXT_PHOTO = 1;     //图片
    /**
     * Alias of TYPE_EXT_PHOTO, so both names carry the value 1.
     */
    public static final int TYPE_EXT_IMG = TYPE_EXT_PHOTO;      //图片
    public static final int TYPE_EXT_OTHER = 2;     //其他
    public static final int TYPE_EXT_MUSIC = 4;     //音乐
    public static final int TYPE_EXT_DOC = 8;       //文档
    public static final int TYPE_EXT_VIDEO_REAL = 16;       //视频（三方)
    public static final int TYPE_EXT_VIDEO_MINE = 32;       //视频（P2P)
    public static final int TYPE_EXT_VIDEO_OTHER = 64;       //视频（P2P)
    /**
     * Union of the three video bits, 16 | 32 | 64 = 112, so (extType & TYPE_EXT_VIDEO) != 0 holds
     * for any of them.
     */
    public static final int TYPE_EXT_VIDEO = TYPE_EXT_VIDEO_REAL | TYPE_EXT_VIDEO_MINE | TYPE_EXT_VIDEO_OTHER;       //视频


    public static final int TYPE_ORG_DEFAULT = 0;      //默认
    public static final int TYPE_ORG_PHONE_BACKUP = 1;     //手机备份
    public static final int TYPE_ORG_SDCARD_BACKUP = 2;      //存储卡备份
    public static final int TYPE_ORG_DOWNLOAD = 4;      //直接下载
    public static final int TYPE_ORG_BAIDUYUN = 8;      //百度云直接添加

    public static final int TYPE_perm_DEFAULT = 0;      //默认
    public static final int TYPE_PERM_PUBLIC = 1;     //公共
    public static final int TYPE_PERM_PRIVATE = 2;      //私有


    private String id;
    private String path;
    private String name;
    private int type;
    private long lastModified;
    private long size;
    private int childCount;
    private boolean isSystemFile;
    /**
     * Id of the device that was current when this object was built, unless set later;
     * getDownloadUrl compares it with the device current at call time.
     */
    private String deviceId;

    /**
     * extType, orgType and permType are stored without checks, so the setters accept any int,
     * including combinations of the matching TYPE_* bits.
     */
    private int extType;

    private int orgType;

    private int permType;

    public int getPermType() {
        return permType;
    }

    public void setPermType(int permType) {
        this.permType = permType;
    }

    public int getOrgType() {
        return orgType;
    }

    public void setOrgType(int orgType) {
        this.orgType = orgType;
    }

    public int getExtType() {
        return extType;
    }

    public void setExtType(int extType) {
        this.extType = extType;
    }

    /**
     * Each constructor reads the current device id from DeviceManager, so an entry built while
     * another device is selected keeps that other device's id.
     */
    public DiskFile() {
        this.setDeviceId(DeviceManager.getInstance().getDeviceId());
    }

    public DiskFile(String id) {
        this.setDeviceId(DeviceManager.getInstance().getDeviceId());
        this.id = id;
    }

    public DiskFile(String path, int type, long time, long size, int childCount) {
        this.setDeviceId(DeviceManager.getInstance().getDeviceId());
        this.path = path;
        // Name is the text after the last "/": "music/a.mp3" gives "a.mp3", a path without "/"
        // gives itself because lastIndexOf is -1, and "music/" gives an empty name; a null or
        // empty path leaves name null.
        if (!TextUtils.isEmpty(path))
            this.name = path.substring(path.lastIndexOf("/") + 1);
        this.type = type;
        this.lastModified = time;
        this.size = size;
        this.childCount = childCount;
    }

    /**
     * Takes the name as given and derives nothing from path, so the name may differ from the
     * path's last segment.
     */
    public DiskFile(String path, String name, int type, long time, long size, int childCount) {
        this.setDeviceId(DeviceManager.getInstance().getDeviceId());
        this.path = path;
        this.name = name;
        this.type = type;
        this.lastModified = time;
        this.size = size;
        this.childCount = childCount;
    }

    public DiskFile(String path, String name, int type, long time, long size, int childCount, boolean isSystemFile) {
        this.setDeviceId(DeviceManager.getInstance().getDeviceId());
        this.path = path;
        this.name = name;
        this.type = type;
        this.lastModified = time;
        this.size = size;
        this.childCount = childCount;
        this.isSystemFile = isSystemFile;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        // Fills name from the path only while name is still empty, so once a name exists, later
        // paths never rename the entry.
        if (!TextUtils.isEmpty(path) && TextUtils.isEmpty(name))
            this.name = path.substring(path.lastIndexOf("/") + 1);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSystemFile() {
        return isSystemFile;
    }

    public void setSystemFile(boolean isSystemFile) {
        this.isSystemFile = isSystemFile;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    /**
     * length and lastModified return the same fields as getSize and getLastModified, under
     * java.io.File-style names.
     */
    public long length() {
        return this.size;
    }

    public long lastModified() {
        return this.lastModified;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isDirectory() {
        return this.type == TYPE_DIR;
    }

    public String getDownloadUrl() {
        return getDownloadUrl(true, 3, 0);
    }

    public String getDownloadUrl(int signMode) {
        return getDownloadUrl(true, 3, signMode);
    }

    public String getDownloadUrl(boolean utf8, int buildParamMode, int httpPortMode) {
        String baseUrl = "http://127.0.0.1:80";
        String currentDeviceId = DeviceManager.getInstance().getDeviceId();
        String filePath;
        if (currentDeviceId != null && currentDeviceId.equals(this.getDeviceId())) {
            baseUrl = UrlConstantsDevice.buildHttpUrl(httpPortMode);
        }

        // An empty or null path yields the base URL alone, with no path and no signature
        // parameter.
        if (!TextUtils.isEmpty(this.path)) {
            //确保路径以分隔符开头
            char firstChar = this.path.charAt(0);
            // Only the first character is checked: "docs/a.txt" becomes "/docs/a.txt", while
            // "/docs/a.txt" and "\docs\a.txt" are kept as they are.
            if (firstChar != '/' && firstChar != '\\') {
                filePath = "/" + this.getPath();
            } else {
                filePath = this.getPath();
            }
            String url = baseUrl + filePath;
            if (utf8) {
                // Only the path goes through FileUtils.encodePath; the base keeps its host and
                // port unchanged.
                url = baseUrl + FileUtils.encodePath(filePath);
            }

            // The signature is built over the unencoded baseUrl + filePath even when the URL
            // carries the encoded form. It is appended with "&" if the URL already contains "?",
            // and with "?" otherwise.
            if (DevProtocolEncryptHelper.isEncryptionAvailable()) {
                if (url.contains("?"))
                    url = url + "&" + DevProtocolEncryptHelper.buildSignParam(baseUrl + filePath, buildParamMode);
                else
                    url = url + "?" + DevProtocolEncryptHelper.buildSignParam(baseUrl + filePath, buildParamMode);
            }
            return url;
        } else
            return baseUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Hashes id and path only, matching equals, so two entries from different devices with equal
     * id and path collide and compare equal.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a DiskImageFile never equals a plain DiskFile
        // even when id and path match.
        if (o == null || getClass() != o.getClass()) return false;

        DiskFile diskFile = (DiskFile) o;

        if (id != null ? !id.equals(diskFile.id) : diskFile.id != null) return false;
        return path != null ? path.equals(diskFile.path) : diskFile.path == null;

    }

    /**
     * An entry counts as hidden when its name starts with a dot, such as ".nomedia"; a null name
     * counts as not hidden.
     */
    public boolean isHide() {
        return name != null && name.startsWith(".");
    }
}
