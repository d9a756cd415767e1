/*
 * Uploads one local file to the storage device's file manager as a resumable multipart HTTP POST,
 * written by hand over a raw socket, and reports every state change through the shared
 * UploadTaskInfo. run checks the local file, the network and the device, asks the device how much
 * of the file it already holds, and picks a partition with enough room. doUpload then streams the
 * rest of the file in chunks, reads the device's reply and records success or failure. A null
 * deviceAidl selects the in-app device path (DeviceManager, PartitionManager, LAN or relay); a
 * non-null one routes everything through the auto-backup service's base URL and signing. Status
 * codes 65 to 70 mean uploading, waiting, paused, failed, cancelled and completed, as the
 * is-methods below define them.
 */
package com.welnora.minecloud.device.protocol.upload;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.welnora.minecloud.R;
import com.welnora.minecloud.auto_backup.aidl.ZQBDevAIDL;
import com.welnora.minecloud.auto_backup.aidl.ZQBDiskPartitionAIDL;
import com.welnora.minecloud.auto_backup.background_endpoint.AutoBackupServiceStubImpl;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.manager.CoturnManager;
import com.welnora.minecloud.device.manager.DevProtocolEncryptHelper;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.fmgr.DevQueryUpInfoRequest;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.util.DiskFileUtil;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.FileSha1;
import com.welnora.minecloud.util.PathUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class UploadFileThread implements Runnable {
    private static final String TAG = UploadFileThread.class.getSimpleName() +"-UploadManager-"
            +"threadid:"+Thread.currentThread().getId();

    //默认返回码
    private static final int DEFAULT_RTN_CODE = -9999;
    /**
     * 上传模式
     */
    private interface UploadModeCode{
        String valueZero = "0";
        String valueOne = "1";
        String valueTwo = "2";
    }
    /**
     * 重命名方式
     */
    private interface DuplicateAction{
        String overwriteMode = "overwrite";
        String continueMode = "continue";
    }

    /**
     * Shared record of status, sizes, paths and errors; the upload loop polls its status between
     * chunks, so a status set on it elsewhere stops a running transfer.
     */
    protected UploadTaskInfo taskInfo;
    /**
     * When non-null, connection details, signing and partition data come from the backup service
     * instead of the app's device and partition managers.
     */
    protected ZQBDevAIDL deviceAidl;

    /**
     * Optional; it is called on the main thread after each status change, including the per-chunk
     * progress updates.
     */
    protected UploadStatusListener statusListener;
    /**
     * Set by checkLocalFile when the size recorded in the task differs from the current file
     * length; run reads it once to restart from byte zero instead of querying the device, then
     * clears it.
     */
    private boolean fileSizeMismatch = false;
    /**
     * Fallback size for files whose File.length() reports zero or less, such as content that
     * cannot be measured on disk; it stays 0 unless setAlternativeFileSize is called.
     */
    private long alternativeFileSize;//备用文件大小
    /**
     * Bytes read from the file per loop pass (51200); a read shorter than this also ends the
     * upload loop.
     */
    private static final int CHUNK_SIZE = 50 * 1024;

    /**
     * Constructor for uploads run on behalf of the backup service, whose AIDL supplies partitions
     * and connection data.
     */
    public UploadFileThread(ZQBDevAIDL deviceAidl, UploadTaskInfo taskInfo) {
        this.deviceAidl = deviceAidl;
        this.taskInfo = taskInfo;
    }

    /**
     * Constructor for the in-app path; deviceAidl stays null, so the current device from
     * DeviceManager is checked and used.
     */
    public UploadFileThread(UploadTaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }


    /**
     * Receives the whole task so the UI can read status, progress and error fields from it.
     */
    public interface UploadStatusListener {
        void onStatusChanged(UploadFileThread task);
    }

    /**
     * 上传状态改变
     */
    private void applyTaskStatus(int status,int errcode,String errmsg) {
        // The status is stored at once on the calling thread, so the upload loop and the
        // is-methods see it before the listener runs.
        taskInfo.setTaskStatus(status);
        // Only the completed status stamps a completion time.
        if(status == 70){
            taskInfo.setCompleteTime(System.currentTimeMillis());
        }
        // Only paused (67) and failed (68) keep an error code and message; every other status
        // clears them, so a progress update during uploading also wipes any earlier error.
        if(status == 68 || status == 67){
            taskInfo.setErrorCode(errcode);
            taskInfo.setErrorMsg(errmsg);
        }else{
            taskInfo.setErrorCode(0);
            taskInfo.setErrorMsg(null);
        }
        // The listener is posted to the main handler, so it runs later and reads whatever taskInfo
        // holds at that moment, not a snapshot of this call.
        if (statusListener != null) {
            AppApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    statusListener.onStatusChanged(UploadFileThread.this);
                }
            });
        }
    }
    /**
     * Closes one stream and only logs a failure, so the finally block in doUpload can close a
     * series of streams, some possibly null, without one failure skipping the rest.
     */
    private void closeQuietly(Closeable closeable){
        try {
            if (closeable != null) {

                    closeable.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns false after recording the reason: no active network or Wi-Fi-only mode without Wi-Fi
     * pause the task (67), while a file above MAX_UPLOAD_FILE_SIZE off Wi-Fi fails it (68). It
     * runs once in run and again before every chunk in doUpload.
     */
    private boolean checkNetworkState() {
        //确定网络连接
        if (!WirelessUtils.isActiveNetworkConnected(AppApplication.getInstance())) {
            applyTaskStatus(67,UploadErrorCodes.PHONE_NETWORK_ERROR,AppApplication.getInstance().getString(R.string.uft_network_disconnect));
            return false;
        }

        //仅wifi上传时检查wifi状态
        if (!WirelessUtils.isWifiActive(AppApplication.getInstance()) && isWifiOnly()) {
            // Paused, not failed, so the task can resume once Wi-Fi returns.
            applyTaskStatus(67,UploadErrorCodes.BACKUP_ONLY_WIFI,AppApplication.getInstance().getString(R.string.uft_only_wifi));
            return false;
        }

        //非wifi状态下，大于10G的文件不能进行上传
        if (!WirelessUtils.isWifiActive(AppApplication.getInstance()) && taskInfo.getFileSize() > UploadErrorCodes.MAX_UPLOAD_FILE_SIZE) {
            // Failed rather than paused, because waiting does not make the file smaller.
            applyTaskStatus(68,UploadErrorCodes.UPLOAD_FAILED_4903,AppApplication.getInstance().getString(R.string.uft_wifi_limit_large));
            return false;
        }

        return true;
    }

    /**
     * Returns true when no usable partition has room, which run turns into a disk-space failure;
     * false means selectPartition has set uploadSize, and possibly a new remoteDir, for doUpload.
     */
    private boolean checkStorageSpace(long offset) {

        // Starts as true so an AIDL partition list that is null or empty counts as no space.
        boolean shouldPauseBackup = true;

        // In-app path: partitions come from PartitionManager and selectPartition runs with newTask
        // true, which limits relocation to the same disk.
        if(deviceAidl == null){
            List<DiskPartition> partitions = PartitionManager.getInstance().getUsablePartitions();
            shouldPauseBackup = selectPartition(offset, partitions, true);
        }else{
            // Backup-service path: AIDL partitions are copied into DiskPartition objects, and
            // selectPartition runs with newTask false, which may move the upload to the partition
            // with the most free space.
            List<ZQBDiskPartitionAIDL> aidlPartitions = deviceAidl.getPartitions();
            if(aidlPartitions != null && !aidlPartitions.isEmpty()) {
                List<DiskPartition> partitions = new ArrayList<DiskPartition>();
                for (ZQBDiskPartitionAIDL aidlPartition : aidlPartitions) {
                    DiskPartition partition = new DiskPartition();
                    partition.setDiskId(aidlPartition.getDiskId());
                    partition.setDiskSn(aidlPartition.getDiskSn());
                    partition.setPartitionId(aidlPartition.getPartitionId());
                    partition.setPartitionSn(aidlPartition.getPartitionSn());
                    partition.setPath(aidlPartition.getPath());
                    // Capacity is set to the reported free space and used to zero, so the free
                    // space reported by the service is what the room checks rely on.
                    partition.setCapacity(aidlPartition.getFreeSpace());
                    partition.setUsed(0);
                    partitions.add(partition);
                }
                shouldPauseBackup = selectPartition(offset, partitions, false);
            }
        }

        return shouldPauseBackup;
    }

    /**
     * Decides where the remaining bytes go, returning false when a partition was chosen and true
     * when none fits. The room test is getCanUse() minus MIN_USEABLE_SPACE being greater than the
     * bytes still to send. Example: a 1000-byte file resumed at offset 400 needs more than 600
     * bytes above the reserve on the task's own partition, but a move to another partition needs
     * room for all 1000, because the upload restarts there at zero.
     */
    private boolean selectPartition(long offset, List<DiskPartition> partitions, boolean newTask) {
        // With no partitions or no remote directory there is nothing to match, so it is reported
        // as no space.
        if (partitions == null || partitions.isEmpty()) {
            return true;
        }

        String remoteDir = taskInfo.getRemoteDir();
        if (TextUtils.isEmpty(remoteDir)) {
            return true;
        }

        // Index of the DEFAULT_DIR entry that remoteDir ends with, or -1; only then can the upload
        // move to another partition, by keeping that entry on the new partition's path.
        int pathIndex = -1;
        for (int i = 0; i < ZQBDevice.DEFAULT_DIR.length; i++) {
            if (remoteDir.endsWith(ZQBDevice.DEFAULT_DIR[i])) {
                pathIndex = i;
                break;
            }
        }

        // Collects every partition that did not already fit, including the matched one, as
        // candidates for moving the upload.
        List<DiskPartition> allPartitions = new ArrayList<DiskPartition>();

        DiskPartition targetPartition = null;//预期的目标分区

        // First pass: find the task's own partition and accept it if the remaining bytes fit
        // there.
        for (DiskPartition partition : partitions) {

            // A recorded partition serial identifies the partition; without one, the partition
            // whose path prefixes remoteDir is used instead.
            if (!TextUtils.isEmpty(taskInfo.getPartitionSn())) {
                if (taskInfo.getPartitionSn().equals(partition.getPartitionSn())) {
                    // The task's partition has room, so remoteDir is rebuilt on that partition's
                    // current path and the resume offset is kept.
                    if (partition.getCanUse() - DiskPartition.MIN_USEABLE_SPACE > taskInfo.getFileSize() - offset) {
                        if (pathIndex >= 0) {
                            taskInfo.setRemoteDir(partition.getPath() + ZQBDevice.DEFAULT_DIR[pathIndex]);
                        } else {
                            taskInfo.setRemoteDir(DiskFileUtil.mergeSegments(remoteDir, partition.getPath()));
                        }
                        taskInfo.setUploadSize(offset);
                        return false;
                    }
                    // Remembered as the target so the fallback search below can restrict itself to
                    // the same disk.
                    targetPartition = partition;
                }
            } else if (remoteDir.startsWith(partition.getPath())) {
                // Matched by path prefix, so remoteDir already points inside this partition and is
                // left unchanged.
                if (partition.getCanUse() - DiskPartition.MIN_USEABLE_SPACE > taskInfo.getFileSize() - offset) {
                    taskInfo.setUploadSize(offset);
                    return false;
                }
                targetPartition = partition;
            }

            // Partitions that fit return before this line, so only those without enough room, or
            // not matching the task, are collected.
            allPartitions.add(partition);
        }

        // Backup-service path: no need to find the original partition; the one with the most free
        // space is tried.
        if (!newTask) {
            // Sorts by free space, largest first, through the sign of the difference.
            Collections.sort(allPartitions, new Comparator<DiskPartition>() {
                @Override
                public int compare(DiskPartition o1, DiskPartition o2) {
                    return (int) Math.signum(o2.getCanUse() - o1.getCanUse());
                }
            });
            // The list cannot be empty here, since partitions was non-empty and each entry either
            // returned or was added.
            DiskPartition partition = allPartitions.get(0);
            // A move requires a default directory and room for the whole file; the upload then
            // restarts at zero because the device's breakpoint belongs to the old location.
            if (pathIndex >= 0 && partition.getCanUse() - DiskPartition.MIN_USEABLE_SPACE > taskInfo.getFileSize()) {
                taskInfo.setRemoteDir(partition.getPath() + ZQBDevice.DEFAULT_DIR[pathIndex]);
                taskInfo.setUploadSize(0);
                return false;
            }
        } else {
            // In-app path: a move is tried only if the task's own partition was found but lacked
            // room.
            if (targetPartition != null) {
                // Without a usable disk serial, partitions are grouped by diskId instead.
                if (TextUtils.isEmpty(targetPartition.getDiskSn()) || "0".equals(targetPartition.getDiskSn())) {
                    // Partitions containing the current remoteDir are skipped so the search only
                    // looks at other partitions.
                    for (DiskPartition partition : allPartitions) {
                        if (remoteDir.startsWith(partition.getPath())) {
                            continue;
                        }
                        if (targetPartition.getDiskId() != partition.getDiskId()) {
                            continue;
                        }
                        // The first partition on the same disk with room for the full file takes
                        // the upload, restarting at zero.
                        if (pathIndex >= 0 && partition.getCanUse() - DiskPartition.MIN_USEABLE_SPACE > taskInfo.getFileSize()) {
                            taskInfo.setRemoteDir(partition.getPath() + ZQBDevice.DEFAULT_DIR[pathIndex]);
                            taskInfo.setUploadSize(0);
                            return false;
                        }
                    }
                    // No partition on the same disk has room.
                    return true;
                }
                // Same search as above, with partitions grouped by disk serial.
                for (DiskPartition partition : allPartitions) {
                    if (remoteDir.startsWith(partition.getPath())) {
                        continue;
                    }
                    if (!TextUtils.equals(targetPartition.getDiskSn(), partition.getDiskSn())) {
                        continue;
                    }
                    if (pathIndex >= 0 && partition.getCanUse() - DiskPartition.MIN_USEABLE_SPACE > taskInfo.getFileSize()) {
                        taskInfo.setRemoteDir(partition.getPath() + ZQBDevice.DEFAULT_DIR[pathIndex]);
                        taskInfo.setUploadSize(0);
                        return false;
                    }
                }
                // Nothing on the same disk has room.
                return true;
            }
        }

        // Reached when the original partition was not found on the in-app path, or the largest
        // partition could not take the file on the backup path.
        return true;
    }

    /**
     * 是否仅在wifi下上传
     */
    private boolean isWifiOnly() {
        // Reads the app-wide setting on every call, so a change takes effect at the next chunk.
        return AppConfig.getInstance().isTaskOnlyWifi();
    }

    /**
     * Applies only to the in-app path and returns false after recording a failure with its own
     * error code. The checks run in order: same user, a current device exists, it is the task's
     * device, some connection is up, the device is online, it has a disk, and off-LAN files stay
     * within MAX_UPLOAD_FILE_SIZE.
     */
    private boolean checkDeviceReady() {
        if (deviceAidl == null) {
            // ExtraField2 holds the user id the task was created under; an empty value skips this
            // check.
            if(!TextUtils.isEmpty(taskInfo.getExtraField2())
                    && !taskInfo.getExtraField2().equals(UserCenter.getInstance().getUserId())){
                applyTaskStatus(68,UploadErrorCodes.UPLOAD_FAILED_5207,AppApplication.getInstance().getString(R.string.uft_user_change));
                return false;
            }

            ZQBDevice currentDev = DeviceManager.getInstance().getCurrentDevice();
            if (currentDev == null || TextUtils.isEmpty(currentDev.getDeviceId())) {
                applyTaskStatus(68,UploadErrorCodes.UPLOAD_FAILED_5201,AppApplication.getInstance().getString(R.string.uft_obtain_device_fail));
                return false;
            }
            if (!currentDev.getDeviceId().equals(taskInfo.getDeviceId())) {
                applyTaskStatus(68,UploadErrorCodes.DEVICE_CHANGED_5202,AppApplication.getInstance().getString(R.string.uft_device_change));
                return false;
            }
            // Checks that any connection route to the device is up before looking at the device's
            // own online flag.
            if(!UrlConstantsDevice.isAnyConnected()){
                applyTaskStatus(68,UploadErrorCodes.DEVICE_DISCONNECTED_5208,AppApplication.getInstance().getString(R.string.uft_disconnect_device));
                return false;
            }
            if (!currentDev.isOnline()) {
                applyTaskStatus(68,UploadErrorCodes.DEVICE_OFFLINE_5203,AppApplication.getInstance().getString(R.string.series_video_device_offline));
                return false;
            }
            if (currentDev.isNoDisk()) {
                applyTaskStatus(68,UploadErrorCodes.DISK_CONNECT_ERROR_5204,AppApplication.getInstance().getString(R.string.uft_disk_no_exist));
                return false;
            }

            // Same size cap as in checkNetworkState, applied here when the device is reached
            // remotely rather than over the LAN.
            if (!currentDev.isLan() && taskInfo.getFileSize() > UploadErrorCodes.MAX_UPLOAD_FILE_SIZE) {
                applyTaskStatus(68,UploadErrorCodes.UPLOAD_FAILED_4904,AppApplication.getInstance().getString(R.string.uft_local_network_limit_large));
                return false;
            }
        }


        // The backup-service path skips every check above.
        return true;
    }

    /**
     * Confirms the file exists and fixes taskInfo's file size to its current length, flagging a
     * change against the previously recorded size.
     */
    private boolean checkLocalFile() {
        File localFile = new File(taskInfo.getLocalFilePath());
        if (!localFile.exists()) {

            applyTaskStatus(68,UploadErrorCodes.UPLOAD_FAILED_5101,AppApplication.getInstance().getString(R.string.uft_file_no_exist));
            return false;
        }

        // A length of zero or less can mean the size is unknown, so the externally supplied size
        // is used instead.
        long fileSize = localFile.length();
        // A zero-length file also takes this branch; with no alternative size set it passes with
        // size 0.
        if(fileSize <= 0){
            fileSize = getAlternativeFileSize();
            XLLog.error(TAG, "checkLocalFile, localFile.length() <= 0; 采用getAlternativeFileSize :"+fileSize);
        }

        // Only a negative alternative size is rejected here; zero is accepted.
        if (fileSize < 0) {
            applyTaskStatus(68,UploadErrorCodes.UPLOAD_FAILED_5102,AppApplication.getInstance().getString(R.string.uft_get_file_size_fail));
            return false;
        }

        // Compared only when a size was recorded before; a first run has nothing to compare, so
        // the flag stays clear.
        if (taskInfo.getFileSize() > 0 && taskInfo.getFileSize() != fileSize) {
            fileSizeMismatch = true;
        }
        // From here on fileSize is the source for Content-Range, Content-Length and the completion
        // test.
        taskInfo.setFileSize(fileSize);

        return true;
    }

    /**
     * 上传实行体
     *   里面会处理什么时候改变状态、什么时候改变错误码
     */
    private void doUpload() {
        // Every stream is declared outside the try so the finally block can close whichever ones
        // were opened before a failure.
        Socket client = null;
        InputStream inStream = null;
        OutputStream outStream = null;
        DataOutputStream writer = null;
        ByteArrayOutputStream headerwriteBuf = null;
        DataOutputStream writeHeader = null;
        ByteArrayOutputStream bodywriteBuf = null;
        DataOutputStream writeBody = null;
        ByteArrayOutputStream tailwriteBuf = null;
        DataOutputStream writeTail = null;
        FileInputStream inputfile = null;
        // Sends the bytes from uploadSize to the end in one request: header, multipart part
        // header, file bytes, then the closing boundary. Only a full send followed by a 200 reply
        // is marked completed.
        try {
            String path = taskInfo.getRemoteDir();
            String dir = PathUtils.urlEncode(path); // 上传到设备的路径
            String nameCoded = PathUtils.urlEncode(taskInfo.getTaskName()); // 上传事项名称

            // Fixed value for the dup parameter; the device interprets it.
            String dupMode = UploadModeCode.valueOne;
            // The request target is relative; the host comes from whichever connection route is
            // chosen below.
            String url = String.format("fmgr?opt=upload&path=%s&file=%s&dup=%s", dir, nameCoded, dupMode);

            // Checked before the branch because the in-app path chooses between LAN and relay with
            // it.
            boolean isDeviceNear = UrlConstantsDevice.hasDeviceIp();
            // The signature covers a fixed loopback upload URL with type 3 rather than the actual
            // host, and it is added only when signing produced something; the in-app path adds it
            // whenever encryption is available.
            if(deviceAidl != null){
                String params = AutoBackupServiceStubImpl.getSignParams("http://127.0.0.1:80/fmgr?opt=upload", 3);
                if(!TextUtils.isEmpty(params)){
                    url = url + "&" + params;
                }
            }else if(DevProtocolEncryptHelper.isEncryptionAvailable()){
                String params = DevProtocolEncryptHelper.buildSignParam("http://127.0.0.1:80/fmgr?opt=upload", 3);
                url = url + "&" + params;
            }
            // Route selection: the backup service's base URL, the device's LAN address and port,
            // or a local relay port that tunnels to a remote device.
            String host = "";
            int port;
            if(deviceAidl == null) {
                if (isDeviceNear) {
                    host = UrlConstantsDevice.getDeviceLanIp();
                    port = UrlConstantsDevice.DEVICE_PORT;
                    XLLog.d(TAG, "设备是近场, ip :"+host+", port :"+port+", url :"+url);
                } else {
                    // Remote devices are reached through a local channel from CoturnManager, so
                    // the socket connects to loopback.
                    host = "127.0.0.1";
                    port = CoturnManager.getChannelPort(1, true);
                    XLLog.d(TAG, "设备是远场, ip :"+host+", port :"+port+", url :"+url);
                }
            }else{
                // The port comes from the base URL; run has already rejected port 80 on this path.
                String base = AutoBackupServiceStubImpl.getBaseUrl();
                Uri uri = Uri.parse(base);
                host = uri.getHost();
                port = uri.getPort();
                XLLog.d(TAG, "备份进程, ip :"+host+", port :"+port+", url :"+url);
            }
            // 5-second connect timeout and 15-second read timeout; a stalled write or reply
            // surfaces as SocketTimeoutException and becomes error 4906.
            client = new Socket();
            client.connect(new InetSocketAddress(host, port), 5000);
            client.setSoTimeout(15 * 1000);
            client.setSendBufferSize(500 * 1024);
            client.setTcpNoDelay(true);
            inStream = client.getInputStream();
            outStream = client.getOutputStream();

            // Used only in the Content-Type header; the body and tail write the same value
            // literally, with the two leading dashes and the trailing two dashes that multipart
            // delimiters require.
            String Boundary = "---------------------------7dc33f560eeac";// 分界线

            // Header, part header and tail are built in memory first, so their sizes are known
            // before Content-Length is written.
            writer = new DataOutputStream(outStream);
            headerwriteBuf = new ByteArrayOutputStream();
            writeHeader = new DataOutputStream(headerwriteBuf);
            // Raw HTTP/1.1 request line; writeBytes keeps only the low byte of each char, so the
            // URL must already be ASCII, which the urlEncode calls above provide.
            writeHeader.writeBytes(String.format("POST /%s HTTP/%s\r\n", url, "1.1"));
            writeHeader.writeBytes(String.format(Locale.ENGLISH, "Host: %s:%d\r\n", host, port ));

            writeHeader.writeBytes(String.format("Accept-Language: zh-CN,zh;q=0.8\r\n"));
            writeHeader.writeBytes(String.format(
                    "User-Agent: Mozilla/5.0 (Linux; U; Android 5.0.2; zh-cn; PLK-TL01H Build/HONORPLK-TL01H) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30\r\n"));
            writeHeader.writeBytes(String.format("Content-Type: multipart/form-data; boundary=%s\r\n",
                    Boundary));
            // Declares the byte range being sent. Example: uploadSize 400 and fileSize 1000 give
            // "400-999/1000".
            String range = String.format(Locale.ENGLISH, "Content-Range: %d-%d/%d\r\n", taskInfo.getUploadSize(),
                    taskInfo.getFileSize() - 1, taskInfo.getFileSize());
            XLLog.d("Content-Range : " + range);
            writeHeader.writeBytes(range);

            // Multipart part header for the single form field named file.
            bodywriteBuf = new ByteArrayOutputStream();
            writeBody = new DataOutputStream(bodywriteBuf);

            writeBody.writeBytes("-----------------------------7dc33f560eeac\r\n");
            String para = "file";
            writeBody.writeBytes("Content-Disposition: form-data; " + "name=\"" + para + "\"; ");
            writeBody.writeBytes("filename=\"");
            // Written with getBytes rather than writeBytes so characters outside ASCII in the name
            // are encoded instead of being cut to their low byte.
            writeBody.write(taskInfo.getTaskName().getBytes());
            writeBody.writeBytes("\"\r\n");
            writeBody.writeBytes("Content-Type: " + "text/plain" + "\r\n");
            writeBody.writeBytes("\r\n");
            writeBody.flush();

            // The closing boundary is built now only so its length can be counted; it is sent
            // after the file bytes.
            tailwriteBuf = new ByteArrayOutputStream();
            writeTail = new DataOutputStream(tailwriteBuf);
            writeTail.writeBytes("\r\n-----------------------------7dc33f560eeac--\r\n");
            writeTail.flush();

            // Counts only the bytes after the header. Example: a 150-byte part header, a 1000-byte
            // file resumed at 400 and a 45-byte tail give 150 + 1000 + 45 - 400 = 795.
            long totalFileLen = bodywriteBuf.size() + taskInfo.getFileSize() + tailwriteBuf.size()
                    - taskInfo.getUploadSize();

            // The blank line ends the header, so Content-Length must be the last header written.
            writeHeader.writeBytes(String.format(Locale.ENGLISH,"Content-Length: %d\r\n\r\n", totalFileLen));
            writeHeader.flush();

            // Header and part header go out together; the file bytes follow directly on the same
            // stream.
            writer.write(headerwriteBuf.toByteArray());
            writer.write(bodywriteBuf.toByteArray());
            writer.flush();

            // Skips to the resume offset so the bytes sent match the start of Content-Range.
            inputfile = new FileInputStream(taskInfo.getLocalFilePath());
            inputfile.skip(taskInfo.getUploadSize());
            int n;
            byte[] readBuffer = new byte[CHUNK_SIZE]; // 一次从文件读取的数据

            // Marks the task as uploading only once the connection and headers are in place, and
            // resets the retry counter for this attempt.
            applyTaskStatus(65,0,null);
            taskInfo.setRetryTimes(0);

            // Before each chunk the loop checks cancel, pause, failure and network, so a status
            // change made elsewhere takes effect within one chunk.
            while (true) {
                // Each early return leaves the request unfinished; the finally block closes the
                // socket, and the device keeps whatever it received for the next breakpoint query.
                if (isCancelled()) {
                    XLLog.d(TAG, "上传过程中，任务取消");
                    applyTaskStatus(69,0,null);
                    return;
                }
                if (isPaused()) {
                    XLLog.d(TAG, "上传过程中，任务暂停");
                    applyTaskStatus(67,0,null);
                    return;
                }
                // A failure set elsewhere keeps its own error code and message; 5301 is filled in
                // only when none was given.
                if (isFailed()) {
                    XLLog.d(TAG, "上传过程中，任务出错");
                    if(taskInfo.getErrorCode() <=0 || TextUtils.isEmpty(taskInfo.getErrorMsg())) {
                        applyTaskStatus(68,UploadErrorCodes.UPLOAD_FAILED_5301,AppApplication.getInstance().getString(R.string.uft_uploading_stop));
                    }
                    return;
                }
                // A lost network or lost Wi-Fi in Wi-Fi-only mode stops the upload with the status
                // checkNetworkState set.
                if(!checkNetworkState()){
                    return;//checkNetworkState里面已经更新状态了
                }

                // n is -1 at end of file and 0 to CHUNK_SIZE otherwise.
                n = inputfile.read(readBuffer);

                XLLog.e(TAG, "inputfile.read(readBuffer), n = "+n);

                // The upload size grows only after the bytes are written and flushed, so it tracks
                // what has been handed to the socket.
                if (n > 0) {
                    writer.write(readBuffer, 0, n);
                    writer.flush();
                    taskInfo.setUploadSize(taskInfo.getUploadSize() + n);

                    XLLog.e(TAG, String.format(Locale.ENGLISH,"正在上传，进度为 %s/%d", taskInfo.getUploadSize(), taskInfo.getFileSize()));

                    // Re-applies the current status only to post a progress update to the
                    // listener; it also clears the error fields.
                    applyTaskStatus(taskInfo.getTaskStatus(),0,null);//调用这个是为了 更新任务的进度给UI显示

                }
                // A read shorter than a full chunk ends the loop, including -1 at end of file.
                if (n < CHUNK_SIZE) {
                    break;
                }
            }

            // Closed here because the file is done; the finally block closes it again without
            // harm.
            inputfile.close();

            //上传完毕后发送HTTP尾部数据
            String firstLine = null;
            String msg = "";
            // Stays -404 when the tail is never sent or the reply has no status line, so both end
            // up as failure 4905.
            int writeTailDataResultCode = -404;//写入尾部数据后的返回码
            // Stays at the sentinel when the reply has no JSON or no rtn field, which the final
            // check accepts as success.
            int rtnCode = DEFAULT_RTN_CODE;

            // The closing boundary is sent only when every byte was written; otherwise the request
            // is left open and reported as a failure.
            if (taskInfo.getUploadSize() == taskInfo.getFileSize()) {
                writer.write(tailwriteBuf.toByteArray());
                writer.flush();
                InputStreamReader inputStreamRead = new InputStreamReader(inStream, "UTF-8");
                BufferedReader in = new BufferedReader(inputStreamRead);
                // The first reply line is the HTTP status line.
                firstLine = in.readLine();

                XLLog.d(TAG, "写入尾部数据后的返回：firstLine = "+firstLine);

                // The code is the second space-separated token. Example: "HTTP/1.1 200 OK" gives
                // 200.
                if(firstLine != null){
                    String line = firstLine.split(" ")[1];
                    if(line.isEmpty()){
                        writeTailDataResultCode = 0;
                    }else{
                        writeTailDataResultCode = Integer.parseInt(line);
                    }
                }else{
                    writeTailDataResultCode = -404;
                }
                // The body is parsed for 200 and for the forbidden code, which carries the
                // signature status.
                if(writeTailDataResultCode == 200 || writeTailDataResultCode == DevProtocolEncryptHelper.HTTP_FORBIDDEN){
                    // 解析返回信息
                    String str = "";
                    // Lines are gathered until one contains a closing brace, since the reply is a
                    // single JSON object.
                    while ((str = in.readLine()) != null) {
                        msg += str;
                        if (str.contains("}")) {// 获取 { } 之间的信息 即Json字符 即上传成功 或 失败的提示信息
                            break;
                        }
                    }
                    // Cuts out the text from the first opening brace to the last closing brace,
                    // dropping anything around it.
                    int start = msg.indexOf("{");
                    int end = msg.lastIndexOf("}");
                    if (start >= 0 && end >= start) {
                        msg = msg.substring(start, end + 1);
                        XLLog.d(TAG, "上传完成,接口返回值为："+msg);
                        try {
                            JSONObject json = new JSONObject(msg);
                            //判断鉴权状态
                            if (writeTailDataResultCode == DevProtocolEncryptHelper.HTTP_FORBIDDEN) {
                                // With the forbidden code, a sign_rtn that handleSignStatus
                                // rejects fails the task with 5003; an accepted one still ends as
                                // failure 4905 below, since the code is not 200.
                                int signRtn = json.optInt("sign_rtn");
                                if (!DevProtocolEncryptHelper.handleSignStatus(signRtn)) {
                                    XLLog.error(TAG, "近场鉴权失败,sign_rtn="+signRtn);
                                    applyTaskStatus(68,UploadErrorCodes.UPLOAD_FAILED_5003,AppApplication.getInstance().getString(R.string.net_sign_validate_fail) + ": " + signRtn);
                                    return;
                                }
                            } else {
                                // rtn 0 means the device accepted the file; a missing rtn keeps
                                // the sentinel.
                                rtnCode = json.optInt("rtn", DEFAULT_RTN_CODE);
                                if(rtnCode == 0){
                                    // The device may store the file under a different name than
                                    // requested; it is recorded in ExtraField1.
                                    String filename = json.optString("filename");
                                    if(!TextUtils.isEmpty(filename)){
                                        taskInfo.setExtraField1(filename);//保存设备返回的文件名
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Closing the reader also closes the socket input stream, so the socket is
                // finished here.
                in.close();
                inputStreamRead.close();
            } else {
                // Reached when the loop ended with fewer bytes sent than the file size;
                // writeTailDataResultCode stays -404, so the task fails with 4905.
                XLLog.error(TAG, String.format(Locale.ENGLISH,"上传文件体结束，但是 mUploadStartPos = %d, getFileSize = %d, 状态是：%s",
                        taskInfo.getUploadSize(), taskInfo.getFileSize(), taskInfo.getTaskStatus()));
            }

            XLLog.info(TAG, " 写入尾部数据返回码 writeTailDataResultCode:" + writeTailDataResultCode);

            // Completion needs HTTP 200 and either rtn 0 or no rtn at all; any other rtn becomes
            // failure 5206 with that value appended to the message.
            if (writeTailDataResultCode == 200) {
                if(rtnCode == 0 || rtnCode == DEFAULT_RTN_CODE){
                    applyTaskStatus(70,0,null);
                    XLLog.info(TAG, "写入尾部数据成功，上传完成");
                }else{
                    XLLog.info(TAG, "固件返回值失败，rtnCode="+rtnCode);
                    applyTaskStatus(68,UploadErrorCodes.UPLOAD_FAILED_5206,AppApplication.getInstance().getString(R.string.uft_device_return_fail) + rtnCode);
                }

            } else {
                XLLog.error(TAG, "写入尾部数据失败");
                // The HTTP code, or -404 when no reply was read, is appended to the message.
                applyTaskStatus(68,UploadErrorCodes.UPLOAD_FAILED_4905,AppApplication.getInstance().getString(R.string.uft_network_error_return) + writeTailDataResultCode);

            }

        } catch (SocketTimeoutException e) {
            // Caught before IOException because it is a subclass; timeouts get their own code,
            // 4906.
            XLLog.error(TAG, "upload fail ->SocketTimeoutException:" + e.getMessage());
            applyTaskStatus(68,UploadErrorCodes.UPLOAD_FAILED_4906,AppApplication.getInstance().getString(R.string.uft_network_timeout));

        }catch (IOException e) {
            // Any other I/O error during connect, write or read becomes 4907.
            XLLog.error(TAG, "upload fail->IOException:" + e.getMessage());
            e.printStackTrace();
            XLLog.error(TAG, "catch (IOException e) ，应该是分区空间不足 ， throwable："+e);
            applyTaskStatus(68,UploadErrorCodes.UPLOAD_FAILED_4907,AppApplication.getInstance().getString(R.string.uft_network_io_retry));
        } catch (Exception e) {
            // Anything else, such as a malformed status line or an unparsable number, becomes
            // 5302.
            XLLog.error(TAG, "upload fail->Exception:" + e.getMessage());
            e.printStackTrace();

            applyTaskStatus(68,UploadErrorCodes.UPLOAD_FAILED_5302,AppApplication.getInstance().getString(R.string.uft_network_unknow_retry));
        }
        finally {



            // 关闭输出输入流
            if(client != null) {
                // The socket is closed first, which also closes its streams; the closeQuietly
                // calls then close the wrapper streams and the file.
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            closeQuietly(writer);
            closeQuietly(outStream);
            closeQuietly(inStream);
            closeQuietly(writeHeader);
            closeQuietly(headerwriteBuf);
            closeQuietly(writeBody);
            closeQuietly(bodywriteBuf);
            closeQuietly(writeTail);
            closeQuietly(tailwriteBuf);
            closeQuietly(inputfile);

        }
    }

    /**
     * Must be set before run if state changes are to reach a listener; status changes made without
     * a listener are only stored on taskInfo.
     */
    public void setStatusListener(UploadStatusListener listener) {
        statusListener = listener;
    }

    /**
     * Used by checkLocalFile only when File.length() reports zero or less.
     */
    public void setAlternativeFileSize(long fileSize){
        alternativeFileSize = fileSize;
    }

    public long getAlternativeFileSize(){
        return alternativeFileSize;
    }

    public UploadTaskInfo getTaskInfo() {
        return taskInfo;
    }

    public int getTaskStatus() {
        return taskInfo.getTaskStatus();
    }

    /**
     * These read the status straight from taskInfo, so they reflect changes made by any caller
     * sharing it.
     */
    public boolean isUploading(){
        return getTaskStatus() == 65;
    }
    public boolean isWaiting(){
        return getTaskStatus() == 66;
    }
    public boolean isPaused(){
        return getTaskStatus() == 67;
    }
    public boolean isFailed(){
        return getTaskStatus() == 68;
    }
    public boolean isCancelled(){
        return getTaskStatus() == 69;
    }
    public boolean isCompleted(){
        return getTaskStatus() == 70;
    }


    /**
     * run 入口
     *
     * 1。先初始检查，检查文件大小、文件存在、网络状态、设备连接
     * <br />2。查询断点位置，准备一个startPos入口参数
     * <br />3。checkStorageSpace 检查空间大小
     * <br />4。doUpload
     */
    @Override
    public void run() {
        // Cancelled and completed tasks do nothing, with no status change and no listener call.
        if (isCancelled()) {
            return;
        }
        if (isCompleted()) {
            return;
        }

        // The order matters: the local file size has to be final before the network and device
        // checks compare it against the size limits.
        if (!checkLocalFile()) {
            return;
        }

        if (!checkNetworkState()) {
            return;
        }

        if (!checkDeviceReady()) {
            return;
        }
        // Second reachability check, specific to each route; exceptions thrown here are only
        // logged and the upload goes on.
        try {
            // Port 80 on the backup service's base URL is treated as the service not being
            // connected to the device.
            if(deviceAidl != null){
                Uri uri = Uri.parse(AutoBackupServiceStubImpl.getBaseUrl());
                if(uri.getPort() == 80){
                    applyTaskStatus(68,UploadErrorCodes.DEVICE_DISCONNECTED_5208,AppApplication.getInstance().getString(R.string.uft_disconnect_device));
                    return;
                }
            }else if(!UrlConstantsDevice.isReachable(1)){
                // On the in-app path an unreachable device starts a relay connection for later
                // runs, but this run still fails with 5208.
                CoturnManager.connectCoturn(DeviceManager.getInstance().getDeviceSn(), true, 1);
                applyTaskStatus(68,UploadErrorCodes.DEVICE_DISCONNECTED_5208,AppApplication.getInstance().getString(R.string.uft_disconnect_device));
                return;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Stays -1 if the breakpoint query fails, returns a code other than 200, or ends with the
        // forbidden code, which then fails the task with 5001.
        long startPos = -1;//断点上传位置，0表示从头开始上传，>0表示断点上传起点，<0表示获取失败

        // A changed local file makes any data already on the device unusable, so the device is not
        // asked.
        if (fileSizeMismatch){
            //本地文件大小已变化，从头开始上传
            startPos = 0;
            fileSizeMismatch = false;
        }else{
            //读取断点位置
            HttpURLConnection httpConnection = null;
            try {

                // Query URL on the device's base address for the target path remoteDir/taskName,
                // signed with type 1 when signing is available.
                String base = deviceAidl == null ? UrlConstantsDevice.buildDefaultUrl(): AutoBackupServiceStubImpl.getBaseUrl();

                String url = base + "/fmgr?opt=uploadinfo"
                        + "&path=" + PathUtils.urlEncode(taskInfo.getRemoteDir() + "/" + taskInfo.getTaskName());

                if(deviceAidl != null){
                    String params = AutoBackupServiceStubImpl.getSignParams(url, 1);
                    if(!TextUtils.isEmpty(params)){
                        url = url + "&" + params;
                    }
                }else if(DevProtocolEncryptHelper.isEncryptionAvailable()){
                    String params = DevProtocolEncryptHelper.buildSignParam(url, 1);
                    url = url + "&" + params;
                }

                XLLog.d(TAG, "查询上传断点位置：url="+url);
                // 30-second connect and read timeouts; any exception in this block leaves startPos
                // at -1.
                httpConnection = (HttpURLConnection)new URL(url).openConnection();

                httpConnection.setUseCaches(false);
                httpConnection.setConnectTimeout(30000);
                httpConnection.setRequestMethod("GET");
                httpConnection.setReadTimeout(30000);
                httpConnection.setRequestProperty("Connection", "Keep-Alive");
                int code = httpConnection.getResponseCode();
                // The forbidden code carries its JSON in the error stream, so the stream is chosen
                // by code.
                if (code == 200 || code == DevProtocolEncryptHelper.HTTP_FORBIDDEN) {
                    BufferedReader retin = new BufferedReader(new InputStreamReader(code == DevProtocolEncryptHelper.HTTP_FORBIDDEN ? httpConnection.getErrorStream() : httpConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String str = "";
                    try {
                        while ((str = retin.readLine()) != null) {
                            sb.append(str).append("\n");

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            retin.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    XLLog.d(TAG, "查询上传断点位置：taskname="+taskInfo.getTaskName()+",code="+code+",result="+sb.toString());
                    // Parsed up front so that a non-JSON body throws and leaves startPos at -1.
                    JSONObject jsonObj = new JSONObject(sb.toString());

                    // Forbidden replies end here: a rejected signature fails the task with 5002,
                    // and an accepted one leaves startPos at -1.
                    if(code == DevProtocolEncryptHelper.HTTP_FORBIDDEN) {
                        int signRtn = jsonObj.optInt("sign_rtn");
                        if(!DevProtocolEncryptHelper.handleSignStatus(signRtn)){
                            applyTaskStatus(68,UploadErrorCodes.UPLOAD_FAILED_5002,AppApplication.getInstance().getString(R.string.uft_query_authentication_fail));
                            return;
                        }
                    }else{
                        // Any reply without rtn 0 and a non-negative wrtn restarts the upload from
                        // zero.
                        DevQueryUpInfoRequest.MyResponse upinfo = new Gson().fromJson(sb.toString(), DevQueryUpInfoRequest.MyResponse.class);
                        if (upinfo != null && upinfo.rtn == 0 && upinfo.wrtn >= 0) {
                            // Stat 3 means the device already holds a file at this path; it counts
                            // as done only if its length and content hash match the local file.
                            if (upinfo.stat == 3) {
                                // 设备已存在该文件，校验一致则不需要重新上传
                                String sha1 = FileSha1.sha1OfFile(new File(taskInfo.getLocalFilePath()));
                                // SHA-1 of the local file compared without regard to case with the
                                // device's cid; a matching file completes the task with no
                                // transfer at all.
                                if ((upinfo.length == taskInfo.getFileSize()) && (sha1 != null) && sha1.equalsIgnoreCase(upinfo.cid)) {
                                    taskInfo.setUploadSize(taskInfo.getFileSize());
                                    applyTaskStatus(70,0,null);
                                    return;
                                } else {
                                    // 查询到的已上传文件和本地文件不一致
                                    startPos = 0;
                                }
                            } else {
                                // 命令执行成功
                                startPos = upinfo.wrtn;
                            }
                        } else {
                            // An unusable reply restarts from zero rather than failing.
                            startPos = 0;// 返回值有误，从头开始上传
                        }
                    }
                }
                // Disconnected here and again in finally; the second call has no further effect.
                httpConnection.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }
        }

        // Negative means the breakpoint is unknown, so the task fails rather than risk resending
        // from a wrong offset.
        if(startPos < 0){
            applyTaskStatus(68,UploadErrorCodes.UPLOAD_FAILED_5001,AppApplication.getInstance().getString(R.string.uft_query_break_point_fail));
            return;
        }

        // 返回true表示分区空间不足
        if (checkStorageSpace(startPos)) {
            // checkStorageSpace also copies startPos into uploadSize, or 0 if the upload moved
            // partitions; doUpload resumes from uploadSize, not from startPos.
            applyTaskStatus(68,UploadErrorCodes.DISK_SPACE_NOT_ENOUGH_5205,AppApplication.getInstance().getString(R.string.disk_space_not_enough));
            return;
        }

        // A breakpoint at or past the end cannot be resumed. Example: fileSize 1000 with wrtn 1000
        // and a stat other than 3 restarts from 0.
        if (startPos >= taskInfo.getFileSize()) {
            XLLog.warn(TAG, "断点续传位置超出文件实际大小，需重新上传");
            taskInfo.setUploadSize(0);
        }

        // The two values differ when the upload moved partitions or the breakpoint was past the
        // end.
        XLLog.d(TAG, "查询断点续传位置："+startPos+"~~~实际续传位置："+taskInfo.getUploadSize());
        // Runs on the same thread and records its own final status.
        doUpload();//真正去上传任务的函数

    }

}
