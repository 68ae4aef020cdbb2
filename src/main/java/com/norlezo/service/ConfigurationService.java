package com.norlezo.service;

import android.util.Log;

import com.norlezo.app.Global;
import com.norlezo.util.ConfigurationHelper;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the /mobile/info REST endpoint of this instance.
 */
public class ConfigurationService extends BaseService {

    public ConfigurationService(NorlezoInstance instance) {
        super(instance);
    }


    public interface ConfigurationCallback {
        void onSuccess(Properties properties);
        void onError();
    }

    /**
     * Loads the instance configuration from the server.
     */
    public void loadInstanceConfiguration(final ConfigurationCallback configurationCallback ) {
        // When the URL cannot be built, neither callback method is called.
        URL url = null;
        try {
            url = urlForPath(Global.HTTP.INSTANCE_RUNTIME_CONFIG_PATH);
        } catch (MalformedURLException e) {
            Log.e("ConfigurationService", "URL Malformed" + e);
            return;
        }
        Request request = new Request.Builder()
                .url(url)
                .build();

        // Both callbacks run on OkHttp's background thread, not on the main thread.
        okClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("ConfigurationService", "Could not get instance configuration");
                configurationCallback.onError();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // The status code is not checked, so any body is parsed. A body that is not
                    // JSON or lacks a "config" object, or one that breaks off, ends in onError.
                    JSONObject coreJSON = new JSONObject(response.body().string());
                    JSONObject config = coreJSON.getJSONObject("config");
                    Properties properties = ConfigurationHelper.convertJSONtoProperties(config);
                    configurationCallback.onSuccess(properties);
                } catch (JSONException | IOException e) {
                    Log.e("ConfigurationService", "JSONException ", e);
                    configurationCallback.onError();
                }

            }
        });

    }
}
