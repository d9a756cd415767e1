/*
 * Runs a relay connection in three steps, each started only after the one before it succeeds.
 * First it gets relay server details over the network, unless the caller supplies them. It then
 * opens the native remote connection with those credentials. When the native layer reports through
 * CoturnNotifyListener that an allocation succeeded, it exchanges the relayed address with the
 * server and asks the native layer to connect the remote peer. A peer-connect success stores the
 * local port and answers every waiting callback on the main looper. All mutable state is guarded
 * by the CoturnMultiStep.class monitor. Each native event is also broadcast through
 * LocalBroadcastManager tagged with the instance id, and failures feed an immediate, capped
 * restart path or a delayed back-off path.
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
import android.text.format.DateUtils;

import com.welnora.minecloud.coturn.net.ExchangeRelayedAddrRequest;
import com.welnora.minecloud.coturn.net.GetTSRequest;
import com.welnora.minecloud.coturn.util.CoturnLog;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 多步连接，就是单步连接的分解步骤：
 * 1、GetTurnServer
 * 2、ExchangeRelayedAddr
 * 3、ConnectRemotePeer
 */
final class CoturnMultiStep implements CoturnController {
    /* 广播消息定义 */
    public static final String ACTION_ALLOCATE_OK            = "com.welnora.minecloud.coturn.action.CT_NOTIFY_ALLOCATE_OK";
    /**
     * Actions broadcast locally, one per native event handled by CoturnNotifyListener. Every
     * intent carries EXTRA_ID, and some carry relay or peer extras.
     */
    public static final String ACTION_ALLOCATE_FAILED        = "com.welnora.minecloud.coturn.action.CT_NOTIFY_ALLOCATE_FAIED";
    public static final String ACTION_SERVER_CLOSED          = "com.welnora.minecloud.coturn.action.CT_NOTIFY_SERVER_CLOSED";
    public static final String ACTION_PEER_CONNECT_OK        = "com.welnora.minecloud.coturn.action.CT_NOTIFY_PEER_CONNECT_OK";
    public static final String ACTION_PEER_CONNECT_FAILED    = "com.welnora.minecloud.coturn.action.CT_NOTIFY_PEER_CONNECT_FAILED";
    public static final String ACTION_PEER_REMOTE_CLOSED     = "com.welnora.minecloud.coturn.action.CT_NOTIFY_PEER_REMOTE_CLOSED";
    public static final String ACTION_SET_PERMISSION_OK      = "com.welnora.minecloud.coturn.action.CT_NOTIFY_SET_PERMISSION_OK";
    public static final String ACTION_SET_PERMISSION_FAILED  = "com.welnora.minecloud.coturn.action.CT_NOTIFY_SET_PERMISSION_FAILED";
    public static final String ACTION_REMOVE_PEER_OK         = "com.welnora.minecloud.coturn.action.CT_NOTIFY_REMOVE_PEER_OK";
    public static final String ACTION_REMOVE_PEER_FAILED     = "com.welnora.minecloud.coturn.action.CT_NOTIFY_REMOVE_PEER_FAILED";
    public static final String ACTION_CLOSE_CONNECTION_OK    = "com.welnora.minecloud.coturn.action.CT_NOTIFY_CLOSE_CONNECTION_OK";
    /**
     * Holds coturnId, which is 0 until setInstanceId is called, so receivers can tell instances
     * apart.
     */
    public static final String EXTRA_ID                      = "com.welnora.minecloud.coturn.extra.ID";
    public static final String EXTRA_RELAY_ADDRESS           = "com.welnora.minecloud.coturn.extra.RELAY_ADDRESS";
    public static final String EXTRA_RELAY_PORT              = "com.welnora.minecloud.coturn.extra.RELAY_PORT";
    public static final String EXTRA_PEER_ADDRESS            = "com.welnora.minecloud.coturn.extra.PEER_ADDRESS";
    public static final String EXTRA_PEER_PORT               = "com.welnora.minecloud.coturn.extra.PEER_PORT";

    /**
     * Every GetLocalPortCallback result is posted here, so callers receive it on the main thread
     * rather than on the network or native thread that produced it, and outside the class lock.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Retries use a handler of their own, so resetRetry and release can drop all pending retries
     * with removeCallbacksAndMessages(null) without discarding result callbacks already queued on
     * mainHandler.
     */
    private static final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds callbacks from repeat connect calls made with the same cookie and sn while an attempt
     * is running. The next notifySuccess or notifyError drains the queue. It is static, so it is
     * shared by every instance under the class lock.
     */
    private static final Queue<Coturn.GetLocalPortCallback> pendingCallbacks = new LinkedList<Coturn.GetLocalPortCallback>();
    private volatile int coturnId;
    /**
     * INVALID_PORT means no peer connection is established. While it holds a real port,
     * connectInternal answers at once with that port.
     */
    private volatile int localPort            = Coturn.INVALID_PORT;
    private volatile int peerPort             = Coturn.INVALID_PORT;
    private volatile String peerAddress;
    /**
     * Stored credentials that initializeIfNeed reuses for background reconnects. They are nulled
     * on a session error or by release, which stops automatic reconnection.
     */
    private volatile String cookie;
    private volatile String sn;
    /**
     * errorRetryCounter limits immediate restarts in retryInitialize to five. reconnectCounter
     * chooses the delay in scheduleRetry. Both return to 0 in resetRetry.
     */
    private volatile int errorRetryCounter;
    private volatile int reconnectCounter;
    private volatile int state                = Coturn.STATE_DISCONNECTED;   // Coturn状态
    /**
     * MAX_VALUE means no result yet in this attempt. notifySuccess sets it to 0 and notifyError
     * sets it to the reported code.
     */
    private volatile int errorCode            = Integer.MAX_VALUE;            // 错误号

    /**
     * Chooses one of five outcomes under the lock: report the stored port, reject bad arguments,
     * start a new attempt, queue the callback behind a matching running attempt, or reject a
     * conflicting one. It returns this for chaining. fromRetry decides whether a network failure
     * resets the back-off counters, which lets background attempts keep moving up the delay
     * ladder.
     */
    private CoturnController connectInternal(final Context context, final String cookie, final String sn, final GetTSRequest.GetTurnResponse.TurnInfo ti,
                                             final Coturn.GetLocalPortCallback callback, final boolean fromRetry) {
        synchronized (CoturnMultiStep.class) {
            try {
                if (localPort == Coturn.INVALID_PORT) {
                    if (context == null) {
                        notifyError(callback, Coturn.ERROR_INTERNAL, "context == null");
                    } else if (TextUtils.isEmpty(cookie) || TextUtils.isEmpty(sn)) {
                        notifyError(callback, Coturn.ERROR_PARAMETERS, "cookie/sn is empty");
                    } else if (state == Coturn.STATE_DISCONNECTED) {
                        // State turns CONNECTING before any asynchronous work. A second connect
                        // with the same credentials that arrives meanwhile is therefore queued
                        // instead of starting another request.
                        state = Coturn.STATE_CONNECTING;
                        errorCode = Integer.MAX_VALUE;
                        this.cookie = cookie;
                        this.sn = sn;

                        if (ti == null) {
                            GetTSRequest.requestTurnServer(context,
                                    cookie, sn, new GetTSRequest.CallBack() {
                                        @Override
                                        public void onGetTS(int rtn, String errmsg,
                                                            GetTSRequest.GetTurnResponse response) {
                                            log("onGetTS -- code=" + rtn + ", msg=" + errmsg + ", info:" + response);

                                            if (response == null || response.rtn != 0) {
                                                notifyError(callback, rtn, errmsg);
                                                // A session error drops the stored credentials and
                                                // cancels retries, so no background reconnect is
                                                // tried with a session the server rejected.
                                                if (rtn == Coturn.SESSION_ERROR_CODE) {
                                                    CoturnMultiStep.this.cookie = null;
                                                    CoturnMultiStep.this.sn = null;
                                                    resetRetry();
                                                } else {
                                                    // Example: if a background attempt fails while
                                                    // reconnectCounter is 2, the counters are kept and
                                                    // the next delay is 10 s. A caller-initiated failure
                                                    // restarts the ladder at the immediate step.
                                                    if (!fromRetry) {
                                                        resetRetry();
                                                    }

                                                    // notifyError() above has already set state to 0, so
                                                    // scheduleRetry() does not return early. When
                                                    // fromRetry is false the counters were just
                                                    // reset, so the retry is posted at the immediate
                                                    // step.
                                                    scheduleRetry(context);
                                                }
                                            }
                                            else if (rtn == 0) {
                                                // The server can report that only the one-step flow
                                                // is possible, or give no address. This class cannot
                                                // proceed then, so it reports an error and schedules
                                                // no retry.
                                                if (response.turn_server_addr
                                                        == null || response.turn_server_addr.isOneStepSupported()) {
                                                    notifyError(callback, Coturn.ERROR_INTERNAL, "One-Step Only");
                                                    log("One-Step Only");
                                                } else {
                                                    openConnection(context, cookie, sn, response.turn_server_addr, callback, fromRetry);
                                                }
                                            } else {
                                                // A response whose own rtn is 0 but whose outer rtn
                                                // is non-zero is handled like the failure branch
                                                // above.
                                                notifyError(callback, rtn, errmsg);
                                                if (rtn == Coturn.SESSION_ERROR_CODE) {
                                                    CoturnMultiStep.this.cookie = null;
                                                    CoturnMultiStep.this.sn = null;
                                                    resetRetry();
                                                } else {
                                                    if (!fromRetry) {
                                                        resetRetry();
                                                    }

                                                    scheduleRetry(context);
                                                }
                                            }
                                        }
                                    });
                        } else {
                            // Caller-supplied server details get the same one-step check and skip
                            // the network request.
                            if (ti.isOneStepSupported()) {
                                notifyError(callback, Coturn.ERROR_INTERNAL, "One-Step Only");
                                log("One-Step Only");
                            } else {
                                openConnection(context, cookie, sn, ti, callback, fromRetry);
                            }
                        }
                    } else if (TextUtils.equals(this.cookie, cookie) && TextUtils.equals(this.sn, sn)){
                        if (callback != null) {
                            pendingCallbacks.offer(callback);
                        }
                    } else {
                        // Different credentials while an attempt is running go through notifyError
                        // with ERROR_DUPLICATE_CONNECTION, which also answers any queued callbacks
                        // with that error.
                        log("Coturn is connecting...");
                        notifyError(callback, Coturn.ERROR_DUPLICATE_CONNECTION, "Coturn is connecting...");
                    }
                } else {
                    // Already connected: the stored port goes to this callback and to any queued
                    // ones, and state is set to CONNECTED.
                    notifySuccess(callback, localPort);
                }
            } catch (Error e) {
                notifyError(callback, Coturn.ERROR_INTERNAL, e.getMessage());
                log(e.getMessage());
            } catch (Exception e) {
                notifyError(callback, Coturn.ERROR_INTERNAL, e.getMessage());
                log(e.getMessage());
            }

            return this;
        }
    }

    /**
     * Broadcasts LOCAL_PORT_CHANGED only when the value really changes. For example, clear on an
     * instance whose port is already INVALID_PORT sends nothing.
     */
    private void updateLocalPort(Context context, int newLocalPort) {
        synchronized (CoturnMultiStep.class) {
            if (localPort != newLocalPort) {
                final Intent intent = new Intent("com.welnora.minecloud.coturn.action.LOCAL_PORT_CHANGED");
                intent.putExtra("com.welnora.minecloud.coturn.extra.LOCAL_PORT", newLocalPort);
                intent.putExtra(EXTRA_ID, coturnId);
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(intent);
            }

            localPort = newLocalPort;
        }
    }

    /**
     * Marks the instance connected and posts onSuccess with the same port first to the given
     * callback, then to each queued callback in FIFO order. The queue is left empty.
     */
    private void notifySuccess(final Coturn.GetLocalPortCallback callback, final int port) {
        synchronized (CoturnMultiStep.class) {
            state = Coturn.STATE_CONNECTED;
            errorCode = 0;

            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(port);
                    }
                });
            }

            while (!pendingCallbacks.isEmpty()) {
                final Coturn.GetLocalPortCallback callback_ = pendingCallbacks.poll();
                if (callback_ != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback_.onSuccess(port);
                        }
                    });
                }
            }
        }
    }

    /**
     * Mirrors notifySuccess: it marks the instance disconnected, records the code and posts
     * onError(code, msg) to the given callback and to every queued one, emptying the queue.
     */
    private void notifyError(final Coturn.GetLocalPortCallback callback, final int code, final String msg) {
        synchronized (CoturnMultiStep.class) {
            state = Coturn.STATE_DISCONNECTED;
            errorCode = code;

            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(code, msg);
                    }
                });
            }

            while (!pendingCallbacks.isEmpty()) {
                final Coturn.GetLocalPortCallback callback_ = pendingCallbacks.poll();
                if (callback_ != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback_.onError(code, msg);
                        }
                    });
                }
            }
        }
    }

    private void setPeerAddress(String address) {
        synchronized (CoturnMultiStep.class) {
            peerAddress = address;
        }
    }

    private void setPeerPort(int port) {
        synchronized (CoturnMultiStep.class) {
            peerPort = port;
        }
    }

    /**
     * The listener is registered before openRemoteConnection is called. It carries this attempt's
     * context, credentials, callback and fromRetry flag for the native events that follow.
     */
    private void openConnection(final Context context, final String cookie, final String sn, final GetTSRequest.GetTurnResponse.TurnInfo ti,
                                final Coturn.GetLocalPortCallback callback, final boolean fromRetry) {
        synchronized (CoturnMultiStep.class) {
            setOnNotifyCallback(context, new CoturnNotifyListener(context, cookie, sn, callback, fromRetry));
            // The int returned here is not read. The outcome arrives only through the listener's
            // onNotify methods.
            openRemoteConnection(context, ti.ip, ti.port, ti.username, ti.password);

            if (Coturn.getStatListener() != null) {
                Coturn.getStatListener().onOpenRemoteConnectionStart();
            }
        }
    }

    /**
     * Handles native events for one attempt. Each handler broadcasts its action with EXTRA_ID.
     * AllocateOk moves the attempt to the address exchange, and PeerConnectOk finishes it. The
     * failure and close handlers clear state and, except for CloseConnectionOk, start
     * retryInitialize.
     */
    private final class CoturnNotifyListener implements OnNotifyCallback {
        private final Context context;
        private final String cookie;
        private final String sn;
        private final Coturn.GetLocalPortCallback callback;
        private final boolean fromRetry;

        CoturnNotifyListener(Context context, String cookie, String sn, Coturn.GetLocalPortCallback callback, final boolean fromRetry) {
            this.context = context;
            this.cookie = cookie;
            this.sn = sn;
            this.callback = callback;
            this.fromRetry = fromRetry;
        }

        @Override
        public void onNotifyAllocateFailed() {
            log("onNotifyAllocateFailed");
            final Intent intent = new Intent(ACTION_ALLOCATE_FAILED);
            intent.putExtra(EXTRA_ID, coturnId);
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);

            // notifyError and clear both leave state DISCONNECTED before retryInitialize runs.
            // retryInitialize returns early while state is CONNECTING, so this order matters.
            notifyError(callback, Coturn.ERROR_CONNECT_FAILED, "Allocate failed");
            clear(context);

            retryInitialize(context);

            if (Coturn.getStatListener() != null) {
                Coturn.getStatListener().onOpenRemoteConnectionEnd(false);
            }
        }

        @Override
        public void onNotifyAllocateOk(final String relayAddress, final int relayPort) {
            log("onNotifyAllocateOk -- relayAddress=" + relayAddress + ", relayPort=" + relayPort);
            final Intent intent = new Intent(ACTION_ALLOCATE_OK);
            intent.putExtra(EXTRA_RELAY_ADDRESS, relayAddress);
            intent.putExtra(EXTRA_RELAY_PORT, relayPort);
            intent.putExtra(EXTRA_ID, coturnId);
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);

            if (Coturn.getStatListener() != null) {
                Coturn.getStatListener().onOpenRemoteConnectionEnd(true);
            }

            // Second step: tells the server about the relay address and port so it can return the
            // relay address and encryption settings used to connect the peer.
            ExchangeRelayedAddrRequest.exchangeRelayedAddr(context,
                    cookie, sn, relayAddress, relayPort,
                    new ExchangeRelayedAddrRequest.CallBack() {
                        @Override
                        public void onExchangeRelayedAddr(int rtn, String errmsg, ExchangeRelayedAddrRequest.DeviceTurnResponse response) {
                            log("onExchangeRelayedAddr -- code=" + rtn + ", msg=" + errmsg + ", response:" + response);
                            // Failure handling matches the relay-server request: a session error
                            // drops the credentials, and other errors go to scheduleRetry with
                            // back-off.
                            if (response == null || response.rtn != 0) {
                                notifyError(callback, rtn, errmsg);
                                if (rtn == Coturn.SESSION_ERROR_CODE) {
                                    CoturnMultiStep.this.cookie = null;
                                    CoturnMultiStep.this.sn = null;
                                    resetRetry();
                                } else {
                                    if (!fromRetry) {
                                        resetRetry();
                                    }

                                    scheduleRetry(context);
                                }
                            } else {
                                final ExchangeRelayedAddrRequest.DeviceTurnResponse.RelayInfo ri = response.relay_addr;
                                final ExchangeRelayedAddrRequest.DeviceTurnResponse.AesInfo ai = response.aes;

                                // Encryption settings become native arguments. aes_on maps to 1 or
                                // 0, and a missing or zero-length key is passed as null. For
                                // example, aes_on true with an empty key gives (1, null).
                                if (ai != null) {
                                    connectRemotePeer(context, ri.ip, ri.port, ai.aes_on
                                            ? 1 : 0, (ai.aes_key == null || ai.aes_key.length == 0) ? null : ai.aes_key);
                                } else {
                                    // With no encryption info in the response, the peer is
                                    // connected with encryption off and no key.
                                    connectRemotePeer(context, ri.ip, ri.port, 0, null);
                                }

                                if (Coturn.getStatListener() != null) {
                                    Coturn.getStatListener().onConnectRemotePeerStart();
                                }
                            }
                        }
                    });
        }

        @Override
        public void onNotifyCloseConnectionOk() {
            log("onNotifyCloseConnectionOk");
            final Intent intent = new Intent(ACTION_CLOSE_CONNECTION_OK);
            intent.putExtra(EXTRA_ID, coturnId);
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);
            clear(context);
        }

        @Override
        public void onNotifyPeerConnectFailed() {
            log("onNotifyPeerConnectFailed");
            final Intent intent = new Intent(ACTION_PEER_CONNECT_FAILED);
            intent.putExtra(EXTRA_ID, coturnId);
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);

            notifyError(callback, Coturn.ERROR_CONNECT_FAILED, "Peer connect failed");
            clear(context);
            retryInitialize(context);

            if (Coturn.getStatListener() != null) {
                Coturn.getStatListener().onConnectRemotePeerEnd(false);
            }
        }

        @Override
        public void onNotifyPeerConnectOk(String peerAddress, int peerPort, int localPort) {
            log("onNotifyPeerConnectOk -- peerAddress:" + peerAddress + ", peerPort:" + peerPort + ", localPort:" + localPort);
            final Intent intent = new Intent(ACTION_PEER_CONNECT_OK);
            intent.putExtra(EXTRA_PEER_ADDRESS, peerAddress);
            intent.putExtra(EXTRA_PEER_PORT, peerPort);
            intent.putExtra("com.welnora.minecloud.coturn.extra.LOCAL_PORT", localPort);
            intent.putExtra(EXTRA_ID, coturnId);
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);

            // Only a positive local port counts as success. A value of 0 or below is treated as a
            // failed peer connect.
            if (localPort > 0) {
                // Success resets both counters. A later failure then starts again at the immediate
                // retry step with a full budget of five restarts.
                resetRetry();
                setPeerAddress(peerAddress);
                setPeerPort(peerPort);
                // The port is stored, and LOCAL_PORT_CHANGED is broadcast, before the success
                // callbacks are posted.
                updateLocalPort(context, localPort);
                notifySuccess(callback, localPort);

                if (Coturn.getStatListener() != null) {
                    Coturn.getStatListener().onConnectRemotePeerEnd(true);
                }
            } else {
                clear(context);
                notifyError(callback, Coturn.ERROR_CONNECT_FAILED, "Peer connect failed, localPort=" + localPort);
                retryInitialize(context);

                if (Coturn.getStatListener() != null) {
                    Coturn.getStatListener().onConnectRemotePeerEnd(false);
                }
            }
        }

        @Override
        public void onNotifyPeerRemoteClosed() {
            log("onNotifyPeerRemoteClosed");
            final Intent intent = new Intent(ACTION_PEER_REMOTE_CLOSED);
            intent.putExtra(EXTRA_ID, coturnId);
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);

            clear(context);
            retryInitialize(context);
        }

        @Override
        public void onNotifyRemovePeerFailed() {
            log("onNotifyRemovePeerFailed");
            final Intent intent = new Intent(ACTION_REMOVE_PEER_FAILED);
            intent.putExtra(EXTRA_ID, coturnId);
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);
        }

        @Override
        public void onNotifyRemovePeerOk() {
            log("onNotifyRemovePeerOk");
            final Intent intent = new Intent(ACTION_REMOVE_PEER_OK);
            intent.putExtra(EXTRA_ID, coturnId);
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);
        }

        @Override
        public void onNotifyServiceClosed() {
            log("onNotifyServiceClosed");
            final Intent intent = new Intent(ACTION_SERVER_CLOSED);
            intent.putExtra(EXTRA_ID, coturnId);
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);
            clear(context);

            retryInitialize(context);
        }

        @Override
        public void onNotifySetPermissionFailed() {
            log("onNotifySetPermissionFailed");
            final Intent intent = new Intent(ACTION_SET_PERMISSION_FAILED);
            intent.putExtra(EXTRA_ID, coturnId);
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);
        }

        @Override
        public void onNotifySetPermissionOk() {
            log("onNotifySetPermissionOk");
            final Intent intent = new Intent(ACTION_SET_PERMISSION_OK);
            intent.putExtra(EXTRA_ID, coturnId);
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);
        }
    }

    /**
     * Empty or null messages are skipped, for example when a caught exception's getMessage()
     * returns null.
     */
    private void log(String message) {
        synchronized (CoturnMultiStep.class) {
            if (!TextUtils.isEmpty(message)) {
                CoturnLog.logDebug("java_multi", message);
            }
        }
    }

    /**
     * Static native entry points. This class does not read their int results and learns outcomes
     * through the registered OnNotifyCallback.
     */
    private static native int connectRemotePeer(Context context, String relayIp, int relayPort, int useAesEncrypt, byte[] skey);
    private static native int removeRemotePeer(Context context, String peerIp, int peerPort);
    private static native int openRemoteConnection(Context context, String serverIp, int port, String username, String password);
    private static native void setOnNotifyCallback(Context context, Object callback);

    /**
     * Cancels every pending RetryRunnable and zeroes both counters. Callers use it after success,
     * after a session error and when a caller starts a fresh attempt.
     */
    private void resetRetry() {
        synchronized (CoturnMultiStep.class) {
            retryHandler.removeCallbacksAndMessages(null);
            errorRetryCounter = 0;
            reconnectCounter = 0;
        }
    }

    /**
     * Starts a background reconnect from the stored credentials. It does nothing when a port is
     * held, when an attempt is running, or when release or a session error has cleared the
     * credentials.
     */
    private void initializeIfNeed(final Context context) {
        synchronized (CoturnMultiStep.class) {
            log("initializeIfNeed -- localPort=" + localPort);
            if (localPort == Coturn.INVALID_PORT) {
                // Reconnects only when there is no local port, no attempt is running, and
                // credentials are stored. The callback is null and fromRetry is true.
                if (state == Coturn.STATE_DISCONNECTED && !TextUtils.isEmpty(cookie) && !TextUtils.isEmpty(sn)) {
                    connectInternal(context, cookie, sn, null, null, true);
                }
            }
        }
    }

    /**
     * Asks the native layer to remove the peer only when a port, peer address and peer port are
     * all recorded. Errors are logged and swallowed so the caller can still clear state
     * afterwards.
     */
    private void removePeerIfNeeded(Context context) {
        synchronized (CoturnMultiStep.class) {
            if (localPort != Coturn.INVALID_PORT &&
                    !TextUtils.isEmpty(peerAddress) && peerPort != Coturn.INVALID_PORT) {
                try {
                    removeRemotePeer(context, peerAddress, peerPort);
                } catch (Error e) {
                    e.printStackTrace();
                    log(e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    log(e.getMessage());
                }
            }
        }
    }

    /**
     * Resets connection data and state but keeps the credentials and retry counters, so a later
     * restart can reconnect and back-off continues.
     */
    private void clear(Context context) {
        synchronized (CoturnMultiStep.class) {
            log("clear...");
            setPeerAddress(null);
            setPeerPort(Coturn.INVALID_PORT);
            updateLocalPort(context, Coturn.INVALID_PORT);
            state = Coturn.STATE_DISCONNECTED;
        }
    }

    /**
     * Clears state, then reconnects through initializeIfNeed when the ConnectivityManager reports
     * any non-null active network.
     */
    private void restart(Context context) {
        synchronized (CoturnMultiStep.class) {
            clear(context);

            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                log("cm == null");
            } else {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    log("connected to the internet, initialize coturn if need.");

                    initializeIfNeed(context);
                }
            }
        }
    }

    /**
     * Immediate restart after a native failure. It is skipped while an attempt is running and
     * limited to five tries between successes. For example, the sixth call with errorRetryCounter
     * at 5 only logs, and nothing is scheduled for later.
     */
    private void retryInitialize(Context context) {
        synchronized (CoturnMultiStep.class) {
            if (state == Coturn.STATE_CONNECTING) {
                return;
            }

            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                log("cm == null");
            } else {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    if (errorRetryCounter >= 5) {
                        log("mCoturnErrorRetryCounter >= 5");
                    } else {
                        errorRetryCounter++;
                        restart(context);
                    }
                }
            }
        }
    }

    /**
     * Delayed restart after a network request fails. State is cleared first, and a RetryRunnable
     * is posted with a delay chosen by reconnectCounter.
     */
    private void scheduleRetry(Context context) {
        synchronized (CoturnMultiStep.class) {
            if (state == Coturn.STATE_CONNECTING) {
                return;
            }

            clear(context);

            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                log("cm == null");
            } else {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    // Back off: immediately, then 10s, 1min, 10min and finally hourly
                    if (reconnectCounter == 0) {
                        reconnectCounter++;
                        // Values before the increment: 0 runs immediately, 1 to 4 wait 10 s (four
                        // tries), 5 to 8 wait one minute, 9 to 12 wait ten minutes, and 13 or more
                        // wait an hour each time.
                        retryHandler.postDelayed(new RetryRunnable(context), 0);
                    } else if (reconnectCounter < 5) {
                        reconnectCounter++;
                        retryHandler.postDelayed(new RetryRunnable(context), 10 * DateUtils.SECOND_IN_MILLIS);
                    } else if (reconnectCounter < 9) {
                        reconnectCounter++;
                        retryHandler.postDelayed(new RetryRunnable(context), DateUtils.MINUTE_IN_MILLIS);
                    } else if (reconnectCounter < 13) {
                        reconnectCounter++;
                        retryHandler.postDelayed(new RetryRunnable(context), 10 * DateUtils.MINUTE_IN_MILLIS);
                    } else {
                        reconnectCounter++;
                        retryHandler.postDelayed(new RetryRunnable(context), DateUtils.HOUR_IN_MILLIS);
                    }
                }
            }

        }
    }

    CoturnMultiStep() {
    }

    @Override
    public int getState() {
        synchronized (CoturnMultiStep.class) {
            return state;
        }
    }

    @Override
    public CoturnController setInstanceId(int id) {
        synchronized (CoturnMultiStep.class) {
            if (id < 0 || id > 0xFF) {
                throw new RuntimeException("id < 0 || id > 255");
            }

            coturnId = id;
        }

        return this;
    }

    @Override
    public CoturnController connect(Context context, String cookie, String sn, GetTSRequest.GetTurnResponse.TurnInfo turnInfo,
                                    Coturn.GetLocalPortCallback callback) {
        synchronized (CoturnMultiStep.class) {
            // Caller-initiated connects pass fromRetry false. Background reconnects from
            // initializeIfNeed() pass true.
            return connectInternal(context, cookie, sn, turnInfo, callback, false);
        }
    }

    @Override
    public void release(Context context) {
        synchronized (CoturnMultiStep.class) {
            retryHandler.removeCallbacksAndMessages(null);

            cookie = null;
            sn = null;
            removePeerIfNeeded(context);
            clear(context);
        }
    }

    @Override
    public int getErrorCode() {
        synchronized (CoturnMultiStep.class) {
            return errorCode;
        }
    }

    @Override
    public void initialize(Context context) {
        synchronized (CoturnMultiStep.class) {
            // A no-op unless the credentials from an earlier connect are still stored and no port
            // or attempt is active.
            initializeIfNeed(context);
        }
    }

    @Override
    public int getLocalPort() {
        synchronized (CoturnMultiStep.class) {
            return localPort;
        }
    }

    @Override
    public void disconnect(Context context) {
        // Unlike release, this keeps the credentials and any pending retry, so a scheduled
        // RetryRunnable or initialize can reconnect later.
        synchronized (CoturnMultiStep.class) {
            removePeerIfNeeded(context);
            clear(context);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Any two CoturnMultiStep instances compare equal, and hashCode agrees by hashing the
        // class.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    /**
     * Runs on the main looper after the back-off delay. It restarts only if state is still
     * DISCONNECTED, so a connect made meanwhile is not disturbed.
     */
    private final class RetryRunnable implements Runnable {
        private final Context context;

        RetryRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            if (state == Coturn.STATE_DISCONNECTED) {
                restart(context);
            }
        }
    }

    /**
     * Event interface passed to setOnNotifyCallback. CoturnNotifyListener implements it with one
     * handler per broadcast action above.
     */
    public interface OnNotifyCallback {
        void onNotifyAllocateFailed();
        void onNotifyAllocateOk(String relayAddress, int relayPort);
        void onNotifyCloseConnectionOk();
        void onNotifyPeerConnectFailed();
        void onNotifyPeerConnectOk(String peerAddress, int peerPort, int localPort);
        void onNotifyPeerRemoteClosed();
        void onNotifyRemovePeerFailed();
        void onNotifyRemovePeerOk();
        void onNotifyServiceClosed();
        void onNotifySetPermissionFailed();
        void onNotifySetPermissionOk();
    }
}
