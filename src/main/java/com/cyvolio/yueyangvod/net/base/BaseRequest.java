/*
 * Builds an RxJava observable that makes one blocking HTTP call on subscribe and maps the JSON
 * body to a requested type with the shared Gson. Subclasses supply the URL, cookie and request
 * method by overriding getUrl, getCookie and request. The observable is built once and cached per
 * instance.
 */
package com.cyvolio.yueyangvod.net.base;

import rx.Subscriber;
import rx.functions.Func1;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.cyvolio.yueyangvod.utils.XLLogVod;

public class BaseRequest {
    public static final int ERRORNO_SUCCESS = 0;
    public static final int ERRORNO_NET = -1;
    public static final int ERRORNO_EXCEPTION = -2;
    public static final String COOKIE_KEY = "Cookie";
    public static final String CONTENT_TYPE_KEY = "Content-Type";
    public static final String CONTENT_TYPE_VALUE = "application/x-www-form-urlencoded";
    protected static final String TAG = BaseRequest.class.getSimpleName();
    private rx.Observable mObservable;

    public String getContentType() {
        return CONTENT_TYPE_VALUE;
    }

    public String getCookie() {
        return "";
    }

    /**
     * Null by default, so subclasses must override it; otherwise builder.url fails inside the try
     * and the failure reaches the subscriber as onError.
     */
    public String getUrl() {
        return null;
    }

    public <T> rx.Observable<T> getObservable(final Class<T> responseT) {
        // Later calls return the cached observable even if another response class is passed,
        // because the map was built with the first class.
        if (mObservable != null) return mObservable;

        mObservable = rx.Observable.create(new rx.Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // Runs on each subscription, on whatever scheduler the subscriber uses; execute()
                // blocks that thread until the response arrives.
                try {
                    OkHttpClient client = new OkHttpClient();
                    Request.Builder builder = new Request.Builder();

                    builder.url(getUrl());
                    builder.addHeader(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE);
                    String cookie = getCookie();
                    // The cookie header is added even when getCookie returns an empty string.
                    builder.addHeader(COOKIE_KEY, cookie);

                    // Hook where subclasses set the method and body; the default makes a GET.
                    builder = request(builder);

                    Request request = builder.build();
                    Call call = client.newCall(request);
                    String responseStr = call.execute().body().string();

                    XLLogVod.d(TAG, "response = " + responseStr);
                    subscriber.onNext(responseStr);
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    XLLogVod.d(TAG, "exception = " + ex.toString());
                    // Any failure while building, sending or reading the response goes to the
                    // subscriber as onError.
                    subscriber.onError(ex);
                }
            }
        }).map(new Func1<String, T>() {
            @Override
            public T call(String s) {
                // An exception thrown by Gson here is turned into onError by the map operator.
                T responseInstance = GsonProvider.getInstance().getGson().fromJson(s, responseT);
                return responseInstance;
            }
        });
        return mObservable;
    }

    public Request.Builder request(Request.Builder builder) {
        return builder.get();
    }

    /**
     * Returns no body by default; it is not read in this class.
     */
    public RequestBody getRequestBody() {
        return null;
    }
}
