/*
 * Shows the logged-in instance's web app in a WebView and connects it to native features.
 * onCreateView builds the view once, and setupWebview then sets the WebView settings, the
 * JavaScript bridge, the asset script and both clients before initialLoad loads the success URL
 * with the login cookie. URLs under the instance stay in the WebView, and the system is asked to
 * open all other URLs. Page start, finish and error events drive the progress bar, the loading
 * overlay, logout detection and onlineCheck. onlineCheck polls every second through a Timer while
 * offline and reloads the page once the connection is back.
 */
package com.norlezo.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norlezo.app.NorlezoApplication;
import com.norlezo.app.Global;
import com.norlezo.app.MainActivity;
import com.norlezo.app.R;
import com.norlezo.service.NorlezoInstance;
import com.norlezo.service.UploadService;
import com.norlezo.util.ConfigurationHelper;
import com.norlezo.util.LoadingStyle;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;

public class WebViewFragment extends Fragment{

    private WebView webView;
    private NorlezoInstance norlezoInstance;
    private View fragmentView;
    private ProgressBar progressBar;
    /**
     * Registered with the page as "NorlezoNativeBridge"; its inputId carries the target input from
     * the page's camera request to the later uploadImage result.
     */
    private NorlezoNativeBridge norlezoNativeBridge = null;
    /**
     * Text of the asset script, filled by loadJavascript before the clients are set and run again
     * after each finished page.
     */
    private String javascriptToInject = null;
    private ConfigurationHelper configurationHelper;
    /**
     * Set by onPageStarted when the path ends with the logout path, and cleared by the next
     * onPageFinished, which then shows login instead of hiding the loading overlay.
     */
    private boolean nextFinishIsLogout = false;
    /**
     * The container's context; set only when the view is first built and used to build the error
     * dialogs.
     */
    Context thisContext;

    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the connection each time the fragment becomes visible again, so the offline
        // modal comes back if the network is still down.
        onlineCheck();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending retry so that onlineCheck is not scheduled from this fragment after it
        // is destroyed.
        timer.cancel();
    }

    public boolean isOnline() {
        // Stays false when no activity is attached, when there is no active network, or when the
        // active network is not connected.
        boolean isOnline = false;
        // Only checks while an Activity is attached
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null) {
            ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                isOnline = true;
            }
        }
        // Return whether the connection is available
        return isOnline;
    }

    /**
     * Replaced each time an offline check schedules a retry; because it is cancelled before each
     * new schedule, it holds at most one pending check.
     */
    Timer timer = new Timer();
    /**
     * True from the first offline result until the next online one; that online check reloads the
     * page a single time.
     */
    private boolean showingReloadDialog = false;

    // Check if the app is still online and doesn't need to quit
    private void onlineCheck() {
        // While offline, each call shows the cancellable modal and schedules another call one
        // second later, so polling goes on until the connection returns or Cancel stops the timer.
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null) {
            // Make sure running on UI thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // isOnline runs on the UI thread because the same pass may show the modal or
                    // reload the WebView.
                    if (!isOnline()) {
                        // showCancelFragment is called again on each offline pass, which happens
                        // once per second while the connection is down.
                        activity.showCancelFragment(new LoadingFragment.Action() {
                            @Override
                            public void perform() {
                                // User tapped Cancel during the offline loading modal
                                activity.showLogin();
                                // Log out
                                norlezoInstance.getLoginService().logout();
                                // Cancel the timer
                                timer.cancel();
                            }
                        });
                        // Replace the timer, which drops any check still pending and any that
                        // Cancel stopped, then schedule one to check again in 1000ms
                        timer.cancel();
                        timer = new Timer();
                        // The retry runs on the Timer's own thread and calls onlineCheck, which is
                        // why onlineCheck posts its work to the UI thread.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                onlineCheck();
                            }
                        }, 1000L);
                        // The offline modal is up
                        showingReloadDialog = true;
                    } else {
                        // We are online
                        if (showingReloadDialog) {
                            // We were previously showing a dialog, now online: reload the page
                            webView.reload();
                            // done
                            showingReloadDialog = false;
                        }
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The instance is fetched on every call, even when the existing view is reused.
        norlezoInstance = ((NorlezoApplication)getActivity().getApplication()).getCurrentNorlezoInstance();
        // The view and WebView are built only on the first call; later calls return the same view,
        // so the loaded page and its state are kept.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_webview, container, false);
            progressBar = (ProgressBar) fragmentView.findViewById(R.id.progressBar);
            webView = (WebView) fragmentView.findViewById(R.id.webView);
            NorlezoApplication app = (NorlezoApplication)getActivity().getApplication();
            try {
                // setProgressTintList needs API 21; older devices keep the default tint, and a
                // failed colour lookup is only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    progressBar.setProgressTintList(ColorStateList.valueOf(app.getConfigurationHelper().getColorForKey("AWButtonBackgroundColor")));
                }
            } catch (Exception e) {
                Log.e("ERR-DBG", "Exception " + e);
            }
            // Taken from the container, so the first creation needs a non-null container.
            thisContext = container.getContext();
            configurationHelper = new ConfigurationHelper(thisContext);
            // setupWebview needs webView, fragmentView and configurationHelper to be set first,
            // and it starts the first page load.
            setupWebview();
        }
        return fragmentView;
    }

    /**
     * Shows the upload indicator, then uploads on a new thread. On success it calls the page to
     * set the file key on the input whose id the bridge recorded. On error it shows a dialog that
     * hides the indicator when dismissed.
     */
    public void uploadImage(final Bitmap image) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.showFileUploadActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final NorlezoInstance norlezoInstance = ((NorlezoApplication)getActivity().getApplication()).getCurrentNorlezoInstance();
                    UploadService uploadService = norlezoInstance.getUploadService();
                    uploadService.uploadImage(image, new UploadService.UploadCallback() {
                        @Override
                        public void onSuccess(String fileKey) {
                            Log.e("WebViewFragment", fileKey);
                            // For example, inputId "photo" and fileKey "k1" give
                            // window.Norlezo.setFileKeyValueOnInputWithId("photo", "k1").
                            final String js =
                                    "window.Norlezo.setFileKeyValueOnInputWithId(\""
                                            + norlezoNativeBridge.inputId
                                            + "\", \""
                                            + fileKey
                                            + "\")";
                            // The upload callback does not run on the UI thread, and
                            // evaluateJavascript must, so the call is posted to it.
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.evaluateJavascript(js, new ValueCallback<String>() {
                                        // Receive the result
                                        @Override
                                        public void onReceiveValue(String s) {
                                            Log.i("WebViewJavascript", "Result javascript (set base 64): " + s);
                                        }
                                    });
                                }
                            });
                        }
                        @Override
                        public void onError(final String errorMessage) {
                            Log.e("WebViewFragment", errorMessage);
                            // Posted to the UI thread because the dialog is built and shown from
                            // the upload callback.
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(thisContext)
                                            .setTitle("Error")
                                            .setMessage(errorMessage)
                                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    if(mainActivity != null) {
                                                        mainActivity.hideFileUploadActivity();
                                                    }
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                    });
                }
            }).start();
        } else {
            Log.e("WebViewFragment", "Tried to upload image while no activity available");
        }
    }

    /**
     * Clears the WebView's cookies, then loads the login service's success URL with the login
     * cookie sent as a request header under the global cookie header name.
     */
    public void initialLoad() {
        NorlezoInstance instance = ((NorlezoApplication)getActivity().getApplication()).getCurrentNorlezoInstance();
        String cookie = instance.getLoginService().getLoginCookie();

        CookieManager cm = CookieManager.getInstance();
        // With the old cookies cleared, the first request carries only the cookie passed in the
        // header map.
        cm.removeAllCookie();
        String url = instance.getLoginService().successURLString();

        Map<String, String> cookieMap = new HashMap<>();
        cookieMap.put(Global.HTTP.COOKIE_HEADER_NAME, cookie);
        webView.loadUrl(url, cookieMap);

    }

    private void setupWebview() {
        // The injected script and the bridge both need JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        String userAgent = webView.getSettings().getUserAgentString();
        // The result is the default agent, a space, then the app's addition, so the server can
        // recognise requests from the app.
        webView.getSettings().setUserAgentString(userAgent + " " + Global.HTTP.getNorlezoUserAgentAddition());
        // Enable Local and Session Storage if configured
        boolean enableDomStorage = configurationHelper.domStorageEnabled();
        webView.getSettings().setDomStorageEnabled(enableDomStorage);

        // The bridge is added before any page loads, because initialLoad is the last step of this
        // method.
        norlezoNativeBridge = new NorlezoNativeBridge();
        webView.addJavascriptInterface(norlezoNativeBridge, "NorlezoNativeBridge");

        // Get the JavaScript to be injected
        loadJavascript();

        final MainActivity activity = (MainActivity)getActivity();
        fragmentView.requestFocus();

        webView.setWebViewClient(new WebViewClient() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                /*
                 * Link targets that have the same prefix as the instance URL are rendered
                 * right within the WebView; the system is asked to open all other URLs.
                 */

                String baseURLwithScheme = "https://" + configurationHelper.getInstanceUrl();
                // Case-insensitive comparison
                baseURLwithScheme = baseURLwithScheme.toLowerCase();
                String lowerUrl = url.toLowerCase();
                if (lowerUrl.startsWith(baseURLwithScheme) && (lowerUrl.length() == baseURLwithScheme.length()
                        || "/?#".indexOf(lowerUrl.charAt(baseURLwithScheme.length())) >= 0)) {
                    // url is exactly baseURLwithScheme or goes on with a path, query or fragment, so
                    // a host that only begins with the instance's name is not taken for it
                    // proceed with the WebView event, do not return true
                    return false;
                }
                else {
                    // Try launching an Intent to view the URL
                    // This allows other apps that registered for this intent filter
                    // to handle that URL instead of the WebView handling it.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Other schemes such as mailto: or tel: are handed to whatever app declares it
                    // can view them.
                    Uri u = Uri.parse(url);
                    i.setData(u);
                    try {
                        // When no app can handle the intent, startActivity throws, and the catch
                        // stops loading and names the scheme in a dialog.
                        startActivity(i);
                        // If it worked, we've taken care of the request. Return true to prevent further processing.
                        handled = true;
                    } catch (Exception e) {
                        // No app to handle this URL is present
                        view.stopLoading();
                        showErrorDialog("Unknown Scheme", "There is no app installed that can handle \"" + u.getScheme() + "\" URLs");
                    }

                    return handled;
                }
            }

            @Override
            public void onPageStarted(WebView view, String urlString, Bitmap favicon) {
                super.onPageStarted(view, urlString, favicon);
                // Check if logging out
                try {
                    // Only the path is compared, so the host and the query do not matter for
                    // logout detection.
                    URL url = new URL(urlString);
                    // On a logout page the flag is set and "Logging Out" is shown, and the
                    // connection check is skipped for that page.
                    if (url.getPath().endsWith(Global.HTTP.LOGOUT_PATH)) {
                        Log.i("WebView", "Logout called");
                        nextFinishIsLogout = true;
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.showLoading(LoadingStyle.VISIBLE, "Logging Out");
                    } else {
                        // Check the connection whenever a page starts loading
                        onlineCheck();
                    }
                } catch (MalformedURLException e) {
                    Log.e("WebViewFragment", "Wrong url format: , not checking for logout" + urlString, e);
                }
                // The bar is shown for every page start, including URLs that fail to parse.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                MainActivity activity = (MainActivity)getActivity();
                if (activity != null) {
                    // The flag is consumed by the first page that finishes after logout begins,
                    // which sends the user to login.
                    if (nextFinishIsLogout) {
                        nextFinishIsLogout = false;
                        activity.showLogin();
                    } else {
                        activity.showLoading(LoadingStyle.HIDDEN, "");
                    }

                    progressBar.setVisibility(View.GONE);
                }

                // The asset script is applied after each finished page, both through a javascript:
                // URL and through evaluateJavascript, whose result is only logged.
                webView.loadUrl("javascript:" + javascriptToInject);

                webView.evaluateJavascript(javascriptToInject, new ValueCallback<String>() {
                    // Receive the result
                    @Override
                    public void onReceiveValue(String s) {
                        Log.i("ValueCallbackJavascript", s);
                    }
                });

                // Hide the file upload indicator
                if(activity != null) {
                    // Any page finishing also hides the upload indicator, which the success path
                    // of uploadImage leaves showing.
                    activity.hideFileUploadActivity();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed resource hides the upload indicator and rechecks the connection, so a
                // failure caused by losing the network brings up the offline modal.
                super.onReceivedError(view, request, error);
                final MainActivity activity = (MainActivity)getActivity();
                if(activity != null) {
                    activity.hideFileUploadActivity();
                }
                onlineCheck();
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The WebView reports progress from 0 to 100, and it feeds the bar directly.
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin that asks, without remembering the grant, so
                // each origin is asked again on its next request.
                callback.invoke(origin, true, false);
            }
        });

        // The first load starts only after both clients are set, so its events reach them.
        initialLoad();
    }

    /**
     * Reads the script asset as UTF-8 into javascriptToInject; an IOException becomes a
     * RuntimeException, so setup does not go on without the script.
     */
    private void loadJavascript() {
        AssetManager am = getActivity().getApplicationContext().getAssets();

        try {
            InputStream in = am.open("javascript/norlezo_native.js");
            StringWriter stringWriter = new StringWriter();
            IOUtils.copy(in, stringWriter, Charset.forName("UTF-8"));
            in.close();
            javascriptToInject = stringWriter.toString();
        } catch (IOException e) {
            throw new RuntimeException("Could not load JavaScript to inject into WebView, terminate", e);
        }
    }

    private void showErrorDialog(String title, String message) {
        // Builds the dialog on thisContext, which onCreateView sets before setupWebview installs
        // the client that calls this.
        AlertDialog alertDialog = new AlertDialog.Builder(thisContext).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Exposes openCameraController to page scripts and keeps the id of the input that asked for a
     * picture.
     */
    private class NorlezoNativeBridge {
        String inputId = null;

        @JavascriptInterface
        public void openCameraController(String inputId) {
            MainActivity mainActivity = (MainActivity) getActivity();

            // The id is stored before the camera opens so that uploadImage can read it later; a
            // new request replaces the earlier id.
            this.inputId = inputId;
            mainActivity.showCameraController();
        }
    }
}
