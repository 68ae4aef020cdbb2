/*
 * Stand-in for the device: runs the app in Robolectric as Android would (NorlezoApplication and the
 * launcher MainActivity from the manifest, the sticky connectivity broadcast, the camera app, the
 * browser engine's page loads, GCM pushes, the notification shade) and reads typed lines, each one
 * event of the user or of the device. After each it runs the main looper until the app is idle and
 * prints what the screen shows. Started by stubs/start (README); the tests don't run it.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norlezo.app.MainActivity;
import com.norlezo.app.R;
import com.norlezo.camera.CameraActivity;
import com.norlezo.notifications.PushReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceHost {

    private static final String HELP = "events: type ID TEXT | tap ID | back | menu ID | dialog BUTTON-TEXT"
            + " | permission allow|deny | bridge INPUT-ID | camera ok|cancel | page [URL] | push ID [DOMAIN]"
            + " | notification tap|ACTION-NR | network on|off | location LAT LON | pause | resume | wait SECONDS"
            + " | screenshot FILE.png | quit";

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private ActivityController<CameraActivity> camera;
    private Intent cameraRequest;
    private NetworkInfo network;
    // What was last shown or handled, so that only news is printed and each load is done once.
    private String loadedUrl;
    private String pageUrl;
    private int reloads;
    private Object shownScript;
    private Notification shownNotification;
    private Object answeredPermission;
    private String cookie;
    private WebView webView;

    @Test
    public void run() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = cm.getActiveNetworkInfo();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);

        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // A device hands a new receiver the sticky connectivity broadcast once onResume is done.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        // The action bar fills its menu from the activity.
        Menu menu = new PopupMenu(app, controller.get().getWindow().getDecorView()).getMenu();
        controller.get().onCreateOptionsMenu(menu);
        System.out.print("action bar: \"" + controller.get().getActionBar().getTitle() + "\", menu:");
        for (int i = 0; i < menu.size(); i++) {
            System.out.print(" " + menu.getItem(i).getTitle());
        }
        System.out.println();
        show();
        System.out.println(HELP);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].equals("quit")) {
                break;
            }
            if (w[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                event(w, cm, lm);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            settle();
            show();
        }
    }

    private void event(String[] w, ConnectivityManager cm, LocationManager lm) throws Exception {
        MainActivity activity = controller.get();
        switch (w[0]) {
            case "type":
                ((EditText) view(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "tap":
                tap(view(w[1]));
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(w[1]));
                break;
            case "dialog":
                Dialog dialog = ShadowDialog.getLatestDialog();
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button b = ((AlertDialog) dialog).getButton(which);
                    if (b != null && b.getText().toString().equalsIgnoreCase(w[1])) {
                        b.performClick();
                    }
                }
                break;
            case "permission":
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                answeredPermission = request;
                int[] results = new int[request.requestedPermissions.length];
                // Unlike the system's dialog, allow grants and deny refuses every requested
                // permission together; allow leaves results at 0, PERMISSION_GRANTED, and deny
                // uses -1, PERMISSION_DENIED.
                if (w[1].equals("allow")) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                } else {
                    java.util.Arrays.fill(results, -1);
                }
                // What Activity.dispatchRequestPermissionsResult does when the system's dialog answers.
                ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "bridge":
                // What the page's script does: NorlezoNativeBridge.openCameraController(inputId)
                Object bridge = shadowOf(webView()).getJavascriptInterface("NorlezoNativeBridge");
                Method open = bridge.getClass().getMethod("openCameraController", String.class);
                open.setAccessible(true);
                open.invoke(bridge, w[1]);
                break;
            case "camera":
                cameraReturns(w[1].equals("ok"));
                break;
            case "page":
                if (w.length > 1) {
                    WebView webView = webView();
                    if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, w[1])) {
                        load(w[1], cookie);
                    }
                } else {
                    load(pageUrl, cookie);
                }
                break;
            case "push":
                // The message goes straight to a newly built PushReceiver with sender gcm; nothing
                // passes through Google Play services as in GCM delivery.
                Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                        .putExtra("from", "gcm").putExtra("appwaynotificationid", w[1]);
                if (w.length > 2) {
                    push.putExtra("domain", w[2]);
                }
                Robolectric.buildService(PushReceiver.class, push).create().startCommand(0, 1);
                break;
            case "notification":
                Notification n = shownNotification;
                if (w[1].equals("tap")) {
                    // On a device the system sends the PendingIntent to whatever it targets; here
                    // its saved intent is always handed to the running MainActivity as a new
                    // intent.
                    controller.pause().newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
                } else {
                    // The system delivers a parcelled copy of the intent: a plain Intent with its action.
                    app.sendBroadcast(new Intent(shadowOf(n.actions[Integer.parseInt(w[1]) - 1].actionIntent).getSavedIntent()));
                }
                break;
            case "network":
                boolean on = w[1].equals("on");
                shadowOf(cm).setActiveNetworkInfo(on ? network : null);
                // While offline the portal looks again each second of real time; let one such second pass.
                Thread.sleep(on ? 1100 : 0);
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
                break;
            case "location":
                // The fix always comes from the GPS provider with 5 m accuracy and the current
                // clock, whatever a receiver would report.
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(w[1]));
                fix.setLongitude(Double.parseDouble(w[2]));
                fix.setAccuracy(5);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(lm).simulateLocation(fix);
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "wait":
                // Only the main looper's clock moves on; background threads keep real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(w[1])));
                break;
            case "screenshot":
                View root = activity.getWindow().getDecorView();
                Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(shot));
                try (FileOutputStream out = new FileOutputStream(w[1])) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + w[1]);
                break;
            default:
                System.out.println(HELP);
        }
    }

    /** The camera app hands CameraActivity a picture, or is cancelled; CameraActivity's result goes back to MainActivity. */
    private void cameraReturns(boolean ok) {
        CameraActivity cameraActivity = camera.get();
        Intent capture = shadowOf(cameraActivity).getNextStartedActivityForResult().intent;
        Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 120, 40));
        shadowOf(cameraActivity).receiveResult(capture, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                new Intent().putExtra("data", picture));
        shadowOf(controller.get()).receiveResult(cameraRequest, shadowOf(cameraActivity).getResultCode(),
                shadowOf(cameraActivity).getResultIntent());
        camera.pause().stop().destroy();
        camera = null;
        controller.resume();
    }

    /** The browser engine loads a page: the request, then the app's client callbacks. */
    private void load(String url, String cookieHeader) throws Exception {
        WebView webView = webView();
        pageUrl = url;
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        if (((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() == null) {
            System.out.println("page: " + url + " not loaded, no network");
            // Offline, the load ends with onReceivedError only, a fixed host-lookup error for the
            // main frame; no onPageFinished follows.
            shadowOf(webView).getWebViewClient().onReceivedError(webView, new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(url); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return true; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return null; }
            }, new WebResourceError() {
                public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
            });
            return;
        }
        // Fetched with HttpURLConnection rather than a browser engine: only cookie and user agent
        // are sent, no script runs, and redirects are followed inside the connection, so callbacks
        // see the requested URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (cookieHeader != null) {
            connection.setRequestProperty("Cookie", cookieHeader);
        }
        connection.setRequestProperty("User-Agent", webView.getSettings().getUserAgentString());
        int status = connection.getResponseCode();
        InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        System.out.println("page: " + url + " " + status + ":" + text);
        // Progress jumps straight to 100, and history gains only the requested URL.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(webView).pushEntryToHistory(url);
        // A "javascript:" load runs a script in the page; the page's URL stays.
        ReflectionHelpers.setField(shadowOf(webView), "originalUrl", url);
    }

    /** Runs the main looper until the app's HTTP calls have answered, doing the device's share meanwhile. */
    private void settle() throws Exception {
        int quiet = 0;
        // Unlike a device, time does not run on by itself: the looper moves in 100 ms steps with
        // 50 ms real sleeps, ending after four quiet rounds in a row or 200 rounds; a round is
        // busy while a thread named starting with OkHttp http exists or device() acted.
        for (int i = 0; i < 200 && quiet < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                busy |= t.getName().startsWith("OkHttp http");
            }
            busy |= device();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }

    /** Starts what the app asked for: activities, page loads and reloads. True when it did something. */
    private boolean device() throws Exception {
        boolean did = false;
        // Only a CameraActivity start is carried out; any other started activity is printed and
        // dropped, where a device would start it.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started);
            if (started.getComponent() != null && started.getComponent().getClassName().equals(CameraActivity.class.getName())) {
                cameraRequest = started;
                controller.pause();
                camera = Robolectric.buildActivity(CameraActivity.class, started).setup();
            }
            did = true;
        }
        WebView webView = webView();
        if (webView != null) {
            ShadowWebView shadow = shadowOf(webView);
            String url = shadow.getLastLoadedUrl();
            // Loads not starting with http, such as javascript: ones, are not run at all.
            if (url != null && url != loadedUrl && url.startsWith("http")) {
                loadedUrl = url;
                Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
                cookie = headers == null ? cookie : headers.get("Cookie");
                System.out.println("web view asked to load " + url + " with " + headers
                        + "; user agent: " + webView.getSettings().getUserAgentString()
                        + "; JavaScript " + webView.getSettings().getJavaScriptEnabled()
                        + ", DOM storage " + webView.getSettings().getDomStorageEnabled()
                        + ", bridge " + (shadow.getJavascriptInterface("NorlezoNativeBridge") != null));
                load(url, cookie);
                did = true;
            }
            // Each reload refetches the last page URL with the last cookie.
            if (shadow.getReloadInvocations() > reloads) {
                reloads = shadow.getReloadInvocations();
                load(pageUrl, cookie);
                did = true;
            }
        }
        return did;
    }

    private void show() {
        MainActivity activity = controller.get();
        StringBuilder s = new StringBuilder("--- screen");
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            s.append(" (secure window)");
        }
        if (camera != null) {
            s.append("\ncamera app open: type camera ok|cancel");
        }
        Fragment loading = activity.getFragmentManager().findFragmentById(R.id.loadingFragment);
        Button button = (Button) activity.findViewById(R.id.button);
        s.append("\noverlay: ").append(ReflectionHelpers.<Object>callInstanceMethod(loading, "getCurrentLoadingStyle"))
                .append(" \"").append(((TextView) activity.findViewById(R.id.infoText)).getText()).append("\"")
                .append(button.getVisibility() == View.VISIBLE ? " [" + button.getText() + "]" : "");
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.container);
        if (shown != null && shown.getView() != null) {
            s.append("\n").append(shown.getClass().getSimpleName()).append(":");
            texts(shown.getView(), s);
        }
        View focus = activity.getWindow().getDecorView().findFocus();
        if (focus != null && focus.getId() != View.NO_ID) {
            s.append("\nfocus: ").append(activity.getResources().getResourceEntryName(focus.getId()));
        }
        WebView webView = webView();
        if (webView != null) {
            ShadowWebView shadow = shadowOf(webView);
            if (activity.findViewById(R.id.webView) != null) {
                s.append("\nweb view: ").append(webView.getUrl());
            }
            if (shadow.getLastEvaluatedJavascript() != null && shadow.getLastEvaluatedJavascriptCallback() != shownScript) {
                shownScript = shadow.getLastEvaluatedJavascriptCallback();
                String script = shadow.getLastEvaluatedJavascript();
                script = script.replaceAll("\\s+", " ");
                s.append("\nscript evaluated: ").append(script.length() > 120 ? script.substring(0, 120) + "..." : script);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            s.append("\ndialog: \"").append(shadowOf((AlertDialog) dialog).getTitle()).append("\" \"")
                    .append(shadowOf((AlertDialog) dialog).getMessage()).append("\"");
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button b = ((AlertDialog) dialog).getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE) {
                    s.append(" [").append(b.getText()).append("]");
                }
            }
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n != shownNotification) {
                shownNotification = n;
                s.append("\nnotification: \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                        .append("\" \"").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"");
                for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                    s.append(" [").append(i + 1).append(": ").append(n.actions[i].title).append("]");
                }
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answeredPermission) {
            s.append("\npermission asked: ").append(String.join(", ", request.requestedPermissions));
        }
        System.out.println(s);
    }

    private static void texts(View v, StringBuilder s) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && v.getId() != View.NO_ID) {
            s.append(" ").append(v.getResources().getResourceEntryName(v.getId()))
                    .append("=\"").append(((TextView) v).getText()).append("\"");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), s);
            }
        }
    }

    /** The portal's web view, also while another screen replaces it. */
    private WebView webView() {
        WebView shown = (WebView) controller.get().findViewById(R.id.webView);
        webView = shown != null ? shown : webView;
        return webView;
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private View view(String name) {
        View v = controller.get().findViewById(id(name));
        if (v == null) {
            throw new IllegalArgumentException("no view " + name + " on screen");
        }
        return v;
    }

    /** A finger down and up in the middle of the view. */
    private static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
