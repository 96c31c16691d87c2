/*
 * getApiService builds the base URL from UrlContent and looks it up in a cache. On a miss it
 * creates an OkHttp client with timeouts and an error-status interceptor, adds the TLS helper's
 * settings for https, and creates a Retrofit service on that client. The map is only touched
 * inside the synchronized method.
 */
package com.mivelix.anbao.http;

import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.data.UrlContent;
import com.mivelix.anbao.http.api.APIService;
import com.mivelix.anbao.http.ssl.OKHttpClientSslHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Builds the APIService for the server in UrlContent. One service is kept per base URL, so a
 * server changed in the settings (UrlContent.initUrl) gets its own client on the next call.
 */
public class HttpService {

    /**
     * Keyed by the full base URL, scheme and port included, so the http and https services are
     * kept apart; entries are never removed.
     */
    private static final Map<String, APIService> services = new HashMap<>();

    public static APIService getApiService() {
        // Https is the default.
        return getApiService(true);
    }

    /**
     * @param https true: the https port with the client certificate; false: the plain http port
     */
    public static synchronized APIService getApiService(boolean https) {
        String baseUrl = getHttpUrl(https);
        APIService service = services.get(baseUrl);
        if (service == null) {
            // Connecting may take up to 15 seconds, and each read or write then gets up to 60.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    // An HTTP error status leaves Retrofit's body null, which the callers read
                    // without a check: such a call fails instead, and each caller's onFailure
                    // reports it.
                    .addInterceptor(chain -> {
                        okhttp3.Response response = chain.proceed(chain.request());
                        if (!response.isSuccessful()) {
                            // Closing the response before throwing releases the connection it
                            // held.
                            response.close();
                            throw new IOException("HTTP " + response.code() + " " + response.message());
                        }
                        return response;
                    });
            if (https) {
                // The helper gives null when the key stores cannot be loaded; the platform's
                // default TLS setup is then left in place.
                SSLSocketFactory factory = OKHttpClientSslHelper.getSslSocketFactory(BaseApplication.getInstance(), 0);
                if (factory != null) {
                    builder.sslSocketFactory(factory, OKHttpClientSslHelper.ebTrustManager);
                }
                // The hostname verifier is set even when the socket factory is not.
                builder.hostnameVerifier(OKHttpClientSslHelper.ebHostnameVerifier);
            }
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl + "/")
                    .client(builder.build())
                    .build()
                    .create(APIService.class);
            services.put(baseUrl, service);
        }
        return service;
    }

    /**
     * Base URL of the plain http port; relative file paths (avatars, attachments) are appended to it.
     */
    public static String getHttpUrl() {
        return getHttpUrl(false);
    }

    /**
     * Server base URL without a trailing "/".
     */
    public static String getHttpUrl(boolean https) {
        return https ? "https://" + UrlContent.IP + ":" + UrlContent.PORT
                : "http://" + UrlContent.IP + ":" + UrlContent.HTTP_PORT;
    }
}
