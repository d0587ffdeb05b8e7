package com.eldetor.app.network;

import java.util.List;

/**
 * The API endpoints to try, in order, and the window (epoch seconds) in which the discovery
 * policy that listed them holds; a session is negotiated and used only inside it.
 */
public final class EndpointResolution {
    public final List<String> endpoints;
    public final long windowStart;
    public final long windowEnd;

    public EndpointResolution(List<String> endpoints, long windowStart, long windowEnd) {
        this.endpoints = endpoints;
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public final List<String> getEndpoints() {
        return endpoints;
    }

    public final long getWindowStart() {
        return windowStart;
    }

    public final long getWindowEnd() {
        return windowEnd;
    }
}
