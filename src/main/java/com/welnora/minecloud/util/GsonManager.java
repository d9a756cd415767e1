/*
 * Holds one lazily created instance with two Gson configurations. prettyGson adds
 * GsonAdapters.TYPE_ADAPTER_FACTORY and pretty printing, and exposeGson also pretty prints.
 * fromJson parses with prettyGson.
 */
package com.welnora.minecloud.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonManager {

    private GsonManager() {
    }

    public static GsonManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created once
     * without explicit locking.
     */
    private static class InstanceHolder {
        private static final GsonManager INSTANCE = new GsonManager();
    }

    private Gson prettyGson = new GsonBuilder().registerTypeAdapterFactory(GsonAdapters.TYPE_ADAPTER_FACTORY)
                                               .setPrettyPrinting().create();
    private Gson exposeGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create();

    /**
     * Returns null instead of throwing when the text cannot be parsed into cls; the error is only
     * logged.
     */
    public <T> T fromJson(String string, Class<T> cls) {
        T obj = null;
        try {
            obj = prettyGson.fromJson(string, cls);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public Gson getPrettyGson() {
        return prettyGson;
    }

    /**
     * 输出Gson方法 <br>
     * 标记了@Expose的字段才导出
     */
    public Gson getExposeGson() {
        return exposeGson;
    }

    /**
     * 输出Gson方法 <br>
     * 标记了@Expose的字段才导出
     */
    public synchronized Gson getSynchronizedExposeGson() {
        return getExposeGson();
    }

    private Gson gson;
}
