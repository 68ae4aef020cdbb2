/*
 * Checks under Robolectric what MainActivity shows once launched: the login form under a loading
 * overlay, the options menu, the location request and a showing dialog, colours set after the info
 * request, the settings screen with back navigation, and a secure covered window on pause. Each
 * test starts a fresh activity through the inherited launch helper and reads the screen through
 * shown and overlay, calling settle after a click or back press.
 */
package com.norlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norlezo.app.MainActivity;
import com.norlezo.app.NorlezoApplication;
import com.norlezo.app.R;
import com.norlezo.fragments.LoginFragment;
import com.norlezo.fragments.SettingsFragment;
import com.norlezo.util.LoadingStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    /**
     * Casts the background to ColorDrawable, so a view with any other background fails the test
     * with a ClassCastException rather than a colour mismatch.
     */
    private static int color(MainActivity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void startShowsOverlayOverBrandedLoginFormAndKeepsInstallationId() {
        NorlezoApplication app = (NorlezoApplication) RuntimeEnvironment.getApplication();
        // Read before launching so that the second onCreate below can be compared with what the
        // first start produced.
        String id = app.getInstallationID();
        MainActivity activity = launch().get();

        assertTrue(shown(activity) instanceof LoginFragment);
        assertEquals(0xFFF2F4F7, color(activity, R.id.relativeLayout));
        assertEquals(LoadingStyle.KEEP_HEADER, overlay(activity));
        assertEquals("Verifying Session", ((TextView) activity.findViewById(R.id.infoText)).getText().toString());
        // The PopupMenu only supplies an empty Menu; onCreateOptionsMenu fills it so the settings
        // item can be looked up.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.container)).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        assertNotNull(id);
        // A repeated onCreate on the same application must keep the installation ID rather than
        // make a new one.
        app.onCreate();
        assertEquals(id, app.getInstallationID());
    }

    @Test
    public void instanceConfigRebrandsOverlay() {
        MainActivity activity = launch().get();
        assertTrue(serverSaid("GET /mobile/info"));
        assertEquals(0xFF4A148C, color(activity, R.id.linearLayout));
        assertEquals(0xFF2E7D32, ((ColorDrawable) activity.findViewById(R.id.button).getBackground()).getColor());
    }

    @Test
    public void settingsButtonShowsSettingsAndBackReturns() {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.settingsButton).performClick();
        // Fragment transactions run later on the main looper, so the fragment is checked only
        // after settling, as after back below.
        settle();
        assertTrue(shown(activity) instanceof SettingsFragment);
        String text = ((TextView) activity.findViewById(R.id.settingsText)).getText().toString();
        assertTrue(text, text.contains("localhost:8080") && text.contains("1.0 (1)"));
        activity.onBackPressed();
        settle();
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void pauseCoversScreenInSecureWindow() {
        ActivityController<MainActivity> controller = launch();
        controller.pause();
        assertEquals(LoadingStyle.VISIBLE, overlay(controller.get()));
        // FLAG_SECURE is one bit among the window flags, so it is tested with a mask.
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}
