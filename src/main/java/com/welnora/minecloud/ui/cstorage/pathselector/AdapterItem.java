/*
 * Plain data holder for one row of the path selection list, tagged with one of the four TYPE
 * constants. Its public fields are set by the constructors or written directly, and listener
 * callbacks hand these rows back out.
 */
package com.welnora.minecloud.ui.cstorage.pathselector;

import com.welnora.minecloud.base.BaseJavaBean;
import com.welnora.minecloud.device.file.DiskFile;

/**
 * 路径选择列表的item
 */
public class AdapterItem extends BaseJavaBean {

	public static final int TYPE_DISK = 0;
	public static final int TYPE_PARTITION = 1;
	public static final int TYPE_DIR = 2;
	public static final int TYPE_FILE = 3;


	public int type = TYPE_FILE; //item的类型
	public String name; //名字
	public String date; //日期
	public long lastModified; //最后修改时间
	public String path; //路径
	public long size; //大小
	public int diskId; //所在硬盘的Id
	public boolean isOnlyOnePartition; //是否只有一个分区
	public DiskFile diskFile; //磁盘文件对象
	public int sortPst = 1; //排序位置

	/**
	 * Used for rows tied to a disk: it delegates with isOnlyOnePartition set to false, then sets
	 * diskId, and modifyTime is stored in date.
	 */
	public AdapterItem(int type, String path, String name,String modifyTime, int diskId, long size) {
		this(type, path, name, modifyTime, false, size);
		this.diskId = diskId;
	}

	public AdapterItem(int type, String path,String name, String date, boolean isOnlyOnePartition, long size) {
		this.type = type;
		this.path = path;
		this.name = name;
		this.date = date;
		this.isOnlyOnePartition = isOnlyOnePartition;
		this.size = size;
	}

	/**
	 * Same as the six-argument form, plus the backing DiskFile.
	 */
	public AdapterItem(int type, String path,String name, String date, boolean isOnlyOnePartition, long size, DiskFile diskFile) {
		this(type,path,name,date,isOnlyOnePartition,size);
		this.diskFile = diskFile;
	}

}
