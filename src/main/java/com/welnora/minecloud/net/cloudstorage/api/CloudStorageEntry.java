package com.welnora.minecloud.net.cloudstorage.api;

/**
 * EventBus event posted once a cloud storage upload task has been created; the backup screen
 * then moves on to the task list.
 */
public class CloudStorageEntry {
}
