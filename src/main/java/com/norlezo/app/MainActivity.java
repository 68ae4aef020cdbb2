/*
 * Hosts the app's single screen and switches the login, web view, settings and upload fragments in
 * one container, with a loading fragment laid over them to cover the UI while the session is
 * checked. onCreate adds the login fragment, registers a connectivity receiver and fetches server
 * branding. Each resume, and each regained connection, calls verifySession, whose result either
 * hides the cover or returns to login. Boolean flags such as showingWebView, showingSettings and
 * showingCamera record which screen is up and steer back navigation, pausing and resuming. The
 * camera runs as a separate activity whose picture comes back through the application object.
 */
package com.norlezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.norlezo.camera.CameraActivity;
import com.norlezo.fragments.LoadingFragment;
import com.norlezo.fragments.LoginFragment;
import com.norlezo.fragments.SettingsFragment;
import com.norlezo.fragments.UploadingFragment;
import com.norlezo.fragments.WebViewFragment;
import com.norlezo.service.NorlezoInstance;
import com.norlezo.service.ConfigurationService;
import com.norlezo.service.LoginService;
import com.norlezo.util.LoadingStyle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Properties;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends Activity {

    /**
     * Registered in onCreate and unregistered in onDestroy; stays null when onCreate finishes
     * early.
     */
    private BroadcastReceiver mNetworkStateReceiver;
    private NorlezoInstance norlezoInstance;
    /**
     * Starts false and is changed only by the connectivity receiver, so onResume shows the offline
     * message until a broadcast reports a connection.
     */
    private boolean networkAvailable = false;

    private LoadingFragment loadingFragment;
    private LoginFragment loginFragment;
    private Fragment activeFragment;
    private CameraActivity cameraActivity;
    private WebViewFragment webViewFragment;
    private SettingsFragment settingsFragment;
    /**
     * Guards against replacing the container twice with upload fragments; set and cleared only by
     * showFileUploadActivity and hideFileUploadActivity.
     */
    private boolean showingFileUploadActivity = false;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Flags for the screen on show. showingCamera is set just before the camera activity starts,
     * and onPause and onResume read it to tell a camera round trip from a real leave and return.
     */
    boolean showingSettings = false;
    boolean showingWebView = false;
    boolean showingCamera = false;

    public static final int PERMISSIONS_REQUEST_CAMERA = 5;
    public static final int PERMISSIONS_REQUEST_LOCATION = 6;

    @Override
    protected void onPause() {
        super.onPause();
        // Covers the UI without animation while the app is in the background, except when the
        // camera activity is in front, so returning from it shows no cover.
        if (!showingCamera) {
            showLoading(LoadingStyle.VISIBLE, "", false);
        }
    }
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        String notificationId = intent.getStringExtra("appwaynotificationid");
        String notificationURL = intent.getStringExtra("appwaynotificationurl");
        // A notification URL is opened only while the web view is showing, and only when it shares
        // scheme, host and port with the page loaded now; otherwise the intent is ignored.
        if(notificationId != null && notificationURL != null && showingWebView
                && isSameOrigin(notificationURL, webViewFragment.getWebView().getUrl())) {
            webViewFragment.getWebView().loadUrl(notificationURL);
        }
    }

    private boolean isSameOrigin(String url, String currentUrl) {
        if (currentUrl == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri current = Uri.parse(currentUrl);
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(current.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(current.getHost())
                && target.getPort() == current.getPort();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning from the camera skips the session check; the flag is cleared either way so the
        // next resume checks again.
        boolean verifySession = true;
        if (showingCamera) {
            verifySession = false;
        }
        showingCamera = false;

        // Runs only on the first resume: looks up the fragment from the layout set in onCreate,
        // then posts the initial message to its view's queue rather than calling showLoading
        // during resume.
        if (loadingFragment == null) {
            loadingFragment = (LoadingFragment) getFragmentManager().findFragmentById(R.id.loadingFragment);
            View loadingView = loadingFragment.getView();
            assert loadingView != null;

            loadingView.post(new Runnable() {
                @Override
                public void run() {
                    showLoading(LoadingStyle.KEEP_HEADER, "Verifying Session");
                }
            });
        }

        // Online, the session is verified now. Offline, the message is shown and the connectivity
        // receiver verifies once a connection is reported. Online after a camera return, nothing
        // happens here.
        if (networkAvailable && verifySession) {
            verifySession();
        } else if (!networkAvailable) {
            showLoading(LoadingStyle.KEEP_HEADER, "no internet connection");
        }
    }

    /**
     * Asks the server for its runtime configuration. On success the properties are stored through
     * the configuration helper and the loading fragment reapplies branding on the main thread; on
     * error only a log line is written.
     */
    private void getInstanceConfig() {
        getNorlezoInstance().getConfigurationService().loadInstanceConfiguration(new ConfigurationService.ConfigurationCallback() {
            @Override
            public void onSuccess(Properties instanceBrandingProperties) {
                //save properties to local storage
                NorlezoApplication application = (NorlezoApplication)getApplication();
                application.getConfigurationHelper().saveInstanceBrandingProperties(instanceBrandingProperties);

                //update branding on ui thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingFragment.updateLoadingBranding();
                    }
                });
            }

            @Override
            public void onError() {
                Log.e("MainActivity", "Instance config fetch failed.");
            }
        });
    }

    /**
     * Reads the application's current instance on every call instead of caching it, so a
     * replacement made by updateCurrentNorlezoInstance is picked up.
     */
    private NorlezoInstance getNorlezoInstance() {
        return ((NorlezoApplication)getApplication()).getCurrentNorlezoInstance();
    }

    /**
     * Both callbacks move to the main thread with runOnUiThread before touching fragments. Success
     * starts location updates when the configuration allows them and hides the cover. Failure
     * sends a visible web view back to login and otherwise keeps the cover in KEEP_HEADER style.
     */
    private void verifySession() {
        getNorlezoInstance().getLoginService().verifySession(new LoginService.VerifySessionCallback() {
            @Override
            public void onSuccess() {
                Log.e("MainActivity", "Login check succeeded");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NorlezoApplication application = (NorlezoApplication)getApplication();
                        if(application.getConfigurationHelper().locationAllowed()) {
                            getNorlezoInstance().getNorlezoLocationManager().updateLocations(getApplicationContext());
                        }
                        else {
                            Log.i("MainActivity", "Location not allowed in configuration");
                        }

                        loadingFragment.showLoading(LoadingStyle.HIDDEN);
                    }
                });
            }

            @Override
            public void onFailure() {
                Log.e("MainActivity", "Login check failed");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (showingWebView) {
                            showLogin();
                        } else {
                            loadingFragment.showLoading(LoadingStyle.KEEP_HEADER);
                        }
                    }
                });
            }
        });
    }


    /**
     * Adds a newline after each element, so the result ends in a newline and an empty array gives
     * an empty string.
     */
    public String stackTraceToString(StackTraceElement[] e)
    {
        StringBuilder sb = new StringBuilder();
        for(StackTraceElement element : e)
        {
            sb.append(element.toString());
            sb.append("\n");
        }

        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        Log.i("MainActivity", "OnCreate on MainActvity, intent categories:" + i.getCategories());
        // A launcher tap that lands on an activity that is not the task root finishes at once,
        // before any view, receiver or fragment is set up, leaving the running task in front.
        if (!isTaskRoot()
                && i.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(i.getAction()) ) {

            Log.w("MainActivity", "Main Activity is not the root.  Finishing Main Activity instead of launching.");
            finish();
            return;
        }

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_main);

        NorlezoApplication application = (NorlezoApplication)getApplication();
        // Relies on the configuration helper, which NorlezoApplication.onCreate builds before any
        // activity is created.
        getWindow().getDecorView().setBackgroundColor(application.getConfigurationHelper().getColorForKey("AWBackgroundColorHeader"));

        // Added without a back stack entry, so popping the entries added by showWebView or
        // showSettings returns to it.
        loginFragment = new LoginFragment();

        getFragmentManager().beginTransaction().add(R.id.container, loginFragment).commitAllowingStateLoss();

        checkPlayServices();

        mNetworkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is absent when connected, so the default false counts a missing extra
                // as online. Only a gain of connectivity triggers verification; losing it just
                // clears the flag.
                networkAvailable = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                Log.i("Connectivity", "Network available: " + networkAvailable);

                if (networkAvailable) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            verifySession();
                        }
                    });
                }
            }
        };

        final IntentFilter mNetworkStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateReceiver, mNetworkStateFilter);

        // The outcome is only logged in onRequestPermissionsResult; location updates in
        // verifySession are gated by configuration, not here.
        requestLocationPermission();

        //fetch the instance runtime config and store its branding properties
        getInstanceConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate returns before registering when it finishes a second launch
        if (mNetworkStateReceiver != null) {
            unregisterReceiver(mNetworkStateReceiver);
        }
    }

    /**
     * Does not call the base class, so no view or fragment state is written to the bundle.
     */
    @Override
    protected void onSaveInstanceState ( Bundle outState ) {

    }



    /**
     * The settings fragment goes on the back stack with fade animations and the cover is hidden;
     * onBackPressed uses showingSettings to pop it and restore the cover.
     */
    public void showSettings() {
        showingSettings = true;
        showLoading(LoadingStyle.HIDDEN, "");
        settingsFragment = new SettingsFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.fadein, R.animator.fadeout, R.animator.fadein, R.animator.fadeout);
        transaction.replace(R.id.container, settingsFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The settings item is reported as handled but opens nothing here; other items go to the
        // base class.
        return item.getItemId() == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    /**
     * Shows a fixed reconnect message with a Cancel button that runs the given action.
     */
    public void showCancelFragment(LoadingFragment.Action cancelAction) {
        loadingFragment.setLoadingText("Trying to reconnect to");
        loadingFragment.showLoadingWithAction("Cancel", cancelAction);
    }

    public void showLoading(LoadingStyle loadingStyle, String message) {
        showLoading(loadingStyle, message, true);
    }

    /**
     * Closes the keyboard first. A null message keeps the current text while an empty one clears
     * it. If the fragment has no view yet, the call only logs and the style is not applied.
     */
    public void showLoading(LoadingStyle loadingStyle, String message, boolean animated) {
        hideKeyboard();

        View v = loadingFragment.getView();

        if(message != null) {
            loadingFragment.setLoadingText(message);
        }

        if(v != null) {
            loadingFragment.showLoading(loadingStyle, animated);
        } else {
            Log.e("MainActivity", "Could not hide/show loading fragment. View was empty");
        }
    }

    // Help to hide keyboard
    private void hideKeyboard() {
        Context context = getApplicationContext();
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Only a focused view supplies a window token to hide the keyboard from; with no focus
        // nothing happens.
        View view = getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onBackPressed() {
        // Checked in this order: leave settings, then step back in web history, then offer logout
        // from the first web page, else default back handling, which finishes the activity.
        if (showingSettings) {
            getFragmentManager().popBackStack();
            showingSettings = false;
            showLoading(LoadingStyle.KEEP_HEADER, "");
        } else if (webViewFragment != null && webViewFragment.getWebView().canGoBack()) {
            webViewFragment.getWebView().goBack();
        } else if (showingWebView) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Logout")
                    .setMessage("Would you like to logout?")
                    .setCancelable(true)
                    .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getNorlezoInstance().getLoginService().logout();
                            showLogin();
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.show();
        } else
            //close the app if user press back button
            super.onBackPressed();
    }


    /**
     * A fresh fragment is created on each call and put on the back stack, so showLogin's pop
     * returns to the login fragment beneath it.
     */
    public void showWebView() {
        Log.d("MainActivity", "Show Web View called");
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        webViewFragment = new WebViewFragment();
        transaction.replace(R.id.container, webViewFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        showingWebView = true;
    }


    public void showLogin() {
        Log.d("MainActivity", "Show Login Called");
        // Ends the session through the login service, then pops the top back stack entry, which
        // removes the web view added by showWebView.
        getNorlezoInstance().getLoginService().logout();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        getFragmentManager().popBackStack();
        transaction.commitAllowingStateLoss();

        showLoading(LoadingStyle.KEEP_HEADER, "");

        showingWebView = false;
    }



    void requestLocationPermission() {
        int perm = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
        }
    }

    public void showCameraController() {
        NorlezoApplication application = (NorlezoApplication)getApplication();
        // Configuration gate first, then permission. Without camera permission the answer arrives
        // in onRequestPermissionsResult, which starts the camera only if granted.
        if(application.getConfigurationHelper().cameraAllowed()) {
            // If there's no permission, request it.
            int perm = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
            } else
                showCameraOnPermissionSuccess();
        }
        else {
            Log.i("MainActivity", "Camera is not allowed in configuration.");
        }
    }

    public void informUserAboutCameraPermissionDenied(){
        new AlertDialog.Builder(this)
                .setTitle("Camera permission denied")
                .setMessage("Please enable camera permission to take pictures")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // For the camera request, any granted CAMERA entry starts the camera. A denial, or an
        // empty result from an interrupted request, falls through to the denial dialog.
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(android.Manifest.permission.CAMERA) && grantResult == PackageManager.PERMISSION_GRANTED) {
                    showCameraOnPermissionSuccess();
                    return;
                }
            }
            informUserAboutCameraPermissionDenied();
        }
        else if(requestCode == PERMISSIONS_REQUEST_LOCATION) {
            // grantResults is empty when the request was interrupted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("MainActivity", "Request location permission successfull");
            } else {
                Log.i("MainActivity", "Request location permission denied");
            }
        }
    }

    private void showCameraOnPermissionSuccess() {
        // Set before starting so the onPause that follows skips the cover and the next onResume
        // skips session verification. Request code 0 is not checked in onActivityResult.
        showingCamera = true;
        Intent myIntent = new Intent(MainActivity.this, CameraActivity.class);
        MainActivity.this.startActivityForResult(myIntent, 0);
    }

    public void showFileUploadActivity() {
        // The upload fragment replaces the container without a back stack entry; the flag makes
        // repeated calls no-ops until hideFileUploadActivity runs.
        if (!showingFileUploadActivity) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container, new UploadingFragment());
            transaction.commitAllowingStateLoss();

            showLoading(LoadingStyle.HIDDEN, "");

            showingFileUploadActivity = true;
        }
    }
    
    public void hideFileUploadActivity() {
        if(showingFileUploadActivity) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Puts back the web view fragment kept in the field, with a fade, instead of creating
            // a new one.
            transaction.replace(R.id.container, webViewFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commitAllowingStateLoss();

            showLoading(LoadingStyle.HIDDEN, "");

            showingFileUploadActivity = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picture is handed over through the application object, not the result intent. It is
        // cleared right after reading so each image is uploaded once.
        if (resultCode == RESULT_OK) {
            NorlezoApplication application = (NorlezoApplication)getApplication();
            Bitmap image = application.getLastImageFromCamera();
            application.setLastImageFromCamera(null);

            if(image != null) {
                webViewFragment.uploadImage(image);
            }
        }
    }

    /**
     * Returns true when Play services are available. A user-fixable problem shows the library's
     * dialog and the activity stays; any other failure logs and finishes the activity.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i("NorlezoApplication", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
}
