package com.welnora.minecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.welnora.minecloud.manager.EmulatorChecker;
import com.welnora.minecloud.ui.account.login.LoginAuthCodeActivity;
import com.welnora.minecloud.ui.devmgr.bindcheck.BindDeviceCheckActivity;
import com.welnora.minecloud.ui.main.home.MainActivity;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

/**
 * The start (README): the app starts as on a phone, against the stand-in hosts, and lands where
 * BootActivity's auto-login leads. Each case that lands prints the texts of the screen it lands on
 * and writes target/screens/start-*.png and .txt.
 */
public class AppStart extends AppHost {

    /** Signed in with a box: auto-login, the box found, the main screen. */
    @Test
    public void signedInLandsOnMain() throws Exception {
        start();
        land(MainActivity.class, "start-signed-in");
        assertEquals(1, cloud.requests("/user/login").size());
        // the phone passed the emulator ban
        assertFalse(EmulatorChecker.getInstance().isEmulator);
    }

    /** Signed out: the login screen. */
    @Test
    public void signedOutLandsOnLogin() throws Exception {
        signedOut();
        start();
        land(LoginAuthCodeActivity.class, "start-signed-out");
    }

    /** Signed in, no box bound to the account: the bind check screen. */
    @Test
    public void withoutBoxLandsOnBindCheck() throws Exception {
        noBox();
        start();
        land(BindDeviceCheckActivity.class, "start-no-box");
    }

    /**
     * The account host does not answer, and the user presses Back on the splash screen before the
     * five-second wait for it ends: nothing opens after the user left.
     */
    @Test
    public void backOnTheSplashOpensNothingLater() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            pointHosts("http://127.0.0.1:" + silent.getLocalPort());
            start().onBackPressed();
            idle(6000);
            assertNull(screen());
        }
    }

    private void land(Class<? extends Activity> expected, String name) throws Exception {
        Activity screen = waitForScreen(expected);
        idle(1000);
        List<String> texts = snapshot(screen(), name);
        System.out.println("== " + screen().getClass().getName() + " (target/screens/" + name + ".png)");
        for (String text : texts) {
            System.out.println(text);
        }
        assertFalse(screen.isFinishing());
    }
}
