package com.welnora.minecloud.ui.main.qrcode.util;

import com.welnora.minecloud.util.PathUtils;

import java.util.HashMap;

public class DownloadLinkParser {
    private static final String DOWNLOAD_URL_PREFIX = "http://download.example/g?";
    
    /**
     * selectedIndex is 0 only when url starts with the exact prefix and has an "id" parameter.
     * Otherwise it stays -1 and taskId stays null.
     */
    public static ParsedLink parse(String url) {
        ParsedLink parsedLink = new ParsedLink();
        // the scanned url has a param "id" naming the download task;
        // taskType and taskSource keep DEFAULT_VALUE,
        // here we use selectedIndex to suggest whether we find a download task  
        if (url != null && !url.isEmpty() && url.startsWith(DOWNLOAD_URL_PREFIX)) {
            HashMap<String, String> cloudmoveUrlParams = PathUtils.parseUrlParams(url);
            if (cloudmoveUrlParams.containsKey("id")) {
                parsedLink.taskId = cloudmoveUrlParams.get("id");
                parsedLink.selectedIndex = 0;
            }
        }
        return parsedLink;
    }
    
    /**
     * taskType and taskSource are never changed by parse, so they stay DEFAULT_VALUE.
     */
    public static class ParsedLink {
        public String taskId;
        public int taskType = ParsedLink.DEFAULT_VALUE;
        public int taskSource = ParsedLink.DEFAULT_VALUE;
        public int selectedIndex = -1;
        public static final int DEFAULT_VALUE = 1; 
    }
}
