/*
 * Fetches a binary configuration from endpoints listed in a verified text record, trying them in
 * order within one eight-second budget. fetchConfig verifies txt with ConfigParser to get the
 * endpoints and policy (ConfigParser is DiscoveryVerifier), and builds a hex identifier from the bootstrap digest. For each endpoint
 * it then builds a pinned client from httpClient, the policy decision and the trust config from
 * privateRoots. A payload is returned only after verifyPair accepts it. Retryable failures move on
 * to the next endpoint, and the last error is rethrown when every endpoint fails or the budget
 * runs out.
 */
package app.anime;

import java.io.IOException;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

public final class ConfigFetcher {
    /**
     * Base client from which each attempt's pinned, time-limited client is built.
     */
    public final okhttp3.OkHttpClient httpClient;
    /**
     * Invoked once per endpoint for the policy decision and again just before verifyPair; its Long
     * result is taken as the current time, which is whole seconds when SecondsClock is the
     * default.
     */
    public final kotlin.jvm.functions.Function0 clock;
    /**
     * Invoked again for every endpoint, so each attempt gets the trust config current at that
     * moment.
     */
    public final kotlin.jvm.functions.Function0 privateRoots;

    public ConfigFetcher(okhttp3.OkHttpClient base, kotlin.jvm.functions.Function0 clock, kotlin.jvm.functions.Function0 privateRoots) {
        super();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter((Object) base, "base");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter((Object) clock, "clock");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter((Object) privateRoots, "privateRoots");
        this.httpClient = base;
        this.clock = clock;
        this.privateRoots = privateRoots;
    }

    // Each set bit of defaultsMask replaces the matching argument with its default.
    public ConfigFetcher(okhttp3.OkHttpClient base, kotlin.jvm.functions.Function0 clock, kotlin.jvm.functions.Function0 privateRoots, int defaultsMask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // With bit 1 set, the default client uses Proxy.NO_PROXY and a DohResolver built from null
        // arguments.
        this((defaultsMask & 1) != 0 ? new okhttp3.OkHttpClient.Builder().proxy(Proxy.NO_PROXY).dns(new DohResolver()).build() : base,
                (defaultsMask & 2) != 0 ? SecondsClock.INSTANCE : clock,
                (defaultsMask & 4) != 0 ? DefaultTrustProvider.INSTANCE : privateRoots);
    }

    /**
     * Throws NonRetryableException at once, and TransportException for a TLS failure that is not
     * transient. Otherwise it throws the last per-endpoint IOException, or a deadline IOException
     * if no attempt recorded one. Checked exceptions escape through sneakyThrow.
     */
    public final byte[] fetchConfig(String txt, byte[] key, long validFrom, long validUntil, String acceptedDigest) {
        try {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter((Object) txt, "txt");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter((Object) key, "key");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter((Object) acceptedDigest, "acceptedDigest");
            IOException lastError = null;
            DiscoveryVerifier parser = new DiscoveryVerifier(key);
            DiscoveryBinaryDocument active = parser.verifyRecord(txt, validFrom, validUntil);
            // The digest is formatted with HexByteFormatter, one two-digit lowercase hex pair per
            // byte, and the result is the last path segment of every request.
            String discoveryID = kotlin.collections.ArraysKt.joinToString(new SignedBootstrapVerifier(key).parse(txt).getDigest(), "", "", "", -1, "...", HexByteFormatter.INSTANCE);
            // One deadline covers all endpoints, so a slow first endpoint shortens the time left
            // for the rest.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8L);

            for (final String origin : (List<String>) active.getEndpoints()) {

                long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                // Once the budget is spent, the remaining endpoints are skipped and the code falls
                // through to the final throw.
                if (remaining <= 0L) {
                    break;
                }
                long now = ((Number) this.clock.invoke()).longValue();

                // The pin list passed to TlsPinning and the TransportOrigin named in a TLS error
                // both come from this decision.
                kotlin.Pair decision = active.getPolicy().resolve(origin, "api", now);
                // Each timeout is capped by the time left; for example, with 2500 ms left both
                // become 2500 ms, and with 9000 ms left they stay at 4000 and 3000 ms.
                okhttp3.OkHttpClient attemptClient = SslErrors.createPinnedClient(this.httpClient, origin, (List) decision.getSecond(), (PinnedTrustConfig) this.privateRoots.invoke()).callTimeout(Math.min(4000L, remaining), TimeUnit.MILLISECONDS).connectTimeout(Math.min(3000L, remaining), TimeUnit.MILLISECONDS).build();
                try {
                    okhttp3.Response response = attemptClient.newCall(new okhttp3.Request.Builder().url(origin + "/api/v1/discovery/config/" + discoveryID).header("Accept", "application/octet-stream").build()).execute();
                    byte[] payload;
                    try {
                        // A value other than 200 from h() becomes a plain IOException, which the
                        // outer catch records before the loop tries the next endpoint.
                        if (response.code() != 200) {
                            throw new IOException("configuration unavailable");
                        }
                        String header = response.header("Content-Type");

                        String contentType;
                        if (header != null) {
                            contentType = kotlin.text.StringsKt.substringBefore(header, ';', header);
                        } else {
                            contentType = null;
                        }

                        if (contentType != null) {
                            contentType = kotlin.text.StringsKt.trim(contentType).toString();
                        }

                        // A missing Content-Type, or any type that is not exactly
                        // application/octet-stream after the part before ';' is taken and trimmed,
                        // counts as pending rather than as a failed request.
                        if (!kotlin.jvm.internal.Intrinsics.areEqual((Object) contentType, (Object) "application/octet-stream")) {
                            throw new TransportConfigPendingException();
                        }

                        okhttp3.ResponseBody body = response.body();
                        okio.BufferedSource source;
                        if (body != null) {
                            source = body.source();
                        } else {
                            source = null;
                        }

                        // A response without a body is a plain IOException rather than pending.
                        if (source == null) {
                            throw new IOException("empty configuration");
                        }

                        // When p(131141) on the source returns true, the body is not read and the
                        // attempt counts as pending.
                        if (source.request(131141L)) {
                            throw new TransportConfigPendingException();
                        }

                        payload = source.readByteArray();

                        try {
                            // Checks the payload with a fresh clock reading in place of validFrom.
                            // NonRetryableException passes through unchanged, and any other
                            // rejection is reported as TransportConfigPendingException.
                            parser.verifyPair(txt, payload, ((Number) this.clock.invoke()).longValue(), validUntil, acceptedDigest);
                        } catch (NonRetryableException fatal) {
                            throw fatal;
                        } catch (Exception rejected) {
                            throw new TransportConfigPendingException();
                        }
                    } catch (Throwable failure) {
                        // The response goes to kotlin.io.CloseableKt.closeFinally on both paths: with the failure here, and
                        // with null on success before the payload is returned.
                        kotlin.io.CloseableKt.closeFinally(response, failure);
                        throw failure;
                    }
                    kotlin.io.CloseableKt.closeFinally(response, (Throwable) null);
                    return payload;
                } catch (NonRetryableException fatal) {
                    // Caught ahead of the broader handlers so that it ends the whole fetch instead
                    // of moving on.
                    throw fatal;
                } catch (SSLException tlsError) {
                    // SSLException is caught before IOException, its superclass, so TLS failures
                    // get their own path. A transient one falls through to the next endpoint; any
                    // other ends the fetch with a tls_invalid TransportException that carries the
                    // origin id and the policy revision.
                    lastError = tlsError;
                    if (!SslErrors.isTransientTlsError(tlsError)) {
                        throw new TransportException("tls_invalid", ((TransportOrigin) decision.getFirst()).getId(), active.getPolicy().getSerial());
                    }
                } catch (IOException exception) {
                    // Any other I/O failure is recorded and kept as lastError while the loop
                    // continues.
                    DiagnosticsLog.INSTANCE.log(System.currentTimeMillis() / 1000, exception);
                    lastError = exception;
                }
            }

            // lastError is still null when no attempt reached a handler, for example with an empty
            // endpoint list or a budget spent before the first try.
            throw lastError == null ? new IOException("configuration deadline exceeded") : lastError;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Lets checked exceptions through without a throws clause.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
