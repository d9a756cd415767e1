/*
 * Logs each OkHttp call passing through the chain, at a detail level chosen with setLevel, as one
 * combined INFO message written after the response arrives. intercept builds the request text
 * before proceeding, times the call, then has buildResponseLog append status, headers and, for
 * textual bodies, the body itself. Reading a response body consumes its stream, so the response
 * step buffers the bytes and hands back a rebuilt Response that intercept returns instead of the
 * original. Cookie values are masked at the PROTECTION level, and an IOException met while reading
 * the body is rethrown once the log is written.
 */
package com.welnora.minecloud.net.http;

import android.text.TextUtils;
import android.util.Log;

import com.welnora.minecloud.net.io.StreamUtils;
import com.welnora.minecloud.util.XLLog;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

import okio.Buffer;

public class HttpLoggingInterceptor implements Interceptor {

    /**
     * Default charset whenever a body's media type names none.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Levels are compared by equality, not order: BODY and PROTECTION both enable bodies and
     * headers, HEADERS enables headers only, and BASIC gives just the request and status lines.
     */
    public enum LogLevel {
        /** No logs. */
        NONE,
        /**
         * Logs request and response lines.
         */
        BASIC,
        /**
         * Logs request and response lines and their respective headers.
         */
        HEADERS,
        /**
         * Logs request and response lines and their respective headers and bodies (if present).
         */
        BODY,
        /**
         * 与BODY相同,但屏蔽Cookie的值
         */
        PROTECTION
    }

    /**
     * Carries buildResponseLog's results: the log text, the response intercept must return (the
     * original or a copy with a buffered body), and any IOException hit while reading the body,
     * null if none.
     */
    private static final class ResponseLog {
        private String   log;
        private Response response;
        private IOException readError;
    }

    /**
     * Volatile because setLevel may run on another thread; intercept and both log builders each
     * read it separately, so a change during a call can mix levels within one entry.
     */
    private volatile LogLevel level = LogLevel.NONE;

    private  String tag = "";

    /**
     * The tag is passed with every XLLog call; the empty-string initializer is always replaced
     * here.
     */
    public HttpLoggingInterceptor(String tag) {
        this.tag = tag;
    }

    /**
     * NONE, not null, turns logging off; a null level would make every comparison in intercept
     * fall through to full logging paths.
     */
    public void setLevel(LogLevel level) {
        if (level == null) {
            throw new NullPointerException("level == null. Use Level.NONE instead.");
        }
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // NONE skips all logging work, including timing and body buffering, and passes the request
        // on untouched.
        if (level == LogLevel.NONE) {
            return chain.proceed(request);
        }

        StringBuilder logBuilder = new StringBuilder();
        // Built before proceeding so the request text is still available if proceed throws.
        String requestLog = buildRequestLog(request, chain.connection());
        logBuilder.append(requestLog).append("\n");

        // Timing covers only proceed; the body is read later in buildResponseLog, so tookMs
        // excludes body download time.
        final long startNs = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            // On failure the request text plus the exception is logged and the same exception
            // rethrown, so callers see the original error.
            logBuilder.append("<-- HTTP FAILED: ").append(e);
            logMessage(logBuilder.toString(), Log.INFO);
            throw e;
        }

        final long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
        final ResponseLog responseLog = buildResponseLog(response, tookMs);
        logBuilder.append(responseLog.log);
        logMessage(logBuilder.toString(), Log.INFO);
        // The original response is closed before rethrowing so its connection and stream are
        // released rather than leaked.
        if (responseLog.readError != null) {
            response.close();
            throw responseLog.readError;
        }

        // Returning the original after its body was buffered would hand callers an exhausted
        // stream, hence the possibly rebuilt response.
        return responseLog.response;
    }

    /**
     * 获取请求体的日志
     */
    private String buildRequestBodyLog(Request request) {
        // Returns null when there is no body or serialization fails; buildRequestLog skips empty
        // results.
        String bodyLog = null;
        try {
            Request bodyRequest = request.newBuilder().build();
            RequestBody rqbody = bodyRequest.body();
            if (rqbody != null) {
                // The whole body is written into an in-memory Buffer and decoded with the charset
                // from its content type.
                Buffer buffer = new Buffer();
                rqbody.writeTo(buffer);
                Charset charset = resolveCharset(rqbody.contentType());
                String content = buffer.readString(charset);
                bodyLog = "	body:" + content;
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
        return bodyLog;
    }

    /**
     * 获取请求日志
     */
    private String buildRequestLog(Request request, Connection connection) {

        // PROTECTION implies body and header logging; HEADERS alone adds headers without bodies.
        boolean logProtection = level == LogLevel.PROTECTION;
        boolean logBody = level == LogLevel.BODY || level == LogLevel.PROTECTION;
        boolean logHeaders = logBody || level == LogLevel.HEADERS;


        RequestBody requestBody = request.body();
        boolean hasRequestBody = requestBody != null;


        // Falls back to HTTP/1.1 in the log line when the chain has no connection.
        Protocol protocol = connection != null ? connection.protocol() : Protocol.HTTP_1_1;
        StringBuilder builder = new StringBuilder();
        try {
            builder.append("--> ")
                    .append(request.method())
                    .append(" ")
                    .append(request.url())
                    .append(" ")
                    .append(protocol)
                    .append("\n");

            if (logHeaders) {
                if (hasRequestBody) {
                    if (requestBody.contentType() != null) {
                        builder.append("	Content-Type: ").append(requestBody.contentType()).append("\n");


                    }
                    // contentLength() is -1 when the length is unknown, in which case no
                    // Content-Length line is written.
                    if (requestBody.contentLength() != -1) {
                        builder.append("	Content-Length: ")
                                .append(requestBody.contentLength())
                                .append("\n");
                    }
                }

                Headers headers = request.headers();

                // Tracks whether any header line was printed, so the "***" separator appears only
                // after a non-empty header block.
                boolean logged = false;

                for (int i = 0, count = headers.size(); i < count; i++) {
                    String name = headers.name(i);
                    // Skip headers from the request body as they are explicitly logged above.
                    if (logProtection && "Cookie".equalsIgnoreCase(name)) {
                        // Keeps the header name but replaces the value; at BODY level cookies are
                        // printed in full.
                        builder.append("	").append(headers.name(i)).append(": ******").append("\n");
                        if (!logged) {
                            logged = true;
                        }


                    } else if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                        builder.append("	").append(name).append(": ").append(headers.value(i)).append("\n");
                        if (!logged) {
                            logged = true;
                        }
                    }
                }

                if (logged) {
                    builder.append("	***").append("\n");
                }

                // Only textual bodies are decoded; other types get a placeholder line so binary
                // uploads do not flood the log.
                if (logBody && hasRequestBody) {
                    if (isTextualBody(requestBody.contentType())) {
                        String bodyLog = buildRequestBodyLog(request);
                        if (!TextUtils.isEmpty(bodyLog)) {
                            builder.append(bodyLog).append("\n");
                        }
                    } else {
                        builder.append("	body: maybe [binary body], omitted!").append("\n");
                    }
                }
            }
        } catch (Exception e) {
            // Errors while describing the request are reported and swallowed so logging cannot
            // fail the call; the finally still closes the entry with the END line.
            ExceptionLogger.log(e);
        } finally {
            builder.append("--> END ").append(request.method());
        }
        return builder.toString();
    }


    /**
     * 获取返回数据的日志
     *
     * @param tookMs   请求消耗时间
     */
    private ResponseLog buildResponseLog(Response response, long tookMs) {
        // Starts as the original response and is replaced only when a textual body has been
        // buffered.
        ResponseLog responseLog = new ResponseLog();
        //这里保存到临时变量中
        responseLog.response = response;
        Response cloneResponse = response.newBuilder().build();
        ResponseBody cloneResponseBody = cloneResponse.body();

        boolean logProtection = level == LogLevel.PROTECTION;
        boolean logBody = level == LogLevel.BODY || level == LogLevel.PROTECTION;
        boolean logHeaders = logBody || level == LogLevel.HEADERS;

        StringBuilder responseBuilder = new StringBuilder();
        try {
            responseBuilder.append("<-- ")
                    .append(cloneResponse.code())
                    .append(" ")
                    .append(cloneResponse.message())
                    .append(" ")
                    .append(cloneResponse.request().url())
                    .append(" (").append(tookMs).append("ms")
                    .append("）")
                    .append("\n");

            if (logHeaders) {
                Headers headers = cloneResponse.headers();
                boolean logged = false;
                for (int i = 0, count = headers.size(); i < count; i++) {
                    String name = headers.name(i);
                    // The response side masks both Cookie and Set-Cookie and, unlike the request
                    // side, prints Content-Type and Content-Length among the headers.
                    if (logProtection && ("Cookie".equalsIgnoreCase(name) || "Set-Cookie".equalsIgnoreCase(name))) {
                        responseBuilder.append("	").append(headers.name(i)).append(": ******").append("\n");
                        if (!logged) {
                            logged = true;
                        }
                    } else {
                        responseBuilder.append("	").append(headers.name(i)).append(": ").append(headers.value(i)).append("\n");
                        if (!logged) {
                            logged = true;
                        }
                    }
                }
                if (logged) {
                    //表示已经输出header了
                    responseBuilder.append("	***").append("\n");
                }

                if (logBody) {
                    // Asks OkHttp whether this response can carry a body at all, so nothing is
                    // read for responses that cannot.
                    if (HttpHeaders.hasBody(cloneResponse)) {

                        if (cloneResponseBody != null) {


                            if (isTextualBody(cloneResponseBody.contentType())) {
                                // Reads the entire body into memory, so large textual responses
                                // are fully buffered before the caller sees them.
                                byte[] responseBytes = StreamUtils.readBytes(cloneResponseBody.byteStream());

                                MediaType contentType = cloneResponseBody.contentType();
                                // 将返回结果中的content拿出来
                                String string = new String(responseBytes, resolveCharset(contentType));
                                responseBuilder.append("	body:").append(string).append("\n");
                                //body已被读取,需要重新创建
                                cloneResponseBody = ResponseBody.create(cloneResponseBody.contentType(), responseBytes);
                                //重新赋值
                                responseLog.response = response.newBuilder().body(cloneResponseBody).build();

                            } else {
                                responseBuilder.append("	body: maybe [binary body], omitted!").append("\n");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            // Only IOExceptions are kept for intercept to rethrow; any other exception is logged
            // and the response built so far is returned.
            if (e instanceof IOException) {
                responseLog.readError = (IOException) e;
            }
        } finally {
            responseBuilder.append("<-- END HTTP");
        }
        responseLog.log = responseBuilder.toString();
        return responseLog;
    }


    /**
     * "application/json; charset=GBK" gives GBK, "application/json" or a null type gives UTF-8;
     * the final null check keeps the result non-null.
     */
    private static Charset resolveCharset(MediaType contentType) {
        Charset charset = contentType != null ? contentType.charset(UTF8) : UTF8;
        return charset == null ? UTF8 : charset;
    }

    private void logMessage(String log, int level) {

        // Each Android Log priority selects an XLLog method, and unknown priorities fall back to
        // info; intercept always passes Log.INFO.
        switch (level) {
            case Log.VERBOSE:
                XLLog.e(tag, log);
                break;
            case Log.DEBUG:
                XLLog.d(tag, log);
                break;
            case Log.INFO:
                XLLog.info(tag, log);
                break;
            case Log.WARN:
                XLLog.warn(tag, log);
                break;
            case Log.ERROR:
                XLLog.error(tag, log);
                break;
            default:
                XLLog.info(tag, log);
                break;
        }


    }

    private static boolean isTextualBody(MediaType mediaType) {
        if (mediaType == null) return false;
        if (mediaType.type() != null && mediaType.type().equals("text")) {
            return true;
        }
        String subtype = mediaType.subtype();
        if (subtype != null) {
            subtype = subtype.toLowerCase();
            return subtype.contains("x-www-form-urlencoded") || subtype.contains("json") || subtype.contains("xml") || subtype.contains("html");
        }

        return false;
    }
}
