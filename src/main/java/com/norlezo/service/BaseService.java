/*
 * Base of the HTTP services. Each instance owns its own OkHttpClient, whose network interceptor
 * adds the app's user-agent text to every request. It resolves API paths against the host of the
 * NorlezoInstance passed in.
 */
package com.norlezo.service;

import com.norlezo.app.Global;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class BaseService {
	
    protected OkHttpClient okClient = new OkHttpClient();
    
    private NorlezoInstance norlezoInstance;

    public BaseService( NorlezoInstance instance ) {
        String norlezoUserAgent = Global.HTTP.getNorlezoUserAgentAddition();
        // Added as a network interceptor, so it runs on each request this client actually sends.
        okClient.networkInterceptors().add(new UserAgentInterceptor(norlezoUserAgent));

        this.norlezoInstance = instance;
    }

    
    public URL urlForPath( String path ) throws MalformedURLException {
        String host = this.norlezoInstance.getHost();
        URL url = null;
        try {
            url = new URL(host);
        } catch ( MalformedURLException e) {
            url = new URL("https://" + host);
        }
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), path);
    }

    public NorlezoInstance getNorlezoInstance() {
        return norlezoInstance;
    }


        class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            String originalUserAgent = originalRequest.header("User-Agent");
            // Removing the header first leaves exactly one User-Agent header, holding the original
            // value, a space and the addition.
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", originalUserAgent + " " + userAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }
}
