// Small replacement of the OkGo 2.x HTTP library (com.lzy.okgo), written for this project from its callers.
package com.lzy.okgo.request;

import okhttp3.Request;
import okhttp3.RequestBody;

/** GET: the parameters go into the query string. */
public class GetRequest extends BaseRequest<GetRequest> {

    public GetRequest(String url) {
        super(url, "GET");
    }

    @Override
    public RequestBody generateRequestBody() {
        return null;
    }

    @Override
    protected Request generateRequest(RequestBody requestBody) {
        return appendHeaders(new Request.Builder()).url(createUrlWithParams()).get().build();
    }
}
