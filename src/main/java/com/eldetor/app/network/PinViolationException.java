package com.eldetor.app.network;

import java.io.IOException;

/**
 * The server's certificate key matched none of the pins that the configuration lists for the
 * node: the node, why it failed and the pin set's version, which go into a transport report.
 */
public final class PinViolationException extends IOException {
    public final String nodeId;
    public final String reason;
    public final int pinVersion;

    public PinViolationException(String nodeId, String reason, int pinVersion) {
        super("pin violation: " + nodeId + " " + reason);
        this.nodeId = nodeId;
        this.reason = reason;
        this.pinVersion = pinVersion;
    }

    public final String getNodeId() {
        return nodeId;
    }

    public final String getReason() {
        return reason;
    }

    public final int getPinVersion() {
        return pinVersion;
    }
}
