package com.welnora.minecloud;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import de.greenrobot.event.EventBus;

/**
 * The app's host: on a phone the backup service (auto_backup.background_endpoint) runs in its own
 * process, ":AutoBackupService", with its own default EventBus; Robolectric runs it in the app's
 * process. This shadow gives the code of that process a default EventBus of its own, so the two
 * buses stay apart as on a phone: the service posts its state on its bus, hands it to the app over
 * AIDL, and the app posts it on the app's bus (one bus for both would hand each event back to the
 * service, without end).
 */
@Implements(className = "de.greenrobot.event.EventBus", isInAndroidSdk = false)
public class ShadowProcessEventBus {
    private static final String BACKUP_PROCESS = "com.welnora.minecloud.auto_backup.background_endpoint.";
    private static EventBus backupProcessBus;

    @Implementation
    protected static EventBus getDefault() {
        if (!calledFromBackupProcess()) {
            return reflector(EventBusReflector.class).getDefault();
        }
        synchronized (ShadowProcessEventBus.class) {
            if (backupProcessBus == null) {
                backupProcessBus = new EventBus();
            }
            return backupProcessBus;
        }
    }

    /** Whether the nearest app code on the stack belongs to the backup process. */
    private static boolean calledFromBackupProcess() {
        return StackWalker.getInstance().walk(frames -> frames.map(StackWalker.StackFrame::getClassName)
                .filter(c -> c.startsWith("com.welnora.") && !c.startsWith(ShadowProcessEventBus.class.getName()))
                .findFirst().map(c -> c.startsWith(BACKUP_PROCESS)).orElse(false));
    }

    @Resetter
    public static synchronized void reset() {
        backupProcessBus = null;
    }

    @ForType(EventBus.class)
    interface EventBusReflector {
        @Static
        @Direct
        EventBus getDefault();
    }
}
