/*
 * Image downloader for Universal Image Loader that opens HTTP and HTTPS connections itself, with
 * configurable timeouts. For HTTPS it first installs a process-wide default socket factory whose
 * trust manager hands server checks to the platform's default X509 trust manager. It then sets a
 * hostname verifier that forwards to the platform default verifier. A malformed URI is logged and
 * yields a null stream, while connection failures propagate as IOException.
 */
package com.welnora.minecloud.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.assist.FlushedInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AuthImageDownloader extends BaseImageDownloader {
    public static final String TAG = AuthImageDownloader.class.getName();
    /**
     * {@value}
     * 
     */
    public static final int CONNECT_TIMEOUT = 5 * 1000;
    /**
     * {@value}
     * 
     */
    public static final int READ_TIMEOUT = 20 * 1000;

    public AuthImageDownloader(Context context) {
        this(context, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    public AuthImageDownloader(Context context, int connectTimeout,
            int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }

    /**
     * 证书
     */
    private static void trustAllCertificates() {
        // Create a trust manager that validates certificate chains against the platform trust store
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] certs,
                    String authType) {
            }

            // The default trust manager is looked up again on every check. Any
            // CertificateException it throws fails the handshake.
            public void checkServerTrusted(X509Certificate[] certs,
                    String authType) throws CertificateException {
                platformTrustManager().checkServerTrusted(certs, authType);
            }
        } };

        // Install the trust manager
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            // setDefaultSSLSocketFactory applies to every HttpsURLConnection created afterwards
            // anywhere in the process, not only to image downloads, and it is reinstalled on each
            // HTTPS image request. If setup fails, the stack trace is printed and the previous
            // default stays in place.
            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialising the factory with a null KeyStore selects the system's default trust anchors,
     * and the first X509TrustManager it offers is returned. Lookup errors are rethrown as
     * CertificateException, so they fail the certificate check in which they occur.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    /**
     * 主机名验证
     */
    final static HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra)
            throws IOException {
        URL url = null;
        HttpURLConnection conn = null;
        InputStream imageStream = null;
        try {
            url = new URL(imageUri);
        } catch (MalformedURLException e) {
            XLLog.g(TAG, e.getMessage());
        }
        if (url != null) {

            // The scheme comes from the library's URI parser. The socket factory is installed
            // before openConnection, so the new connection picks it up.
            if (ImageDownloader.Scheme.ofUri(imageUri) == ImageDownloader.Scheme.HTTPS) {
                trustAllCertificates();
                conn = (HttpsURLConnection) url.openConnection();
                HttpsURLConnection httpsConn = ((HttpsURLConnection) conn);
                httpsConn.setHostnameVerifier(HOSTNAME_VERIFIER);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            // These are the timeouts passed to the constructor and stored by the base class.
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.connect();
            // The connection's stream is buffered and wrapped in the library's FlushedInputStream.
            // Closing it is left to the caller.
            imageStream = new FlushedInputStream(new BufferedInputStream(conn.getInputStream()));
        }
        return imageStream;
    }
}
