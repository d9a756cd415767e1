/*
 * Sets up Glide so that network images load through OkHttp with 45-second connect, read and write
 * timeouts, with a memory cache of one sixteenth of the maximum heap and a 20 MiB internal disk
 * cache. Besides plain GlideUrl models it registers DeviceImageModel, whose value is requested as
 * a URL while its cache identity comes from ImageLoader2.getKey on that value. For each model
 * type, Glide asks the registered factory for a loader, the loader creates an OkHttpStreamFetcher
 * per request, and the factory and its loaders share the call factory they were given.
 */
package com.welnora.minecloud.base;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.module.GlideModule;
import com.welnora.minecloud.util.ImageLoader2;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public final class OkHttpGlideModule implements GlideModule {
    /**
     * Divides the maximum heap to size the memory cache: with a 256 MiB heap the cache gets 16
     * MiB.
     */
    private static final int MEMORY_CACHE_DIVISOR = 16;
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes.
     */
    private static final int DISK_CACHE_SIZE_BYTES = 20 * 1024 * 1024;

	@Override
	public void registerComponents(Context context, Glide glide) {
		// Kept as a builder so each registration below can build its own client with the same
		// timeouts.
		OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
				.connectTimeout(45, TimeUnit.SECONDS)
				.readTimeout(45, TimeUnit.SECONDS)
				.writeTimeout(45, TimeUnit.SECONDS);

		glide.register(GlideUrl.class, InputStream.class,
				new OkHttpUrlLoader.Factory(httpClientBuilder.build()));

		// Device images are fetched through the same client but cached under their own key
		glide.register(DeviceImageModel.class, InputStream.class,
				new DeviceImageModelLoader.DeviceImageLoaderFactory(httpClientBuilder.build()));

	}

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		// The division happens on the long before the cast to int, so the product never overflows.
		int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / MEMORY_CACHE_DIVISOR);
		builder.setMemoryCache(new LruResourceCache(memoryCacheSize));
		builder.setDiskCache(new InternalCacheDiskCacheFactory(context, DISK_CACHE_SIZE_BYTES));

	}

	/**
	 * Glide model whose single string serves both as the request URL and as the source of its
	 * cache key.
	 */
	public static final class DeviceImageModel {

		private String deviceId;

		public DeviceImageModel(String deviceId){
			this.deviceId = deviceId;
		}

		/**
		 * Read only by the loader's getId override.
		 */
		private String getDeviceKey(){
			return ImageLoader2.getKey(deviceId);
		}

		public String getDeviceId() {
			return deviceId;
		}
	}

	private static final class DeviceImageModelLoader implements StreamModelLoader<DeviceImageModel>{
		private final Call.Factory callFactory;

		private DeviceImageModelLoader(Call.Factory callFactory){
			this.callFactory = callFactory;
		}

		@Override
		public DataFetcher<InputStream> getResourceFetcher(final DeviceImageModel model, int width, int height) {
			// The stored string is handed to GlideUrl unchanged, so it must be a full URL.
			return new OkHttpStreamFetcher(callFactory, new GlideUrl(model.getDeviceId())){
				@Override
				public String getId() {
					// Glide uses the fetcher id as the cache key, so cached entries are keyed by
					// ImageLoader2.getKey of the value rather than by the URL text.
					return "DeviceImage:" + model.getDeviceKey();
				}
			};
		}


		/**
		 * Builds a new loader on each call, passing along the call factory it received at
		 * registration.
		 */
		private static class DeviceImageLoaderFactory implements ModelLoaderFactory<DeviceImageModel, InputStream> {

			private Call.Factory callFactory;

			private DeviceImageLoaderFactory(Call.Factory callFactory){
				this.callFactory = callFactory;
			}

			@Override
			public ModelLoader<DeviceImageModel, InputStream> build(Context multiFactory, GenericLoaderFactory bases) {
				return new DeviceImageModelLoader(callFactory);
			}

			/**
			 * Leaves the call factory untouched.
			 */
			@Override
			public void teardown() {

			}
		}
	}
}
