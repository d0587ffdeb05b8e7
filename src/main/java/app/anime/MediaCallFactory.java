/*
 * Builds OkHttp calls for media that follow redirects by hand, cap them at five hops, require
 * HTTPS on every hop and strip credentials when a redirect leaves the original host or port. Each
 * MediaCall owns a header timer that cancels the current underlying call, plus a CancellationScope
 * watch that stays open until the wrapped response body is drained, fails or is closed. The
 * synchronous f() loops over hops, while enqueue() recurses through enqueueWithRedirects. Both
 * create each hop with newUnderlyingCall, pick the next hop with redirectRequest and finish with
 * wrapBody. A call may run once; clone() gives a fresh one.
 */
package app.anime;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.AsyncTimeout;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public final class MediaCallFactory implements Call.Factory {
    /**
     * Base for the per-call header timer: a lowLatency call gets 8 seconds and any other gets 16
     * (TIMEOUT_SECONDS * 2). It is also passed to the shared client builder.
     */
    private static final int TIMEOUT_SECONDS = 8;

    /**
     * Shared client used when the masked constructor asks for the default. It is built once from
     * BackupUrls.createClient() with the shared discovery DNS (as the API hosts), 8, 12 and 15
     * second values and three flags set to false.
     */
    private static final OkHttpClient DEFAULT_CLIENT = BackupUrls.createClient()
            .dns(ResourceFetcher.companion.getImageCache())
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    /**
     * Passed to RelayDiagnostics as clientPolicy() for every hop; THIRD_PARTY also changes the
     * client used for GET and HEAD requests.
     */
    private final MediaTransport classification;
    private final OkHttpClient client;
    private final boolean lowLatency;

    public MediaCallFactory(
            MediaTransport classification,
            OkHttpClient client,
            boolean lowLatency) {
        this.classification = classification;
        this.client = client;
        this.lowLatency = lowLatency;
    }

    /**
     * Bit 2 of mask replaces client with DEFAULT_CLIENT, bit 4 forces lowLatency to false, and
     * marker is ignored. MediaRequestFactory passes mask 2 with a null client, so the shared
     * client is used while its lowLatency value is kept.
     */
    public MediaCallFactory(
            MediaTransport classification,
            OkHttpClient client,
            boolean lowLatency,
            int mask,
            DefaultConstructorMarker marker) {
        this(classification, (mask & 2) != 0 ? DEFAULT_CLIENT : client, (mask & 4) != 0 ? false : lowLatency);
    }

    @Override
    public Call newCall(Request request) {
        return new MediaCall(request);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final class MediaCall implements Call {
        private final Request originalRequest;
        private final AtomicBoolean executed = new AtomicBoolean();
        private final AtomicBoolean canceled = new AtomicBoolean();
        /**
         * The constructor sets this to 8 or 16 seconds. B() records the header timeout and cancels
         * the call, and the failure paths read headersTimedOut to report a SocketTimeoutException
         * instead of the cancellation error. v() is called when execution starts and w() on every
         * exit.
         */
        private final AsyncTimeout timeout = new AsyncTimeout() {
            @Override
            protected void timedOut() {
                headersTimedOut = true;
                MediaCall.this.cancel();
            }
        };
        /**
         * Holds the latest hop's underlying call, so cancel() reaches whichever redirect is in
         * flight.
         */
        private volatile Call activeCall;
        private volatile boolean headersTimedOut;

        public MediaCall(Request request) {
            originalRequest = request;
            timeout.timeout(lowLatency ? TIMEOUT_SECONDS : TIMEOUT_SECONDS * 2L, TimeUnit.SECONDS);
        }

        @Override
        public Request request() {
            return originalRequest;
        }

        @Override
        public boolean isExecuted() {
            return executed.get();
        }

        @Override
        public boolean isCanceled() {
            return canceled.get();
        }

        @Override
        public okio.Timeout timeout() {
            return timeout;
        }

        @Override
        public Response execute() throws IOException {
            // Guards single use: a second f() or enqueue() on the same object fails, while clone()
            // gives a runnable copy.
            if (!executed.compareAndSet(false, true)) {
                throw new IllegalStateException("Check failed.");
            }
            timeout.enter();
            // Links this call to CancellationScope so an outside cancellation cancels the
            // underlying call. The watch may be null, and every use checks for that.
            CancellationScope.CancellationWatch watch = CancellationScope.INSTANCE.watch(() -> {
                cancel();
                return Unit.INSTANCE;
            });
            Response result;
            try {
                Request request = originalRequest;
                int redirects = 0;
                while (true) {
                    try {
                        if (redirects >= 6) {
                            throw new IOException("Media redirect limit");
                        }
                        Call call = newUnderlyingCall(request);
                        Response response = call.execute();
                        Request next;
                        try {
                            // A 3xx response yields the next request. redirects counts the hops
                            // already followed, so a 3xx received at redirects 5 makes
                            // redirectRequest throw, and at most five redirects are followed.
                            next = redirectRequest(response, redirects);
                        } catch (Exception e) {
                            // Closes the response before rethrowing, so a rejected redirect does
                            // not leave its body open.
                            response.close();
                            throw e;
                        }
                        if (next == null) {
                            result = wrapBody(response, watch);
                            break;
                        }
                        // The redirect response is closed before the next hop is requested.
                        response.close();
                        request = next;
                        redirects += 1;
                    } catch (IOException e) {
                        // Cancellation takes precedence: if the watch reports it, that is thrown
                        // instead of the I/O error.
                        if (watch != null) watch.throwIfCancelled();
                        RelayDiagnostics.recordFailure(e);
                        // A cancel caused by the header timer surfaces as SocketTimeoutException,
                        // with the original error as its cause.
                        if (headersTimedOut) {
                            SocketTimeoutException timedOut = new SocketTimeoutException("Media headers timeout");
                            timedOut.initCause(e);
                            throw timedOut;
                        }
                        throw e;
                    }
                }
            } catch (Throwable e) {
                // Reached by every failure. This includes IllegalArgumentException from the HTTPS
                // checks, which skips the IOException handler above. The timer and the watch are
                // released before rethrowing.
                timeout.exit();
                if (watch != null) watch.close();
                throw rethrow(e);
            }
            // On success the watch stays open until the wrapped body is finished.
            timeout.exit();
            return result;
        }

        @Override
        public void enqueue(Callback responseCallback) {
            if (!executed.compareAndSet(false, true)) {
                throw new IllegalStateException("Check failed.");
            }
            timeout.enter();
            CancellationScope.CancellationWatch watch = CancellationScope.INSTANCE.watch(() -> {
                cancel();
                return Unit.INSTANCE;
            });
            // Starts the asynchronous chain at hop 0 with the same watch that later hops and the
            // wrapped body reuse.
            enqueueWithRedirects(watch, responseCallback, originalRequest, 0);
        }

        /**
         * Asynchronous counterpart of the loop in f(). Each 3xx response is closed, and the method
         * calls itself with the next request and redirects + 1 from inside the previous hop's
         * callback.
         */
        private void enqueueWithRedirects(
                CancellationScope.CancellationWatch watch,
                Callback responseCallback,
                Request request,
                int redirects) {
            try {
                newUnderlyingCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        reportFailure(watch, responseCallback, e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Request next;
                        try {
                            next = redirectRequest(response, redirects);
                        } catch (Exception e) {
                            response.close();
                            reportFailure(watch, responseCallback, e);
                            return;
                        }
                        if (next == null) {
                            // The header timer stops once the final response arrives, before the
                            // callback reads the body.
                            timeout.exit();
                            responseCallback.onResponse(
                                    MediaCall.this,
                                    wrapBody(response, watch));
                        } else {
                            response.close();
                            enqueueWithRedirects(watch, responseCallback, next, redirects + 1);
                        }
                    }
                });
            } catch (Exception e) {
                // Catches exceptions thrown while creating the hop, such as the cancel check or
                // the HTTPS check in newUnderlyingCall.
                reportFailure(watch, responseCallback, e);
            }
        }

        /**
         * Ends the call: stops the timer, closes the watch and maps the error. A header timeout
         * becomes SocketTimeoutException and an IOException passes through. Anything else, such as
         * the IllegalArgumentException from a rejected redirect, is wrapped in an IOException.
         */
        private void reportFailure(
                CancellationScope.CancellationWatch watch,
                Callback responseCallback,
                Exception e) {
            timeout.exit();
            if (watch != null) watch.close();
            IOException failure;
            if (headersTimedOut) {
                failure = new SocketTimeoutException("Media headers timeout");
                failure.initCause(e);
            } else if (e instanceof IOException) {
                failure = (IOException) e;
            } else {
                failure = new IOException("Media authorization failed", e);
            }
            responseCallback.onFailure(MediaCall.this, failure);
        }

        public final Request redirectRequest(Response response, int redirects) throws IOException {
            // Statuses outside this set, 304 included, return null, meaning the response is final.
            if (!List.of(301, 302, 303, 307, 308).contains(response.code())) return null;
            if (redirects >= 5) {
                throw new IOException("Media redirect limit");
            }
            // A missing Location, or one that r() cannot turn into a url, falls through to the
            // Invalid media redirect IOException below.
            String location = response.header("Location");
            if (location != null) {
                HttpUrl url = response.request().url().resolve(location);
                if (url != null) {
                    // The resolved url must pass j(), and v() and n() must both be empty.
                    // Otherwise it throws IllegalArgumentException, which f() lets through
                    // unchanged and enqueue() wraps.
                    if (!url.isHttps() || !url.username().isEmpty() || !url.password().isEmpty()) {
                        throw new IllegalArgumentException("媒体跳转必须使用HTTPS");
                    }
                    Request.Builder builder = response.request().newBuilder().url(url);
                    // Credentials are only kept when the redirect stays on the same host and port.
                    if (!Intrinsics.areEqual(url.host(), response.request().url().host())
                            || url.port() != response.request().url().port()) {
                        builder.removeHeader("Authorization");
                        builder.removeHeader("Cookie");
                        builder.removeHeader("Proxy-Authorization");
                    }
                    return builder.build();
                }
            }
            throw new IOException("Invalid media redirect");
        }

        @Override
        public void cancel() {
            // The flag is set before activeCall is read, and newUnderlyingCall checks the flag
            // again after publishing a new call, so a cancel that races a new hop is not lost.
            canceled.set(true);
            Call current = activeCall;
            if (current != null) current.cancel();
        }

        @Override
        public Call clone() {
            // The copy gets fresh flags, a fresh timer and no activeCall, so it can run even after
            // this call has executed or been cancelled.
            return new MediaCall(originalRequest);
        }

        public final Call newUnderlyingCall(Request request) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
            // Checked before each hop, so cancelling between redirects stops the chain.
            if (canceled.get()) throw new IOException("Media request cancelled");
            if (!request.url().isHttps()) {
                throw new IllegalArgumentException("媒体连接必须使用HTTPS");
            }
            // With lowLatency, a client is derived through z() with f(5, SECONDS); otherwise the
            // configured client is used.
            OkHttpClient transport = lowLatency
                    ? client.newBuilder().connectTimeout(5L, TimeUnit.SECONDS).build()
                    : client;
            transport = RelayDiagnostics.withDiagnostics(transport, request.url().toString(), classification.clientPolicy());
            // Only THIRD_PARTY GET and HEAD requests get the R(true) variant; other methods and
            // classifications use transport as is.
            OkHttpClient base = classification == MediaTransport.THIRD_PARTY
                    && List.of("GET", "HEAD").contains(request.method())
                    ? transport.newBuilder()
                        .retryOnConnectionFailure(true)
                        .build()
                    : transport;
            Call call = base.newCall(request);
            activeCall = call;
            // Covers a cancel() that ran after the first check but before activeCall was set.
            if (canceled.get()) call.cancel();
            return call;
        }

        public final Response wrapBody(Response response, CancellationScope.CancellationWatch watch) {
            // Without a watch there is nothing to release, so the response is returned as is. A
            // null body closes the watch at once.
            if (watch == null) return response;
            ResponseBody source = response.body();
            if (source == null) {
                watch.close();
                return response;
            }
            // The watch is released at end of stream (read returns -1), on a failed read, or on
            // close, whichever comes first. A failed read first lets throwIfCancelled replace the
            // error.
            BufferedSource buffered = Okio.buffer(new ForwardingSource(source.source()) {
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    try {
                        long result = super.read(sink, byteCount);
                        if (result < 0 && watch != null) watch.close();
                        return result;
                    } catch (IOException e) {
                        try {
                            if (watch != null) watch.throwIfCancelled();
                            throw e;
                        } finally {
                            if (watch != null) watch.close();
                        }
                    }
                }

                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        if (watch != null) watch.close();
                    }
                }
            });
            // The rebuilt body keeps the original d() and c() values and serves reads through the
            // buffered wrapper.
            return response.newBuilder().body(new ResponseBody() {
                @Override
                public MediaType contentType() {
                    return source.contentType();
                }

                @Override
                public long contentLength() {
                    return source.contentLength();
                }

                @Override
                public BufferedSource source() {
                    return buffered;
                }
            }).build();
        }
    }
}
