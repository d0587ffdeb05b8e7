/*
 * Hooks a transport layer provides so that SecurityRuntime is told of failures and can rethrow the
 * transport's own exceptions.
 */
package com.eldetor.app.security.guard;

public interface TransportGuardBridge {
    void bindListeners(Runnable onTransportFailure, Runnable onConfigurationUnavailable);

    void rethrowConfigurationUnavailable();

    void rethrowTransportBlocked();
}
