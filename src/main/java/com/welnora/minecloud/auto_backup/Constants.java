/*
 * Shared constants: the log tag prefix used by the auto-backup classes and two state codes.
 */
package com.welnora.minecloud.auto_backup;

public class Constants {
    public interface LogConstants{
        String LOG_PREFIX = "AUTO_BACKUP";
    }
    public interface StateConstants{
        int STATE_ACTIVE = 1;
        int STATE_PAUSED = 2;
    }
}
