/*
 * Serializable data holder for one group of videos: its category and group ids, title, poster
 * path, a videoType flag telling a single video from a series, a viewType flag for watch progress,
 * and the list of member Video entries, each with its own id, URL, name, poster and view flag.
 */
package com.cyvolio.yueyangvod.net.entities;

import java.io.Serializable;
import java.util.List;

public class VideoGroup implements Serializable{
    //独立视频
    public static final int VIDEO_TYPE_SINGLE = 1;
    //系列视频
    public static final int VIDEO_TYPE_MULTIPLE = 2;

    //从未观看
    public static final int VIEW_TYPE_NEVER_VIEW = 0;
    //已观看完
    public static final int VIEW_TYPE_FINISH_VIEW = 1;
    //观看未完（有历史记录）
    public static final int VIEW_TYPE_EVER_VIEW = 2;

    public String categoryId; //分类Id
    public String groupId; //组Id
    public String title; //组标题
    public String placardPath; //组海报地址
    public int videoType; //视频类型标志
    public int viewType; //视频观看标志
    public List<Video> videoLists;

    public static class Video implements Serializable {
        public String videoId;
        public String videoUrl;
        public String name;
        public String placardPath;
        public int viewType;
    }
}
