/*
 * Holds the name of the custom permission for receiving push messages.
 */
package com.welnora.minecloud;

public final class PermissionNames {
    public static final class MipushPermissions {
        public static final String MIPUSH_RECEIVE = "com.welnora.minecloud.permission.MIPUSH_RECEIVE";
    }
}
