/*
 * Plain stand-in for the native TURN relay libraries (turntest, androidcoturn), which are absent here.
 * Robolectric shadows, registered for every run in src/test/resources/robolectric.properties, take the
 * place of the native methods of Coturn, CoturnOneStep and CoturnMultiStep: init passes; connecting
 * opens a port on 127.0.0.1 that forwards TCP to the address the relay was given, or reports a
 * failure when nothing answers there. The events reach the listeners from a worker thread, as the
 * natives' would.
 */
package com.welnora.minecloud.coturn;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class NativeRelayStandIn {
    private static final int CONNECT_TIMEOUT_MS = 3000;

    /** Open forwarders by uuid (one-step) or "ip:port" of the peer (multi-step). */
    private static final Map<String, Forwarder> forwarders = new ConcurrentHashMap<>();
    private static final Map<Integer, CoturnOneStep.OnNotifyCallback> oneStepListeners = new ConcurrentHashMap<>();
    private static volatile CoturnMultiStep.OnNotifyCallback multiStepListener;

    @Implements(Coturn.class)
    public static class ShadowCoturn {
        @Implementation
        protected static void initCoturn(Context context) {
        }
    }

    @Implements(className = "com.welnora.minecloud.coturn.CoturnOneStep")
    public static class ShadowCoturnOneStep {
        @Implementation
        protected static void setOnNotifyCallback(Context context, int id, Object listener) {
            oneStepListeners.put(id, (CoturnOneStep.OnNotifyCallback) listener);
        }

        @Implementation
        protected static void connectPeerOneStep(Context context, final int id, final String ip, final int port,
                                                 String username, String password, String sessionId,
                                                 int aes_on, byte[] aes_key) {
            final CoturnOneStep.OnNotifyCallback listener = oneStepListeners.get(id);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String uuid = UUID.randomUUID().toString();
                    try {
                        Forwarder forwarder = new Forwarder(ip, port);
                        forwarders.put(uuid, forwarder);
                        listener.onNotify(id, CoturnOneStep.EVENT_PEER_CONNECTED, uuid, forwarder.localPort(), 0, "");
                    } catch (IOException e) {
                        listener.onNotify(id, CoturnOneStep.EVENT_PEER_FAILED, uuid, -1, -1, String.valueOf(e.getMessage()));
                    }
                }
            }, "relay-connect").start();
        }

        @Implementation
        protected static void closeConnectionOneStep(Context context, String uuid) {
            Forwarder forwarder = forwarders.remove(uuid);
            if (forwarder != null) {
                forwarder.close();
            }
        }
    }

    @Implements(className = "com.welnora.minecloud.coturn.CoturnMultiStep")
    public static class ShadowCoturnMultiStep {
        @Implementation
        protected static void setOnNotifyCallback(Context context, Object callback) {
            multiStepListener = (CoturnMultiStep.OnNotifyCallback) callback;
        }

        /** Allocates the relay on the server itself: the relayed address is the server's. */
        @Implementation
        protected static int openRemoteConnection(Context context, final String serverIp, final int port,
                                                  String username, String password) {
            final CoturnMultiStep.OnNotifyCallback listener = multiStepListener;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        probe(serverIp, port);
                        listener.onNotifyAllocateOk(serverIp, port);
                    } catch (IOException e) {
                        listener.onNotifyAllocateFailed();
                    }
                }
            }, "relay-allocate").start();
            return 0;
        }

        @Implementation
        protected static int connectRemotePeer(Context context, final String relayIp, final int relayPort,
                                               int useAesEncrypt, byte[] skey) {
            final CoturnMultiStep.OnNotifyCallback listener = multiStepListener;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Forwarder forwarder = new Forwarder(relayIp, relayPort);
                        Forwarder old = forwarders.put(relayIp + ":" + relayPort, forwarder);
                        if (old != null) {
                            old.close();
                        }
                        listener.onNotifyPeerConnectOk(relayIp, relayPort, forwarder.localPort());
                    } catch (IOException e) {
                        listener.onNotifyPeerConnectFailed();
                    }
                }
            }, "relay-connect").start();
            return 0;
        }

        @Implementation
        protected static int removeRemotePeer(Context context, String peerIp, int peerPort) {
            Forwarder forwarder = forwarders.remove(peerIp + ":" + peerPort);
            if (forwarder != null) {
                forwarder.close();
            }
            return 0;
        }
    }

    private static void probe(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        } finally {
            socket.close();
        }
    }

    /** A port on 127.0.0.1 whose every connection is piped both ways to host:port. */
    private static final class Forwarder implements Runnable {
        private final String host;
        private final int port;
        private final ServerSocket server;

        /** Fails when nothing answers at host:port. */
        Forwarder(String host, int port) throws IOException {
            this.host = host;
            this.port = port;
            probe(host, port);
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            new Thread(this, "relay-accept-" + server.getLocalPort()).start();
        }

        int localPort() {
            return server.getLocalPort();
        }

        void close() {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Socket far;
                    try {
                        far = new Socket(host, port);
                    } catch (IOException e) {
                        client.close();
                        continue;
                    }
                    pipe(client, far);
                    pipe(far, client);
                } catch (IOException e) {
                    return;
                }
            }
        }

        private static void pipe(final Socket from, final Socket to) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[16 * 1024];
                    try {
                        InputStream in = from.getInputStream();
                        OutputStream out = to.getOutputStream();
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            out.flush();
                        }
                        to.shutdownOutput();
                        if (from.isOutputShutdown()) {
                            from.close();
                            to.close();
                        }
                    } catch (IOException e) {
                        try {
                            from.close();
                            to.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }, "relay-pipe").start();
        }
    }
}
