/*
 * Keeps one relay session per integer instance id and hands back a local port once the session is
 * connected. A request first checks the per-instance maps for credentials and connecting state. It
 * then asks GetTSRequest for a turn server and builds a CoturnOneStep or CoturnMultiStep
 * controller from the reply, and that controller does the connecting. A failed request other than
 * a session error schedules a reconnect on a per-instance main-looper Handler, with a delay that
 * grows with the retry count. Nearly all shared state lives in static SparseArrayCompat maps
 * guarded by the Coturn.class monitor, and a connectivity receiver registered by init disconnects
 * or reinitializes the sessions as the network changes.
 */
package com.welnora.minecloud.coturn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;

import com.welnora.minecloud.coturn.net.ExchangeRelayedAddrRequest;
import com.welnora.minecloud.coturn.net.GetTSRequest;
import com.welnora.minecloud.coturn.util.CoturnLog;

import java.util.LinkedList;
import java.util.Queue;

import okhttp3.Response;

public final class Coturn {
    public static final int SUCCESS = 0;
    /**
     * UNKNOWN is also the default that getErrorCode uses when no code is stored, and it then
     * defers to the controller.
     */
    public static final int UNKNOWN = Integer.MAX_VALUE;
    /**
     * The error codes sit just below Integer.MAX_VALUE, so they stay apart from SUCCESS and from
     * codes passed through from the turn-server reply.
     */
    public static final int ERROR_DUPLICATE_CONNECTION = Integer.MAX_VALUE - 5;
    public static final int ERROR_CONNECT_FAILED = Integer.MAX_VALUE - 4;
    public static final int ERROR_PARAMETERS = Integer.MAX_VALUE - 3;
    public static final int ERROR_INTERNAL = Integer.MAX_VALUE - 1;

    static {
        // Errors thrown while loading, such as a missing library, are caught and logged, so the
        // class still initializes. The native methods will only work if both loads succeeded.
        try {
            System.loadLibrary("turntest");
            System.loadLibrary("androidcoturn");
        } catch (Error error) {
            error.printStackTrace();
            logMessage(error.getMessage());
        } catch (Exception exception) {
            exception.printStackTrace();
            logMessage(exception.getMessage());
        }
    }

    public static final String ACTION_LOCAL_PORT_CHANGED =
            "com.welnora.minecloud.coturn.action.LOCAL_PORT_CHANGED";

    public static final String EXTRA_LOCAL_PORT =
            "com.welnora.minecloud.coturn.extra.LOCAL_PORT";

    public static final String EXTRA_ID =
            "com.welnora.minecloud.coturn.extra.ID";

    public static final int COTURN_ONESETP_MAX_CONNECTIONS = 0xFF;

    public static final int INVALID_PORT = -1;

    public static final int CT_SECURE_NONE = 0;
    public static final int CT_SECURE_AES = 1;

    /**
     * When the turn-server request ends with this code, requestLocalPort clears the stored cookie
     * and serial number and stops retrying, instead of scheduling a reconnect.
     */
    public static final int SESSION_ERROR_CODE = 10302;
    public static final int SECURE_ERROR_CODE = 20611;

    private static LogPrinter logPrinter;
    private static CoturnStatListener statListener;
    /**
     * Delivers every GetLocalPortCallback error on the main thread, whichever thread reported the
     * failure.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Keyed by instance id. SparseArrayCompat keeps its keys sorted, so keyAt(0) is the lowest id.
     * If the session under that id is a CoturnMultiStep, the lookups below use it for every
     * instance id.
     */
    private static final SparseArrayCompat<CoturnController> coturnSessions = new SparseArrayCompat<>();
    /**
     * Counts the reconnects already scheduled for each instance. scheduleReconnect picks its delay
     * from this count, and resetRetry removes the entry so the count starts again at 0.
     */
    private static final SparseArrayCompat<Integer> retryCounts = new SparseArrayCompat<>();
    /**
     * True while a turn-server request for that instance is in flight, from just before the
     * request until onGetTS or a caught exception clears it.
     */
    private static final SparseArrayCompat<Boolean> connectingStates = new SparseArrayCompat<>();
    /**
     * Callbacks from calls that arrived while a request with the same cookie and serial number was
     * already in flight. notifyError drains them.
     */
    private static final SparseArrayCompat<Queue<GetLocalPortCallback>> pendingCallbacks =
            new SparseArrayCompat<>();
    private static final SparseArrayCompat<Handler> portHandlers = new SparseArrayCompat<>();
    /**
     * The last cookie and serial number (below) for each instance, kept so reconnectIfNeeded can
     * repeat the request. Clearing either one stops automatic reconnects.
     */
    private static final SparseArrayCompat<String> cookies = new SparseArrayCompat<>();
    private static final SparseArrayCompat<String> serialNumbers = new SparseArrayCompat<>();
    /**
     * Holds the last outcome that requestLocalPort recorded for an instance. getErrorCode prefers
     * it over the controller's code unless it is SUCCESS or UNKNOWN.
     */
    private static final SparseArrayCompat<Integer> errorCodes = new SparseArrayCompat<>();

    public interface GetLocalPortCallback {
        void onSuccess(int port);
        void onError(int errCode, String errMsg);
    }

    public interface CoturnStatListener {
        void onGetTSSuccess(Response response, GetTSRequest.GetTurnResponse getTurnResponse);
        void onGetTSError(@Nullable Response response);
        void onExchangeRelayedAddrSuccess(Response response, ExchangeRelayedAddrRequest.DeviceTurnResponse deviceTurnResponse);
        void onExchangeRelayedAddrError(@Nullable Response response);
        void onOpenRemoteConnectionStart();
        void onOpenRemoteConnectionEnd(boolean success);
        void onConnectPeerOneStepStart();
        void onConnectPeerOneStepEnd(boolean success);
        void onConnectRemotePeerStart();
        void onConnectRemotePeerEnd(boolean success);
    }

    public interface LogPrinter {
        void xlLog(String level, String tag, String msg);
    }

    public interface OnCheckErrorListener {
        void onCheckError();
    }

    private static OnCheckErrorListener onCheckErrorListener;

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * Runs on the instance's port handler after the backoff delay. It checks the connecting flag
     * again because a caller may have started a request for the same instance after the task was
     * posted.
     */
    private static final class ReconnectTask implements Runnable {
        private final Context context;
        private final int key;

        ReconnectTask(Context context, int key) {
            this.context = context;
            this.key = key;
        }

        @Override
        public void run() {
            if (!isConnecting(key)) {
                reconnectIfNeeded(context, key);
            }
        }
    }

    /**
     * Empty or null messages are dropped, so a caught Throwable with no message logs nothing.
     */
    private static void logMessage(String msg) {
        synchronized (Coturn.class) {
            if (!TextUtils.isEmpty(msg)) {
                CoturnLog.logDebug("java_main", msg);
            }
        }
    }

    private static native void initCoturn(Context context);

    /**
     * Creates one main-looper Handler per instance on first use, so resetRetry and close can
     * cancel that instance's reconnect tasks with removeCallbacksAndMessages(null) without
     * touching other instances.
     */
    private static Handler getPortHandler(int instanceId) {
        synchronized (Coturn.class) {
            Handler handler = portHandlers.get(instanceId, null);
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
                portHandlers.put(instanceId, handler);
            }
            return handler;
        }
    }

    private static int getRetryCount(int instanceId) {
        synchronized (Coturn.class) {
            return retryCounts.get(instanceId, 0);
        }
    }

    private static void incrementRetryCount(int instanceId) {
        synchronized (Coturn.class) {
            // Calling getRetryCount inside this block is fine because Java monitors are reentrant.
            retryCounts.put(instanceId, getRetryCount(instanceId) + 1);
        }

    }

    private static void resetRetry(int instanceId) {
        synchronized (Coturn.class) {
            getPortHandler(instanceId).removeCallbacksAndMessages(null);
            retryCounts.remove(instanceId);
        }
    }

    private static boolean isConnecting(int instanceId) {
        synchronized (Coturn.class) {
            return connectingStates.get(instanceId, false);
        }

    }

    private static void setConnecting(int instanceId, boolean isConnecting) {
        synchronized (Coturn.class) {
            connectingStates.put(instanceId, isConnecting);
        }
    }

    /**
     * Schedules a reconnect only when no request is in flight, no session is stored and an active
     * network exists. In any other case it posts nothing and leaves the count unchanged.
     */
    private static void scheduleReconnect(Context context, int instanceId) {
        synchronized (Coturn.class) {
            if (!isConnecting(instanceId) && coturnSessions.get(instanceId, null) == null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    logMessage("cm == null");
                } else {
                    NetworkInfo nw = cm.getActiveNetworkInfo();
                    if (nw != null) {
                        //Retry immediately on the first attempt.
                        if (getRetryCount(instanceId) == 0) {
                            incrementRetryCount(instanceId);
                            getPortHandler(instanceId).postDelayed(new ReconnectTask(context, instanceId), 0);
                        }

                        //Retry in 10 seconds when failed first time and in 1 minute after 5 failed tries
                        // and in 10 minutes after 9 failed tries
                        // and 1 hour later after 13 failed tries
                        else if (getRetryCount(instanceId) < 5) {
                            incrementRetryCount(instanceId);
                            getPortHandler(instanceId).postDelayed(new ReconnectTask(context, instanceId), 10000);
                        } else if (getRetryCount(instanceId) < 9) {
                            incrementRetryCount(instanceId);
                            getPortHandler(instanceId).postDelayed(new ReconnectTask(context, instanceId), 60000);
                        } else if (getRetryCount(instanceId) < 13) {
                            incrementRetryCount(instanceId);
                            getPortHandler(instanceId).postDelayed(new ReconnectTask(context, instanceId), 600000);
                        } else {
                            incrementRetryCount(instanceId);
                            getPortHandler(instanceId).postDelayed(new ReconnectTask(context, instanceId), 3600000);
                        }
                    }
                }
            }
        }
    }

    /**
     * Repeats the request with the stored credentials, a null callback and isReconnecting set to
     * true. The true flag means a failure keeps the retry count, so the next delay grows instead
     * of restarting.
     */
    private static void reconnectIfNeeded(Context context, int instanceId) {
        synchronized (Coturn.class) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                logMessage("cm == null");
            } else {
                NetworkInfo nw = cm.getActiveNetworkInfo();
                if (nw != null) {
                    logMessage("connected to the internet, initialize coturn if need.");
                    if (coturnSessions.get(instanceId, null) == null) {
                        if (!isConnecting(instanceId)) {
                            // The credentials are empty after close or after a session error, so a
                            // reconnect that was already queued then does nothing.
                            if (!TextUtils.isEmpty(getCookie(instanceId)) && !TextUtils.isEmpty(getSerialNumber(instanceId))) {
                                requestLocalPort(context, getCookie(instanceId), getSerialNumber(instanceId), instanceId, null, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes instance 0.
     */
    public static void close(Context context) {
        synchronized (Coturn.class) {
            close(context, 0);
        }
    }

    /**
     * Pending reconnects are removed and the credentials cleared first, so a ReconnectTask that
     * still runs finds no cookie and does not reopen the session.
     */
    public static void close(Context context, int instanceId) {
        getPortHandler(instanceId).removeCallbacksAndMessages(null);
        setCookie(instanceId, null);
        setSerialNumber(instanceId, null);

        synchronized (Coturn.class) {
            // As in the other lookups, a CoturnMultiStep stored under the lowest id is released
            // and removed whatever instanceId was passed.
            CoturnController coturnController = coturnSessions.get(coturnSessions.keyAt(0), null);
            if (coturnController instanceof CoturnMultiStep) {
                coturnController.release(context.getApplicationContext());
                coturnSessions.remove(coturnSessions.keyAt(0));
            } else {
                coturnController = coturnSessions.get(instanceId, null);
                if (coturnController != null) {
                    coturnController.release(context.getApplicationContext());
                    coturnSessions.remove(instanceId);
                }
            }
        }
    }

    private static void setErrorCode(int instanceId, int errorCode) {
        synchronized (Coturn.class) {
            errorCodes.put(instanceId, errorCode);
        }
    }

    /**
     * Reports the error to the direct callback and then to every queued callback for the instance.
     * Each report is posted to the main thread, and the queue entry is removed afterwards, so
     * every callback hears about a failure only once.
     */
    private static void notifyError(int instanceId, final GetLocalPortCallback callback, final int errCode, final String errMsg) {
        synchronized (Coturn.class) {
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(errCode, errMsg);
                    }
                });
            }

            Queue<GetLocalPortCallback> queue = pendingCallbacks.get(instanceId, null);
            while (queue != null && !queue.isEmpty()) {
                final GetLocalPortCallback next = queue.poll();
                if (next != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            next.onError(errCode, errMsg);
                        }
                    });
                }
            }
            pendingCallbacks.remove(instanceId);
        }
    }

    /**
     * Shared path for user calls (isReconnecting false) and automatic reconnects (true). It checks
     * the inputs, reuses an existing controller, queues or rejects calls that overlap a request in
     * flight, or else starts a turn-server request.
     */
    private static void requestLocalPort(final Context context, final String cookie, final String sn, final int instanceId,
                                         final GetLocalPortCallback callback, final boolean isReconnecting) {
        synchronized (Coturn.class) {
            // Every early failure clears the connecting flag and records the code, so later calls
            // are not mistaken for a duplicate of a request that never started.
            if (context == null) {
                setConnecting(instanceId, false);
                setErrorCode(instanceId, ERROR_INTERNAL);
                notifyError(instanceId, callback, ERROR_INTERNAL, "context == null");
                return;
            }

            if (TextUtils.isEmpty(cookie) || TextUtils.isEmpty(sn)) {
                setConnecting(instanceId, false);
                setErrorCode(instanceId, Coturn.ERROR_PARAMETERS);
                notifyError(instanceId, callback, Coturn.ERROR_PARAMETERS, "cookie/sn is empty");
                return;
            }

            // When a session exists, connect is delegated to it and no turn-server request is
            // made.
            CoturnController coturnController = coturnSessions.get(coturnSessions.keyAt(0), null);
            if (coturnController instanceof CoturnMultiStep) {
                coturnController.connect(context.getApplicationContext(), cookie, sn, null, callback);
                return;
            } else {
                coturnController = coturnSessions.get(instanceId, null);
                if (coturnController != null) {
                    coturnController.connect(context.getApplicationContext(), cookie, sn, null, callback);
                    return;
                }
            }

            if (isConnecting(instanceId)) {
                // A call with the same cookie and serial number as the request in flight waits in
                // the queue. A call with different credentials fails at once with
                // ERROR_DUPLICATE_CONNECTION. A null callback with matching credentials is dropped
                // without any queue being stored.
                if (TextUtils.equals(getCookie(instanceId), cookie) && TextUtils.equals(getSerialNumber(instanceId), sn)) {
                    Queue<GetLocalPortCallback> queue = pendingCallbacks.get(instanceId, new LinkedList<>());
                    if (callback != null) {
                        queue.offer(callback);
                        pendingCallbacks.put(instanceId, queue);
                    }
                } else {
                    logMessage("Coturn is connecting...");
                    setErrorCode(instanceId, Coturn.ERROR_DUPLICATE_CONNECTION);
                    notifyError(instanceId, callback, Coturn.ERROR_DUPLICATE_CONNECTION, "Coturn is connecting...");
                }
                return;
            }

            try {
                // The flag and credentials are set before the asynchronous request, so overlapping
                // calls and ReconnectTask see a request in flight and can compare credentials
                // against it.
                setConnecting(instanceId, true);
                setCookie(instanceId, cookie);
                setSerialNumber(instanceId, sn);

                GetTSRequest.requestTurnServer(context, cookie, sn, new GetTSRequest.CallBack() {
                    @Override
                    public void onGetTS(int errCode, String errMsg, GetTSRequest.GetTurnResponse getTurnResponse) {
                        logMessage("onGetTS -- code=" + errCode + ", msg=" + errMsg + ", info:" + getTurnResponse);
                        // The flag is cleared before branching, so the scheduleReconnect calls
                        // below, which skip while connecting, can post.
                        setConnecting(instanceId, false);
                        // Success needs rtn == 0 in the body and errCode == 0 from the request.
                        // Only then is a controller created, with isOneStepSupported choosing the
                        // one-step or multi-step kind.
                        if (getTurnResponse != null && getTurnResponse.rtn == 0) {
                            if (errCode == 0) {
                                GetTSRequest.GetTurnResponse.TurnInfo turnInfo = getTurnResponse.turn_server_addr;

                                CoturnController newController;
                                if (turnInfo.isOneStepSupported()) {
                                    newController = new CoturnOneStep();
                                } else {
                                    newController = new CoturnMultiStep();
                                }

                                // What the map stores is the value that the chained setInstanceId
                                // and connect calls return. The callback passes on to that
                                // controller.
                                coturnSessions.put(instanceId, newController
                                        .setInstanceId(instanceId).connect(context, cookie, sn,
                                                turnInfo, callback));

                                setErrorCode(instanceId, errCode);
                                // A successful turn-server reply cancels any queued reconnect and
                                // clears the backoff count.
                                resetRetry(instanceId);
                            } else {
                                setErrorCode(instanceId, errCode);
                                notifyError(instanceId, callback, errCode, errMsg);
                                // A session error clears the credentials so that no reconnect can
                                // reuse them. Any other error on a fresh request resets the count,
                                // so the first retry is immediate. On a reconnect the count is
                                // kept, so the delay moves up the schedule.
                                if (errCode == SESSION_ERROR_CODE) {
                                    setCookie(instanceId, null);
                                    setSerialNumber(instanceId, null);
                                    resetRetry(instanceId);
                                } else {
                                    if (!isReconnecting) {
                                        resetRetry(instanceId);
                                    }

                                    scheduleReconnect(context, instanceId);
                                }
                            }
                        } else {
                            // This branch handles a null reply or a non-zero rtn. It follows the
                            // same session-error and backoff rules as the branch above, using the
                            // errCode and errMsg from the request.
                            setErrorCode(instanceId, errCode);
                            notifyError(instanceId, callback, errCode, errMsg);
                            if (errCode == SESSION_ERROR_CODE) {
                                setCookie(instanceId, null);
                                setSerialNumber(instanceId, null);
                                resetRetry(instanceId);
                            } else {
                                if (!isReconnecting) {
                                    resetRetry(instanceId);
                                }

                                scheduleReconnect(context, instanceId);
                            }
                        }
                    }
                });
            } catch (Error error) {
                // A throw from requestTurnServer clears the connecting flag and fails the callback
                // and any queued callbacks with ERROR_INTERNAL. No reconnect is scheduled on this
                // path.
                setConnecting(instanceId, false);
                setErrorCode(instanceId, Coturn.ERROR_INTERNAL);
                notifyError(instanceId, callback, Coturn.ERROR_INTERNAL, error.getMessage());
                logMessage(error.getMessage());
            } catch (Exception exception) {
                setConnecting(instanceId, false);
                setErrorCode(instanceId, Coturn.ERROR_INTERNAL);
                notifyError(instanceId, callback, Coturn.ERROR_INTERNAL, exception.getMessage());
                logMessage(exception.getMessage());
            }
        }
    }

    /**
     * Must run before connections are requested, since it stores the listeners, calls native
     * initCoturn and registers the connectivity receiver on the application context. Each call
     * registers another receiver.
     */
    public static void init(Context context, final OnCheckErrorListener checkErrorListener, final LogPrinter logger) {
        synchronized (Coturn.class) {
            Coturn.onCheckErrorListener = checkErrorListener;
            Coturn.logPrinter = logger;

            initCoturn(context);

            final Context application = context.getApplicationContext();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            BroadcastReceiver mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (cm == null) {
                            return;
                        }

                        NetworkInfo nw = cm.getActiveNetworkInfo();
                        // Losing the active network disconnects every stored session but keeps the
                        // sessions in the map. Regaining the network calls initialize on those
                        // same sessions rather than making new turn-server requests.
                        if (nw == null) {
                            logMessage("not connected to the internet, reset coturn.");
                            onNetworkLost(context);
                        } else {
                            logMessage("connected to the internet, initialize coturn if need.");
                            initIfNeeded(context);
                        }
                    }
                }

            };

            application.registerReceiver(mReceiver, filter);
        }
    }

    public static void getLocalPort(final Context context, final String cookie, final String sn, final int instanceId,
                                    final GetLocalPortCallback callback) {
        synchronized (Coturn.class) {
            // The application context is passed along so that a longer-lived request or controller
            // does not hold an Activity.
            Context application = context.getApplicationContext();

            requestLocalPort(application, cookie, sn, instanceId, callback, false);
        }
    }

    public static void getLocalPort(final Context context, final String cookie, final String sn,
                                    final GetLocalPortCallback callback) {
        synchronized (Coturn.class) {
            Context application = context.getApplicationContext();

            // Uses instance 0, the same instance the no-argument getters and close(Context) use.
            getLocalPort(application, cookie, sn, 0, callback);
        }
    }

    public static int getLocalPort() {
        synchronized (Coturn.class) {
            return getLocalPort(0);
        }
    }

    /**
     * Returns INVALID_PORT when no session is stored for the instance. Otherwise it returns
     * whatever the controller reports.
     */
    public static int getLocalPort(int instanceId) {
        synchronized (Coturn.class) {
            int localPort = INVALID_PORT;
            CoturnController coturnController = coturnSessions.get(coturnSessions.keyAt(0), null);
            if (coturnController instanceof CoturnMultiStep) {
                localPort = coturnController.getLocalPort();
            } else {
                coturnController = coturnSessions.get(instanceId, null);
                if (coturnController != null) {
                    localPort = coturnController.getLocalPort();
                }
            }
            return localPort;
        }
    }

    public static int getErrorCode() {
        synchronized (Coturn.class) {
            return getErrorCode(0);
        }
    }

    public static int getErrorCode(int instanceId) {
        synchronized (Coturn.class) {
            int errorCode = errorCodes.get(instanceId, UNKNOWN);
            // A stored failure code, such as ERROR_PARAMETERS, is returned as is. A stored SUCCESS
            // only means the turn server answered, so the controller's own code is returned
            // instead. With no session the result is UNKNOWN.
            if (SUCCESS == errorCode || UNKNOWN == errorCode) {
                CoturnController coturnController = coturnSessions.get(coturnSessions.keyAt(0), null);
                if (coturnController instanceof CoturnMultiStep) {
                    errorCode = coturnController.getErrorCode();
                } else {
                    coturnController = coturnSessions.get(instanceId, null);
                    if (coturnController == null) {
                        errorCode = UNKNOWN;
                    } else {
                        errorCode = coturnController.getErrorCode();
                    }
                }
            }
            return errorCode;
        }
    }

    public static LogPrinter getLogPrinter() {
        return logPrinter;
    }

    public static CoturnStatListener getStatListener() {
        return statListener;
    }

    public static int getState() {
        synchronized (Coturn.class) {
            return getState(0);
        }
    }

    /**
     * Without a stored session the state is STATE_DISCONNECTED, even while a turn-server request
     * is in flight.
     */
    public static int getState(int instanceId) {
        synchronized (Coturn.class) {
            int state = STATE_DISCONNECTED;
            CoturnController coturnController = coturnSessions.get(coturnSessions.keyAt(0), null);
            if (coturnController instanceof CoturnMultiStep) {
                state = coturnController.getState();
            } else {
                coturnController = coturnSessions.get(instanceId, null);
                if (coturnController == null) {
                    state = STATE_DISCONNECTED;
                } else {
                    state = coturnController.getState();
                }
            }
            return state;
        }
    }

    /**
     * Called by the connectivity receiver when a network becomes active. It only touches
     * controllers already in the map.
     */
    public static void initIfNeeded(Context context) {
        synchronized (Coturn.class) {
            int length = coturnSessions.size();
            for (int i = 0; i < length; ++i) {
                int instanceId = coturnSessions.keyAt(i);
                CoturnController coturnController = coturnSessions.get(instanceId, null);
                if (coturnController != null) {
                    coturnController.initialize(context.getApplicationContext());
                }
            }
        }
    }

    /**
     * Cancels the pending reconnects of every instance and drops their counts, so the backoff
     * starts again from an immediate retry.
     */
    public static void reset(Context context) {
        synchronized (Coturn.class) {
            for (int i = 0; i < portHandlers.size(); ++i) {
                resetRetry(portHandlers.keyAt(i));
            }
        }
    }

    /**
     * Called by the connectivity receiver when there is no active network. It does not schedule
     * reconnects or change the stored credentials.
     */
    public static void onNetworkLost(Context context) {
        synchronized (Coturn.class) {
            int length = coturnSessions.size();
            for (int i = 0; i < length; ++i) {
                int instanceId = coturnSessions.keyAt(i);
                CoturnController coturnController = coturnSessions.get(instanceId, null);
                if (coturnController != null) {
                    coturnController.disconnect(context.getApplicationContext());
                }
            }
        }
    }

    private static String getCookie(int instanceId) {
        synchronized (Coturn.class) {
            return cookies.get(instanceId, null);
        }
    }

    private static void setCookie(int instanceId, String cookie) {
        synchronized (Coturn.class) {
            cookies.put(instanceId, cookie);
        }
    }

    private static String getSerialNumber(int instanceId) {
        synchronized (Coturn.class) {
            return serialNumbers.get(instanceId, null);
        }
    }

    private static void setSerialNumber(int instanceId, String sn) {
        synchronized (Coturn.class) {
            serialNumbers.put(instanceId, sn);
        }
    }

    /**
     * Forwards to the listener given to init, and does nothing before init or if that listener was
     * null.
     */
    public static void onCheckError() {
        if (onCheckErrorListener != null) {
            onCheckErrorListener.onCheckError();
        }
    }

    /**
     * Set without the class lock, and read through getStatListener by code outside this class.
     */
    public static void setStatListener(CoturnStatListener listener) {
        statListener = listener;
    }
}
