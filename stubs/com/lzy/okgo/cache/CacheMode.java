// Small replacement of the OkGo 2.x HTTP library (com.lzy.okgo), written for this project from its callers.
package com.lzy.okgo.cache;

/** How responses are cached; the app only ever asks for none. */
public enum CacheMode {
    NO_CACHE
}
