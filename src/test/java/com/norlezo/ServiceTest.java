/*
 * Runs NorlezoInstance's services against a MockWebServer that each test starts fresh. A test
 * queues one canned response per expected request and collects callback results in a blocking
 * queue. result() waits up to five seconds for the next result and returns null on timeout, so a
 * missing callback fails an assertion instead of hanging. takeRequest returns the recorded
 * requests in order, so headers and bodies can be checked after the callback.
 */
package com.norlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;

import com.norlezo.model.NorlezoNotification;
import com.norlezo.service.LoginService;
import com.norlezo.service.NorlezoInstance;
import com.norlezo.service.NotificationService;
import com.norlezo.service.UploadService;
import com.norlezo.util.ConfigurationHelper;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The service branches the app rests on, against a server that answers what each case needs. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * JUnit creates a new test object for each test method, so every test gets its own server and
     * an empty result queue.
     */
    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private NorlezoInstance instance;

    @Before
    public void start() throws Exception {
        server.start();
        // The instance's base URL is the server root, so every service call goes to this mock.
        instance = new NorlezoInstance(server.url("/").toString());
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String result() throws InterruptedException {
        return results.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Success is recorded as "success " plus the Properties' toString; failure is recorded as the
     * bare error text.
     */
    private LoginService.LoginCallback loginCallback() {
        return new LoginService.LoginCallback() {
            public void onSuccess(Properties properties) {
                results.add("success " + properties);
            }

            public void onFailure(String error) {
                results.add(error);
            }
        };
    }

    /** A good login first: the services send its cookie and push token. */
    private void logIn() throws Exception {
        // Success needs both the session cookie and the push-token header. The entries of config
        // become the properties, so AWCompanyName X prints as {AWCompanyName=X}.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "JSESSIONID=abc; Path=/")
                .addHeader("X-Norlezo-Set-M-Push-Token", "t").setBody("{\"config\": {\"AWCompanyName\": \"X\"}}"));
        instance.getLoginService().login("anna", "secret", loginCallback());
        assertEquals("success {AWCompanyName=X}", result());
        // Removes the login request from the server's record, so later takeRequest calls see only
        // the test's own requests.
        server.takeRequest();
    }

    @Test
    public void loginNeedsCookieAndPushTokenAndSessionNeedsValidJson() throws Exception {
        // Two failing answers are queued in order: the first has no cookie, the second has no push
        // token, and both must give the same error.
        server.enqueue(new MockResponse().addHeader("X-Norlezo-Set-M-Push-Token", "t").setBody("{\"config\": {}}"));
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "JSESSIONID=abc; Path=/").setBody("{\"config\": {}}"));
        LoginService login = instance.getLoginService();
        login.login("anna", "secret", loginCallback());
        assertEquals("No cookie or mPushToken in Response", result());
        login.login("anna", "secret", loginCallback());
        assertEquals("No cookie or mPushToken in Response", result());
        server.takeRequest();
        server.takeRequest();
        logIn();
        // The stored cookie keeps only the name=value part with a trailing semicolon; the Path
        // attribute is dropped.
        assertEquals("JSESSIONID=abc;", login.getLoginCookie());

        // A body that is not JSON must make the session check fail.
        server.enqueue(new MockResponse().setBody("not json"));

        login.verifySession(new LoginService.VerifySessionCallback() {
            public void onSuccess() {
                results.add("valid");
            }

            public void onFailure() {
                results.add("invalid");
            }
        });
        assertEquals("invalid", result());
        // The failed check still sent the stored cookie.
        assertEquals("JSESSIONID=abc;", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void uploadEntryWithoutFilekeyIsAnErrorAfterEarlierKeys() throws Exception {
        logIn();
        // The first entry has filekey a and the second has none, so the callback reports a success
        // for a and then the error, in list order.
        server.enqueue(new MockResponse().setBody("[{\"filekey\": \"a\"}, {\"name\": \"b\"}]"));
        instance.getUploadService().uploadImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), new UploadService.UploadCallback() {
            public void onSuccess(String filekey) {
                results.add(filekey);
            }

            public void onError(String errorMsg) {
                results.add(errorMsg);
            }
        });
        assertEquals("a", result());
        assertEquals("Server returned broken json structure.", result());
    }

    @Test
    public void notificationReplyWithEmptyBodyIsServerError() throws Exception {
        logIn();
        // An empty reply body is reported with the title Server Error and an empty message, which
        // is why the expected text ends in a colon and a space.
        server.enqueue(new MockResponse().setBody(""));
        instance.getNotificationService().replyToNotificationWithId("n1", "approve", new NotificationService.InfoBackToUserCallback() {
            public void onInfo(String title, String message) {
                results.add(title + ": " + message);
            }
        });
        assertEquals("Server Error: ", result());
        // The chosen action is sent as a form body.
        assertEquals("action=approve", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void notificationCallsWithoutPushTokenReachTheServerAndAnErrorStatusIsFailure() throws Exception {
        NotificationService notifications = instance.getNotificationService();
        // No login has run yet, so there is no push token; the body of the 401 answer becomes the
        // message.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("Unknown push token"));
        notifications.replyToNotificationWithId("n1", "approve", new NotificationService.InfoBackToUserCallback() {
            public void onInfo(String title, String message) {
                results.add(title + ": " + message);
            }
        });
        assertEquals("Server Error: Unknown push token", result());
        // The request carried no push-token header at all.
        assertNull(server.takeRequest().getHeader("X-Norlezo-M-Push-Token"));

        // A login without the push token leaves the user name set.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "JSESSIONID=abc; Path=/").setBody("{\"config\": {}}"));
        // With the user name set but no token, the fetch below still reaches the server, and its
        // 401 answer is reported as failure.
        instance.getLoginService().login("anna", "secret", loginCallback());
        assertEquals("No cookie or mPushToken in Response", result());
        server.enqueue(new MockResponse().setResponseCode(401).setBody("Unknown push token"));
        notifications.getNotificationForId("n1", new NotificationService.NotificationCallback() {
            public void onSuccess(NorlezoNotification notification) {
                results.add("notification");
            }

            public void onFailure() {
                results.add("failure");
            }
        });
        assertEquals("failure", result());
    }

    @Test
    public void locationWithoutOptionalFieldsAndWithoutLoginIsDropped() throws Exception {
        // The position has only latitude and longitude, so altitude, accuracy and heading must
        // come out as JSON null rather than zero.
        Location location = new Location("gps");
        location.setLatitude(48.2);
        location.setLongitude(16.37);
        JSONObject coords = new JSONObject(instance.getLocationService().getJSONForLocation(location)).getJSONObject("coords");
        assertEquals(48.2, coords.getDouble("latitude"), 0);
        assertEquals(JSONObject.NULL, coords.get("altitude"));
        assertEquals(JSONObject.NULL, coords.get("accuracy"));
        assertEquals(JSONObject.NULL, coords.get("heading"));

        // With no login, updateLocation sends nothing; takeRequest waits one second and returns
        // null.
        instance.getLocationService().updateLocation(location);
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void userConfigWinsOverInstanceOverBranding() {
        Context context = RuntimeEnvironment.getApplication();
        // Three layers are checked: user values win over instance values, instance values win over
        // the built-in branding defaults, and an unknown key yields an empty string.
        ConfigurationHelper config = new ConfigurationHelper(context);
        Properties instanceConfig = new Properties();
        instanceConfig.setProperty("AWCompanyName", "Instance");
        instanceConfig.setProperty("AWCaptionTextColor", "#000000");
        config.saveInstanceBrandingProperties(instanceConfig);
        Properties userConfig = new Properties();
        userConfig.setProperty("AWCaptionTextColor", "#FFFFFF");
        config.saveUserBrandingProperties(userConfig);

        assertEquals("#FFFFFF", config.getPropertyForKey("AWCaptionTextColor"));
        assertEquals("Instance", config.getPropertyForKey("AWCompanyName"));
        assertEquals("#F2F4F7", config.getPropertyForKey("AWBackgroundColor"));
        assertEquals("", config.getPropertyForKey("AWMissing"));
    }
}
