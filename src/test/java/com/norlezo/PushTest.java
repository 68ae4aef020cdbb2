/*
 * Feeds push messages to PushReceiver, created as a service, and reads the notification the app
 * posts. The tests check its title, text and actions, and the intents behind them, against what
 * the instance server sends. Each test logs in as anna first, and each step settles so the app's
 * HTTP calls have finished before anything is asserted.
 */
package com.norlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.norlezo.app.MainActivity;
import com.norlezo.app.NorlezoApplication;
import com.norlezo.fragments.WebViewFragment;
import com.norlezo.notifications.PushReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Push registration, push message, notification tap and action, unregister. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    /**
     * Builds the data the receiver reads, an id and a domain, and delivers it straight to
     * onMessageReceived on a new service instance; a null domain is stored as it is.
     */
    private static void push(String id, String domain) {
        Bundle data = new Bundle();
        data.putString("appwaynotificationid", id);
        data.putString("domain", domain);
        Robolectric.buildService(PushReceiver.class).create().get().onMessageReceived("gcm", data);
        settle();
    }

    private static Notification latest(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification is looked up under id 2, so the tests expect each newly posted
        // notification to replace the one before it.
        return shadowOf(nm).getNotification(2);
    }

    private static String text(Notification n) {
        // Joins the title and the text as "title: text", the form the assertions compare.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void loginRegistersAndUnregisterRemovesDevice() {
        MainActivity activity = launch().get();
        login(activity, "anna", "secret");
        String id = ((NorlezoApplication) activity.getApplication()).getInstallationID();
        // At login, the push registration must send the app's installation id to the server.
        assertTrue(serverSaid("installationId=" + id));
        ((NorlezoApplication) activity.getApplication()).getCurrentNorlezoInstance().getPushService().unregisterCurrentDevice(id);
        settle();
        // Unregistering posts the same id, and the server confirms it.
        assertTrue(serverSaid("POST /mobile/unregisterForPushNotifications -> 200 unregistered " + id));
    }

    @Test
    public void pushShowsServerNotificationWithActions() {
        MainActivity activity = launch().get();
        login(activity, "anna", "secret");
        push("n1", "localhost");
        Notification n = latest(activity);
        assertEquals("Leave request: Bob asks for Friday off", text(n));
        // The actions keep the server's order: Approve first, Reject second.
        assertEquals("Approve", n.actions[0].title.toString());
        assertEquals("Reject", n.actions[1].title.toString());

        // Without a domain, or without a logged-in user, nothing is fetched.
        push("n2", null);
        assertFalse(serverSaid("notification n2"));
        ((NorlezoApplication) activity.getApplication()).getCurrentNorlezoInstance().getLoginService().logout();
        // After the logout, the same push must fetch nothing.
        push("n2", "localhost");
        assertFalse(serverSaid("notification n2"));
    }

    @Test
    public void notificationTapLoadsSameOriginUrlInPortal() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        login(activity, "anna", "secret");
        push("n2", "localhost");
        // newIntent replays the tap's saved intent into the running activity. For n2 the portal
        // stays on its start page, while n1 must move it to a request URL on the same origin.
        controller.newIntent(shadowOf(latest(activity).contentIntent).getSavedIntent());
        String portal = "https://localhost:8080/mobile/loginsuccess";
        assertEquals(portal, shadowOf(((WebViewFragment) shown(activity)).getWebView()).getLastLoadedUrl());

        push("n1", "localhost");
        controller.newIntent(shadowOf(latest(activity).contentIntent).getSavedIntent());
        assertEquals("https://localhost:8080/requests/7", shadowOf(((WebViewFragment) shown(activity)).getWebView()).getLastLoadedUrl());
    }

    @Test
    public void notificationActionIsPostedAndAnswered() throws Exception {
        MainActivity activity = launch().get();
        login(activity, "anna", "secret");
        push("n1", "localhost");
        push("n3", "localhost");
        // n1's actions went unused. The system delivers a parcelled copy of the action's intent.
        activity.sendBroadcast(new Intent(shadowOf(latest(activity).actions[0].actionIntent).getSavedIntent()));
        settle();
        // The answer is shown as a notification titled Confirmed, whose text names the action and
        // the item it was done for.
        assertEquals("Confirmed: Approve: done for Expense", text(latest(activity)));

        // Another app, without the app's permission, reaches no receiver.
        Intent archive = new Intent("notificationActionCalled").putExtra("action", "archive").putExtra("appwaynotificationid", "n1");
        // A second installed package gives a context whose broadcast must reach no receiver, so
        // the server logs no archive call.
        PackageInfo other = new PackageInfo();
        other.packageName = "org.other";
        shadowOf(activity.getPackageManager()).installPackage(other);
        activity.createPackageContext("org.other", 0).sendBroadcast(archive);
        settle();
        assertFalse(serverSaid("archive"));
        // The same intent sent from the app itself is delivered, and the server's refusal comes
        // back as a Server Error notification.
        activity.sendBroadcast(archive);
        settle();
        assertEquals("Server Error: Action archive is not offered for Leave request", text(latest(activity)));
    }
}
