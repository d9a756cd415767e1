package com.welnora.minecloud.net.cloudstorage.api;

/**
 * EventBus event: a cloud-storage backup task was created.
 */
public class CloudStorageEntry {
}
