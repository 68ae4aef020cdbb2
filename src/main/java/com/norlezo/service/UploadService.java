/*
 * Uploads a bitmap to the server as a JPEG file in a multipart form. The image is compressed in
 * memory, named after the current UTC time, and posted with the login cookie when one exists. The
 * server's reply is parsed as a JSON array, and each element's "filekey" is passed to the
 * callback. The request runs asynchronously on a newly created client, so callbacks arrive on
 * OkHttp's background thread.
 */
package com.norlezo.service;

import android.graphics.Bitmap;
import android.util.Log;

import com.norlezo.app.Global;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends BaseService {
    /**
     * Content type of the single file part.
     */
    private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");

	public UploadService(NorlezoInstance norlezoInstance) {
		super(norlezoInstance);
	}

	public interface UploadCallback {
		public void onSuccess(String filekey);

        public void onError(String errorMsg);
	}

	public void uploadImage( Bitmap image, final UploadCallback uploadCallback) {
		// Convert image to binary data
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 90 is on the 0 to 100 scale, and the whole encoded image is held in memory as a
		// byte array.
		image.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		byte[] bitmapdata = stream.toByteArray();

        // Each upload gets a fresh client rather than the inherited okClient, so this request runs
        // with the client defaults only.
        OkHttpClient client = new OkHttpClient();


        // Generate body part with a timestamp filename
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.getDefault());
        // Times are formatted in UTC regardless of the device zone, giving a name such as
        // "yyyyMMdd_HHmmss.jpeg".
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String filename = sdf.format(new Date());

         // The form has one part named "file", whose filename is the timestamp plus ".jpeg".
         RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addPart(
                        Headers.of("Content-Disposition", String.format("form-data; name=\"file\"; filename=\"%s.jpeg\"",filename)),
                        RequestBody.create(MEDIA_TYPE_JPEG, bitmapdata))
                .build();


		URL url = null;
		try {
			url = this.urlForPath(Global.HTTP.MOBILE_UPLOAD_PATH);
		} catch (MalformedURLException e) {
			Log.e("UploadService", "URL Malformed", e);
            // Returns without calling either callback.
            return;
		}

        // Without a login there is no cookie, and the server's refusal ends in onError.
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(requestBody);
        String cookie = getNorlezoInstance().getLoginService().getLoginCookie();
        if (cookie != null) {
            builder.header(Global.HTTP.COOKIE_HEADER_NAME, cookie);
        }
        Request request = builder.build();


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("UploadService", "Could not upload image to server",e);
                uploadCallback.onError("There was an error uploading the image to the server.");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // The status code is not checked, so any response whose body parses as a JSON
                    // array is treated as a result.
                    JSONArray json = new JSONArray(response.body().string());
                    // onSuccess runs once per element, so an empty array gives no callback at all.
                    // An element without "filekey" throws, so [{"filekey":"a"},{}] gives
                    // onSuccess("a") and then onError.
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject item = json.getJSONObject(i);
                        String filekey = item.getString("filekey");
                        Log.i("UploadService", "Filekey retured: " + filekey);
                        uploadCallback.onSuccess(filekey);
                    }
                } catch (JSONException | IOException e) {
                    Log.e("LoginService", "JSONException " , e );
                    uploadCallback.onError("Server returned broken json structure.");
                }
            }
        });


	}
}
