package com.welnora.minecloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvolio.yueyangvod.net.base.UrlConstants;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welnora.minecloud.coturn.net.ApiConfig;
import com.welnora.minecloud.net.ApiEndpoints;
import com.welnora.minecloud.net.account.WeixinAccessTokenRequest;
import com.welnora.minecloud.net.account.WeixinUserInfoRequest;
import com.welnora.minecloud.net.cloudstorage.CloudBackupErrorDocRequest;
import com.welnora.minecloud.net.geocoder.BaiduGeocoderRequest;
import com.welnora.minecloud.ui.devmgr.DeviceDiagnoseActivity;
import com.welnora.minecloud.util.AesHelper;
import com.welnora.minecloud.util.RunningModeHelper;
import com.welnora.stat.config.ServerUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.internal.runners.model.EachTestNotifier;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.BoxServer;
import standin.CloudServer;

/**
 * The app's host for runs and job tests: a phone with the app installed, a cloud and a box. Before
 * each test it starts the stand-in hosts (standin.CloudServer, standin.BoxServer over a temporary
 * folder), registers the account {@link #PHONE} and the box, and points every host constant of
 * the app and its modules at the cloud stand-in, with RunningModeHelper's own rewrite.
 * {@link #start()} then starts the app as a phone does: the manifest's Application, then its
 * launcher activity. Each test runs in a process of its own ({@link Runner}), so no state of an
 * earlier start is left. The phone (Build, telephony, battery, storage, Wi-Fi, granted permissions) is
 * set up by TestAppApplication before the Application's onCreate runs.
 *
 * <p>A test extends this class, chooses the state with {@link #signedOut()} or {@link #noBox()}
 * (default: signed in, as after a login, with the box bound), calls {@link #start()} and drives the
 * app with {@link #waitFor}, {@link #waitForScreen} and {@link #screen()}: activities the app
 * starts are launched as the system would, and intents for other apps land in
 * {@link #handedOver}.
 */
@RunWith(AppHost.Runner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowProcessEventBus.class, instrumentedPackages = "de.greenrobot.event")
public abstract class AppHost {

    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "Passw0rd";
    /** How long a wait may take, in real time; the app's clock runs in step with it. */
    private static final long WAIT_MS = 30000;
    private static final long STEP_MS = 10;
    private static final long PROCESS_MINUTES = 10;

    /** The host constants: every URL held in a static field of these classes points at the cloud. */
    private static final Class<?>[] HOST_CLASSES = {ApiEndpoints.class, ApiConfig.class, ServerUrls.class,
            UrlConstants.class, BaiduGeocoderRequest.class, CloudBackupErrorDocRequest.class,
            WeixinAccessTokenRequest.class, WeixinUserInfoRequest.class, DeviceDiagnoseActivity.class};
    private static final Pattern HOST = Pattern.compile("https?://[^/?#]+");

    /** The host of the test running now (read by TestAppApplication). */
    private static AppHost current;

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    protected CloudServer cloud;
    protected BoxServer box;
    protected String userId;
    protected String deviceId;
    /** Intents the app handed to other apps (browser, installer, office app, ...), oldest first. */
    protected final List<Intent> handedOver = new ArrayList<>();

    private boolean signedIn = true;
    private boolean boxBound = true;
    private String session;
    private Consumer<Application> earlierRun;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /**
     * Runs each test in a process of its own, as each start of the app on a phone is: a new JVM
     * (in the same loopback-only network namespace) runs the one test under Robolectric, with the
     * same class path and JVM options; its output is copied here and its failure is this test's.
     */
    public static class Runner extends BlockJUnit4ClassRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void runChild(FrameworkMethod method, RunNotifier notifier) {
            Description description = describeChild(method);
            if (isIgnored(method)) {
                notifier.fireTestIgnored(description);
                return;
            }
            EachTestNotifier test = new EachTestNotifier(notifier, description);
            test.fireTestStarted();
            try {
                File failure = File.createTempFile("apphost", ".txt");
                List<String> command = new ArrayList<>();
                command.add(System.getProperty("java.home") + "/bin/java");
                for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                    if (!arg.startsWith("-agentlib:jdwp") && !arg.startsWith("-Xrunjdwp")) {
                        command.add(arg);
                    }
                }
                command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), AppHost.class.getName(),
                        getTestClass().getName(), method.getName(), failure.getPath()));
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                Thread output = new Thread(() -> {
                    try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                        for (String line; (line = out.readLine()) != null; ) {
                            System.out.println(line);
                        }
                    } catch (IOException e) {
                        // the process is gone
                    }
                });
                output.start();
                if (!process.waitFor(PROCESS_MINUTES, TimeUnit.MINUTES)) {
                    process.destroyForcibly().waitFor();
                    throw new AssertionError("the test's process did not end in " + PROCESS_MINUTES + " minutes");
                }
                output.join();
                String trace = new String(Files.readAllBytes(failure.toPath()), StandardCharsets.UTF_8);
                failure.delete();
                if (process.exitValue() != 0) {
                    test.addFailure(new AssertionError(trace.isEmpty() ? "the test's process ended with " + process.exitValue() : trace));
                }
            } catch (Exception e) {
                test.addFailure(e);
            } finally {
                test.fireTestFinished();
            }
        }
    }

    /** The process of one test (see {@link Runner}): args test class, test method, failure file. */
    public static void main(String[] args) throws IOException {
        StringBuilder failures = new StringBuilder();
        int[] runs = {0};
        try {
            RobolectricTestRunner runner = new RobolectricTestRunner(Class.forName(args[0]));
            runner.filter(new Filter() {
                @Override
                public boolean shouldRun(Description d) {
                    return d.isSuite() || args[1].equals(d.getMethodName());
                }

                @Override
                public String describe() {
                    return args[1];
                }
            });
            RunNotifier notifier = new RunNotifier();
            notifier.addListener(new RunListener() {
                @Override
                public void testFailure(Failure failure) {
                    failures.append(failure.getTrace());
                }

                @Override
                public void testFinished(Description description) {
                    runs[0]++;
                }
            });
            runner.run(notifier);
            if (runs[0] != 1) {
                failures.append("ran ").append(runs[0]).append(" tests named ").append(args[1]);
            }
        } catch (Throwable e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            failures.append(trace);
        } finally {
            // the app's threads do not end by themselves: end the process as the system does
            Files.write(Paths.get(args[2]), failures.toString().getBytes(StandardCharsets.UTF_8));
            System.exit(failures.length() == 0 ? 0 : 1);
        }
    }

    @Before
    public final void startHosts() throws Exception {
        cloud = CloudServer.start();
        box = BoxServer.start(tmp.newFolder("box"));
        userId = cloud.addAccount(PHONE, PASSWORD);
        deviceId = cloud.addBox(box);
        pointHosts(cloud.baseUrl());
        current = this;
    }

    @After
    public final void stopHosts() {
        current = null;
        System.clearProperty("robolectric.bindRealServices");
        box.stop();
        cloud.stop();
    }

    /** Starts signed out (no cookies stored), as after a fresh install or a logout. */
    protected void signedOut() {
        signedIn = false;
    }

    /** Starts with no box bound to the account. */
    protected void noBox() {
        boxBound = false;
    }

    /** Starts with what an earlier run of the app left on the phone, written before the Application starts. */
    protected void leftByAnEarlierRun(Consumer<Application> left) {
        earlierRun = left;
    }

    /**
     * Starts the app: its Application, then its launcher activity, as the phone's launcher does;
     * returns the launcher activity. Follow it with {@link #waitForScreen}.
     */
    protected Activity start() {
        if (boxBound) {
            cloud.bindDevice(PHONE, deviceId);
        }
        if (signedIn) {
            session = cloud.signIn(PHONE);
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return launch(launch);
    }

    /**
     * Points every host constant at base, the way RunningModeHelper rewrites hosts: each host
     * (scheme://authority) held by a static URL field is replaced by base in every such field.
     */
    static void pointHosts(String base) throws Exception {
        Method replaceUrls = RunningModeHelper.class.getDeclaredMethod("replaceUrls", Class.class, String[].class, String[].class);
        replaceUrls.setAccessible(true);
        for (Class<?> c : HOST_CLASSES) {
            // longest first, so that "http://h:8033" is replaced before "http://h"
            TreeSet<String> hosts = new TreeSet<>(Comparator.comparing(String::length).reversed().thenComparing(s -> s));
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == String.class) {
                    f.setAccessible(true);
                    String url = (String) f.get(null);
                    Matcher m = HOST.matcher(url == null ? "" : url);
                    if (m.lookingAt() && !m.group().equals(base)) {
                        hosts.add(m.group());
                    }
                }
            }
            String[] to = new String[hosts.size()];
            Arrays.fill(to, base);
            replaceUrls.invoke(null, c, hosts.toArray(new String[0]), to);
        }
    }

    /**
     * The phone, set up before the Application's onCreate (called by TestAppApplication): a
     * handset's Build, a SIM, a battery, free storage, Wi-Fi, the permissions the user granted; and
     * the cookies a login stored, when the test starts signed in.
     */
    public static void beforeAppCreate(Application app) throws Exception {
        // a bound service runs as on a phone: created, bound and handed to the caller by the system
        // (the backup service's own process is this one here)
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowBuild.setManufacturer("Handset Co");
        ShadowBuild.setBrand("handset");
        ShadowBuild.setModel("HS-8");
        ShadowBuild.setDevice("hs8");
        ShadowBuild.setProduct("hs8");
        ShadowBuild.setBoard("hs8board");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a", "armeabi"});

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number(PHONE);
        shadowOf(telephony).setDeviceId("867530012345678");
        shadowOf(telephony).setSubscriberId("460001234567890");
        shadowOf(telephony).setNetworkOperatorName("Carrier");

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4012).putExtra(BatteryManager.EXTRA_TEMPERATURE, 285)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // 32 GB of storage, 12 GB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8388608, 3145728, 3145728);

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c3a9b7d2468");

        // on the home Wi-Fi; the phone's only address here is loopback, like the box's
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("\"home\"");
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifiInfo).setSupplicantState(SupplicantState.COMPLETED);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(wifiInfo);

        // the shared storage the user sees, and the media store that indexes it
        File shared = Environment.getExternalStorageDirectory();
        shared.mkdirs();
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(new StorageVolumeBuilder(
                "emulated", shared, "Internal storage", android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);

        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);

        if (current != null && current.session != null) {
            // as net/CookieManager2 keeps them: the cookie header, AES with the default key, Base64
            String cookies = "sessionid=" + current.session + ";userid=" + current.userId + ";";
            app.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                    .putString("sCookie", Base64.encodeToString(AesHelper.encryptWithDefaultKey(cookies.getBytes()), Base64.DEFAULT))
                    .commit();
        }
        if (current != null && current.earlierRun != null) {
            current.earlierRun.accept(app);
        }
    }

    /** The activity on top, the one the user sees. */
    protected Activity screen() {
        follow();
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app until the screen on top is a cls; fails when it does not come. */
    protected <T extends Activity> T waitForScreen(Class<T> cls) {
        waitFor(() -> cls.isInstance(screen()));
        return cls.cast(screen());
    }

    /** The user leaves the app for another one (the screen on top stops), does that, and comes back. */
    protected void awayAndBack(Runnable elsewhere) {
        Activity a = screen();
        Instrumentation system = new Instrumentation();
        system.callActivityOnPause(a);
        system.callActivityOnStop(a);
        elsewhere.run();
        idle(0);
        system.callActivityOnRestart(a);
        system.callActivityOnStart(a);
        system.callActivityOnResume(a);
        idle(0);
    }

    /**
     * Runs the app, its main looper in step with real time (the app's own threads and the
     * stand-ins answer meanwhile), launching what it starts, until done is true; fails after
     * {@value #WAIT_MS} ms.
     */
    protected void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there; on screen: " + describe(screen()));
            }
            idle(STEP_MS);
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        follow();
    }

    /** Lets ms of the app's time pass on its main looper (delayed tasks due by then run). */
    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        follow();
    }

    /** Launches the activities the app started and retires the finished ones, as the system does. */
    private void follow() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) {
                handedOver.add(next);
            } else {
                launch(next);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                stack.remove(i);
                boolean top = i == stack.size();
                if (top && i > 0) {
                    Activity below = stack.get(i - 1).get();
                    try {
                        shadowOf(below).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // started without startActivityForResult
                    }
                }
                c.pause().stop().destroy();
                if (top && i > 0) {
                    stack.get(i - 1).restart().resume();
                }
            }
        }
    }

    private Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty() && !stack.get(stack.size() - 1).get().isFinishing()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.add(c);
            c.setup();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts the user sees on an activity and its open dialogs, one per line; the last toast. */
    protected static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                collect(d.getWindow().getDecorView(), out);
            }
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast() != null) {
            out.add("(toast) " + ShadowToast.getTextOfLatestToast());
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!seen(v)) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if ((text == null || text.length() == 0) && v instanceof EditText) {
                CharSequence hint = ((EditText) v).getHint();
                text = hint == null ? null : "[" + hint + "]";
            }
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Writes what the user sees: target/screens/name.png (the activity with its open dialogs drawn
     * over it) and target/screens/name.txt (its texts); returns the texts.
     */
    protected static List<String> snapshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                View dv = d.getWindow().getDecorView();
                canvas.drawARGB(0x99, 0, 0, 0);
                canvas.save();
                canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
                dv.draw(canvas);
                canvas.restore();
            }
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = texts(activity);
        String report = activity.getClass().getName() + "\n" + String.join("\n", texts) + "\n";
        Files.write(new File(dir, name + ".txt").toPath(), report.getBytes(StandardCharsets.UTF_8));
        return texts;
    }

    private static String describe(Activity a) {
        return a == null ? "nothing" : a.getClass().getSimpleName() + " " + texts(a);
    }

    /** Whether text shows on the screen or an open dialog. */
    protected boolean shown(String text) {
        return texts(screen()).contains(text);
    }

    /** Clicks the view showing text in the newest open dialog, else on the screen. */
    protected void click(String text) {
        View v = null;
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            v = find(d.getWindow().getDecorView(), text);
        }
        if (v == null) {
            v = find(screen().getWindow().getDecorView(), text);
        }
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on " + texts(screen()));
        }
        v.performClick();
        idle(10);
    }

    /** Whether the user sees v: shown, and laid out with a width and a height. */
    protected static boolean seen(View v) {
        return v.isShown() && v.getWidth() > 0 && v.getHeight() > 0;
    }

    /**
     * Whether the user reads all of t: seen, at least 3:1 in contrast with the panel behind it, its
     * lines broken between words, none ellipsized or cut off below.
     */
    protected static boolean readable(TextView t) {
        Layout l = t.getLayout();
        if (!seen(t) || l == null || contrast(t.getCurrentTextColor(), behind(t)) < 3
                || l.getHeight() > t.getHeight() - t.getTotalPaddingTop() - t.getTotalPaddingBottom()) {
            return false;
        }
        for (int i = 0; i < l.getLineCount(); i++) {
            if (l.getEllipsisCount(i) > 0 || i < l.getLineCount() - 1 && !Character.isWhitespace(t.getText().charAt(l.getLineEnd(i) - 1))) {
                return false;
            }
        }
        return true;
    }

    /** The colour of the nearest opaque plain or shape background at or above v, else white. */
    private static int behind(View v) {
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            Drawable d = ((View) p).getBackground() == null ? null : ((View) p).getBackground().getCurrent();
            ColorStateList shape = d instanceof GradientDrawable ? ((GradientDrawable) d).getColor() : null;
            int c = d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : shape != null ? shape.getDefaultColor() : 0;
            if (Color.alpha(c) == 255) {
                return c;
            }
        }
        return Color.WHITE;
    }

    /** The contrast ratio of two colours, from 1 (alike) to 21 (black on white). */
    protected static double contrast(int a, int b) {
        double la = Color.luminance(a) + 0.05;
        double lb = Color.luminance(b) + 0.05;
        return Math.max(la, lb) / Math.min(la, lb);
    }

    /** The shown TextView under v whose text, trimmed, is text, or null. */
    protected static View find(View v, String text) {
        if (!seen(v)) {
            return null;
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** A picture of a QR code holding text, as a file the scanner can be handed from the gallery. */
    protected File qrCode(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File f = tmp.newFile();
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
