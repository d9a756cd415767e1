/*
 * Pairs a DiskPartition with a default directory string in two public fields that the constructor
 * sets and callers may later reassign.
 */
package com.welnora.minecloud.manager.bean;

import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.file.DiskPartition;

public class  DefaultPartitionDir extends BaseJavaBean{
    public DiskPartition dp;
    public String defaultDir;

    public DefaultPartitionDir(DiskPartition disk, String defaultDir) {
        dp = disk;
        this.defaultDir = defaultDir;
    }
}
