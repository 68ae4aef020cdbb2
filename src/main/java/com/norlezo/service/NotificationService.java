/*
 * Sends two kinds of request about a server-side notification, both addressed through
 * notificationPathForId. One is a form POST that answers a notification with an action id. The
 * other is a GET that fetches the notification and parses it. Each request carries the login
 * service's push token as a header when one exists. Both run asynchronously on the inherited
 * okClient, so results reach the caller only through the passed callback, on OkHttp's background
 * thread rather than the UI thread.
 */
package com.norlezo.service;

import android.util.Log;

import com.norlezo.app.Global;
import com.norlezo.model.NorlezoNotification;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class NotificationService extends BaseService {
    /**
     * One Gson instance serves every parse this service makes.
     */
    private final Gson gson = new Gson();

	public NotificationService(NorlezoInstance norlezoInstance) {
		super(norlezoInstance);
	}

	public interface InfoBackToUserCallback {
		void onInfo(String title, String message);
	}

	/**
	 * Posts the chosen action as the form field "action". A network failure is reported as "No
	 * Server Connection"; a response is reported through onInfo according to its status code and
	 * body.
	 */
	public void replyToNotificationWithId( String notificationId,
			String actionId, final InfoBackToUserCallback infoBackToUserCallback )   {
		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		formBuilder.add("action", actionId);
		RequestBody formBody = formBuilder.build();

		Request.Builder builder = new Request.Builder()
				.url( this.notificationPathForId(notificationId) )
                .header("Accept", "application/json")
                .post(formBody);
		// Without a login there is no push token, and the server's refusal reaches the user.
		String mPushToken = getNorlezoInstance().getLoginService().getmPushToken();
		if (mPushToken != null) {
			builder.header(Global.HTTP.M_PUSH_TOKEN_HEADER_NAME, mPushToken);
		}
		Request request = builder.build();

		okClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("NotificationService","Could not reply to notification with error", e);

                infoBackToUserCallback.onInfo("Error","No Server Connection");

            }

            @Override
            public void onResponse(Response response) throws IOException {
                String responseString = response.body().string();
                // Success needs both a 200 and a non-empty body, so a 200 with an empty body is
                // reported as "Server Error" with an empty message. string() reads the whole body
                // and closes it.
                if (response.code() == 200 && !responseString.equals("")) {
                    infoBackToUserCallback.onInfo("Confirmed", responseString);
                } else {
                    infoBackToUserCallback.onInfo("Server Error", responseString);
                    Log.e("NotificationService", "Server Error: Could not reply to action. \nResponse: " + response + "\nContent:" + responseString );
                }
            }
        });
	}

	public interface NotificationCallback {
		void onSuccess(NorlezoNotification notification);
		void onFailure();
	}

    /**
     * Requires a logged-in user. Otherwise it only logs, and the callback is never called, so a
     * caller waiting on it gets no answer.
     */
    public void getNotificationForId(String uuid, final NotificationCallback callback) {

        if (getNorlezoInstance().getLoginService().getLoggedInUser() != null) {
            String mPushToken = getNorlezoInstance().getLoginService().getmPushToken();

            // A login that lacked the push token leaves the user name set and the token null.
            Request.Builder builder = new Request.Builder()
                    .url(notificationPathForId(uuid))
                    .header("Accept", "application/json");
            if (mPushToken != null) {
                builder.header(Global.HTTP.M_PUSH_TOKEN_HEADER_NAME, mPushToken);
            }
            Request request = builder.build();

            okClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Request request, IOException e) {
                    // A network error gives onFailure with no detail, and the exception is
                    // dropped.
                    callback.onFailure();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // Only a 200 carries a notification. It is parsed straight from the character
                    // stream without buffering the body into a String.
                    if (response.code() == 200) {
                        NorlezoNotification notification = gson.fromJson(response.body().charStream(), NorlezoNotification.class);
                        // Closing releases the connection once parsing has consumed the stream.
                        response.body().close();
                        callback.onSuccess(notification);
                    } else {
                        // Non-200 bodies are discarded unread.
                        response.body().close();
                        callback.onFailure();
                    }

                }
            });
        } else {
            Log.e("NotificationService","Received notification with id " + uuid + " but no user is logged in");
        }
    }

	/**
	 * Appends the id to GET_NOTIFICATION_BASE_PATH and resolves it with urlForPath. If that throws
	 * MalformedURLException, the error is logged and null is returned.
	 */
	public URL notificationPathForId( String notificationId) {
		URL url = null;

		try {
			url = this.urlForPath( Global.HTTP.GET_NOTIFICATION_BASE_PATH + notificationId);
		} catch (MalformedURLException e) {
			Log.e("NotificationService", "Malformed URL ", e);
		}

		return url;
	}

}
