/* A plain stand-in, written for this project, for the push SDK's message: the custom body, the activity to open, what a click does (after_open: go_custom, go_activity) and the extras. */
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {
    public String custom;
    public String activity;
    public String after_open;
    public Map<String, String> extra;
}
