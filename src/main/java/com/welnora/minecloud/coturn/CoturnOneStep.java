/*
 * Sets up a one-step connection through a TURN server and exposes it as a local port. connect
 * stores the cookie and serial number, gets server info from GetTSRequest unless it is given, and
 * starts a native peer connection whose events arrive at ConnectNotifyListener. Success and
 * failure reach the caller and any queued callers on the main thread, and port changes and every
 * native event go out as local broadcasts. Server lookup failures back off through
 * scheduleReconnect and failed peer events through retryOnError; both end in restartIfOnline,
 * which reconnects with the stored credentials.
 */
package com.welnora.minecloud.coturn;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.welnora.minecloud.coturn.net.GetTSRequest;
import com.welnora.minecloud.coturn.util.CoturnLog;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Connection controller whose methods all lock on CoturnOneStep.class, so every instance and the
 * pendingCallbacks and handlers share one lock. state is 0 idle, 1 connecting and 2
 * connected, as set by connectInternal, notifyError and notifySuccess.
 */
final class CoturnOneStep implements CoturnController {
    public static final String ACTION_OSP_NOTIFY = "com.welnora.minecloud.coturn.action.ACTION_CT_OSP_NOTIFY";
    public static final String EXTRA_ID = "com.welnora.minecloud.coturn.extra.ID";
    public static final String EXTRA_EVENT = "com.welnora.minecloud.coturn.extra.EXTRA_EVENT";
    public static final String EXTRA_UUID = "com.welnora.minecloud.coturn.extra.EXTRA_UUID";
    public static final String EXTRA_LOCAL_PORT = "com.welnora.minecloud.coturn.extra.LOCAL_PORT";
    public static final String EXTRA_REASON = "com.welnora.minecloud.coturn.extra.EXTRA_REASON";
    public static final String EXTRA_REASON_MESSAGE = "com.welnora.minecloud.coturn.extra.EXTRA_REASON_MESSAGE";

    /**
     * Only 14, 15 and 16 change state in ConnectNotifyListener; every event code, these included,
     * is forwarded unchanged in the ACTION_OSP_NOTIFY broadcast.
     */
    public static final int EVENT_PEER_CONNECTED = 14;
    public static final int EVENT_PEER_FAILED = 15;
    public static final int EVENT_PEER_LOST = 16;
    public static final int EVENT_CODE_17 = 17;
    public static final int EVENT_CODE_18 = 18;
    public static final int EVENT_CODE_0 = 0;
    public static final int EVENT_CODE_1 = 1;
    public static final int EVENT_CODE_2 = 2;
    public static final int EVENT_CODE_3 = 3;
    public static final int EVENT_CODE_4 = 4;
    public static final int EVENT_CODE_5 = 5;
    public static final int EVENT_CODE_6 = 6;
    public static final int EVENT_CODE_7 = 7;
    public static final int EVENT_CODE_8 = 8;
    public static final int EVENT_CODE_9 = 9;
    public static final int EVENT_CODE_10 = 10;
    public static final int EVENT_CODE_11 = 11;
    public static final int EVENT_CODE_12 = 12;
    public static final int EVENT_CODE_13 = 13;

    /**
     * Static and bound to the main looper, so each caller's onSuccess or onError runs on the main
     * thread after the lock is released, never inline inside connect.
     */
    private static final Handler callbackHandler = new Handler(Looper.getMainLooper());
    /**
     * One per instance, so resetRetryState and release cancel only this controller's pending
     * RetryTasks.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    /**
     * Per instance, so callers queued on this instance are answered by its own next notifySuccess
     * or notifyError.
     */
    private final Queue<Coturn.GetLocalPortCallback> pendingCallbacks = new LinkedList<>();

    /**
     * Stays INVALID_PORT until a peer-connected event brings a positive port; any other value
     * makes connect answer at once from this cache.
     */
    private volatile int localPort = Coturn.INVALID_PORT;
    private volatile int state = Coturn.STATE_DISCONNECTED;
    /**
     * retryCount caps restarts after peer events at five, while reconnectAttempts picks the delay
     * in scheduleReconnect; both return to zero only in resetRetryState.
     */
    private volatile int retryCount;
    private volatile int reconnectAttempts;

    /**
     * Set to Integer.MAX_VALUE at the start of each attempt, 0 on success and the failure code in
     * notifyError, so it reads MAX_VALUE while an attempt has no result yet.
     */
    private volatile int errorCode = Integer.MAX_VALUE;

    /**
     * Kept after connect so initializeIfNeeded can reconnect without the caller; cleared only by
     * release or a session error.
     */
    private volatile String cookie;
    private volatile String serialNumber;

    /**
     * Taken from the peer-connected event; closeConnection needs it to close the native
     * connection.
     */
    private volatile String connectionUuid;
    private volatile int instanceId;

    @Override
    public int getState() {
        synchronized (CoturnOneStep.class) {
            return state;
        }
    }

    @Override
    public CoturnController setInstanceId(int id) {
        synchronized (CoturnOneStep.class) {
            if (id < 0 || id > 255) {
                throw new RuntimeException("id < 0 || id > 255");
            }
            instanceId = id;
        }

        return this;
    }

    /**
     * A caller-started attempt, so fromRetry is false and a lookup failure restarts the back-off
     * from zero.
     */
    @Override
    public CoturnController connect(final Context context,
                                    final String cookie, final String sn,
                                    GetTSRequest.GetTurnResponse.TurnInfo info,
                                    final Coturn.GetLocalPortCallback callback) {
        synchronized (CoturnOneStep.class) {
            return connectInternal(context, cookie, sn, info, callback, false);
        }
    }

    /**
     * fromRetry is true only for automatic reconnects through initializeIfNeeded; it keeps a
     * failed lookup from resetting the back-off counters, so delays keep growing across retries.
     */
    private CoturnController connectInternal(final Context context,
                                             final String cookie,
                                             final String sn,
                                             GetTSRequest.GetTurnResponse.TurnInfo info,
                                             final Coturn.GetLocalPortCallback callback,
                                             final boolean fromRetry) {
        synchronized (CoturnOneStep.class) {
            try {
                // A live port answers with the cached port before any other check, even when the
                // cookie or serial number differ.
                if (localPort != Coturn.INVALID_PORT) {
                    notifySuccess(callback, localPort);
                    return this;
                }

                if (context == null) {
                    notifyError(callback, Coturn.ERROR_INTERNAL, "context == null");
                    return this;
                }

                if (TextUtils.isEmpty(cookie) || TextUtils.isEmpty(sn)) {
                    notifyError(callback, Coturn.ERROR_PARAMETERS, "cookie/sn is empty");
                    return this;
                }

                // Only an idle controller starts a new attempt. While one is in flight, a caller
                // with the same credentials is queued and one with different credentials is
                // refused.
                if (state == Coturn.STATE_DISCONNECTED) {
                    state = Coturn.STATE_CONNECTING;
                    errorCode = Integer.MAX_VALUE;
                    this.cookie = cookie;
                    this.serialNumber = sn;
                    // Without TurnInfo the server address is fetched asynchronously; the lock is
                    // released meanwhile, and onGetTS takes it again through the helpers it calls.
                    if (info == null) {
                        GetTSRequest.requestTurnServer(context, cookie, sn,
                                new GetTSRequest.CallBack() {
                                    @Override
                                    public void onGetTS(int errorCode, String message, GetTSRequest.GetTurnResponse response) {
                                        log("onGetTS -- code=" + errorCode + ", msg=" + message + ", info:" + response);

                                        // A missing response or a nonzero rtn counts as failure.
                                        // notifyError runs first because it sets the state to
                                        // idle, which scheduleReconnect needs before it will
                                        // schedule anything.
                                        if (response == null || response.rtn != 0) {
                                            notifyError(callback, errorCode, message);
                                            // A session error drops the stored credentials and
                                            // counters, so no automatic reconnect follows until
                                            // connect is called again.
                                            if (errorCode == Coturn.SESSION_ERROR_CODE) {
                                                CoturnOneStep.this.cookie = null;
                                                CoturnOneStep.this.serialNumber = null;
                                                resetRetryState();
                                            } else {
                                                // A first attempt starts the back-off from zero,
                                                // while a retry keeps the count: the first retry
                                                // runs at once and the second consecutive failure
                                                // waits 10 s.
                                                if (!fromRetry) {
                                                    resetRetryState();
                                                }
                                                scheduleReconnect(context);
                                            }
                                            return;
                                        }

                                        // Here errorCode is the callback parameter, not the field.
                                        // A server without one-step support ends the attempt with
                                        // no reconnect scheduled.
                                        if (errorCode == 0) {
                                            if (response.turn_server_addr == null || !response.turn_server_addr.isOneStepSupported()) {
                                                notifyError(callback, Coturn.ERROR_INTERNAL, "Multi-Step Only");
                                                log("Multi-Step Only");
                                            } else {
                                                startPeerConnection(context, cookie, sn, response.turn_server_addr, callback, fromRetry);
                                            }
                                        } else {
                                            notifyError(callback, errorCode, message);
                                            if (errorCode == Coturn.SESSION_ERROR_CODE) {
                                                CoturnOneStep.this.cookie = null;
                                                CoturnOneStep.this.serialNumber = null;
                                                resetRetryState();
                                            } else {
                                                if (!fromRetry) {
                                                    resetRetryState();
                                                }
                                                scheduleReconnect(context);
                                            }
                                        }
                                    }
                                });
                    } else {
                        if (info.isOneStepSupported()) {
                            startPeerConnection(context, cookie, sn, info, callback, fromRetry);
                        } else {
                            notifyError(callback, Coturn.ERROR_INTERNAL, "Multi-Step Only");
                            log("Multi-Step Only");
                        }
                    }
                } else if (!TextUtils.equals(this.cookie, cookie) || !TextUtils.equals(this.serialNumber, sn)) {
                    log("Coturn is connecting...");
                    notifyError(callback, Coturn.ERROR_DUPLICATE_CONNECTION, "Coturn is connecting...");
                } else if (callback != null) {
                    // Answered by whichever notifySuccess or notifyError ends the current attempt.
                    pendingCallbacks.offer(callback);
                }
            } catch (Error error) {
                notifyError(callback, Coturn.ERROR_INTERNAL, error.getMessage());
                log(error.getMessage());
            } catch (Exception e) {
                notifyError(callback, Coturn.ERROR_INTERNAL, e.getMessage());
                log(e.getMessage());
            }

            return this;
        }
    }

    private void updateLocalPort(Context context, int newPort) {
        synchronized (CoturnOneStep.class) {
            // Broadcasts only on a real change, so resetting a port that is already invalid sends
            // nothing.
            if (localPort != newPort) {
                Intent intent = new Intent("com.welnora.minecloud.coturn.action.LOCAL_PORT_CHANGED");//send broadcast
                intent.putExtra(EXTRA_LOCAL_PORT, newPort);
                intent.putExtra(EXTRA_ID, instanceId);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            localPort = newPort;
        }
    }

    /**
     * Marks the controller connected, then answers the given callback and drains the queue; the
     * localPort parameter shadows the field, so callbacks get the value passed in.
     */
    private void notifySuccess(final Coturn.GetLocalPortCallback callback, final int localPort) {
        synchronized (CoturnOneStep.class) {
            state = Coturn.STATE_CONNECTED;
            errorCode = 0;
            if (callback != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(localPort);
                    }
                });
            }

            // Drained in arrival order, each callback through its own posted Runnable.
            while (!pendingCallbacks.isEmpty()) {
                final Coturn.GetLocalPortCallback c = pendingCallbacks.poll();
                if (c != null) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            c.onSuccess(localPort);
                        }
                    });
                }
            }
        }
    }


    /**
     * Sets the state to idle before anything else, which lets scheduleReconnect and retryOnError
     * go ahead, and fails every queued caller with the same code and message.
     */
    private void notifyError(final Coturn.GetLocalPortCallback callback, final int code, final String message) {
        synchronized (CoturnOneStep.class) {
            state = Coturn.STATE_DISCONNECTED;
            errorCode = code;
            if (callback != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(code, message);
                    }
                });
            }

            while (!pendingCallbacks.isEmpty()) {
                final Coturn.GetLocalPortCallback c = pendingCallbacks.poll();
                if (c != null) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            c.onError(code, message);
                        }
                    });
                }
            }
        }
    }

    private void setConnectionUuid(String newUuid) {
        synchronized (CoturnOneStep.class) {
            connectionUuid = newUuid;
        }
    }


    private void startPeerConnection(final Context context,
                                     final String cookie, final String sn,
                                     GetTSRequest.GetTurnResponse.TurnInfo info,
                                     final Coturn.GetLocalPortCallback callback,
                                     boolean fromRetry) {
        synchronized (CoturnOneStep.class) {
            // Registered before the native connect starts, so events of this attempt reach the
            // listener that holds this attempt's callback.
            setOnNotifyCallback(context, instanceId,
                    new ConnectNotifyListener(context, cookie, sn, callback, fromRetry));

            boolean enableCrypt = info.aes_on;
            // aes_on becomes 1 or 0, and a null or empty key is passed as null.
            connectPeerOneStep(context, instanceId, info.ip, info.port, info.username, info.password,
                    info.sessionid, enableCrypt ? 1 : 0,
                    info.aes_key == null || info.aes_key.length == 0 ? null : info.aes_key);
            if (Coturn.getStatListener() != null) {
                Coturn.getStatListener().onConnectPeerOneStepStart();
            }
        }
    }


    @Override
    public int getErrorCode() {
        synchronized (CoturnOneStep.class) {
            return errorCode;
        }
    }

    @Override
    public int getLocalPort() {
        synchronized (CoturnOneStep.class) {
            return localPort;
        }
    }

    /**
     * Empty messages are skipped, such as those of an exception whose getMessage is null.
     */
    private void log(String msg) {
        synchronized (CoturnOneStep.class) {
            if (!TextUtils.isEmpty(msg)) {
                CoturnLog.logDebug("java_one", msg);
            }
        }
    }

    private static native void closeConnectionOneStep(Context context, String uuid);

    /**
     * Returns nothing; the code learns the outcome only from later onNotify events.
     */
    private static native void connectPeerOneStep(Context context, int id, String ip, int port,
                                                  String username, String password,
                                                  String sessionId,
                                                  int aes_on, byte[] aes_key);

    private static native void setOnNotifyCallback(Context context, int id, Object listener);

    /**
     * Pending RetryTasks are dropped before the counters return to zero, so an old delayed retry
     * cannot fire after a reset.
     */
    private void resetRetryState() {//重置重试计数
        synchronized (CoturnOneStep.class) {
            retryHandler.removeCallbacksAndMessages(null);//移除所有消息
            retryCount = 0;
            reconnectAttempts = 0;
        }
    }

    private void initializeIfNeeded(final Context context) {
        synchronized (CoturnOneStep.class) {
            log("initializeIfNeed -- localPort=" + localPort);

            // Needs no port, an idle state and both stored credentials; after release or a session
            // error the credentials are gone and nothing happens.
            if (localPort == Coturn.INVALID_PORT && state == Coturn.STATE_DISCONNECTED && !TextUtils.isEmpty(cookie) && !TextUtils.isEmpty(serialNumber)) {
                // The callback is null because no caller waits, and fromRetry is true so the
                // back-off counters are kept.
                connectInternal(context, cookie, serialNumber, null, null, true);
            }
        }
    }

    private void closeConnection(Context context) {
        synchronized (CoturnOneStep.class) {
            // Only a connection with both a port and a uuid is closed natively. Failures are
            // logged and swallowed so disconnect and release still reach resetState.
            if (localPort != Coturn.INVALID_PORT && !TextUtils.isEmpty(connectionUuid)) {
                try {
                    closeConnectionOneStep(context, connectionUuid);
                } catch (Error error) {
                    error.printStackTrace();

                    log(error.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();

                    log(e.getMessage());
                }
            }
        }
    }

    /**
     * Clears the uuid, the port (broadcasting if it was set) and the state, but leaves the
     * credentials, retry counters and queued callbacks alone.
     */
    private void resetState(Context context) {
        synchronized (CoturnOneStep.class) {
            log("clear...");

            setConnectionUuid(null);
            updateLocalPort(context, Coturn.INVALID_PORT);
            state = Coturn.STATE_DISCONNECTED;
        }
    }

    private void restartIfOnline(final Context context) {
        synchronized (CoturnOneStep.class) {
            // Resets even when offline; reconnecting waits for an active network.
            resetState(context);

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                log("cm == null");
                return;
            }

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                log("connected to the internet, initialize coturn if need.");

                initializeIfNeeded(context);
            }
        }
    }

    @Override
    public void initialize(Context context) {
        // Reconnects only from stored credentials, so it does nothing before the first connect or
        // after release.
        synchronized (CoturnOneStep.class) {
            initializeIfNeeded(context);
        }
    }

    @Override
    public void disconnect(Context context) {
        synchronized (CoturnOneStep.class) {
            closeConnection(context);
            resetState(context);
        }
    }

    @Override
    public void release(Context context) {
        synchronized (CoturnOneStep.class) {
            retryHandler.removeCallbacksAndMessages(null);//移除所有消息
            cookie = null;
            serialNumber = null;

            closeConnection(context);
            resetState(context);
        }
    }

    private void retryOnError(Context context) {
        synchronized (CoturnOneStep.class) {
            //正在连接时不重试
            if (state == Coturn.STATE_CONNECTING) return;

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                log("cm == null");
                return;
            }

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // Up to five immediate restarts; after that, failing peer events only log until
                // resetRetryState clears the count on a successful connect, a session error or a
                // failed lookup that is not a retry.
                if (retryCount < 5) {
                    retryCount++;
                    restartIfOnline(context);
                } else {
                    log("mCoturnErrorRetryCounter >= 5");
                }
            }
        }
    }

    /**
     * The listener handed to setOnNotifyCallback implements this; its arguments are the ones
     * rebroadcast as ACTION_OSP_NOTIFY extras.
     */
    public interface OnNotifyCallback {
        void onNotify(int id, int event, String uuid, int localPort, int reason, String msg);
    }

    /**
     * Holds one attempt's callback; startPeerConnection installs a new instance for each attempt.
     */
    private final class ConnectNotifyListener implements OnNotifyCallback {
        private final Context appContext;
        private final String cookie;
        private final String serialNumber;
        private final boolean fromRetry;
        private final Coturn.GetLocalPortCallback callback;

        ConnectNotifyListener(Context context, String cookie, String serialNumber, Coturn.GetLocalPortCallback callback,
                              boolean fromRetry) {
            this.appContext = context;
            this.cookie = cookie;
            this.serialNumber = serialNumber;
            this.callback = callback;
            this.fromRetry = fromRetry;
        }

        @Override
        public void onNotify(int id, int event, String uuid, int localPort, int reason, String msg) {
            log("onNotify -- id = " + id + ", event = " + event + ", uuid = " + uuid + ", port = " + localPort
                    + ", reason = " + reason + ", reasonMessage = " + msg);

            // An event for another instance id is treated as a programming error and throws.
            if (id != instanceId) throw new RuntimeException("id:" + id + ", mId:" + instanceId);

            Intent notifyIntent = new Intent(ACTION_OSP_NOTIFY);
            notifyIntent.putExtra(EXTRA_ID, id);
            notifyIntent.putExtra(EXTRA_EVENT, event);
            notifyIntent.putExtra(EXTRA_UUID, uuid);
            notifyIntent.putExtra(EXTRA_LOCAL_PORT, localPort);
            notifyIntent.putExtra(EXTRA_REASON, reason);
            notifyIntent.putExtra(EXTRA_REASON_MESSAGE, msg);

            // Every event is broadcast before it is handled, unknown codes included.
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(notifyIntent);

            switch (event) {
                case EVENT_PEER_CONNECTED:
                    // A connected event whose port is 0 or less is handled as a failed connect.
                    if (localPort > 0) {
                        resetRetryState();//重置重试数
                        // The port and uuid are stored before the callbacks are posted, so
                        // getLocalPort already returns the new port when they run.
                        updateLocalPort(appContext, localPort);
                        setConnectionUuid(uuid);
                        notifySuccess(callback, localPort);
                        if (Coturn.getStatListener() != null) {
                            Coturn.getStatListener().onConnectPeerOneStepEnd(true);
                        }
                    } else {
                        // resetState sets the state to idle first, so retryOnError does not return
                        // early on STATE_CONNECTING.
                        resetState(appContext);
                        notifyError(callback, Coturn.ERROR_CONNECT_FAILED, "Connect failed, localPort=" + localPort);
                        retryOnError(appContext);
                        if (Coturn.getStatListener() != null) {
                            Coturn.getStatListener().onConnectPeerOneStepEnd(false);
                        }
                    }
                    break;
                case EVENT_PEER_FAILED:
                    resetState(appContext);
                    retryOnError(appContext);
                    if (Coturn.getStatListener() != null) {
                        Coturn.getStatListener().onConnectPeerOneStepEnd(false);
                    }
                    break;
                case EVENT_PEER_LOST:
                    resetState(appContext);
                    retryOnError(appContext);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The delay follows reconnectAttempts: 0 runs at once, 1 to 4 wait 10 s, 5 to 8 one minute, 9
     * to 12 ten minutes, and 13 or more one hour with no upper count. So retry 1 is immediate,
     * retries 2 to 5 wait 10 s, and retry 14 onward waits an hour.
     */
    private void scheduleReconnect(Context context) {
        synchronized (CoturnOneStep.class) {
            if (state == Coturn.STATE_CONNECTING) return;

            // The port and state are reset even when offline; with no active network no RetryTask
            // is posted.
            resetState(context);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                log("cm == null");
                return;
            }

            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (reconnectAttempts == 0) {
                    reconnectAttempts++;
                    retryHandler.postDelayed(new RetryTask(context), 0);
                } else if (reconnectAttempts < 5) {
                    reconnectAttempts++;
                    retryHandler.postDelayed(new RetryTask(context), 10 * 1000);
                } else if (reconnectAttempts < 9) {
                    reconnectAttempts++;
                    retryHandler.postDelayed(new RetryTask(context), 60 * 1000);
                } else if (reconnectAttempts < 13) {
                    reconnectAttempts++;
                    retryHandler.postDelayed(new RetryTask(context), 10 * 60 * 1000);
                } else {
                    reconnectAttempts++;
                    retryHandler.postDelayed(new RetryTask(context), 60 * 60 * 1000);
                }
            }
        }
    }

    /**
     * Runs on the main looper and restarts only if the controller is still idle when it fires, so
     * a connect started in the meantime is left alone.
     */
    private final class RetryTask implements Runnable {
        private final Context context;

        RetryTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            if (state == Coturn.STATE_DISCONNECTED) {
                restartIfOnline(context);
            }
        }
    }

    /**
     * Equality rests only on instanceId, so two controllers with the same id are equal; changing
     * the id through setInstanceId also changes hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()){
            return false;
        }

        CoturnOneStep that = (CoturnOneStep) o;

        return instanceId == that.instanceId;
    }

    @Override
    public int hashCode() {
        return instanceId;
    }
}
