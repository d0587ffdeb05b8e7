/*
 * Fetches a binary configuration from endpoints listed in a verified text record, trying them in
 * order within one eight-second budget. fetchConfig verifies txt with ConfigParser to get the
 * endpoints and policy, and builds a hex identifier from the bootstrap digest. For each endpoint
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
    public final K3.x_2 httpClient;
    /**
     * Invoked once per endpoint for the policy decision and again just before verifyPair; its Long
     * result is taken as the current time, which is whole seconds when SecondsClock is the
     * default.
     */
    public final q3.a_2 clock;
    /**
     * Invoked again for every endpoint, so each attempt gets the trust config current at that
     * moment.
     */
    public final q3.a_2 privateRoots;

    public ConfigFetcher(K3.x_2 base, q3.a_2 clock, q3.a_2 privateRoots) {
        super();
        r3.o_2.e((Object) base, "base");
        r3.o_2.e((Object) clock, "clock");
        r3.o_2.e((Object) privateRoots, "privateRoots");
        this.httpClient = base;
        this.clock = clock;
        this.privateRoots = privateRoots;
    }

    // Each set bit of defaultsMask replaces the matching argument with its default.
    public ConfigFetcher(K3.x_2 base, q3.a_2 clock, q3.a_2 privateRoots, int defaultsMask, r3.g_2 marker) {
        // With bit 1 set, the default client uses Proxy.NO_PROXY and a DohResolver built from null
        // arguments.
        this((defaultsMask & 1) != 0 ? new K3.x_2.a_2().P(Proxy.NO_PROXY).h(new DohResolver(null, null, null, 7, null)).c() : base,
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
            r3.o_2.e((Object) txt, "txt");
            r3.o_2.e((Object) key, "key");
            r3.o_2.e((Object) acceptedDigest, "acceptedDigest");
            IOException lastError = null;
            ConfigParser parser = new ConfigParser(key);
            ActiveConfig active = parser.verifyRecord(txt, validFrom, validUntil);
            // The digest is formatted with HexByteFormatter, one two-digit lowercase hex pair per
            // byte, and the result is the last path segment of every request.
            String discoveryID = e3.o_2.S(new SignedBootstrapVerifier(key).parse(txt).getDigest(), "", (CharSequence) null, (CharSequence) null, 0, (CharSequence) null, HexByteFormatter.INSTANCE, 30, (Object) null);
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
                d3.k_2 decision = active.getPolicy().resolve(origin, "api", now);
                // Each timeout is capped by the time left; for example, with 2500 ms left both
                // become 2500 ms, and with 9000 ms left they stay at 4000 and 3000 ms.
                K3.x_2 attemptClient = TlsPinning.createPinnedClient(this.httpClient, origin, (List) decision.d(), (PinnedTrustConfig) this.privateRoots.invoke()).d(Math.min(4000L, remaining), TimeUnit.MILLISECONDS).f(Math.min(3000L, remaining), TimeUnit.MILLISECONDS).c();
                try {
                    K3.B_2 response = attemptClient.a(new K3.z_2.a_2().j(origin + "/api/v1/discovery/config/" + discoveryID).d("Accept", "application/octet-stream").b()).f();
                    byte[] payload;
                    try {
                        // A value other than 200 from h() becomes a plain IOException, which the
                        // outer catch records before the loop tries the next endpoint.
                        if (response.h() != 200) {
                            throw new IOException("configuration unavailable");
                        }
                        String header = K3.B_2.t(response, "Content-Type", (String) null, 2, (Object) null);

                        String contentType;
                        if (header != null) {
                            contentType = z3.u_2.G0(header, ';', (String) null, 2, (Object) null);
                        } else {
                            contentType = null;
                        }

                        if (contentType != null) {
                            contentType = z3.u_2.H0(contentType).toString();
                        }

                        // A missing Content-Type, or any type that is not exactly
                        // application/octet-stream after the part before ';' is taken and trimmed,
                        // counts as pending rather than as a failed request.
                        if (!r3.o_2.a((Object) contentType, (Object) "application/octet-stream")) {
                            throw new TransportConfigPendingException();
                        }

                        K3.C_2 body = response.b();
                        X3.f_2 source;
                        if (body != null) {
                            source = body.f();
                        } else {
                            source = null;
                        }

                        // A response without a body is a plain IOException rather than pending.
                        if (source == null) {
                            throw new IOException("empty configuration");
                        }

                        // When p(131141) on the source returns true, the body is not read and the
                        // attempt counts as pending.
                        if (source.p(131141L)) {
                            throw new TransportConfigPendingException();
                        }

                        payload = source.w();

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
                        // The response goes to o3.b_2.a on both paths: with the failure here, and
                        // with null on success before the payload is returned.
                        o3.b_2.a(response, failure);
                        throw failure;
                    }
                    o3.b_2.a(response, (Throwable) null);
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
                    if (!TlsPinning.isTransientTlsError((Throwable) tlsError)) {
                        throw new TransportException("tls_invalid", ((TransportOrigin) decision.c()).getId(), active.getPolicy().getRevision());
                    }
                } catch (IOException exception) {
                    // Any other I/O failure is recorded and kept as lastError while the loop
                    // continues.
                    ErrorReporting.record((Throwable) exception);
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
