/*
 * Performs signed HTTPS requests for the app and returns either a size-limited binary body or an
 * open call handle for the caller to read. fetchBytes wraps a fixed set of handshake paths in a
 * HandshakeSession, sends the request through createCall, checks the content type and status, and
 * unwraps the reply through the same session. createCall picks one of several lazily built
 * OkHttpClients that all instances share. Every open call is tracked in activeCalls so that
 * cancelAll can close it. The cancelled flag blocks new calls until resume is called.
 */
package app.anime;

import app.session.HandshakeSession;
import app.session.RequestSigner;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ResourceFetcher {
    public static final int MAX_CONNECTIONS = 8;
    public final boolean debugMode;
    public RequestSigner.KeyVerifier keyVerifier;
    /**
     * Set from each fetchBytes status only when debugMode is true, and readable only through the
     * debug-only accessors.
     */
    public Integer lastStatus;
    /**
     * Once set by cancelAll, every createCall throws CancellationException until resume clears it.
     */
    public final AtomicBoolean cancelled;
    /**
     * Holds each CallHandle from the moment createCall registers it until the handle's close runs
     * the release callback.
     */
    public final Set<CallHandle> activeCalls;
    /**
     * These lazies are static, so all instances share one client of each kind, each built on first
     * use.
     */
    public static final Lazy fastClient$delegate = LazyKt.lazy(FastClientFactory.INSTANCE);
    public static final Lazy dispatcher$delegate = LazyKt.lazy(DispatcherFactory.INSTANCE);
    public static final Lazy imageCache$delegate = LazyKt.lazy(CacheFactory.INSTANCE);
    public static final Lazy shortClient$delegate = LazyKt.lazy(ShortClientFactory.INSTANCE);
    public static final Lazy safeClient$delegate = LazyKt.lazy(SafeClientFactory.INSTANCE);
    public static final Lazy mainClient$delegate = LazyKt.lazy(MainClientFactory.INSTANCE);
    public static final Companion companion = new Companion((DefaultConstructorMarker) null);

    public ResourceFetcher(boolean debugMode) {
        this.debugMode = debugMode;
        this.cancelled = new AtomicBoolean(false);
        // The set is synchronized because handles are added by whichever thread calls createCall
        // and removed by whichever thread closes them; insertion order is kept.
        this.activeCalls = Collections.synchronizedSet(new LinkedHashSet<>());
    }

    public ResourceFetcher(boolean debugMode, DefaultConstructorMarker marker) {
        this(debugMode);
    }

    public ResourceFetcher() {
        this(false);
    }

    /**
     * Static accessors that the anonymous release callback and the Companion getters use to reach
     * this state.
     */
    public static final Set access$getActiveCalls$p(ResourceFetcher fetcher) {
        return fetcher.activeCalls;
    }

    public static final Lazy access$getImageCache$cp() {
        return imageCache$delegate;
    }

    public static final Lazy access$getMainClient$cp() {
        return mainClient$delegate;
    }

    public static final Lazy access$getDispatcher$cp() {
        return dispatcher$delegate;
    }

    public static final Lazy access$getSafeClient$cp() {
        return safeClient$delegate;
    }

    public static final Lazy access$getShortClient$cp() {
        return shortClient$delegate;
    }

    public static final Lazy access$getFastClient$cp() {
        return fastClient$delegate;
    }

    /**
     * Each mask bit replaces one argument with its default: bit 2 gives a null body, bit 4 turns
     * retry off, and bit 8 gives a check that is always true. For example, mask 6 keeps only the
     * caller's stillActive.
     */
    public static byte[] fetchBytes$default(ResourceFetcher fetcher, String address, byte[] body, boolean retry, Function0 stillActive, int mask, Object marker) {
        if ((mask & 2) != 0) {
            body = null;
        }

        if ((mask & 4) != 0) {
            retry = false;
        }

        if ((mask & 8) != 0) {
            stillActive = AlwaysActive.INSTANCE;
        }

        return fetcher.fetchBytes(address, body, retry, stillActive);
    }

    /**
     * Bits 4 through 128 default retry, binary, stillActive, service, external and useBrowser in
     * that order. Mask 224 is 32+64+128, so only service, external and useBrowser are replaced.
     */
    public static ResourceFetcher.CallHandle createCall$default(ResourceFetcher fetcher, String address, byte[] body, boolean retry, boolean binary, Function0 stillActive, String service, boolean external, boolean useBrowser, int mask, Object marker) throws ConcurrentRefreshException, TransportException, SecureConnectionException, ExpiredRecordException, MalformedURLException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        if ((mask & 4) != 0) {
            retry = false;
        }

        if ((mask & 8) != 0) {
            binary = false;
        }

        if ((mask & 16) != 0) {
            stillActive = AlwaysEnabled.INSTANCE;
        }

        if ((mask & 32) != 0) {
            service = null;
        }

        if ((mask & 64) != 0) {
            external = false;
        }

        if ((mask & 128) != 0) {
            useBrowser = false;
        }

        return fetcher.createCall(address, body, retry, binary, stillActive, service, external, useBrowser);
    }

    /**
     * Returns the full response body on a 2xx status and otherwise throws ServiceException;
     * checked exceptions from any step are rethrown unchanged through sneakyThrow.
     */
    public final byte[] fetchBytes(String address, byte[] body, boolean retry, Function0<Boolean> stillActive) {
        try {
            byte[] requestBody = body;
            // A request body over 2,097,152 bytes (2 MiB) is rejected before any URL parsing or
            // network work.
            if (body != null && body.length > 2097152) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            URL url = new URL(address);
            HandshakeSession session;
            // Handshake endpoints wrap the request and response bodies in a session.
            if (Arrays.asList("/client/bootstrap", "/client/challenge", "/client/negotiate", "/launcher/v1/manifest").contains(url.getPath())) {
                // Matching uses getPath, which drops the query, while the session receives
                // getFile, which keeps it; so a handshake path that carries a query still gets a
                // session built with that query.
                String file = url.getFile();
                session = new HandshakeSession(file, body == null ? new byte[0] : body);
            } else {
                session = null;
            }

            // When the session produces no output, the caller's original body is sent unchanged.
            if (session != null) {
                byte[] output = session.getOutput();
                if (output != null) {
                    requestBody = output;
                }
            }

            // The call is always binary, so the body goes out as application/octet-stream. Mask
            // 224 leaves service null, external false and useBrowser false.
            ResourceFetcher.CallHandle handle = createCall$default(this, address, requestBody, retry, true, stillActive, null, false, false, 224, null);
            // Registers a callback with CancellationScope that cancels this handle's call. abort
            // runs only on failure, and close runs on every path.
            CancellationScope.CancellationWatch watch = CancellationScope.INSTANCE.watch(new CancelCallRef(handle));
            try {
                int status = handle.getStatusCode();
                // Getting the status runs the request, so the call is executed here.
                if (this.debugMode) {
                    this.lastStatus = status;
                }

                String contentType = handle.getContentType();
                String mimeType;
                if (contentType != null) {
                    // The media type is the part before any ';', trimmed and lower-cased. A header
                    // of "Application/Octet-Stream; charset=x" becomes "application/octet-stream",
                    // and a missing header becomes null.
                    mimeType = StringsKt.trim((CharSequence) StringsKt.substringBefore(contentType, ';', contentType)).toString().toLowerCase(Locale.ROOT);
                } else {
                    mimeType = null;
                }
                // This check runs before the status check, so a non-2xx reply without this type
                // fails with IllegalStateException rather than ServiceException.
                if (!"application/octet-stream".equals(mimeType)) {
                    throw new IllegalStateException("Check failed.");
                }

                byte[] data;
                // Response bodies are capped at 2 MiB.
                try (InputStream stream = handle.getStream()) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = stream.read(buffer)) >= 0) {
                        // The check runs before each write. With 2,090,000 bytes already held, a
                        // full 8,192-byte read makes 2,098,192, which is over the cap, so the read
                        // fails with nothing written.
                        if (output.size() + read > 2097152) {
                            throw new IllegalStateException("Check failed.");
                        }
                        output.write(buffer, 0, read);
                    }
                    data = output.toByteArray();
                }

                if (session != null) {
                    if (status < 200 || status >= 300) {
                        // Error bodies are only unwrapped when they start with the session magic.
                        byte[] magicBytes = Arrays.copyOf(data, Math.min(4, data.length));
                        if (Arrays.equals(magicBytes, "DHR3".getBytes(StandardCharsets.UTF_8))) {
                            data = session.transform(status, data);
                        }
                    } else {
                        data = session.transform(status, data);
                    }
                }

                // The error is raised only after the body has been read and unwrapped. It carries
                // the capped Retry-After seconds and the stale flag from the headers.
                if (status < 200 || status >= 300) {
                    long retryAfter = HttpHelpers.parseRetryAfter(handle.getRetryAfter());
                    boolean isStale = handle.isStale();
                    throw new ServiceException(status, retryAfter, isStale);
                }

                return data;
            } catch (Exception e) {
                if (watch != null) {
                    watch.throwIfCancelled();
                }
                throw e;
            } finally {
                if (watch != null) {
                    watch.close();
                }

                // Closing cancels the call, closes the response and removes the handle from
                // activeCalls, on success and on failure alike.
                handle.close();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sets the flag first, so a createCall that starts while the closing is under way is refused
     * too.
     */
    public final void cancelAll() {
        this.cancelled.set(true);
        // Closing a handle removes it from the set, so iterate over a copy.
        List<CallHandle> snapshot;
        // Iterating a synchronized set needs its lock held; copying under the lock gives a stable
        // list while close removes entries.
        synchronized (this.activeCalls) {
            snapshot = new ArrayList<>(this.activeCalls);
        }

        for (ResourceFetcher.CallHandle call : snapshot) {
            call.close();
        }
    }

    /**
     * Builds, signs and registers a call without running it. The request is executed only when the
     * handle's response is first read.
     */
    public final ResourceFetcher.CallHandle createCall(String address, byte[] body, boolean retry, boolean binary, Function0<Boolean> stillActive, String service, boolean external, boolean useBrowser) throws ConcurrentRefreshException, TransportException, SecureConnectionException, ExpiredRecordException, MalformedURLException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        // The cancellation check runs again after signing and after registering, because each step
        // can overlap with a cancelAll on another thread.
        if (this.cancelled.get() || !stillActive.invoke()) {
            throw new CancellationException();
        }

        URL url = new URL(address);
        if (!DebugConfig.INSTANCE.isSecureUrl(url)) {
            throw new IllegalArgumentException("需要 HTTPS 服务入口");
        }

        Request signRequest;
        if (external) {
            // External requests are not signed; they carry only the optional browser headers.
            signRequest = HttpHelpers.buildRequest(address, url, useBrowser);
        } else {
            Request.Builder builder = new Request.Builder().url(address);
            // With no body the builder keeps OkHttp's default GET. With a body it sends a POST
            // typed as octet-stream or UTF-8 JSON, depending on binary.
            if (body != null) {
                builder.post(RequestBody.create(body, MediaType.parse(binary ? "application/octet-stream" : "application/json; charset=utf-8")));
            }

            Request unsignedRequest = builder.build();
            // A null body is signed as an empty array. keyVerifier is null unless setPublicKey was
            // called in debug mode.
            signRequest = RequestSigner.INSTANCE.sign(unsignedRequest, body == null ? new byte[0] : body, this.keyVerifier);
        }

        if (this.cancelled.get() || !stillActive.invoke()) {
            throw new CancellationException();
        }

        // The order of checks decides the client. External always uses the public-hosts client,
        // even in debug mode. Otherwise debug mode uses the 1.5 s client, retry uses the short
        // client, and everything else uses the main client.
        OkHttpClient client;
        if (external) {
            client = Companion.access$getSafeClient(companion);
        } else if (this.debugMode) {
            client = Companion.access$getFastClient(companion);
        } else if (retry) {
            client = Companion.access$getShortClient(companion);
        } else {
            client = Companion.access$getMainClient(companion);
        }

        String serviceTag;
        // An explicit service always wins. Otherwise external calls get "media_external". Internal
        // calls get "api" when the path starts with /client/, is the manifest path, or is an https
        // address that RelayCache lists; all other internal calls get no tag.
        if (service == null) {
            if (external) {
                serviceTag = "media_external";
            } else {
                String path = url.getPath();
                if (!path.startsWith("/client/") && !"/launcher/v1/manifest".equals(url.getPath())
                        && (!"https".equals(url.getProtocol()) || !RelayCache.INSTANCE.isListed(address))) {
                    serviceTag = null;
                } else {
                    serviceTag = "api";
                }
            }
        } else {
            serviceTag = service;
        }

        // Diagnostics are attached only when a tag exists and the scheme is https.
        OkHttpClient requestClient = serviceTag != null && "https".equals(url.getProtocol())
                ? RelayDiagnostics.withDiagnostics(client, address, serviceTag)
                : client;
        Call call = requestClient.newCall(signRequest);
        // The release callback is the only code that removes a handle from activeCalls.
        ResourceFetcher.CallHandle handle = new ResourceFetcher.CallHandle(call, new Function1<ResourceFetcher.CallHandle, Unit>() {
            @Override
            public Unit invoke(ResourceFetcher.CallHandle it) {
                ResourceFetcher.access$getActiveCalls$p(ResourceFetcher.this).remove(it);
                return Unit.INSTANCE;
            }
        });
        this.activeCalls.add(handle);
        // cancelAll may have taken its snapshot just before this add; this check closes a handle
        // it would have missed.
        if (this.cancelled.get()) {
            handle.close();
            throw new CancellationException();
        }
        return handle;
    }

    /**
     * Opens an unsigned external GET with no body. Mask 60 (4+8+16+32) defaults retry, binary,
     * stillActive and service, while external is passed as true and useBrowser as given.
     */
    public final ResourceFetcher.CallHandle openCall(String address, boolean useBrowser) throws ConcurrentRefreshException, TransportException, SecureConnectionException, ExpiredRecordException, MalformedURLException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        return createCall$default(this, address, null, false, false, null, null, true, useBrowser, 60, null);
    }

    /**
     * Allowed only on a debug instance; on any other instance it throws before touching
     * keyVerifier.
     */
    public final void setPublicKey(byte[] publicKey, Function1<? super byte[], byte[]> signer) {
        if (!this.debugMode) {
            throw new IllegalStateException("Check failed.");
        } else {
            this.keyVerifier = new RequestSigner.KeyVerifier(publicKey, signer);
        }
    }

    /**
     * Resumes, and on a debug fetcher signs its plain requests with the device key: signer gives
     * a Base64 signature, the key verifier takes raw bytes.
     */
    public final void resume(byte[] publicKey, Function1<? super byte[], String> signer) {
        resume();
        if (this.debugMode) {
            setPublicKey(publicKey, input -> app.session.SignedEnvelopeVerifier.INSTANCE.decodeBase64(signer.invoke(input)));
        }
    }

    /**
     * Clears the flag that cancelAll set, so createCall accepts new calls again. Calls closed
     * earlier stay closed.
     */
    public final void resume() {
        this.cancelled.set(false);
    }

    public final void clearLastStatus() {
        if (!this.debugMode) {
            throw new IllegalStateException("Check failed.");
        } else {
            this.lastStatus = null;
        }
    }

    /**
     * Returns null until a fetchBytes has run, or after clearLastStatus; it throws on a non-debug
     * instance.
     */
    public final Integer getLastStatus() {
        if (!this.debugMode) {
            throw new IllegalStateException("Check failed.");
        } else {
            return this.lastStatus;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Static access point to the shared lazy clients and resolvers; each getter forces its lazy on
     * first use.
     */
    public static final class Companion {
        private static volatile ResourceFetcher shared;

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /** One release fetcher shared by the callers that bring none of their own. */
        public static synchronized ResourceFetcher getDefault() {
            if (shared == null) {
                shared = new ResourceFetcher(false);
            }
            return shared;
        }

        public static final OkHttpClient access$getMainClient(Companion companion) {
            return companion.getMainClient();
        }

        public static final OkHttpClient access$getSafeClient(Companion companion) {
            return companion.getSafeClient();
        }

        public static final OkHttpClient access$getShortClient(Companion companion) {
            return companion.getShortClient();
        }

        public static final OkHttpClient access$getFastClient(Companion companion) {
            return companion.getFastClient();
        }

        public final CachedDns getImageCache() {
            return (CachedDns) ResourceFetcher.access$getImageCache$cp().getValue();
        }

        public final OkHttpClient getMainClient() {
            return (OkHttpClient) ResourceFetcher.access$getMainClient$cp().getValue();
        }

        public final DohResolver getDispatcher() {
            return (DohResolver) ResourceFetcher.access$getDispatcher$cp().getValue();
        }

        public final OkHttpClient getSafeClient() {
            return (OkHttpClient) ResourceFetcher.access$getSafeClient$cp().getValue();
        }

        public final OkHttpClient getShortClient() {
            return (OkHttpClient) ResourceFetcher.access$getShortClient$cp().getValue();
        }

        public final OkHttpClient getFastClient() {
            return (OkHttpClient) ResourceFetcher.access$getFastClient$cp().getValue();
        }

        /**
         * Returns a new instance with debugMode on, which enables the fast client and the status
         * and key methods.
         */
        public final ResourceFetcher createDebugClient() {
            return new ResourceFetcher(true, null);
        }

        public Companion() {
        }
    }

    /**
     * Wraps one OkHttp call and executes it lazily. The first header, status or stream read runs
     * the request, and later reads reuse the cached response.
     */
    public static final class CallHandle {
        public Response response;
        public final Call call;
        public final Function1<? super ResourceFetcher.CallHandle, Unit> release;

        public CallHandle(Call call, Function1<? super ResourceFetcher.CallHandle, Unit> release) {
            this.call = call;
            this.release = release;
        }

        /**
         * Only cancels the network call. Unlike close, it neither closes the response nor removes
         * the handle from activeCalls.
         */
        public final void cancelCall() {
            this.call.cancel();
        }

        /**
         * Can run more than once; each run cancels, closes any response and invokes the release
         * callback again.
         */
        public final void close() {
            this.call.cancel();
            Response current = this.response;
            if (current != null) {
                current.close();
            }

            this.release.invoke(this);
        }

        public final String getContentType() throws IOException {
            return this.getResponse().header("Content-Type");
        }

        public final int getStatusCode() throws IOException {
            return this.getResponse().code();
        }

        public final String getRetryAfter() throws IOException {
            return this.getResponse().header("Retry-After");
        }

        public final InputStream getStream() throws IOException {
            ResponseBody responseBody = this.getResponse().body();
            return responseBody.byteStream();
        }

        /**
         * The first call blocks in execute and caches the response; any IOException comes out of
         * this call.
         */
        public final Response getResponse() throws IOException {
            Response current = this.response;
            if (current == null) {
                current = this.call.execute();
                this.response = current;
                // The schedule header is passed on once per response, right after execution, and
                // may be null.
                ScheduleCache.INSTANCE.offer(current.header("X-Xingkong-Schedule"));
            }

            return current;
        }

        /**
         * The header counts only as exactly "1" after trimming: " 1 " gives true, while "true",
         * "0" or a missing header gives false.
         */
        public final boolean isStale() throws IOException {
            String header = this.getResponse().header("X-Transform-Stale");
            String value;
            if (header != null) {
                value = StringsKt.trim((CharSequence) header).toString();
            } else {
                value = null;
            }

            return "1".equals(value);
        }
    }
}
