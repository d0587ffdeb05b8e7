package com.eldetor.app.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transport observation (a relay node whose pin or route misbehaved) for the
 * /api/v1/security/transport-report endpoint, in the same schema 1 form as the pin failure reports.
 */
public final class TransportReport {
    public final String nodeId;
    public final String reason;
    public final int pinVersion;

    public TransportReport(String nodeId, String reason, int pinVersion) {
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

    public final JSONObject toJson() {
        try {
            return new JSONObject().put("schema", 1).put("node_id", nodeId).put("reason", reason)
                    .put("pin_version", pinVersion);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
