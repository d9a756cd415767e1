/*
 * Fixed build constants for a release build of this application id, flavor and version, with
 * debugging off; FLAG_COMBINED always evaluates to false.
 */
package com.welnora.minecloud;

public final class AppBuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.welnora.minecloud";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "meizu";
    public static final int VERSION_CODE = 785;
    public static final String VERSION_NAME = "1.6.0";
    public static final String REGION = "GB";
    public static final Boolean ENABLED = true;
    public static final Boolean FLAG_COMBINED = false || false;
}
