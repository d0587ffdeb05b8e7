/*
 * IOException carrying a reason, a node id and a timestamp as fields for callers to inspect.
 */
package app.anime;

import java.io.IOException;

public final class SecureConnectionException
extends IOException {
    public final String reason;
    public final String nodeId;
    public final long timestamp;

    public SecureConnectionException(String reason, String nodeId, long timestamp) {
        // The message embeds only the reason; nodeId and timestamp are available only through
        // their getters.
        super("\u79c1\u6709\u5b89\u5168\u8fde\u63a5\u6821\u9a8c\u5931\u8d25\uff08" + reason + "\uff09");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(reason, "reason");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(nodeId, "nodeId");
        this.reason = reason;
        this.nodeId = nodeId;
        this.timestamp = timestamp;
    }

    public final String getNodeId() {
        return this.nodeId;
    }

    public final String getReason() {
        return this.reason;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }
}
