// Replaces the BeautyCircle network core: base address (a setting) and plain HTTP calls off the UI thread.
package com.cyberlink.beautycircle.model.network;

import android.net.Uri;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.utility.PromisedTask;
import com.perfectcorp.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public final class BcServer {
    /** System property holding the server base address, e.g. "https://host:port". */
    public static final String BASE_URL_PROPERTY = "beautycircle.server.url";
    static final ListeningExecutorService EXECUTOR = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();
    private static volatile String baseUrl;

    private BcServer() {
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() throws IOException {
        String url = baseUrl != null ? baseUrl : System.getProperty(BASE_URL_PROPERTY);
        if (url == null || url.isEmpty()) {
            throw new IOException("BeautyCircle server address is not set (" + BASE_URL_PROPERTY + ")");
        }
        return url;
    }

    /** Query parameters from name, value pairs. */
    public static Map<String, Object> params(Object... nameValues) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            map.put(String.valueOf(nameValues[i]), nameValues[i + 1]);
        }
        return map;
    }

    public static String url(String path, Map<String, ?> params) throws IOException {
        Uri.Builder builder = Uri.parse(getBaseUrl() + path).buildUpon();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return builder.build().toString();
    }

    public static String get(String path, Map<String, ?> params, String cookies) throws IOException {
        return request("GET", url(path, params), null, cookies);
    }

    public static String post(String path, Map<String, ?> params) throws IOException {
        return request("POST", url(path, null), form(params), null);
    }

    private static String form(Map<String, ?> params) {
        Uri.Builder builder = new Uri.Builder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        String query = builder.build().getEncodedQuery();
        return query != null ? query : "";
    }

    public static String requestMultipart(String url, String boundary, byte[] body) throws IOException {
        return request("POST", url, body, "multipart/form-data; boundary=" + boundary, null);
    }

    static String request(String method, String url, String body, String cookies) throws IOException {
        return request(method, url, body != null ? body.getBytes(StandardCharsets.UTF_8) : null,
                "application/x-www-form-urlencoded", cookies);
    }

    private static String request(String method, String url, byte[] body, String contentType, String cookies) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    public static <T> T parse(Class<T> type, String json) throws IOException {
        T result = Model.fromJson(type, json);
        if (result == null) {
            throw new IOException("Unexpected response for " + type.getSimpleName());
        }
        return result;
    }

    /** GETs path and reads the reply as the given (possibly generic) type. */
    public static <T> T getJson(String path, Map<String, ?> params, java.lang.reflect.Type type) throws IOException {
        String json = get(path, params, null);
        try {
            T result = GSON.fromJson(json, type);
            if (result == null) {
                throw new IOException("Empty response from " + path);
            }
            return result;
        } catch (com.google.gson.JsonParseException e) {
            throw new IOException("Unexpected response from " + path, e);
        }
    }

    /** Runs the call in the background as a PromisedTask; a failure reaches the task's error path. */
    public static <T> PromisedTask<Void, Void, T> promise(Callable<T> call) {
        return new PromisedTask<Void, Void, T>() {
            @Override
            protected T run(Void in) throws TaskError {
                try {
                    return call.call();
                } catch (Exception e) {
                    throw new TaskError(e);
                }
            }
        }.execute(null);
    }

    public static <T> ListenableFuture<T> submit(Callable<T> call) {
        return EXECUTOR.submit(call);
    }
}
