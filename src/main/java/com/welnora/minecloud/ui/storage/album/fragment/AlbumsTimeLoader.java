/*
 * Loads one range of device images sorted by time, turns them into display groups and memoizes the
 * result per request. requestAlbums builds a CacheKey from the device serial, the range and an
 * optional location box. On a cache hit it answers the listener at once; otherwise it asks
 * DevGetImgRequest for the images. A successful reply is sorted newest first and split into
 * same-day runs on a computation thread, each run is split again by groupByLocation, and the
 * result is cached and delivered on the main thread. The cache is static, so every loader instance
 * shares it until clearCache is called.
 */
package com.welnora.minecloud.ui.storage.album.fragment;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetImgRequest;
import com.welnora.minecloud.manager.user.UserCenter;
import com.welnora.minecloud.ui.storage.album.GpsCoordinate;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public final class AlbumsTimeLoader {

    /**
     * Shared by all loader instances and keyed by every request parameter. An entry is added after
     * each successful non-empty load, even when the caller turned cache reads off, and leaves only
     * through clearCache.
     */
    private static final Map<CacheKey, CacheEntry> cache = new HashMap<>();

    // Splits one day's images into groups of the same location; images without GPS form the last group.
    private void groupByLocation(List<List<DevGetImgRequest.MyResponse.MyImgInfo>> target,
                                 List<DevGetImgRequest.MyResponse.MyImgInfo> child) {
        // An empty child adds nothing. Each location group is seeded by the earliest remaining GPS
        // image in child's order and takes every later image that isSameLocation with that seed.
        // Matching is against the seed only, not chained: with A matching C and B matching
        // neither, the result is [A, C] then [B].
        if (!child.isEmpty()) {
            Queue<DevGetImgRequest.MyResponse.MyImgInfo> needGroup = new LinkedList<>();
            List<DevGetImgRequest.MyResponse.MyImgInfo> noGps = new ArrayList<>();
            for (DevGetImgRequest.MyResponse.MyImgInfo imageInfo :
                    child) {
                // An image whose latitude and longitude are both 0 counts as having no location.
                boolean hasGps = imageInfo.gpslat != 0 || imageInfo.gpslon != 0;
                if (hasGps) {
                    needGroup.offer(imageInfo);
                } else {
                    noGps.add(imageInfo);
                }
            }
            while (!needGroup.isEmpty()) {
                DevGetImgRequest.MyResponse.MyImgInfo head = needGroup.poll();
                // The last remaining GPS image forms a group of its own without any comparison.
                if (needGroup.isEmpty()) {
                    List<DevGetImgRequest.MyResponse.MyImgInfo> item = new ArrayList<>();
                    item.add(head);
                    target.add(item);
                } else {
                    List<DevGetImgRequest.MyResponse.MyImgInfo> group = new ArrayList<>();
                    group.add(head);
                    for (DevGetImgRequest.MyResponse.MyImgInfo imageInfo : needGroup) {
                        GpsCoordinate coordinate1 = GpsCoordinate.fromExif(
                                head.gpslat, head.gpslon, head.gpslatref, head.gpslonref);
                        GpsCoordinate coordinate2 = GpsCoordinate.fromExif(
                                imageInfo.gpslat, imageInfo.gpslon, imageInfo.gpslatref,
                                imageInfo.gpslonref);
                        if (coordinate1.isSameLocation(coordinate2)) {
                            group.add(imageInfo);
                        }
                    }
                    if (!group.isEmpty()) {
                        for (DevGetImgRequest.MyResponse.MyImgInfo imageInfo : group) {
                            // Removing the matches keeps them from seeding or joining a later
                            // group; the seed itself was already polled.
                            needGroup.remove(imageInfo);
                        }
                        target.add(group);
                    }
                }
            }
            if (!noGps.isEmpty()) {
                target.add(noGps);
            }
        }
    }

    /**
     * Unfiltered variant: all six location arguments are null, so both the key and the request
     * carry no location box.
     */
    void loadAlbums(boolean cacheEnabled, int offset, int count, LoadListener listener) {
        requestAlbums(cacheEnabled, offset, count, null, null, null, null, null, null, listener);
    }

    void requestAlbums(boolean cacheEnabled,
                       final int offset,
                       final int count,
                       Integer latBoundLeft,
                       Integer latBoundRight,
                       Integer lonBoundLeft,
                       Integer lonBoundRight,
                       String latRef,
                       String lonRef,
                       final LoadListener listener) {
        // The device serial is part of the key, so results cached for one device are not returned
        // for another.
        final CacheKey key = new CacheKey(DeviceManager.getInstance().getDeviceSn(), offset, count,
                latBoundLeft, latBoundRight, lonBoundLeft, lonBoundRight, latRef, lonRef);
        // A hit calls onSuccess synchronously, before this method returns, with the same total and
        // list instance that were stored.
        if (cacheEnabled && cache.containsKey(key)) {
            if (listener != null) {
                listener.onSuccess(cache.get(key).total, cache.get(key).pages);
            }
        } else {
            // Asks for images ordered by time, with the location box and references passed through
            // unchanged; the reply arrives through ResultCallback.
            DevGetImgRequest.getImages(offset, count,
                    "time",
                    "down",
                    null,
                    1, 0,
                    null,
                    0,
                    UserCenter.getInstance().getUserId(),
                    null,
                    0L, Long.MAX_VALUE,
                    latBoundLeft, latBoundRight,
                    lonBoundLeft, lonBoundRight,
                    latRef, lonRef,
                    new DevGetImgRequest.ResultCallback() {
                        @Override
                        public void onResult(final int retCode, String error, final DevGetImgRequest.MyResponse result) {
                            if (retCode == ErrorCode.SUCCEED.getCode() && result != null) {
                                // Only a non-empty list goes through sorting and grouping. An
                                // empty or missing list reports total 0 with a null result and is
                                // not cached.
                                if (result.albumlist != null && !result.albumlist.isEmpty()) {
                                    // Sorting and grouping run on the computation scheduler; only
                                    // the final subscriber switches to the main thread.
                                    Observable.from(result.albumlist)
                                            .subscribeOn(Schedulers.computation())
                                            .observeOn(Schedulers.computation())
                                            .toSortedList(new Func2<DevGetImgRequest.MyResponse.MyImgInfo, DevGetImgRequest.MyResponse.MyImgInfo, Integer>() {
                                                @Override
                                                public Integer call(DevGetImgRequest.MyResponse.MyImgInfo lhs, DevGetImgRequest.MyResponse.MyImgInfo rhs) {
                                                    // Compares rhs to lhs, so newer times come first:
                                                    // 10:00 sorts before 09:00 on the same day.
                                                    return Long.valueOf(StringUtils.parseDate(rhs.time).getTime()).compareTo(
                                                            StringUtils.parseDate(lhs.time).getTime());
                                                }
                                            })
                                            .map(new Func1<List<DevGetImgRequest.MyResponse.MyImgInfo>, List<List<DevGetImgRequest.MyResponse.MyImgInfo>>>() {
                                                @Override
                                                public List<List<DevGetImgRequest.MyResponse.MyImgInfo>> call(List<DevGetImgRequest.MyResponse.MyImgInfo> images) {
                                                    // consecutive images of the same day form one group
                                                    DevGetImgRequest.MyResponse.MyImgInfo previous = null;
                                                    // Because the list is sorted, each same-date run is
                                                    // a whole day. A run is flushed to groupByLocation
                                                    // when the date changes, and once more after the
                                                    // loop for the last day. Example: dates D2, D2, D1
                                                    // give child [D2, D2], flushed at the third image,
                                                    // then [D1], flushed after the loop.
                                                    List<List<DevGetImgRequest.MyResponse.MyImgInfo>> group = new ArrayList<>();
                                                    List<DevGetImgRequest.MyResponse.MyImgInfo> child = new ArrayList<>();
                                                    for (DevGetImgRequest.MyResponse.MyImgInfo imageInfo : images) {
                                                        if (previous == null || TimeUtil.isSameDate(StringUtils.parseDate(imageInfo.time),
                                                                StringUtils.parseDate(previous.time))) {
                                                            child.add(imageInfo);
                                                        } else {
                                                            groupByLocation(group, child);
                                                            child = new ArrayList<>();
                                                            child.add(imageInfo);
                                                        }
                                                        previous = imageInfo;
                                                    }
                                                    groupByLocation(group, child);
                                                    return group;
                                                }
                                            })
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Action1<List<List<DevGetImgRequest.MyResponse.MyImgInfo>>>() {
                                                @Override
                                                public void call(List<List<DevGetImgRequest.MyResponse.MyImgInfo>> item) {
                                                    // The same list instance is cached and passed on, so
                                                    // a later cache hit returns it again together with
                                                    // result.total.
                                                    cache.put(key, new CacheEntry(result.total, item));
                                                    if (listener != null) {
                                                        listener.onSuccess(result.total, item);
                                                    }
                                                }
                                            }, new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable throwable) {
                                                    // Any error thrown while sorting or grouping ends
                                                    // here. It is reported with the request's retCode
                                                    // and the throwable's message, and nothing is
                                                    // cached.
                                                    if (listener != null) {
                                                        listener.onFailed(retCode, throwable.getMessage());
                                                    }
                                                }
                                            });
                                } else {
                                    if (listener != null) {
                                        listener.onSuccess(0, null);
                                    }
                                }
                            } else {
                                // A failing code or a null reply passes the device's code and
                                // error text straight through.
                                if (listener != null) {
                                    listener.onFailed(retCode, error);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Value key for the cache. Two keys are equal only when all nine fields match, with null
     * matching only null.
     */
    private static final class CacheKey {
        final int offset;
        final int limit;
        final String deviceId;
        final Integer latBoundLeft;
        final Integer latBoundRight;
        final Integer lonBoundLeft;
        final Integer lonBoundRight;
        final String latRef;
        final String lonRef;

        CacheKey(String deviceId,
                 int offset,
                 int limit,
                 Integer latBoundLeft,
                 Integer latBoundRight,
                 Integer lonBoundLeft,
                 Integer lonBoundRight,
                 String latRef,
                 String lonRef) {
            this.deviceId = deviceId;
            this.offset = offset;
            this.limit = limit;
            this.latBoundLeft = latBoundLeft;
            this.latBoundRight = latBoundRight;
            this.lonBoundLeft = lonBoundLeft;
            this.lonBoundRight = lonBoundRight;
            this.latRef = latRef;
            this.lonRef = lonRef;
        }

        @Override
        public boolean equals(Object o) {
            // equals and hashCode must cover the same fields; a field added to one but not the
            // other can make cache lookups miss.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;

            if (limit != cacheKey.limit) return false;
            if (offset != cacheKey.offset) return false;
            if (deviceId != null ? !deviceId.equals(cacheKey.deviceId) : cacheKey.deviceId != null)
                return false;
            if (latBoundLeft != null ? !latBoundLeft.equals(cacheKey.latBoundLeft) : cacheKey.latBoundLeft != null)
                return false;
            if (latBoundRight != null ? !latBoundRight.equals(cacheKey.latBoundRight) : cacheKey.latBoundRight != null)
                return false;
            if (lonBoundLeft != null ? !lonBoundLeft.equals(cacheKey.lonBoundLeft) : cacheKey.lonBoundLeft != null)
                return false;
            if (lonBoundRight != null ? !lonBoundRight.equals(cacheKey.lonBoundRight) : cacheKey.lonBoundRight != null)
                return false;
            if (latRef != null ? !latRef.equals(cacheKey.latRef) : cacheKey.latRef != null)
                return false;
            return !(lonRef != null ? !lonRef.equals(cacheKey.lonRef) : cacheKey.lonRef != null);

        }

        @Override
        public int hashCode() {
            // Folds each field with the multiplier 31, using 0 for a null field, over the same
            // field set that equals compares.
            int result = deviceId != null ? deviceId.hashCode() : 0;
            result = 31 * result + offset;
            result = 31 * result + limit;
            result = 31 * result + (latBoundLeft != null ? latBoundLeft.hashCode() : 0);
            result = 31 * result + (latBoundRight != null ? latBoundRight.hashCode() : 0);
            result = 31 * result + (lonBoundLeft != null ? lonBoundLeft.hashCode() : 0);
            result = 31 * result + (lonBoundRight != null ? lonBoundRight.hashCode() : 0);
            result = 31 * result + (latRef != null ? latRef.hashCode() : 0);
            result = 31 * result + (lonRef != null ? lonRef.hashCode() : 0);
            return result;
        }
    }

    /**
     * Empties the shared cache for every instance; this is the only place entries are removed.
     */
    public static void clearCache() {
        cache.clear();
    }

    /**
     * Gets one outcome per request. onSuccess may receive a null result when the device returned
     * no images.
     */
    interface LoadListener {
        void onSuccess(int total, List<List<DevGetImgRequest.MyResponse.MyImgInfo>> result);

        void onFailed(int code, String result);
    }

    /**
     * Holds a reply's total as reported by the device and the grouped list built from it.
     */
    private static final class CacheEntry {
        final int total;
        final List<List<DevGetImgRequest.MyResponse.MyImgInfo>> pages;

        CacheEntry(int total, List<List<DevGetImgRequest.MyResponse.MyImgInfo>> pages) {
            this.total = total;
            this.pages = pages;
        }
    }

}
