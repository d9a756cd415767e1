/*
 * A constant holder with one event id string, launch.
 */
package com.cyvolio.yueyangvod.base;

public class StatValue {
    
    public static final String EVENT_ID_LAUNCH = "launch";
    
}
