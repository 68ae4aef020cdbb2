/*
 * Sends device locations to the server as JSON. getJSONForLocation builds an object with a coords
 * object and a timestamp. updateLocation posts that object to the location path with the owning
 * instance's login cookie. Without a stored cookie nothing is sent, and a failed or non-200 upload
 * is only logged.
 */
package com.norlezo.service;

import android.location.Location;
import android.util.Log;

import com.norlezo.app.Global;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LocationService extends BaseService {

    public LocationService(NorlezoInstance norlezoInstance) {
        super(norlezoInstance);
    }


    /**
     * Generates a JSON string from a Location.
     *
     * Fields which are not available are null.
     */
    public String getJSONForLocation(Location location) {
        Map<String, Object> coredata = new HashMap<>();
        Map<String,Object> data = new HashMap<>();

        // Latitude and longitude are always present.
        data.put("latitude", location.getLatitude());
        data.put("longitude", location.getLongitude());

        data.put("altitude", location.hasAltitude() ? location.getAltitude() : null);
        data.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : null);
        data.put("altitudeAccuracy", null);
        data.put("heading", location.hasBearing() ? location.getBearing() : null);
        // Speed is not guarded by hasSpeed, so a fix without a speed sends 0.
        data.put("speed", location.getSpeed());
        coredata.put("coords", data);

        // The formatter uses the device's default time zone, so the timestamp carries the local
        // offset. A new formatter per call is never shared between threads.
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.GERMAN);
        coredata.put("timestamp", iso8601Format.format(new Date(location.getTime())));

        JSONObject json = new JSONObject(coredata);
        return json.toString();
    }

    public void updateLocation(Location location) {
        String json = getJSONForLocation(location);
        URL url = null;
        try {
            url = urlForPath(Global.HTTP.LOCATION_UPDATE_PATH);
        } catch (MalformedURLException e) {
            Log.e("LocationService","URL Malformed", e);
            return;
        }
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);

        // The cookie is read at upload time, so fixes that arrive after logout are not sent.
        String cookie = this.getNorlezoInstance().getLoginService().getLoginCookie();
        if( cookie != null ) {
            Request request = new Request.Builder()
                    .header(Global.HTTP.COOKIE_HEADER_NAME, cookie)
                    .url(url)
                    .post(body)
                    .build();

            // Both callbacks run on an OkHttp worker thread and only log.
            okClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Log.e("LocationService", "Could not store location on server", e);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // The body is closed unread to release the connection; the status code comes
                    // from the headers already received.
                    response.body().close();
                    if (response.code() == 200) {
                        Log.i("LocationService", "Location stored on server");
                    } else {
                        Log.e("LocationService", "Could not store location on server code:" + response.code() + "\n" + response.toString());
                    }
                }
            });
        }


    }
}
