/*
 * Registers and unregisters this installation with the server's push endpoints. Registration posts
 * the installation id, app and device details and the registration id passed in, authenticated by
 * the login cookie. Unregistration posts only the installation id. Both run asynchronously on the
 * inherited okClient and report only to the log, so callers learn nothing of the result.
 */
package com.norlezo.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.norlezo.app.Global;
import com.norlezo.util.SettingsHelper;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class PushService extends BaseService {

	public PushService(NorlezoInstance norlezoInstance) {
		super(norlezoInstance);
	}

	// Registers a device
	public void registerDeviceForCurrentUser( Context c, String gcmRegistrationID)
            throws PackageManager.NameNotFoundException {

        // All values are gathered before the cookie check, so the preference and package lookups
        // run even when no one is logged in.
        String cookie = getNorlezoInstance().getLoginService().getLoginCookie();
		// This is null if setInstallationID has never run.
		String installationID = SettingsHelper.getInstallationID(c);
		String appIdentifier = c.getPackageName();
		String appVersion = Global.Package.getVersionName();
		// Concatenation turns the numeric version code into text, so code 42 becomes "42".
		String appBuild = "" + Global.Package.getVersionCode();
		String deviceType = "Android";
		
		// There has to be a user logged in
		if (cookie != null) {
            URL url = null;
			try {
				url = this.urlForPath( Global.HTTP.REGISTER_FOR_PUSH_PATH);
			} catch (MalformedURLException e) {
				Log.e("PushService", "Malformed URL ", e);
                // Returns without sending, and nothing besides the log signals the failure.
                return;
			}

			FormEncodingBuilder formBuilder = new FormEncodingBuilder();
			// deviceToken carries the registration id passed in, and systemVersion is the API
			// level as text, so level 23 is sent as "23".
			formBuilder.add("installationId", installationID)
					   .add("appIdentifier", appIdentifier)
					   .add("appVersion", appVersion)
					   .add("deviceToken", gcmRegistrationID)
					   .add("deviceType", deviceType)
					   .add("appBuild", appBuild)
					   .add("deviceModel", android.os.Build.MODEL)
					   .add("systemVersion", "" + android.os.Build.VERSION.SDK_INT);

            RequestBody body = formBuilder.build();

            // The login cookie is the only credential on this request.
            Request request = new Request.Builder()
                    .url(url)
                    .header(Global.HTTP.COOKIE_HEADER_NAME, cookie)
                    .post(body)
                    .build();


			okClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Request request, IOException e) {
                    Log.e("PushService", "Could not register for push notifications", e);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // The body is closed before the code check because only the status and message
                    // are used.
                    response.body().close();
                    if (response.code() == 200) {
                        Log.i("PushService", "Registered for push notifications on server");
                    } else {
                        Log.e("PushService","Could not register for push notifications, reponse code " + response.code() + "\n" + response.message());
                    }
                }
            });

		}
        else {
            Log.e("PushService", "Tried to register installation on push server without stored cookie");
        }
	}

	// Unregister a device
	public void unregisterCurrentDevice( final String installationId) {
        URL url = null;
        try {
            url = this.urlForPath( Global.HTTP.UNREGISTER_FOR_PUSH_PATH);
        } catch (MalformedURLException e) {
            Log.e("PushService", "Malformed URL ", e);
            return;
        }


        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        // installationId is final so the callbacks can include it in their log lines.
        formBuilder.add("installationId", installationId);

        RequestBody body = formBuilder.build();

        // Sends no cookie or token header, so this request is not tied to the logged-in user; the
        // installation id is its only form field.
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        okClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("PushService", "Could not unregister installationId " + installationId, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                response.body().close();
                if (response.code() == 200) {
                    Log.e("PushService", "Unregistered installationId " + installationId);
                } else {
                    Log.e("PushService","Could not unregister for push notifications, reponse code " + response.code() + "\n" + response.message());
                }
            }
        });
	}



}
