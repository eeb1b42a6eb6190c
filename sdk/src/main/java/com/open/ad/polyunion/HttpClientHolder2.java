/*
 * Holds a single OkHttpClient, built once when the class loads, so every caller shares its
 * connection pool and interceptor.
 */
package com.open.ad.polyunion;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient of the SDK. RequestBodyInterceptor encrypts every request body it sends.
 */
public class HttpClientHolder2 {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .addInterceptor(new RequestBodyInterceptor())
            .build();

    public static OkHttpClient getClient() {
        return CLIENT;
    }
}
