/*
 * Drives MainActivity against the shared instance server through the login, portal, offline and
 * logout flows. The tests assert on the fragment in the container, the loading overlay's style,
 * saved settings, the WebView shadow's recorded calls and the lines the server prints. Most tests
 * start from launch() and a login as anna. serverSaid also clears the captured lines, so each
 * check sees only what happened since the previous check.
 */
package com.norlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norlezo.app.MainActivity;
import com.norlezo.app.R;
import com.norlezo.fragments.LoginFragment;
import com.norlezo.fragments.WebViewFragment;
import com.norlezo.util.ConfigurationHelper;
import com.norlezo.util.LoadingStyle;
import com.norlezo.util.SettingsHelper;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/** Log in, remembered user, session check, web portal, offline, log out with back. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest extends AppTest {

    /**
     * The URL the portal WebView must load right after a successful login; it is also passed to
     * the client callbacks below.
     */
    private static final String PORTAL = "https://localhost:8080/mobile/loginsuccess";

    /**
     * Casts whatever fragment is shown, so it throws ClassCastException when the portal is not on
     * screen; call it only after a successful login.
     */
    private static WebView webView(MainActivity activity) {
        return ((WebViewFragment) shown(activity)).getWebView();
    }

    @Test
    public void loginShowsPortalAndSavesUser() {
        MainActivity activity = launch().get();
        login(activity, "anna", "secret");
        assertTrue(serverSaid("logged in anna"));
        assertTrue(shown(activity) instanceof WebViewFragment);
        assertEquals("anna", SettingsHelper.getCurrentUsername(activity));
        // The branding from the login answer must be stored where ConfigurationHelper reads it.
        assertEquals("#E65100", new ConfigurationHelper(activity).getPropertyForKey("AWButtonBackgroundColor"));
    }

    @Test
    public void wrongPasswordShowsServerTextAndForgetsName() {
        MainActivity activity = launch().get();
        // A remembered name is set first, so the test can see that a failed login resets it to an
        // empty string.
        SettingsHelper.setCurrentUsername(activity, "anna");
        login(activity, "anna", "wrong");
        assertEquals("Wrong user name or password", ((TextView) activity.findViewById(R.id.errorTextView)).getText().toString());
        // After a failed login the overlay keeps its header instead of hiding completely.
        assertEquals(LoadingStyle.KEEP_HEADER, overlay(activity));
        assertEquals("", SettingsHelper.getCurrentUsername(activity));
        // Empty credentials still reach the server, which logs a refusal, and the login form stays
        // on screen.
        login(activity, "", "");
        assertTrue(serverSaid("refused "));
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void rememberedUserIsFilledInWithFocusOnPassword() {
        MainActivity activity = launch().get();
        login(activity, "anna", "secret");
        // Coming back to the login form after a good login must prefill the saved name and put the
        // focus on the password field.
        activity.showLogin();
        settle();
        assertEquals("anna", ((TextView) activity.findViewById(R.id.username)).getText().toString());
        assertTrue(activity.findViewById(R.id.password).isFocused());
    }

    @Test
    public void sessionCheckHidesOverlayOrReturnsToLogin() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        login(activity, "anna", "secret");
        // The pause and resume must make the app check the session; a valid session hides the
        // overlay completely.
        controller.pause().resume();
        settle();
        assertTrue(serverSaid("session valid: true"));
        assertEquals(LoadingStyle.HIDDEN, overlay(activity));

        // The session ends on the server; the network comes back.
        endSession(activity);
        // The connectivity broadcast makes the app check the session again; with the session ended
        // on the server, the app must fall back to the login form.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void portalLoadsWithCookieAndHandlesLinks() throws Exception {
        MainActivity activity = launch().get();
        login(activity, "anna", "secret");
        WebView webView = webView(activity);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(PORTAL, shadow.getLastLoadedUrl());
        // The session cookie from the login must go along as an extra header on the first portal
        // load.
        assertTrue(shadow.getLastAdditionalHttpHeaders().get("Cookie").startsWith("JSESSIONID="));
        // The user agent must end with the app tag followed by the version name and code.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" NorlezoNativeApp/1.0-1"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(shadow.getJavascriptInterface("NorlezoNativeBridge") != null);

        WebViewClient client = shadow.getWebViewClient();
        // When a portal page finishes, the bundled norlezo_native.js asset must be injected
        // unchanged; it is checked as the last script evaluated.
        client.onPageFinished(webView, PORTAL);
        String script = IOUtils.toString(activity.getAssets().open("javascript/norlezo_native.js"), StandardCharsets.UTF_8);
        assertEquals(script, shadow.getLastEvaluatedJavascript());

        // With checkActivities(true), starting an activity that nothing resolves throws, so a fake
        // browser that handles https views is registered first.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        // The same host and port in different letter case stays inside the WebView, so the client
        // returns false.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://LOCALHOST:8080/mobile/other"));
        // Another host is handed to the browser; the started intent carries the exact URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
        assertEquals("https://example.org/", shadowOf(activity).getNextStartedActivity().getDataString());
        // A host that only begins with localhost:8080 must count as foreign, not as a match on the
        // prefix.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://localhost:8080.example.org/"));
        // An unknown scheme returns false and brings up a dialog titled Unknown Scheme.
        assertFalse(client.shouldOverrideUrlLoading(webView, "foo:bar"));
        assertEquals("Unknown Scheme", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Starting the logout URL shows the full overlay; finishing it, then settling, brings back
        // the login form.
        client.onPageStarted(webView, "https://localhost:8080/logout", null);
        assertEquals(LoadingStyle.VISIBLE, overlay(activity));
        client.onPageFinished(webView, "https://localhost:8080/logout");
        settle();
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void offlinePortalOffersCancelAndReloadsWhenOnline() {
        MainActivity activity = launch().get();
        login(activity, "anna", "secret");
        WebView webView = webView(activity);
        // The active network is kept so it can be restored; setting it to null makes the device
        // look offline when the next page starts.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PORTAL, null);
        // While offline, the overlay shows a reconnect message with a Cancel button.
        assertEquals("Trying to reconnect to", ((TextView) activity.findViewById(R.id.infoText)).getText().toString());
        assertEquals("Cancel", ((TextView) activity.findViewById(R.id.button)).getText().toString());

        // The check repeats each second until the network is back.
        shadowOf(cm).setActiveNetworkInfo(network);
        // Each settle advances the looper at least 400 ms, four quiet rounds of 100 ms, so up to
        // 40 of them leave the once-a-second check room to see the restored network and reload
        // exactly once.
        for (int i = 0; i < 40 && shadowOf(webView).getReloadInvocations() == 0; i++) {
            settle();
        }
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PORTAL, null);
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms apart make a tap on Cancel.
        activity.findViewById(R.id.button).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.findViewById(R.id.button).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // A page still starts, offline, before the login form is back.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PORTAL, null);
        settle();
        // Cancelling while offline must still log anna out on the server and show the login form.
        assertTrue(serverSaid("logged out anna"));
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void backGoesBackInHistoryElseAsksToLogout() {
        MainActivity activity = launch().get();
        login(activity, "anna", "secret");
        WebView webView = webView(activity);
        // With history to go back to, back navigates the WebView instead of leaving the portal.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to logout?", shadowOf(dialog).getMessage().toString());
        // Declining the logout dialog keeps the portal on screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(shown(activity) instanceof WebViewFragment);

        activity.onBackPressed();
        // Accepting the dialog logs out on the server, shows the login form and clears the stored
        // cookie.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(serverSaid("GET /logout -> 200 logged out anna"));
        assertTrue(shown(activity) instanceof LoginFragment);
        assertNull(((com.norlezo.app.NorlezoApplication) activity.getApplication()).getCurrentNorlezoInstance().getLoginService().getLoginCookie());
    }
}
