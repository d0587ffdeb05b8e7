/*
 * Immutable value for a discovery document: a revision, an expiry, the endpoint list, a digest
 * string and the envelope text. Only endpoints has a getter, and the other fields are read
 * directly. equals, hashCode and toString cover all five fields in declaration order.
 */
package app.anime;

import java.util.List;

public final class DiscoveryDocument {
    /**
     * No unit or ordering is enforced on revision or expires here; any long values are accepted.
     */
    public final long revision;
    public final long expires;
    /**
     * Stored as passed in, so later changes to the caller's list show through getEndpoints.
     */
    public final List endpoints;
    public final String digest;
    public final String envelope;

    public DiscoveryDocument(long revision, long expires, List endpoints, String digest, String envelope) {
        super();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(endpoints, "endpoints");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(digest, "digest");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(envelope, "envelope");
        this.revision = revision;
        this.expires = expires;
        this.endpoints = endpoints;
        this.digest = digest;
        this.envelope = envelope;
    }

    public final List getEndpoints() {
        return this.endpoints;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof DiscoveryDocument)) {
            return false;
        } else {
            DiscoveryDocument document = (DiscoveryDocument) other;
            // The two long fields are compared first, before the list and the strings.
            if (this.revision != document.revision) {
                return false;
            } else if (this.expires != document.expires) {
                return false;
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual((Object) this.endpoints, (Object) document.endpoints)) {
                return false;
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual((Object) this.digest, (Object) document.digest)) {
                return false;
            } else {
                return kotlin.jvm.internal.Intrinsics.areEqual((Object) this.envelope, (Object) document.envelope);
            }
        }
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the high 32 bits into the low ones, so revision 1 hashes to 1; each
        // later field is added after multiplying the running result by 31.
        int result = ((Long) this.revision).hashCode();
        result = result * 31 + ((Long) this.expires).hashCode();
        result = result * 31 + this.endpoints.hashCode();
        result = result * 31 + this.digest.hashCode();
        return result * 31 + this.envelope.hashCode();
    }

    @Override
    public String toString() {
        // Prints the digest and the full envelope text, so the output grows with the envelope's
        // length.
        long revision = this.revision;
        long expires = this.expires;
        List endpoints = this.endpoints;
        String digest = this.digest;
        String envelope = this.envelope;
        StringBuilder builder = new StringBuilder();
        builder.append("DiscoveryDocument(revision=");
        builder.append(revision);
        builder.append(", expires=");
        builder.append(expires);
        builder.append(", endpoints=");
        builder.append(endpoints);
        builder.append(", digest=");
        builder.append(digest);
        builder.append(", envelope=");
        builder.append(envelope);
        builder.append(")");
        return builder.toString();
    }
}
