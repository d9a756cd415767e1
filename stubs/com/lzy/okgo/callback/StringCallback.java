// Small replacement of the OkGo 2.x HTTP library (com.lzy.okgo), written for this project from its callers.
package com.lzy.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Delivers the body as a String. Subclasses override either onSuccess(Object, ...) (the result as
 * delivered) or onSuccess(String, ...), which the former hands on to.
 */
public abstract class StringCallback extends AbsCallback<Object> {

    @Override
    public String convertSuccess(Response response) throws Exception {
        return response.body().string();
    }

    @Override
    public void onSuccess(Object o, Call call, Response response) {
        onSuccess((String) o, call, response);
    }

    public void onSuccess(String s, Call call, Response response) {
    }
}
