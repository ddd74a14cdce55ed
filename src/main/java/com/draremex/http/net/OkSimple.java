/*
 * Wraps a single OkHttpClient per instance, built with 10 second timeouts and no retry on
 * connection failure. Query runs a GET synchronously and reports through the callback on the
 * caller's thread.
 */
package com.draremex.http.net;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OkSimple extends CertUtils {

    private static int READ_TIMEOUT_LONG = 60;
    private static int CONNECT_TIMEOUT_LONG = 60;
    private static int WRITE_TIMEOUT_LONG = 60;

    private static int READ_TIMEOUT_SHORT = 10;
    private static int CONNECT_TIMEOUT_SHORT = 10;
    private static int WRITE_TIMEOUT_SHORT = 10;

    /**
     * Built when the instance is created, so each new OkSimple has its own client.
     */
    private OkHttpClient mClient = getUnsafeClient()
            .retryOnConnectionFailure(false)
            .connectTimeout(CONNECT_TIMEOUT_SHORT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT_SHORT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_SHORT, TimeUnit.SECONDS)
            .build();

    Dispatcher getDispatcher() {
        return mClient.dispatcher();
    }

    /**
     * Blocks the caller until completion; an IOException from execute, or thrown by onResponse
     * itself, is routed to onFailure.
     */
    public void Query(String url, Callback callback) {
        Request.Builder builder = new Request.Builder()
                .url(url);
        Call call = mClient.newCall(builder.build());
        try {
            Response response = call.execute();
            callback.onResponse(call, response);
        } catch (IOException e) {
            callback.onFailure(call, e);
        }
    }

    private static OkHttpClient.Builder getUnsafeClient() {
        try {

            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            SSLSettings sslSettings = new SSLSettings(false, null);

            applySslSettings(builder, sslSettings);

            builder.connectionSpecs(Arrays.asList(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.MODERN_TLS,
                    ConnectionSpec.RESTRICTED_TLS, ConnectionSpec.CLEARTEXT));
            return builder;

        } catch (Exception e) {
            // Setup errors surface as an unchecked exception while the field is being set up, so
            // constructing OkSimple fails.
            throw new RuntimeException(e);
        }

    }

}
