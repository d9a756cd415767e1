package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in hosts (test and run support, not part of the app): every cloud host of the app in one
 * plain HTTP server on 127.0.0.1 (ephemeral port). It answers from its state and the request,
 * never with canned results; what it is told or sends (SMS codes, image codes) it prints to its
 * log (stdout, prefix "[cloud stand-in]").
 *
 * <p>Routing: the start and the tests set each host constant of the app (net/ApiEndpoints,
 * coturn/net/ApiConfig, stat/config/ServerUrls, the video module's hosts, the geocoder and poster
 * search hosts) to {@link #baseUrl()}, and the server routes by path. The hosts' paths do not
 * clash, so there is no prefix, with one exception: the video API's base carries a "/tvbox" path,
 * which is optional here ({@code baseUrl()+"/tvbox/v1/..."} and {@code baseUrl()+"/v1/..."} are
 * the same).
 *
 * <p>Replies. API host (account): {@code {"iRet":0,"sMsg":"ok","data":{..}}}, iRet codes as in
 * net/ErrorCode (-105 not signed in, -106 no such user, -102 exists, -121/-122 image code,
 * -126 SMS code, -129 password, -130 permission). Control host:
 * {@code {"rtn":0,"msg":"ok","result":[0,<payload>]}} (payload as net/BaseCallBack.extractResult
 * reads it), errors {@code {"rtn":N,"msg":".."}} with 10302 = session expired, 1 = bad parameter
 * or unknown device, 2 = device bound to another account; the firmware calls answer JSON-RPC
 * {@code {"id":1,"jsonrpc":"2.0","result":[code,{..}]}}.
 *
 * <p>Account (API host; cookies sessionid and userid are set on sign-in):
 * <ul>
 * <li>POST /sys/getsmscode (phone_area, phone|mail): prints a new 6-digit code; any code printed
 * for that account is accepted afterwards.</li>
 * <li>POST /sys/checksmscode, /user/isbind (data.is_bind = 1 when the account has a box),
 * /user/check (register 0/1): phone|mail, smscode.</li>
 * <li>POST /user/login: -124 with sMsg "title|log|url|md5" while an app version forced by
 * {@link #setAppUpdate} is newer than appversion; else account_type 1 = by session cookie; 2 = phone+smscode; 3 = weixincode
 * (refused, -110); 4/5 = phone|mail + pwd (the password as told, or its md5 hex, or the app's
 * permuted md5; case ignored) [+ img_code]. Three wrong passwords make the account ask for an
 * image code: -122 with sMsg = URL of GET /sys/imgcode (a PNG; cookie img_verify_code_key).</li>
 * <li>POST /user/setpwd (register: phone_area, phone|mail, smscode, pwd; -102 if it exists),
 * /user/forgetpwd (phone|mail, smscode, pwd, qrcode = device id or a URL with d=, needed when
 * the account has a box), /user/updatepwd (signed in; phone|mail, smscode, old_pwd, new_pwd;
 * also read: code, password, oldpwd, newpwd).</li>
 * <li>POST /user/logout, /user/check-session (0 ok, -4 no cookie, -5 unknown session),
 * /user/bind, /user/switchbind (new_phone, new_smscode, old_smscode), /msgcenter/enter,
 * /report/um-token (um_token).</li>
 * <li>POST /sys/config (data: {@link #setConfig}), /user/isneedshow (need_show once per account
 * and {@link #setAgreementVersion}), /client/recommendupdate ({@link #setAppUpdate}, compared
 * with appversion), /activate/gettype (data.prize_type), /activate/userinfo (data.type),
 * /application/get-all-application ({@link #addPlugin}), GET /api/faq/reply/unread/num.</li>
 * </ul>
 * <p>Control host (the session cookie's account): GET /listPeer (payload {"devices":[..]} with
 * the boxes bound to it, the box stand-in at 127.0.0.1 with its licence), /bind and /unbind
 * (deviceid), /setDeviceName (deviceid, name), /upgradeCheck, /upgradeStart, /upgradeProgress
 * (deviceid; {@link #setFirmwareUpdate}; each progress poll moves one stage: download, ready,
 * checking, install, verify, success), GET /devices/{sn}/packages/../{fwVersion}/{appVersion}/mustupgrade;
 * /getUSBInfo, /deviceReboot, /deviceReset, /umountUSBDisk, /getNetInfo, /setNetInfo,
 * /getScandir, /setScandir (deviceid) are forwarded to the box stand-in's /sysmgr and wrapped as
 * result [0,"<box reply>"].
 *
 * <p>Relay (control host): GET /getturnserver (v, sn) and GET /getDeviceXorRelayedAddress (v, sn,
 * ip, port); both hand out {@link #setRelay} (default 127.0.0.1:8800, the box stand-in).
 *
 * <p>Statistics: POST /Act/onecloud/action (JSON array of events; query ct, v, sign) and POST
 * /o_onecloud_control_firmware, /o_onecloud_control_remotedl, /o_onecloud_firmware_protocol,
 * /o_onecloud_transdata_appremote (JSON arrays); each post is kept ({@link #requests(String)})
 * with its query, Cookie header and body; {@link #statEvents()} reads the events back.
 *
 * <p>Cloud storage (storage host): POST /cloud/info (JSON body with userid and the sn of a box
 * of that account, signed like a box request, no cookie; status 0 = not
 * activated until a test calls {@link #setCloudStorage}); the box stand-in's /cs/task calls copy
 * between the box and the account's storage folder ({@link #cloudStorage}).
 *
 * <p>Remote download (query pid = the box's device id): see {@link RemoteDownload}. Video API,
 * subtitles, poster search (/douban/search) and geocoder (/geocoder/v2/): see {@link CloudMedia}.
 *
 * <p>Files: any GET of a path given to {@link #putFile}: error documents (e.g.
 * /pmap/ycxz/wky_ycxz_err_doc_cn.json, /pmap/csbox/csbox-errcode_en.json), app update packages,
 * subtitle files; other paths answer 404.
 */
public final class CloudServer extends Host {

    public static final String STAT_ACTION_PATH = "/Act/onecloud/action";
    public static final String[] STAT_MONITOR_PATHS = {"/o_onecloud_control_firmware",
            "/o_onecloud_control_remotedl", "/o_onecloud_firmware_protocol", "/o_onecloud_transdata_appremote"};
    static final List<String> REMOTE_PATHS = java.util.Arrays.asList("/list", "/start", "/pause", "/del", "/createTask",
            "/createBtTask", "/urlResolve", "/settings", "/login", "/boxSpace", "/favor/querylist", "/favor/add",
            "/favor/updatelist", "/favor/del");
    static final String[] UPGRADE_STAGES = {"download", "ready", "checking", "install", "verify", "success"};

    /** One account of the account host. */
    static final class Account {
        String userId;
        String phone = "";
        String area = "86";
        String mail = "";
        String password;
        final List<String> smsCodes = new ArrayList<>();
        int failures;
        int agreementSeen;
        String umToken;
        int storageStatus;
        int storageRemain;
        long storageQuota;
        File storage;
    }

    /** One box known to the control host. */
    static final class Device {
        String id;
        String sn;
        String name;
        String mac;
        String licence;
        String version;
        int productId = 412;
        String owner;
        boolean online = true;
        BoxServer box;
        String newVersion;
        String newDescription;
        boolean forced;
        int stage = -1;
        int prizeType = 1;
        int userInfoType = 1;
        RemoteDownload remote = new RemoteDownload(this);
    }

    private final Object lock = new Object();
    private final Random random = new Random();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Map<String, String> imageCodes = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Object> config = new LinkedHashMap<>();
    private final List<Map<String, Object>> plugins = new ArrayList<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final CloudMedia media = new CloudMedia(this);
    private int nextUser = 10001;
    private int agreementVersion;
    private int unreadHelp;
    private String appVersion;
    private boolean appForced;
    private String appLog;
    private String appMd5;
    private String relayIp = "127.0.0.1";
    private int relayPort = BoxServer.HTTP_PORT;
    private boolean oneStep = true;
    private int turnSessions;

    private CloudServer() {
        super("cloud");
        config.put("maintenance", "");
        config.put("user_protocol", "");
        config.put("area", "CN");
        config.put("lb_protocol", 0);
        config.put("orp_protocol", "");
        config.put("custom_service", "");
        config.put("global_appearance", false);
        config.put("global_newmsg", false);
        config.put("cloud_addition", true);
        config.put("auto_backup", true);
        config.put("link_token", false);
        config.put("distributed_storage", false);
        config.put("faq", map("account", true, "hardware", true, "file_transpot", true, "cloud_addition", true,
                "file_manager", true, "multimedia_online", true, "link_token", false, "crystal_drawcash", false, "others", true));
    }

    /** Starts the cloud stand-in on an ephemeral port of 127.0.0.1. */
    public static CloudServer start() {
        CloudServer s = new CloudServer();
        s.listen(0);
        s.log("listening on " + s.baseUrl());
        return s;
    }

    // ---------------------------------------------------------------- test set-up and inspection

    /** Registers an account (a phone number or a mail address) with its password; returns its userid. */
    public String addAccount(String phoneOrMail, String password) {
        synchronized (lock) {
            Account a = account(phoneOrMail, true);
            a.password = password;
            return a.userId;
        }
    }

    /** The userid of an account, or null when there is no such account. */
    public String userId(String phoneOrMail) {
        synchronized (lock) {
            Account a = accounts.get(phoneOrMail);
            return a == null ? null : a.userId;
        }
    }

    /** Signs an account in without the app (as a login would); returns the new sessionid. */
    public String signIn(String phoneOrMail) {
        synchronized (lock) {
            return newSession(accounts.get(phoneOrMail));
        }
    }

    /** Ends every session of an account, as the server does when it signs it out elsewhere. */
    public void endSessions(String phoneOrMail) {
        synchronized (lock) {
            sessions.values().removeIf(accounts.get(phoneOrMail).userId::equals);
        }
    }

    /** The SMS codes printed for an account (or for a name not signed up yet), oldest first. */
    public List<String> smsCodes(String phoneOrMail) {
        synchronized (lock) {
            return new ArrayList<>(codesOf(phoneOrMail));
        }
    }

    /** The last SMS code printed for an account, or null. */
    public String lastSmsCode(String phoneOrMail) {
        List<String> codes = smsCodes(phoneOrMail);
        return codes.isEmpty() ? null : codes.get(codes.size() - 1);
    }

    /** The last image code drawn by GET /sys/imgcode, or null. */
    public String lastImageCode() {
        synchronized (lock) {
            String last = null;
            for (String c : imageCodes.values()) {
                last = c;
            }
            return last;
        }
    }

    /** Makes the box stand-in known to the control host (unbound); returns its device id. */
    public String addBox(BoxServer box) {
        synchronized (lock) {
            Device d = new Device();
            d.id = box.deviceId();
            d.sn = box.sn();
            d.mac = box.mac();
            d.licence = box.licence();
            d.version = box.version();
            d.box = box;
            box.cloud = this;
            devices.put(d.id, d);
            return d.id;
        }
    }

    /** The remote-download service of a box (its tasks and favourites). */
    public RemoteDownload remoteDownload(String deviceId) {
        synchronized (lock) {
            return devices.get(deviceId).remote;
        }
    }

    /** The video API, subtitles, poster search and geocoder, to fill and inspect. */
    public CloudMedia media() {
        return media;
    }

    /**
     * The cloud storage plan of an account (/cloud/info). It starts unpaid (status 0, not
     * activated); only a test makes it active: status 1 with days remaining and a quota in bytes
     * (4 = expired).
     */
    public void setCloudStorage(String phoneOrMail, int status, int remainDays, long quotaBytes) {
        synchronized (lock) {
            Account a = accounts.get(phoneOrMail);
            a.storageStatus = status;
            a.storageRemain = remainDays;
            a.storageQuota = quotaBytes;
        }
    }

    /** The folder holding an account's cloud storage (made on first use). */
    public File cloudStorage(String userId) {
        synchronized (lock) {
            for (Account a : accounts.values()) {
                if (a.userId.equals(userId)) {
                    if (a.storage == null) {
                        try {
                            a.storage = Files.createTempDirectory("cloud-storage-" + userId).toFile();
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    return a.storage;
                }
            }
            return null;
        }
    }

    /** 0 when the account may use its cloud storage for bytes more; else the storage error code. */
    int storageRefusal(String userId, long bytes) {
        synchronized (lock) {
            for (Account a : accounts.values()) {
                if (a.userId.equals(userId)) {
                    if (a.storageStatus == 4) {
                        return 60702;
                    }
                    if (a.storageStatus != 1) {
                        return 60701;
                    }
                    return a.storage != null && BoxServer.sizeOf(a.storage) + bytes > a.storageQuota ? 60703 : 0;
                }
            }
            return 60701;
        }
    }

    /** Binds a known box to an account, as a QR scan would. */
    public void bindDevice(String phoneOrMail, String deviceId) {
        synchronized (lock) {
            devices.get(deviceId).owner = accounts.get(phoneOrMail).userId;
        }
    }

    /** The account's userid a box is bound to, or null. */
    public String deviceOwner(String deviceId) {
        synchronized (lock) {
            return devices.get(deviceId).owner;
        }
    }

    public void setDeviceOnline(String deviceId, boolean online) {
        synchronized (lock) {
            devices.get(deviceId).online = online;
        }
    }

    /** The activation types the account host gives for a box (/activate/gettype, /activate/userinfo). */
    public void setActivateTypes(String deviceId, int prizeType, int userInfoType) {
        synchronized (lock) {
            devices.get(deviceId).prizeType = prizeType;
            devices.get(deviceId).userInfoType = userInfoType;
        }
    }

    /** Offers a firmware version for a box (null: none); forced makes mustupgrade true. */
    public void setFirmwareUpdate(String deviceId, String version, String description, boolean forced) {
        synchronized (lock) {
            Device d = devices.get(deviceId);
            d.newVersion = version;
            d.newDescription = description;
            d.forced = forced;
            d.stage = -1;
        }
    }

    /** The firmware version the control host knows for a box (it changes when an upgrade succeeds). */
    public String firmwareVersion(String deviceId) {
        synchronized (lock) {
            return devices.get(deviceId).version;
        }
    }

    /** Offers an app version (null: none); the package is served at the download_url it hands out. */
    public void setAppUpdate(String version, boolean forced, byte[] apk, String log) {
        synchronized (lock) {
            appVersion = version;
            appForced = forced;
            appLog = log;
            appMd5 = apk == null ? "" : md5Hex(apk);
            if (apk != null) {
                files.put("/download/app-" + version + ".apk", apk);
            }
        }
    }

    /** Sets one field of /sys/config's data (e.g. "cloud_addition", false). */
    public void setConfig(String key, Object value) {
        synchronized (lock) {
            config.put(key, value);
        }
    }

    /** A new user agreement version: each account is asked once to show it (0: none). */
    public void setAgreementVersion(int version) {
        synchronized (lock) {
            agreementVersion = version;
        }
    }

    public void addPlugin(int appId, String name, String detailUrl) {
        synchronized (lock) {
            plugins.add(map("name", name, "logo", "", "status", 1, "msg_num", 0, "appid", appId,
                    "detail", name, "detail_url", detailUrl));
        }
    }

    public void setUnreadHelp(int unread) {
        synchronized (lock) {
            unreadHelp = unread;
        }
    }

    /** Serves bytes on a GET of path (error documents, packages, images). */
    public void putFile(String path, byte[] content) {
        synchronized (lock) {
            files.put(path, content);
        }
    }

    /** The address the relay hands out as the box's (TURN server and relayed peer address). */
    public void setRelay(String ip, int port) {
        synchronized (lock) {
            relayIp = ip;
            relayPort = port;
        }
    }

    public String relayIp() {
        synchronized (lock) {
            return relayIp;
        }
    }

    public int relayPort() {
        synchronized (lock) {
            return relayPort;
        }
    }

    /**
     * One-step relay (the default): /getturnserver hands out a TURN session id. Without it the
     * app takes the multi-step route through /getDeviceXorRelayedAddress.
     */
    public void setOneStepRelay(boolean oneStep) {
        synchronized (lock) {
            this.oneStep = oneStep;
        }
    }

    /** The events of every action batch posted to the statistics host, oldest first. */
    public List<JsonObject> statEvents() {
        return records(STAT_ACTION_PATH);
    }

    /** The action names of {@link #statEvents()}, oldest first. */
    public List<String> statActions() {
        List<String> out = new ArrayList<>();
        for (JsonObject o : statEvents()) {
            out.add(o.has("action") ? o.get("action").getAsString() : "");
        }
        return out;
    }

    /** The records posted to one of {@link #STAT_MONITOR_PATHS}, oldest first. */
    public List<JsonObject> statMonitorRecords(String path) {
        return records(path);
    }

    private List<JsonObject> records(String path) {
        List<JsonObject> out = new ArrayList<>();
        for (Req r : requests(path)) {
            for (JsonElement e : array(r.body)) {
                if (e.isJsonObject()) {
                    out.add(e.getAsJsonObject());
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- routing

    @Override
    Reply serve(Req r) throws Exception {
        String p = r.path.startsWith("/tvbox/") ? r.path.substring("/tvbox".length()) : r.path;
        Device remote = null;
        synchronized (lock) {
            if (("GET".equals(r.method) || "HEAD".equals(r.method)) && files.containsKey(p)) {
                return new Reply(200, "application/octet-stream", files.get(p));
            }
            switch (p) {
                case "/": return Reply.text(200, "ok");
                case "/sys/getsmscode": return smsCode(r);
                case "/sys/checksmscode": return checkSmsCode(r);
                case "/sys/imgcode": return imageCode(r);
                case "/user/isbind": return isBound(r);
                case "/user/check": return registered(r);
                case "/user/login": return login(r);
                case "/user/logout": return logout(r);
                case "/user/check-session": return checkSession(r);
                case "/user/setpwd": return setPassword(r);
                case "/user/forgetpwd": return forgetPassword(r);
                case "/user/updatepwd": return updatePassword(r);
                case "/user/bind": return bindPhone(r);
                case "/user/switchbind": return switchPhone(r);
                case "/msgcenter/enter": return signedIn(r) == null ? fail(-105, "not signed in") : ok(map());
                case "/report/um-token": return umToken(r);
                case "/sys/config": return ok(config);
                case "/user/isneedshow": return agreement(r);
                case "/client/recommendupdate": return appUpdate(r);
                case "/activate/gettype": return activateType(r, true);
                case "/activate/userinfo": return activateType(r, false);
                case "/application/get-all-application":
                    return ok(map("app_detail_list_url", baseUrl() + "/application/list", "app_list", plugins));
                case "/api/faq/reply/unread/num": return Reply.json(map("iRet", 0, "sMsg", "ok", "unread", unreadHelp));
                case "/listPeer": return listPeer(r);
                case "/bind": return bindDevice(r);
                case "/unbind": return unbindDevice(r);
                case "/setDeviceName": return renameDevice(r);
                case "/upgradeCheck": return upgradeCheck(r);
                case "/upgradeStart": return upgradeStart(r);
                case "/upgradeProgress": return upgradeProgress(r);
                case "/getUSBInfo": return forward(r, "GET", "opt=mnt&func=get_partitions");
                case "/deviceReboot": return forward(r, "GET", "opt=mnt&func=reboot");
                case "/deviceReset": return forward(r, "GET", "opt=mnt&func=reset");
                case "/umountUSBDisk": return forward(r, "GET", "opt=mnt&func=umount_usb");
                case "/getNetInfo": return forward(r, "GET", "opt=netcfg&func=get_network");
                case "/setNetInfo": return forward(r, "POST", "opt=netcfg&func=set_network");
                case "/getScandir": return forward(r, "GET", "opt=getscandir");
                case "/setScandir": return forward(r, "POST", "opt=setscandir");
                case "/getturnserver": return turnServer(r);
                case "/getDeviceXorRelayedAddress": return relayedAddress(r);
                case STAT_ACTION_PATH: return statPost(r);
                case "/cloud/info": return storageInfo(r);
            }
            for (String m : STAT_MONITOR_PATHS) {
                if (m.equals(p)) {
                    return statPost(r);
                }
            }
            if (p.startsWith("/devices/") && p.endsWith("/mustupgrade")) {
                return mustUpgrade(p);
            }
            if (REMOTE_PATHS.contains(p)) {
                Account a = signedIn(r);
                remote = devices.get(r.param("pid"));
                if (a == null) {
                    return rtn(10302, "session expired");
                }
                if (remote == null || !a.userId.equals(remote.owner)) {
                    return rtn(1, "no such box");
                }
            }
        }
        if (remote != null) {
            // outside the lock: a URL it resolves may point back at this server
            return remote.remote.serve(p, r);
        }
        Reply m = media.serve(p, r);
        if (m != null) {
            return m;
        }
        log("no such path: " + r);
        return Reply.text(404, "no such path: " + r.path);
    }

    // ---------------------------------------------------------------- account host

    private static Reply ok(Object data) {
        return Reply.json(map("iRet", 0, "sMsg", "ok", "data", data));
    }

    private static Reply fail(int iRet, String msg) {
        return Reply.json(map("iRet", iRet, "sMsg", msg));
    }

    private static String first(Req r, String... names) {
        for (String n : names) {
            if (!r.param(n).isEmpty()) {
                return r.param(n);
            }
        }
        return "";
    }

    private static String accountName(Req r) {
        return first(r, "mail", "phone");
    }

    private Account account(String name, boolean create) {
        Account a = accounts.get(name);
        if (a == null && create && !name.isEmpty()) {
            a = new Account();
            a.userId = String.valueOf(nextUser++);
            if (name.contains("@")) {
                a.mail = name;
            } else {
                a.phone = name;
            }
            accounts.put(name, a);
        }
        return a;
    }

    private Account signedIn(Req r) {
        String userId = sessions.get(r.cookies().get("sessionid"));
        for (Account a : accounts.values()) {
            if (a.userId.equals(userId)) {
                return a;
            }
        }
        return null;
    }

    private String newSession(Account a) {
        String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(id, a.userId);
        return id;
    }

    /** Codes are printed per account name; they are kept before the account exists (sign-up). */
    private final Map<String, List<String>> pendingCodes = new LinkedHashMap<>();

    private List<String> codesOf(String name) {
        Account a = accounts.get(name);
        if (a != null) {
            return a.smsCodes;
        }
        if (!pendingCodes.containsKey(name)) {
            pendingCodes.put(name, new ArrayList<String>());
        }
        return pendingCodes.get(name);
    }

    private boolean smsValid(String name, String code) {
        return !code.isEmpty() && codesOf(name).contains(code);
    }

    private Reply smsCode(Req r) {
        String name = accountName(r);
        if (name.isEmpty()) {
            return fail(-100, "phone or mail missing");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codesOf(name).add(code);
        log("SMS code for +" + r.param("phone_area") + " " + name + ": " + code);
        return ok(map());
    }

    private Reply checkSmsCode(Req r) {
        return smsValid(accountName(r), r.param("smscode")) ? ok(map()) : fail(-126, "wrong SMS code");
    }

    private Reply isBound(Req r) {
        String name = accountName(r);
        if (!smsValid(name, r.param("smscode"))) {
            return fail(-126, "wrong SMS code");
        }
        Account a = accounts.get(name);
        return ok(map("is_bind", a != null && !devicesOf(a).isEmpty() ? 1 : 0));
    }

    private Reply registered(Req r) {
        return Reply.json(map("iRet", 0, "sMsg", "ok", "register", accounts.containsKey(accountName(r)) ? 1 : 0));
    }

    private Reply signInReply(Account a) {
        String session = newSession(a);
        a.failures = 0;
        return ok(map("userid", a.userId, "phone", a.phone, "phone_area", a.area, "mail", a.mail,
                "account_type", a.mail.isEmpty() ? "4" : "5", "bind_pwd", a.password == null ? 0 : 1))
                .header("Set-Cookie", "sessionid=" + session)
                .header("Set-Cookie", "userid=" + a.userId);
    }

    private Reply login(Req r) {
        String type = r.param("account_type");
        if (appForced && compareVersions(appVersion, first(r, "appversion")) > 0) {
            return fail(-124, "Update required|" + appLog + "|" + baseUrl() + "/download/app-" + appVersion + ".apk|" + appMd5);
        }
        if ("1".equals(type)) {
            Account a = signedIn(r);
            return a == null ? fail(-105, "not signed in") : signInReply(a);
        }
        if ("3".equals(type)) {
            return fail(-110, "weixin sign-in is not offered");
        }
        Account a = accounts.get(accountName(r));
        if (a == null) {
            return fail(-106, "no such user");
        }
        if ("2".equals(type)) {
            return smsValid(accountName(r), r.param("smscode")) ? signInReply(a) : fail(-126, "wrong SMS code");
        }
        if (a.failures >= 3) {
            String wanted = imageCodes.get(r.cookies().get("img_verify_code_key"));
            if (r.param("img_code").isEmpty() || wanted == null) {
                return fail(-122, baseUrl() + "/sys/imgcode?t=" + random.nextInt(1000000));
            }
            if (!wanted.equalsIgnoreCase(r.param("img_code"))) {
                return fail(-121, "wrong image code");
            }
        }
        if (!passwordMatches(a.password, r.param("pwd"))) {
            a.failures++;
            return fail(-129, "wrong password");
        }
        return signInReply(a);
    }

    /** The password as told, its md5 hex, or the app's permuted md5 (case ignored). */
    static boolean passwordMatches(String password, String sent) {
        if (password == null || sent.isEmpty()) {
            return false;
        }
        String md5 = md5Hex(password.getBytes(StandardCharsets.UTF_8));
        return sent.equals(password) || sent.equalsIgnoreCase(md5)
                || sent.equalsIgnoreCase(permuted(md5)) || sent.equalsIgnoreCase(permuted(md5.toUpperCase()));
    }

    /** The app's second hash: md5 hex of the md5 hex with characters 2/8 and 17/27 swapped. */
    private static String permuted(String md5) {
        StringBuilder sb = new StringBuilder(md5);
        char c2 = sb.charAt(2), c8 = sb.charAt(8), c17 = sb.charAt(17), c27 = sb.charAt(27);
        sb.setCharAt(2, c8);
        sb.setCharAt(8, c2);
        sb.setCharAt(17, c27);
        sb.setCharAt(27, c17);
        return md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Reply imageCode(Req r) throws Exception {
        String key = Long.toHexString(random.nextLong());
        String code = String.format("%04d", random.nextInt(10000));
        imageCodes.put(key, code);
        log("image code " + key + ": " + code);
        return new Reply(200, "image/png", Digits.png(code)).header("Set-Cookie", "img_verify_code_key=" + key);
    }

    private Reply logout(Req r) {
        sessions.remove(r.cookies().get("sessionid"));
        return ok(map());
    }

    private Reply checkSession(Req r) {
        String id = r.cookies().get("sessionid");
        if (id == null || id.isEmpty()) {
            return fail(-4, "not signed in");
        }
        return sessions.containsKey(id) ? ok(map()) : fail(-5, "sign in again");
    }

    private static String newPassword(Req r) {
        return first(r, "pwd", "password", "new_pwd", "newpwd");
    }

    private Reply setPassword(Req r) {
        String name = accountName(r);
        if (!smsValid(name, first(r, "smscode", "code"))) {
            return fail(-126, "wrong SMS code");
        }
        if (accounts.containsKey(name)) {
            return fail(-102, "account exists");
        }
        if (newPassword(r).isEmpty()) {
            return fail(-100, "password missing");
        }
        List<String> codes = codesOf(name);
        Account a = account(name, true);
        a.smsCodes.addAll(codes);
        pendingCodes.remove(name);
        if (!first(r, "phone_area", "area").isEmpty()) {
            a.area = first(r, "phone_area", "area");
        }
        a.password = newPassword(r);
        log("registered " + name + " as user " + a.userId);
        return ok(map());
    }

    private Reply forgetPassword(Req r) {
        String name = accountName(r);
        Account a = accounts.get(name);
        if (a == null) {
            return fail(-106, "no such user");
        }
        if (!smsValid(name, first(r, "smscode", "code"))) {
            return fail(-126, "wrong SMS code");
        }
        List<Device> own = devicesOf(a);
        if (!own.isEmpty()) {
            String qr = first(r, "qrcode", "qr_code");
            String id = qr.contains("d=") ? qr.substring(qr.indexOf("d=") + 2).split("&")[0] : qr;
            if (!devices.containsKey(id) || !own.contains(devices.get(id))) {
                return fail(-130, "scan the account's box");
            }
        }
        if (newPassword(r).isEmpty()) {
            return fail(-100, "password missing");
        }
        a.password = newPassword(r);
        a.failures = 0;
        return ok(map());
    }

    private Reply updatePassword(Req r) {
        Account a = signedIn(r);
        if (a == null) {
            return fail(-105, "not signed in");
        }
        String name = accountName(r).isEmpty() ? (a.mail.isEmpty() ? a.phone : a.mail) : accountName(r);
        if (accounts.get(name) != a) {
            return fail(-130, "not this account");
        }
        if (!smsValid(name, first(r, "smscode", "code"))) {
            return fail(-126, "wrong SMS code");
        }
        if (!passwordMatches(a.password, first(r, "old_pwd", "oldpwd", "old"))) {
            return fail(-129, "wrong password");
        }
        String pwd = first(r, "new_pwd", "newpwd", "pwd", "password");
        if (pwd.isEmpty()) {
            return fail(-100, "password missing");
        }
        a.password = pwd;
        return ok(map());
    }

    private Reply bindPhone(Req r) {
        Account a = signedIn(r);
        if (a == null) {
            return fail(-105, "not signed in");
        }
        String phone = r.param("phone");
        if (!smsValid(phone, r.param("smscode"))) {
            return fail(-126, "wrong SMS code");
        }
        if (accounts.containsKey(phone)) {
            return fail(-107, "phone is bound");
        }
        accounts.remove(a.phone);
        a.phone = phone;
        accounts.put(phone, a);
        return ok(map());
    }

    private Reply switchPhone(Req r) {
        Account a = signedIn(r);
        if (a == null) {
            return fail(-105, "not signed in");
        }
        String phone = r.param("new_phone");
        if (!smsValid(a.phone, r.param("old_smscode")) || !smsValid(phone, r.param("new_smscode"))) {
            return fail(-126, "wrong SMS code");
        }
        if (accounts.containsKey(phone)) {
            return fail(-107, "phone is bound");
        }
        accounts.remove(a.phone);
        a.phone = phone;
        accounts.put(phone, a);
        return ok(map());
    }

    private Reply umToken(Req r) {
        Account a = signedIn(r);
        if (a == null) {
            return fail(-105, "not signed in");
        }
        a.umToken = r.param("um_token");
        return ok(map());
    }

    private Reply agreement(Req r) {
        Account a = signedIn(r);
        if (a == null) {
            return fail(-105, "not signed in");
        }
        boolean show = agreementVersion > a.agreementSeen;
        a.agreementSeen = agreementVersion;
        return ok(map("need_show", show ? 1 : 0, "protocol_version", agreementVersion,
                "url", baseUrl() + "/b/?#page=rules/user&v=" + agreementVersion));
    }

    private Reply appUpdate(Req r) {
        String current = first(r, "appversion");
        int flag = appVersion != null && compareVersions(appVersion, current) > 0 ? (appForced ? 2 : 1) : 0;
        if (flag == 0) {
            return ok(map("update_flag", 0));
        }
        return ok(map("update_flag", flag, "md5code", appMd5, "update_log", appLog,
                "download_url", baseUrl() + "/download/app-" + appVersion + ".apk", "download_url_type", 1));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? parseInt(x[i]) : 0, v = i < y.length ? parseInt(y[i]) : 0;
            if (u != v) {
                return u < v ? -1 : 1;
            }
        }
        return 0;
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Reply activateType(Req r, boolean prize) {
        if (signedIn(r) == null) {
            return fail(-105, "not signed in");
        }
        Device d = deviceBySn(r.param("sn"));
        if (d == null) {
            return fail(-100, "no such box");
        }
        return ok(prize ? map("prize_type", d.prizeType) : map("type", d.userInfoType));
    }

    private Reply storageInfo(Req r) {
        // signed like a box request: the account is the body's userid, owner of the body's box
        JsonElement body = JsonParser.parseString(r.body.isEmpty() ? "{}" : r.body);
        JsonObject o = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        Device d = o.has("sn") ? deviceBySn(o.get("sn").getAsString()) : null;
        Account a = null;
        for (Account each : accounts.values()) {
            if (d != null && o.has("userid") && each.userId.equals(o.get("userid").getAsString()) && each.userId.equals(d.owner)) {
                a = each;
            }
        }
        if (a == null) {
            return rtn(1, "no such account or box");
        }
        double usedGb = a.storage == null ? 0 : BoxServer.sizeOf(a.storage) / 1073741824.0;
        return Reply.json(map("rtn", 0, "msg", "ok", "price", 0, "balance", 0, "status", a.storageStatus,
                "remain", a.storageRemain, "type", a.storageStatus == 1 ? 1 : 0, "estimate", 0, "used", usedGb,
                "trial_remain", 0, "trial_beg", 0, "quota", a.storageQuota));
    }

    // ---------------------------------------------------------------- control host

    private static Reply result(Object payload) {
        return Reply.json(map("rtn", 0, "msg", "ok", "result", new Object[]{0, payload}));
    }

    private static Reply rtn(int rtn, String msg) {
        return Reply.json(map("rtn", rtn, "msg", msg));
    }

    private List<Device> devicesOf(Account a) {
        List<Device> out = new ArrayList<>();
        for (Device d : devices.values()) {
            if (a.userId.equals(d.owner)) {
                out.add(d);
            }
        }
        return out;
    }

    private Device deviceBySn(String sn) {
        for (Device d : devices.values()) {
            if (d.sn.equals(sn)) {
                return d;
            }
        }
        return null;
    }

    private static String deviceId(Req r) {
        return first(r, "deviceid", "device_id", "id", "d");
    }

    /** The caller's own box named by the request, or null (the reply then says why). */
    private Device ownDevice(Req r, Reply[] why) {
        Account a = signedIn(r);
        Device d = devices.get(deviceId(r));
        if (a == null) {
            why[0] = rtn(10302, "session expired");
        } else if (d == null || !a.userId.equals(d.owner)) {
            why[0] = rtn(1, "no such box");
        } else {
            return d;
        }
        return null;
    }

    private Reply listPeer(Req r) {
        Account a = signedIn(r);
        if (a == null) {
            return rtn(10302, "session expired");
        }
        List<Object> list = new ArrayList<>();
        for (Device d : devicesOf(a)) {
            list.add(map("device_id", d.id, "device_name", d.box != null ? d.box.name() : d.name,
                    "device_sn", d.sn, "mac_address", d.mac, "peerid", d.id, "system_version", d.box != null ? d.box.version() : d.version,
                    "upgradeable", d.newVersion != null, "ip", "127.0.0.1", "lan_ip", "127.0.0.1",
                    "status", d.online ? "online" : "offline", "exception_name", "", "coturn_online", d.online ? 1 : 0,
                    "licence", d.licence, "product_id", d.productId));
        }
        return result(map("devices", list));
    }

    private Reply bindDevice(Req r) {
        Account a = signedIn(r);
        if (a == null) {
            return rtn(10302, "session expired");
        }
        Device d = devices.get(deviceId(r));
        if (d == null) {
            return rtn(1, "no such box");
        }
        if (d.owner != null && !d.owner.equals(a.userId)) {
            return rtn(2, "the box is bound to another account");
        }
        d.owner = a.userId;
        log("box " + d.id + " bound to user " + a.userId);
        return result(map("device_id", d.id));
    }

    private Reply unbindDevice(Req r) {
        Reply[] why = new Reply[1];
        Device d = ownDevice(r, why);
        if (d == null) {
            return why[0];
        }
        d.owner = null;
        return result(map("device_id", d.id));
    }

    private Reply renameDevice(Req r) {
        Reply[] why = new Reply[1];
        Device d = ownDevice(r, why);
        if (d == null) {
            return why[0];
        }
        String name = first(r, "name", "device_name", "devicename");
        if (name.isEmpty()) {
            return rtn(1, "name missing");
        }
        d.name = name;
        if (d.box != null) {
            d.box.setName(name);
        }
        return result(map("device_id", d.id, "device_name", name));
    }

    private static Reply rpc(Object... result) {
        return Reply.json(map("id", 1, "jsonrpc", "2.0", "result", result));
    }

    private Reply upgradeCheck(Req r) {
        Reply[] why = new Reply[1];
        Device d = ownDevice(r, why);
        if (d == null) {
            return why[0];
        }
        if (d.newVersion == null) {
            return rpc(0);
        }
        return rpc(0, map("app", d.newVersion, "description", d.newDescription));
    }

    private Reply upgradeStart(Req r) {
        Reply[] why = new Reply[1];
        Device d = ownDevice(r, why);
        if (d == null) {
            return why[0];
        }
        if (d.newVersion == null) {
            return Reply.json(map("id", 1, "jsonrpc", "2.0", "result", new Object[]{1},
                    "error", map("code", 1, "message", "no upgrade package")));
        }
        if (!d.online) {
            return Reply.json(map("id", 1, "jsonrpc", "2.0", "result", new Object[]{2},
                    "error", map("code", 2, "message", "box is offline")));
        }
        d.stage = 0;
        return rpc(0);
    }

    private Reply upgradeProgress(Req r) {
        Reply[] why = new Reply[1];
        Device d = ownDevice(r, why);
        if (d == null) {
            return why[0];
        }
        if (d.stage < 0) {
            return rpc(0, map("name", "none", "message", ""));
        }
        String name = UPGRADE_STAGES[d.stage];
        if (d.stage < UPGRADE_STAGES.length - 1) {
            d.stage++;
        } else {
            d.version = d.newVersion;
            if (d.box != null) {
                d.box.setVersion(d.newVersion);
            }
            d.newVersion = null;
            d.stage = -1;
        }
        return rpc(0, map("name", name, "message", name));
    }

    private Reply mustUpgrade(String path) {
        // /devices/{sn}/packages/{package}/{os}/{firmware version}/{app version}/mustupgrade
        String[] p = path.split("/");
        Device d = p.length > 2 ? deviceBySn(p[2]) : null;
        boolean must = d != null && d.forced && d.newVersion != null && p.length > 6 && !d.newVersion.equals(p[6]);
        return Reply.json(map("mustupgrade", must));
    }

    /** Hands a control call on to the box stand-in's /sysmgr, as the control host does for a box. */
    private Reply forward(Req r, String method, String query) throws Exception {
        Reply[] why = new Reply[1];
        Device d = ownDevice(r, why);
        if (d == null) {
            return why[0];
        }
        if (d.box == null || !d.online) {
            return rtn(3, "box is offline");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(d.box.baseUrl() + "/sysmgr?" + query).openConnection();
        c.setRequestMethod(method);
        if ("POST".equals(method)) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(r.bytes);
            }
        }
        String body;
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            body = in == null ? "" : new String(Req.readAll(in), StandardCharsets.UTF_8);
        }
        return result(body);
    }

    // ---------------------------------------------------------------- relay

    private Reply turnServer(Req r) {
        if (signedIn(r) == null) {
            return rtn(10302, "session expired");
        }
        if (deviceBySn(r.param("sn")) == null) {
            return rtn(1, "no such box");
        }
        String sessionId = oneStep ? "turn-" + r.param("sn") + "-" + (++turnSessions) : "";
        return Reply.json(map("rtn", 0, "msg", "ok", "turn_server_addr", map(
                "ip", relayIp, "port", relayPort, "username", r.param("sn"), "password", sessionId,
                "mode", oneStep ? 1 : 0, "sessionid", sessionId, "aes_on", false, "aes_key", new int[0])));
    }

    private Reply relayedAddress(Req r) {
        if (signedIn(r) == null) {
            return rtn(10302, "session expired");
        }
        if (deviceBySn(r.param("sn")) == null || r.param("ip").isEmpty() || r.param("port").isEmpty()) {
            return rtn(1, "sn, ip or port wrong");
        }
        return Reply.json(map("rtn", 0, "msg", "ok", "relay_addr", map("ip", relayIp, "port", relayPort),
                "aes", map("aes_on", false, "aes_key", new int[0])));
    }

    // ---------------------------------------------------------------- statistics

    private Reply statPost(Req r) {
        if (!"POST".equals(r.method)) {
            return Reply.text(405, "POST only");
        }
        JsonArray a = array(r.body);
        log("stat " + r.path + ": " + a.size() + " record(s)");
        return Reply.json(map("rtn", 0, "msg", "ok", "count", a.size()));
    }

    static JsonArray array(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }

    static String md5Hex(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws digits as seven-segment figures into a PNG (no fonts needed). */
    static final class Digits {
        private static final int[] SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

        static byte[] png(String digits) throws Exception {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(24 * digits.length() + 8, 40,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.setColor(java.awt.Color.BLACK);
            for (int i = 0; i < digits.length(); i++) {
                int s = SEGMENTS[digits.charAt(i) - '0'], x = 6 + 24 * i;
                int[][] bars = {{x + 2, 4, 12, 3}, {x + 14, 6, 3, 13}, {x + 14, 21, 3, 13}, {x + 2, 33, 12, 3},
                        {x, 21, 3, 13}, {x, 6, 3, 13}, {x + 2, 18, 12, 3}};
                for (int b = 0; b < 7; b++) {
                    if ((s & (1 << b)) != 0) {
                        g.fillRect(bars[b][0], bars[b][1], bars[b][2], bars[b][3]);
                    }
                }
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        }
    }
}
