package com.norlezo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import android.app.Fragment;
import android.widget.EditText;

import com.norlezo.app.MainActivity;
import com.norlezo.app.NorlezoApplication;
import com.norlezo.app.R;
import com.norlezo.fragments.LoadingFragment;
import com.norlezo.util.LoadingStyle;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the stubs/ instance server once with src/test/resources/instance.properties, and drives
 * MainActivity as the device would.
 */
public abstract class AppTest {
    private static final List<String> serverLines = Collections.synchronizedList(new ArrayList<>());
    private static Process server;

    /** The server runs in its own JVM, as the instance does: the sandbox's TLS provider stays out of it. */
    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes",
                    "instanceserver.InstanceServer", "8080", System.getProperty("javax.net.ssl.trustStore"),
                    System.getProperty("javax.net.ssl.trustStorePassword"), "target/test-classes/instance.properties")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            serverLines.add(out.readLine());
            new Thread(() -> out.lines().forEach(serverLines::add)).start();
        }
    }

    /** Whether the server has printed a line holding this text since the last call. */
    protected static boolean serverSaid(String text) {
        synchronized (serverLines) {
            boolean said = serverLines.stream().anyMatch(line -> line.contains(text));
            serverLines.clear();
            return said;
        }
    }

    /**
     * Starts MainActivity, then gives its receiver the connectivity broadcast that a device sends a
     * new receiver once the activity's first message is done.
     */
    protected ActivityController<MainActivity> launch() {
        serverLines.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        return controller;
    }

    /** Types the credentials into the login form and taps Login. */
    protected static void login(MainActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.loginbutton).performClick();
        settle();
    }

    /** Ends the app's session on the server, as another logout would; the app keeps its cookie. */
    protected static void endSession(MainActivity activity) throws IOException {
        String cookie = ((NorlezoApplication) activity.getApplication()).getCurrentNorlezoInstance().getLoginService().getLoginCookie();
        HttpURLConnection logout = (HttpURLConnection) new URL("https://localhost:8080/logout").openConnection();
        logout.setRequestProperty("Cookie", cookie);
        logout.getResponseCode();
    }

    protected static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    protected static LoadingStyle overlay(MainActivity activity) {
        return ((LoadingFragment) activity.getFragmentManager().findFragmentById(R.id.loadingFragment)).getCurrentLoadingStyle();
    }

    /** Runs the main looper until the app's HTTP calls have answered and it is idle. */
    protected static void settle() {
        int quiet = 0;
        for (int i = 0; i < 200 && quiet < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                busy |= t.getName().startsWith("OkHttp http");
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
