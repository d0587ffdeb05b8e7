package com.eldetor.app.network;

import app.session.ClientRuntimeConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;

/**
 * The transport rules around session traffic. Under security mode ENFORCE the endpoint policy is
 * re-resolved before each session check. runWithTimeout runs a call only inside the resolution
 * window it was negotiated in. Reports of transport trouble go out at most once per base URL,
 * node and reason in ten minutes.
 */
public final class TransportSecurity {
    public static final TransportSecurity INSTANCE = new TransportSecurity();
    /** How long a resolution stays fresh for a session on a plain (non-relay) endpoint. */
    public static final long RECENT_SECONDS = 600L;
    public static final long REPORT_INTERVAL_SECONDS = 600L;

    private final Map<String, Long> lastReports = new HashMap<>();

    private TransportSecurity() {
    }

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static boolean isEnforced() {
        return "ENFORCE".equals(ClientRuntimeConfig.resolveConfig().getSecurityMode());
    }

    public static boolean isRecent$default(TransportSecurity security, long windowStart, long now, int mask,
            Object marker) {
        return security.isRecent(windowStart, (mask & 2) != 0 ? nowSeconds() : now);
    }

    public final boolean isRecent(long windowStart, long now) {
        return windowStart > 0 && windowStart <= now + 60 && now - windowStart < RECENT_SECONDS;
    }

    /**
     * Runs block if now lies in [start - 60, end). An end at or below start is a relay snapshot
     * version, not a time, and bounds nothing. Outside the window the call fails as a transport
     * error, so the session is dropped and renegotiated.
     */
    public final Object runWithTimeout(long start, long end, Function0 block) {
        long now = nowSeconds();
        if (now + 60 < start || (end > start && now >= end)) {
            throw TransportSecurity.<RuntimeException>sneaky(new IOException("resolution window closed"));
        }
        return block.invoke();
    }

    private synchronized boolean isDue(String baseUrl, String nodeId, String reason) {
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            return false;
        }
        Long last = lastReports.get(baseUrl + "\n" + nodeId + "\n" + reason);
        return last == null || nowSeconds() - last >= REPORT_INTERVAL_SECONDS;
    }

    private synchronized void markSent(String baseUrl, String nodeId, String reason) {
        lastReports.put(baseUrl + "\n" + nodeId + "\n" + reason, nowSeconds());
    }

    public final boolean isReportableError(String baseUrl, PinViolationException error) {
        return isDue(baseUrl, error.getNodeId(), error.getReason());
    }

    public final boolean isReportableValue(String baseUrl, TransportReport value) {
        return isDue(baseUrl, value.getNodeId(), value.getReason());
    }

    public final boolean isReportableFailure(String baseUrl, TransportFailure error) {
        return isDue(baseUrl, error.getNodeId(), error.getReason());
    }

    public final Object dispatchTransport(String baseUrl, TransportReport value, Function0 send) {
        Object result = send.invoke();
        markSent(baseUrl, value.getNodeId(), value.getReason());
        return result;
    }

    public final Object dispatchLocal(String baseUrl, TransportFailure error, Function0 send) {
        Object result = send.invoke();
        markSent(baseUrl, error.getNodeId(), error.getReason());
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
