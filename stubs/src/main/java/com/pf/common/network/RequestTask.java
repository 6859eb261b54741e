// Replaces the maker's common library (com.pf.common.network.RequestTask): an HTTP request (HttpURLConnection) to the URL its provider gives.
package com.pf.common.network;

import android.app.Activity;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.UrlBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Cancellable;

public final class RequestTask<T> implements Callable<T> {

    private static final String TAG = "RequestTask";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public enum RequestMethod {
        GET, POST
    }

    /** Told the URL and the body of every answer (or null when none came). */
    public interface ResponseListener {
        void onResponse(String url, String response);
    }

    public static final class Options {
        public final int connectTimeoutMillis;
        public final int readTimeoutMillis;

        public Options(int connectTimeoutMillis, int readTimeoutMillis) {
            this.connectTimeoutMillis = connectTimeoutMillis;
            this.readTimeoutMillis = readTimeoutMillis;
        }
    }

    /** A reply whose HTTP status is not 2xx. */
    public static final class HttpException extends IOException {
        public final int statusCode;

        HttpException(String url, int statusCode) {
            super("HTTP " + statusCode + " from " + url);
            this.statusCode = statusCode;
        }
    }

    private static final Options DEFAULT_OPTIONS = new Options(15000, 30000);

    private final UrlProvider urlProvider;
    private final ResponseConverter<T> converter;
    private final RequestMethod method;
    private final ResponseListener listener;
    private final Options options;

    private RequestTask(Builder<T> builder) {
        urlProvider = builder.urlProvider;
        converter = builder.converter;
        method = builder.method;
        listener = builder.listener;
        options = builder.options != null ? builder.options : DEFAULT_OPTIONS;
    }

    /** Sends the request and converts the answer (on the calling thread). */
    @Override
    public T call() throws Exception {
        UrlBuilder url = urlProvider.get();
        String body = null;
        String target = url.build();
        try {
            body = send(url);
        } finally {
            com.pf.common.utility.NetTask.record(target, body == null ? "failed" : "ok");
            if (listener != null) {
                listener.onResponse(target, body);
            }
        }
        return converter.convert(body);
    }

    private String send(UrlBuilder url) throws IOException {
        boolean multipart = !url.getFiles().isEmpty() || (url.getContentType() != null && url.getContentType().startsWith("multipart/"));
        boolean get = method == RequestMethod.GET && !multipart;
        String address = get ? url.build() : url.getBaseUrl();
        if (NetworkTaskManager.isPrintRequestEnabled()) {
            Log.debug(TAG, method + " " + url.build());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(options.connectTimeoutMillis);
            connection.setReadTimeout(options.readTimeoutMillis);
            connection.setInstanceFollowRedirects(true);
            if (!get) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                byte[] payload;
                if (multipart) {
                    String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    payload = multipartBody(url, boundary);
                } else {
                    connection.setRequestProperty("Content-Type", url.getContentType() != null ? url.getContentType() : "application/x-www-form-urlencoded; charset=UTF-8");
                    payload = url.getQuery().getBytes(UTF8);
                }
                connection.setFixedLengthStreamingMode(payload.length);
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.write(payload);
                out.close();
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new HttpException(address, code);
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] multipartBody(UrlBuilder url, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> parameter : url.getParameters()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parameter.getKey() + "\"\r\n\r\n").getBytes(UTF8));
            out.write(parameter.getValue().getBytes(UTF8));
            out.write("\r\n".getBytes(UTF8));
        }
        for (UrlBuilder.Part part : url.getFiles()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.name + "\"; filename=\"" + part.fileName
                    + "\"\r\nContent-Type: " + part.contentType + "\r\n\r\n").getBytes(UTF8));
            out.write(part.data);
            out.write("\r\n".getBytes(UTF8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(UTF8));
        return out.toByteArray();
    }

    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), UTF8);
        } finally {
            in.close();
        }
    }

    public static final class Builder<T> {
        private final UrlProvider urlProvider;
        private final ResponseConverter<T> converter;
        private RequestMethod method = RequestMethod.POST;
        private ResponseListener listener;
        private Options options;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private ActivityUtils.PermissionResult lifecycle = ActivityUtils.PermissionResult.ALWAYS_PASS;

        public Builder(UrlProvider urlProvider, ResponseConverter<T> converter) {
            this.urlProvider = urlProvider;
            this.converter = converter;
        }

        public Builder<T> setMethod(RequestMethod method) {
            this.method = method;
            return this;
        }

        public Builder<T> setResponseListener(ResponseListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder<T> setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder<T> setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        /** Results are not delivered once the activity is gone; the Single then fails with CancellationException. */
        public Builder<T> bindTo(Activity activity) {
            lifecycle = PermissionChecker.forActivity(activity);
            return this;
        }

        public UrlProvider getUrlSupplier() {
            return urlProvider;
        }

        /** Each subscription sends the request once on the manager's threads; the result is delivered on the scheduler. */
        public Single<T> build(final NetworkTaskManager manager, Scheduler scheduler) {
            return build(manager).observeOn(scheduler);
        }

        public Single<T> execute(final NetworkTaskManager manager, Scheduler scheduler) {
            return build(manager, scheduler);
        }

        /** Same as {@link #build(NetworkTaskManager, Scheduler)}. */
        public Single<T> toSingle(final NetworkTaskManager manager, Scheduler scheduler) {
            return build(manager, scheduler);
        }

        public Single<T> build(final NetworkTaskManager manager) {
            final RequestTask<T> task = new RequestTask<>(this);
            final NetworkTaskManager.TaskPriority taskPriority = priority;
            final ActivityUtils.PermissionResult check = lifecycle;
            return Single.create(new SingleOnSubscribe<T>() {
                @Override
                public void subscribe(final SingleEmitter<T> emitter) {
                    final ListenableFuture<T> future = manager.submit(taskPriority, task);
                    emitter.setCancellable(new Cancellable() {
                        @Override
                        public void cancel() {
                            future.cancel(true);
                        }
                    });
                    Futures.addCallback(future, new FutureCallback<T>() {
                        @Override
                        public void onSuccess(T result) {
                            if (!check.pass()) {
                                emitter.tryOnError(new CancellationException("page is gone"));
                            } else if (result == null) {
                                emitter.tryOnError(new NullPointerException("null result"));
                            } else {
                                emitter.onSuccess(result);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            emitter.tryOnError(t);
                        }
                    }, MoreExecutors.directExecutor());
                }
            });
        }
    }
}
