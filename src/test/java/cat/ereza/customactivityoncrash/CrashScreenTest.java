/*
 * Each test applies a crash configuration, opens a plain activity, and then passes an exception
 * straight to the default uncaught-exception handler that is in place after the provider starts.
 * It then checks which activity was started, whether the crashed screen is finishing and how many
 * process kills were counted. The before and after steps clear the handler and the counter, so no
 * test sees state left by another.
 */
package cat.ereza.customactivityoncrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cat.ereza.customactivityoncrash.activity.DefaultErrorActivity;
import cat.ereza.customactivityoncrash.config.CaocConfig;
import cat.ereza.customactivityoncrash.provider.CaocInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A crash in an activity shows the error screen, which restarts the boot screen, when the crash
 * screen is configured on (combined builds); it is off in this build's configuration. Each
 * configuration is built the way AppApplication.initCrashReporter builds it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = CrashScreenTest.ProcessKill.class)
public class CrashScreenTest {

    /** Stands for the app's BootActivity, the restart target. */
    public static class Boot extends Activity {
    }

    /** The test JVM is the app's process: the library's kill is counted, not done. */
    @Implements(CustomActivityOnCrash.class)
    public static class ProcessKill {
        /**
         * The counter is static so the shadow's static method can raise it. startProvider sets it
         * back to 0, because otherwise it carries over between tests.
         */
        static int kills;

        @Implementation
        protected static void killCurrentProcess() {
            kills++;
        }
    }

    @Before
    public void startProvider() {
        // What the system does at start with the provider that the manifest declares.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The handler was cleared just before this, so the handler that crash() finds later is the
        // one installed when this provider starts.
        Robolectric.setupContentProvider(CaocInitProvider.class, "com.welnora.minecloud.customactivityoncrashinitprovider");
        ProcessKill.kills = 0;
    }

    @After
    public void removeHandler() {
        // Clearing the handler keeps the library's handler from catching errors raised later in
        // the same test JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static void crash(Throwable error) {
        // Calling the handler directly acts as if a thread died of this error, without throwing
        // it. This needs a handler to be installed, or getDefaultUncaughtExceptionHandler returns
        // null and the call fails.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
    }

    @Test
    public void crashShowsErrorScreenThatRestartsBoot() {
        // apply makes this the library's current config, and the identity check further down
        // compares the intent's config against it.
        CaocConfig.Builder.create()
                .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
                .enabled(true)
                .showErrorDetails(true)
                .showRestartButton(true)
                .logErrorOnRestart(true)
                .minTimeBetweenCrashesMs(2000)
                .errorDrawable(Integer.valueOf(R.drawable.customactivityoncrash_error_image))
                .restartActivity(Boot.class)
                .errorActivity(DefaultErrorActivity.class)
                .apply();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        crash(new IllegalStateException("disk list failed"));

        // The error screen's intent is read from the application's shadow.
        Intent error = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DefaultErrorActivity.class.getName(), error.getComponent().getClassName());
        assertTrue(CustomActivityOnCrash.getStackTraceFromIntent(error).contains("disk list failed"));
        assertSame(CustomActivityOnCrash.getConfig(), CustomActivityOnCrash.getConfigFromIntent(error));
        // The crashed screen is finished and one kill is counted before any restart.
        assertTrue(screen.isFinishing());
        assertEquals(1, ProcessKill.kills);

        // The error screen is built from the captured intent, so the restart button has that
        // intent's config to work from.
        DefaultErrorActivity errorScreen = Robolectric.buildActivity(DefaultErrorActivity.class, error).setup().get();
        errorScreen.findViewById(R.id.customactivityoncrash_error_activity_restart_button).performClick();
        Intent restart = shadowOf(errorScreen).getNextStartedActivity();
        assertEquals(Boot.class.getName(), restart.getComponent().getClassName());
        // The restart counts a second kill, so the total is now 2.
        assertEquals(2, ProcessKill.kills);
    }

    @Test
    public void crashScreenIsOffInThisBuild() {
        // With this config a crash must start nothing, leave the screen running and count no kill.
        CaocConfig.Builder.create()
                .enabled(false)
                .apply();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        crash(new IllegalStateException("disk list failed"));

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        assertEquals(0, ProcessKill.kills);
    }
}
