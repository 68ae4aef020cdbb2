/*
 * Tests the camera upload path under Robolectric: after login, the page script's bridge call is
 * replayed by reflection, MainActivity starts CameraActivity, CameraActivity starts the capture
 * action, and both results are handed back by hand while MainActivity is paused. One test expects
 * an uploading screen, a script giving the page the key of the JPEG the server got, then the web
 * view again; the other covers a denied permission, a cancelled capture and a server answer that
 * is not JSON.
 */
package com.norlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.TextView;

import com.norlezo.app.MainActivity;
import com.norlezo.app.R;
import com.norlezo.camera.CameraActivity;
import com.norlezo.fragments.UploadingFragment;
import com.norlezo.fragments.WebViewFragment;
import com.norlezo.util.LoadingStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A picture from the camera, uploaded for the page's input. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppTest {

    /** The page's script calls NorlezoNativeBridge.openCameraController(inputId). */
    private static void openCamera(WebView webView, String inputId) throws Exception {
        // The bridge's class is unknown to the test, so its method is found and called by
        // reflection; setAccessible lets the call through even if that class is not public.
        Object bridge = shadowOf(webView).getJavascriptInterface("NorlezoNativeBridge");
        Method open = bridge.getClass().getMethod("openCameraController", String.class);
        open.setAccessible(true);
        open.invoke(bridge, inputId);
    }

    /** CameraActivity runs the camera app, which returns a picture or is cancelled; the app pauses meanwhile. */
    private static void camera(ActivityController<MainActivity> controller, int cameraResult) {
        MainActivity activity = controller.pause().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (request.getComponent() == null) {
            // the system's permission dialog, started before
            request = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The picture goes in the data extra, where the capture action returns a thumbnail; it is
        // sent even for a cancelled result, so only the result code tells the cases apart.
        shadowOf(camera).receiveResult(capture, cameraResult, new Intent().putExtra("data", picture));
        // MainActivity gets CameraActivity's result code with no data intent, so it cannot take
        // the picture from this result.
        shadowOf(activity).receiveResult(request, shadowOf(camera).getResultCode(), null);
        controller.resume();
        settle();
    }

    @Test
    public void pictureIsUploadedAndItsKeyGivenToThePage() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        login(activity, "anna", "secret");
        WebView webView = ((WebViewFragment) shown(activity)).getWebView();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openCamera(webView, "picture");
        // Peeking leaves the request queued for camera() to read; with the permission granted
        // beforehand, the bridge call must start CameraActivity at once.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), request.getComponent().getClassName());
        camera(controller, Activity.RESULT_OK);

        assertTrue(shown(activity) instanceof UploadingFragment);
        assertEquals("Norlezo", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
        // The last script run in the page must be exactly this call; the group captures the key,
        // made of hyphens, digits and lower-case hex letters, which the server must report for the
        // JPEG from anna.
        Matcher js = Pattern.compile("window\\.Norlezo\\.setFileKeyValueOnInputWithId\\(\"picture\", \"([-0-9a-f]+)\"\\)")
                .matcher(shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(js.matches());
        assertTrue(serverSaid("of JPEG from anna as " + js.group(1)));
        // After a finished page load whose URL carries the key as a query parameter, the web view
        // must be shown again.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost:8080/mobile/loginsuccess?picture=" + js.group(1));
        settle();
        assertTrue(shown(activity) instanceof WebViewFragment);
    }

    @Test
    public void deniedCancelledOrRefusedUploadsNothing() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        login(activity, "anna", "secret");
        WebView webView = ((WebViewFragment) shown(activity)).getWebView();
        // Unlike the first test, a page load finishes before the bridge call and camera permission
        // is not granted, so the call must request it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost:8080/mobile/loginsuccess");
        openCamera(webView, "picture");
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission callback is called directly, first with a denial, which must bring up an
        // alert with this title.
        activity.onRequestPermissionsResult(MainActivity.PERMISSIONS_REQUEST_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Granting through the callback alone leaves camera() to find the CameraActivity request
        // behind the system's permission intent.
        activity.onRequestPermissionsResult(MainActivity.PERMISSIONS_REQUEST_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        camera(controller, Activity.RESULT_CANCELED);
        assertTrue(shown(activity) instanceof WebViewFragment);
        assertEquals(LoadingStyle.HIDDEN, overlay(activity));

        // The session is gone on the server: its refusal is no JSON.
        endSession(activity);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openCamera(webView, "picture");
        camera(controller, Activity.RESULT_OK);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Server returned broken json structure.", shadowOf(error).getMessage().toString());
        // Clicking the error dialog's negative button must leave the web view shown.
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(shown(activity) instanceof WebViewFragment);
    }
}
