/*
 * Checks location reporting after a login with the fine-location permission granted. Positions
 * simulated through the location manager's shadow must reach the test server, and posting must
 * stop once 30 seconds of main-looper time have passed. It also checks that no location listener
 * is registered when the permission is missing, or when the permission is granted but the second
 * user is not allowed.
 */
package com.norlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.norlezo.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Location reporting for 30 s after login. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTest {

    /**
     * Builds a GPS position stamped with both the wall clock and the elapsed-realtime clock, and
     * hands it to the shadow as if the device had reported it. It then settles so the app's upload
     * has finished before the caller reads the server output.
     */
    private static void fix(LocationManager lm, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        settle();
    }

    @Test
    public void fixesArePostedForThirtySecondsAfterLogin() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        MainActivity activity = launch().get();
        login(activity, "anna", "secret");
        fix(lm, 48.2, 16.37);
        assertTrue(serverSaid("location of anna: {\"coords\":{"));
        fix(lm, 48.21, 16.38);
        assertTrue(serverSaid("\"latitude\":48.21"));
        // Moves the main looper 30 s ahead so the reporting window closes; the next position must
        // then give no server line for anna.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        fix(lm, 48.3, 16.4);
        assertFalse(serverSaid("location of anna"));
    }

    @Test
    public void nothingIsAskedWithoutPermissionOrWhenNotAllowed() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        MainActivity activity = launch().get();
        login(activity, "anna", "secret");
        // Without the permission, the login must register no location listener at all.
        assertEquals(0, shadowOf(lm).getRequestLocationUpdateListeners().size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Returns to the login form so a second login runs with the permission now granted; zero
        // listeners for carl shows that the permission alone is not enough.
        activity.showLogin();
        settle();
        login(activity, "carl", "secret");
        assertEquals(0, shadowOf(lm).getRequestLocationUpdateListeners().size());
    }
}
