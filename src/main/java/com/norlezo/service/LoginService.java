/*
 * Keeps the session state of one instance in fields: the JSESSIONID cookie, the push token and the
 * user name. login posts form credentials and, on success, fills these fields and passes the
 * config from the response body to the callback. verifySession asks the server whether the stored
 * cookie is still valid, and logout clears the fields and notifies the server. Other services read
 * the cookie through getLoginCookie to authenticate their own requests, so a login must succeed
 * before they send anything. Network callbacks write the fields from OkHttp's threads.
 */
package com.norlezo.service;

import android.util.Log;

import com.norlezo.app.Global;
import com.norlezo.util.ConfigurationHelper;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService extends BaseService {

    /**
     * Taken from the push token header of a 200 login response. It stays null until then and
     * becomes null after logout.
     */
    private String mPushToken = null;
    /**
     * Holds the whole JSESSIONID match from parseCookie, sent as the Cookie header value. Null
     * means there is no session.
     */
    private String loginCookie = null;
    private String loggedInUser = null;

    public LoginService(NorlezoInstance norlezoInstance) {
        super(norlezoInstance);

    }


    /** Constructs the URL to return to after a successful login.
     */
    public String successURLString() {

        // Returns null, after logging, when the path cannot be turned into a URL.
        URL url = null;
        String urlString = null;

        try {
            url = this.urlForPath(Global.HTTP.LOGIN_SUCCESS_PATH);
            urlString = url.toString();
        } catch (MalformedURLException e) {
            Log.e("LoginService","login success: Malformed URL ", e);
        }

        return urlString;
    }

    /**
     * Logs out on the server.
     *
     * The local session data is cleared before the request is sent,
     * regardless of the outcome of the request.
     */
    public void logout() {
        // Without a cookie there is no session, so nothing is sent and no field changes.
        if ( loginCookie != null ) {
            URL url = null;
            try {
                url = urlForPath(Global.HTTP.LOGOUT_PATH);
            } catch (MalformedURLException e) {
                Log.e("LoginService", "logout: Malformed URL ", e);
                // Returning here skips the clearing below, so the session stays stored when the
                // URL cannot be built.
                return;
            }

            // The request is built before the cookie is cleared, because it needs that cookie.
            Request request = new Request.Builder().url(url).header(Global.HTTP.COOKIE_HEADER_NAME, loginCookie).build();
            loggedInUser = null;
            loginCookie = null;
            mPushToken = null;
            okClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Log.e("LoginService", "Logout failed with error", e);
                    loggedInUser = null;
                    loginCookie = null;
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    response.body().close();
                    Log.i("LoginService", "Logout successfull");
                }
            });
        }
    }

    /**
     * Verify the session with the server.
     */
    public void verifySession(final VerifySessionCallback verifySessionCallback) {

        // With no cookie the call fails at once, on the caller's thread, and no request is made.
        if (this.loginCookie == null) {
            Log.e("LoginService", "Login verification failed, no cookie stored");
            verifySessionCallback.onFailure();
        } else {
            URL url = null;
            try {
                url = urlForPath(Global.HTTP.SESSION_VERIFICATION_PATH);
            } catch (MalformedURLException e) {
                Log.e("LoginService", "verifySession: Malformed URL ", e);
                verifySessionCallback.onFailure();
                return;
            }

            Request request = new Request.Builder()
                    .url(url)
                    .header(Global.HTTP.COOKIE_HEADER_NAME, this.loginCookie)
                    .build();

            // The callbacks below run on an OkHttp thread. A network error and a server answer of
            // invalid both end in onFailure.
            okClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Log.e("LoginService", "Could not check session, no internet connection", e);
                    verifySessionCallback.onFailure();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // Any status code is parsed. A body that is not JSON, lacks "isValid" or
                    // breaks off counts as failure.
                    try {
                        JSONObject coreJSON = new JSONObject(response.body().string());
                        boolean isValid = coreJSON.getBoolean("isValid");
                        Log.i("LoginService", "VerifySession isValid: " + isValid);
                        if (isValid) {
                            verifySessionCallback.onSuccess();
                        } else {
                            verifySessionCallback.onFailure();
                        }
                    } catch (JSONException | IOException e) {
                        Log.e("LoginService", "JSONException ", e);
                        verifySessionCallback.onFailure();
                    }
                }
            });
        }
    }

    /**
     * Login to the Norlezo API.
     */
    public void login( final String userName, final String password, final LoginCallback loginCallback) {
        URL url = null;
        try {
            url = urlForPath(Global.HTTP.LOGIN_PATH);
        } catch (MalformedURLException e) {
            loginCallback.onFailure("Wrong URL "+ e.getMessage());
            return;
        }
        // The credentials go as a form-encoded POST body.
        RequestBody body = new FormEncodingBuilder()
                .add("username", userName)
                .add("password", password)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        okClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // The exception's localized message may be null.
                loginCallback.onFailure(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Success needs status 200, a JSESSIONID in Set-Cookie and the
                // X-Norlezo-Set-M-Push-Token header. The push token and user name are stored before
                // that check, so they stay set after a 200 response that fails it.
                if (response.code() == 200) {
                    String cookie = response.header(Global.HTTP.SET_COOKIE_HEADER_NAME);
                    // parseCookie sets loginCookie. OkHttp's header returns the last value of a
                    // repeated header, so JSESSIONID has to be in the last Set-Cookie header.
                    LoginService.this.parseCookie(cookie);
                    LoginService.this.mPushToken = response.header(Global.HTTP.SET_M_PUSH_TOKEN_HEADER_NAME);
                    LoginService.this.loggedInUser = userName;

                    if (loginCookie != null && mPushToken != null) {
                        Log.i("LoginService", "Login successfull for " + userName );
                        try {
                            // The config is read only after the cookie and token are found. A
                            // parse failure reports failure but leaves the cookie and token
                            // stored.
                            JSONObject coreJSON = new JSONObject(response.body().string());
                            JSONObject config = coreJSON.getJSONObject("config");
                            Properties properties = ConfigurationHelper.convertJSONtoProperties(config);
                            loginCallback.onSuccess(properties);
                        } catch (JSONException | IOException e) {
                            Log.e("UploadService", "JSONException ", e);
                            loginCallback.onFailure("JSON conversion failed.");
                        }
                    } else {
                        Log.e("LoginService", "mPushToken or Cookie missing in login response");
                        loginCallback.onFailure("No cookie or mPushToken in Response");
                    }
                } else {
                    Log.e("LoginService", "Login failed with Status Code " + response.code());
                    // The raw response body becomes the error message.
                    loginCallback.onFailure(response.body().string());
                }
            }
        });
    }

    // Extracts the JSESSIONID cookie from a cookie header value.
    private void parseCookie( String cookie ) {
        // A missing header clears any earlier cookie.
        if (cookie == null) {
            this.loginCookie = null;
        } else {
            // The lazy group stops at the first semicolon or at the end. For JSESSIONID=ab12;
            // Path=/, group 0 is the whole match JSESSIONID=ab12; including the semicolon, and
            // that is what gets stored. With no match, loginCookie becomes null.
            String regex = "JSESSIONID=(.*?)(;|$)";
            Pattern pattern = Pattern.compile( regex );
            Matcher matcher = pattern.matcher(cookie);
            String jsessionId = null;
            if ( matcher.find() ) {
                jsessionId = matcher.group(0);
            }
            this.loginCookie = jsessionId;
        }
    }


    public String getLoggedInUser() {
        return loggedInUser;
    }

    public String getLoginCookie() {
        return loginCookie;
    }

    public String getmPushToken() {
        return mPushToken;
    }


    /**
     * onSuccess receives the config object of the login response as Properties. onFailure receives
     * a message that may be a raw server body.
     */
    public interface LoginCallback {
        void onSuccess(Properties properties);
        void onFailure(String error);
    }

    /**
     * onSuccess means the server reported the session valid. onFailure covers a missing cookie, a
     * URL or network error, an unparsable body, or an invalid session.
     */
    public interface VerifySessionCallback {
        void onSuccess();
        void onFailure();
    }

}
