/*
 * Configures Glide for the app: applyOptions sizes the memory cache to one sixteenth of the heap
 * limit and the disk cache to 20 MB. registerComponents sends web URLs and device images through
 * OkHttp clients with 45-second timeouts, and sends HEIF models to their own loader.
 * DeviceImageModel and HeifModel wrap a URL or path so Glide can match them to those loaders, and
 * each fetcher reports an id built from ImageLoader2's cache key, which Glide uses to key cached
 * results. HEIF models pass through a 500-entry ModelCache shared by the loaders of one factory,
 * then are opened as a java.net.URL stream.
 */
package com.welnora.minecloud.base;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.target.ViewTarget;
import com.welnora.minecloud.R;
import com.welnora.minecloud.util.ImageLoader2;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public final class AppGlideModule implements GlideModule {
    // 20M for disk cache
    private static final int diskCacheSize = 20 * 1024 * 1024;

    // use 1/16 of Runtime.getRuntime().maxMemory()
    private static final int memoryCacheDivisor = 16;

    private static final int connectTimeoutSeconds = 45;
    private static final int readTimeoutSeconds = 45;
    private static final int writeTimeoutSeconds = 45;

    @Override
    public void applyOptions(Context context, GlideBuilder glideBuilder) {
        // For example, a 256 MB heap limit gives 16 MB; the cast to int is lossless for any heap
        // under 32 GB.
        int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / memoryCacheDivisor);
        glideBuilder.setMemoryCache(new LruResourceCache(memoryCacheSize));

        // The 20 MB disk cache is kept in the app's internal cache directory.
        glideBuilder.setDiskCache(new InternalCacheDiskCacheFactory(context, diskCacheSize));

        // Glide stores its request on views under this id instead of the plain view tag, which
        // leaves setTag free for app code.
        ViewTarget.setTagId(R.id.glide_tag_id);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // The builder is configured once; each build() below creates a separate client with the
        // same three timeouts.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS);
        // Replaces Glide's default URL loading, so plain GlideUrl requests also go over OkHttp.
        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(builder.build()));

        glide.register(DeviceImageModel.class, InputStream.class, new DeviceImageLoader.DeviceImageLoaderFactory(builder.build()));
        glide.register(HeifModel.class, InputStream.class, new HeifModelLoader.HeifModelLoaderFactory());

    }

    /**
     * equals and hashCode use only url, so two models for the same URL are interchangeable; url
     * must not be null.
     */
    public static final class DeviceImageModel {
        public DeviceImageModel(String url) {
            this.url = url;
        }

        private String url;

        public String getUrl() {
            return this.url;
        }

        private String getCacheKey() {
            return ImageLoader2.getCacheKey(url);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DeviceImageModel that = (DeviceImageModel) o;

            return url.equals(that.url);
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }
    }

    private static final class DeviceImageLoader implements StreamModelLoader<DeviceImageModel> {
        private final Call.Factory callFactory;

        private DeviceImageLoader(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        @Override
        public DataFetcher<InputStream> getResourceFetcher(final DeviceImageModel model, int width, int height) {
            // Downloads from the raw URL but reports an id made from the cache key, so different
            // URLs that map to the same ImageLoader2 key share cached images.
            GlideUrl glideUrl = new GlideUrl(model.getUrl());
            return new OkHttpStreamFetcher(this.callFactory, glideUrl) {
                @Override
                public String getId() {
                    return "DeviceImage:" + model.getCacheKey();
                }
            };
        }

        private static class DeviceImageLoaderFactory implements ModelLoaderFactory<DeviceImageModel, InputStream> {
            private Call.Factory callFactory;

            private DeviceImageLoaderFactory(Call.Factory okHttpClient) {
                this.callFactory = okHttpClient;
            }

            @Override
            public ModelLoader<DeviceImageModel, InputStream> build(Context context, GenericLoaderFactory multiFactory) {
                // Every loader built here uses the same call factory, so all device image requests
                // share one client and its timeouts.
                return new DeviceImageLoader(this.callFactory);
            }

            @Override
            public void teardown() {
            }
        }
    }

    /**
     * Do not call setPath on a model already given to the loader: equals and hashCode use path,
     * and the ModelCache keeps the model as a key.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static final class HeifModel {
        public HeifModel(String path) {
            this.path = path;
        }

        private String path;

        public String getPath() {
            return this.path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        private String getCacheKey() {
            return ImageLoader2.getCacheKey(path);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HeifModel that = (HeifModel) o;

            return path.equals(that.path);
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static final class HeifModelLoader implements ModelLoader<HeifModel, InputStream> {
        private final ModelCache<HeifModel, HeifModel> modelCache;

        private HeifModelLoader(ModelCache<HeifModel, HeifModel> modelCache) {
            this.modelCache = modelCache;
        }

        @Override
        public DataFetcher<InputStream> getResourceFetcher(HeifModel model, int width, int height) {
            // Looks up an equal model at size 0x0, so requested dimensions play no part. On a miss
            // the given model is stored and used, so later equal models are swapped for the first
            // one.
            HeifModel result = model;
            if (modelCache != null) {
                result = modelCache.get(model, 0, 0);
                if (result == null) {
                    modelCache.put(model, 0, 0, model);
                    result = model;
                }
            }

            return new HeifDataFetcher(result);
        }

        private static class HeifDataFetcher implements DataFetcher {
            private final HeifModel model;
            private InputStream stream;

            private HeifDataFetcher(HeifModel model) {
                this.model = model;
            }

            /**
             * An IOException is rethrown as a RuntimeException, so the failure reaches Glide
             * unchecked from loadData.
             */
            private InputStream openStream(String path) {
                // the model's path is the box's file data URL of the picture
                try {
                    return new java.net.URL(path).openStream();
                } catch (IOException e) {
                    throw new RuntimeException("Unable to open HEIF stream", e);
                }
            }

            /**
             * The stream is kept in a field so that cleanup can close it once Glide has decoded
             * it.
             */
            public InputStream loadStream(Priority priority) {
                stream = openStream(model.getPath());
                return stream;
            }

            @Override
            public Object loadData(Priority priority) {
                return loadStream(priority);
            }

            @Override
            public void cleanup() {
                // Close errors are ignored and the field is cleared either way, so a second
                // cleanup does nothing.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    } finally {
                        stream = null;
                    }
                }
            }

            @Override
            public void cancel() {
            }

            @Override
            public String getId() {
                // The id comes from the path's cache key, so equal paths share cached results.
                return "HeifFile:" + model.getCacheKey();

            }
        }

        private static class HeifModelLoaderFactory implements ModelLoaderFactory<HeifModel, InputStream> {
            /**
             * Created once per factory, so every loader built by this factory shares the same
             * 500-entry cache.
             */
            private final ModelCache<HeifModel, HeifModel> modelCache = new ModelCache<HeifModel, HeifModel>(500);

            @Override
            public ModelLoader<HeifModel, InputStream> build(Context context, GenericLoaderFactory multiFactory) {
                return new HeifModelLoader(modelCache);
            }

            @Override
            public void teardown() {
            }
        }
    }
}
