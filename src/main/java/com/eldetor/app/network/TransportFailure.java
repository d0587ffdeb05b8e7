package com.eldetor.app.network;

/**
 * A transport failure seen on this device (not by the server) for one node: the node, the reason
 * and the pin set's version, reported like a pin violation.
 */
public final class TransportFailure extends RuntimeException {
    public final String nodeId;
    public final String reason;
    public final int pinVersion;

    public TransportFailure(String nodeId, String reason, int pinVersion) {
        super("transport failure: " + nodeId + " " + reason);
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
