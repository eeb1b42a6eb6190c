/*
 * An OkHttp interceptor that encrypts request bodies. It reads the outgoing body as UTF-8,
 * encrypts it with CryptoUtil, and sends the result as a POST with an application/json content
 * type. Requests with no body go on unchanged.
 */
package com.open.ad.polyunion;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class RequestBodyInterceptor implements Interceptor {

    /**
     * writeTo fills an okio Buffer, and that buffer is decoded as UTF-8, so the body is read fully
     * into memory.
     */
    public static String readBodyAsString(RequestBody requestBody) throws IOException {
        Buffer buffer = new Buffer();
        requestBody.writeTo(buffer);
        return buffer.readUtf8();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl httpUrl = request.url();
        String protocol = httpUrl.scheme();
        String host = httpUrl.host();
        int port = httpUrl.port();
        String path = httpUrl.encodedPath();
        String query = httpUrl.encodedQuery();
        StringBuffer sb = new StringBuffer();
        sb.append(protocol).append("://").append(host).append(":").append(port).append(path).append("?");
        String originUrl = httpUrl.toString();
        RequestBody body = request.body();
        // The builder keeps the same URL, headers and method; only the body may be swapped below.
        Request.Builder newRequest = request.newBuilder().url(originUrl);

        if (body != null) {
            String contentType = "application/json"; //先写死，其他的都写成这个
            try {
                String json = readBodyAsString(body);
                // The encrypted bytes are turned into a String with the platform default charset
                // before being sent as the new body.
                json = new String(CryptoUtil.encrypt(json.getBytes()));
                body = RequestBody.create(MediaType.parse(contentType), json);
                // post() also sets the method to POST, whatever method the request had.
                newRequest.post(body);
            } catch (Exception e) {
                // If reading or encryption fails, the original body and method are sent unchanged.
                e.printStackTrace();
            }
        }
        return chain.proceed(newRequest.build());
    }
}
