package app.anime;

import com.eldetor.app.security.guard.TransportGuardBridge;

import java.io.IOException;
import java.security.GeneralSecurityException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Derives the client of a call from the relay trust state of its URL (RelayCache.resolveRoute with
 * the call's label as purpose): a pinned relay gets a pinned client, a rejected or expired one
 * fails the call, any other address keeps the client given. It also collects transport failures
 * and hands them to the security runtime as its TransportGuardBridge.
 */
public final class RelayDiagnostics implements TransportGuardBridge {
    public static final RelayDiagnostics INSTANCE = new RelayDiagnostics();
    private static volatile Runnable onTransportFailure;
    private static volatile Runnable onConfigurationUnavailable;
    private static volatile RuntimeException lastTransportFailure;
    private static volatile ExchangeKey installedPolicy;
    private static volatile ExchangeKey pendingPolicy;

    public static OkHttpClient withDiagnostics(OkHttpClient client, String url, String label) throws SecureConnectionException {
        TrustState state = RelayCache.resolveRoute$default(RelayCache.INSTANCE, url, label, 0L, 4, null);
        if (state instanceof TrustState.Authorized) {
            TrustState.Authorized pinned = (TrustState.Authorized) state;
            try {
                return SslErrors.createPinnedClient(client, url, pinned.getPins(), pinned.getTrustStore()).build();
            } catch (GeneralSecurityException e) {
                throw new TransportException("private_tls_invalid", pinned.getOrigin().getId(), pinned.getRevision());
            }
        }
        if (state instanceof TrustState.Rejected) {
            throw ((TrustState.Rejected) state).getError();
        }
        if (state instanceof TrustState.Expired) {
            throw new ExpiredRecordException();
        }
        return client;
    }

    /** Runs one request on the client derived for its URL. */
    public static Response execute(OkHttpClient client, Request request, String label) throws IOException {
        return withDiagnostics(client, request.url().toString(), label).newCall(request).execute();
    }

    /** A failed call: transport security failures block the transport; other errors pass. */
    public static void recordFailure(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof TransportException) {
                INSTANCE.recordPending((TransportException) current);
                return;
            }
            if (current == current.getCause()) {
                return;
            }
        }
    }

    public static void report(Throwable error) {
        recordFailure(error);
    }

    /** Discovery rejected the transport configuration with this failure. */
    public final void recordPending(TransportException error) {
        lastTransportFailure = error;
        Runnable listener = onTransportFailure;
        if (listener != null) {
            listener.run();
        }
    }

    /** Discovery installed this transport policy; a pending one is done with. */
    public final void recordInstall(ExchangeKey policy) {
        installedPolicy = policy;
        pendingPolicy = null;
    }

    /** Discovery holds this policy until it is verified and installed. */
    public final void recordInstallPending(ExchangeKey policy) {
        pendingPolicy = policy;
    }

    public static ExchangeKey installedPolicy() {
        return installedPolicy;
    }

    /** Discovery could not obtain any transport configuration. */
    public static void recordUnavailable() {
        Runnable listener = onConfigurationUnavailable;
        if (listener != null) {
            listener.run();
        }
    }

    @Override
    public void bindListeners(Runnable onTransportFailure, Runnable onConfigurationUnavailable) {
        RelayDiagnostics.onTransportFailure = onTransportFailure;
        RelayDiagnostics.onConfigurationUnavailable = onConfigurationUnavailable;
    }

    @Override
    public void rethrowConfigurationUnavailable() {
        throw new TransportConfigPendingException();
    }

    @Override
    public void rethrowTransportBlocked() {
        RuntimeException failure = lastTransportFailure;
        if (failure != null) {
            throw failure;
        }
    }
}
