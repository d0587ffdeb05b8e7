/*
 * Immutable result of verifying a binary discovery record. It holds the issue value, the
 * ExchangeKey policy, the endpoint list and the parsed JSON document. CacheCodec.decode checks its
 * policy mode and version, and buildState looks up keys in its endpoint list.
 */
package app.anime;

import java.util.List;

import org.json.JSONObject;

public final class DiscoveryBinaryDocument {

    public final long issued;

    public final ExchangeKey policy;

    public final List endpoints;

    public final JSONObject document;



    /**
     * policy, endpoints and document are passed to kotlin.jvm.internal.Intrinsics.checkNotNullParameter; the list and JSON object are stored
     * by reference.
     */
    public DiscoveryBinaryDocument(long issued, ExchangeKey policy, List endpoints, JSONObject document) {

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(policy, "policy");

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(endpoints, "endpoints");

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(document, "document");

        this.issued = issued;
        this.policy = policy;
        this.endpoints = endpoints;
        this.document = document;

    }

    public final JSONObject getDocument() {

        return this.document;

    }

    public final List getEndpoints() {

        return this.endpoints;

    }

    public final long getIssued() {

        return this.issued;

    }

    public final ExchangeKey getPolicy() {

        return this.policy;

    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {

            return true;

        }

        if (!(other instanceof DiscoveryBinaryDocument)) {

            return false;

        }

        DiscoveryBinaryDocument other2 = (DiscoveryBinaryDocument) other;

        if (this.issued != other2.issued) {

            return false;

        }

        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.policy, other2.policy)) {

            return false;

        }

        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.endpoints, other2.endpoints)) {

            return false;

        }

        // org.json's JSONObject keeps Object's identity equality, so two documents are equal here
        // only if they share the same JSONObject instance.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.document, other2.document)) {

            return false;

        }

        return true;

    }

    @Override
    public int hashCode() {

        // Hashes in field order with the factor 31; the document part uses JSONObject's identity
        // hash, in line with equals.
        return (((((Long.hashCode(this.issued) * 31) + this.policy.hashCode()) * 31) + this.endpoints.hashCode()) * 31) + this.document.hashCode();

    }

    @Override
    public String toString() {

        long issued = this.issued;

        ExchangeKey policy = this.policy;

        List endpoints = this.endpoints;

        JSONObject document = this.document;

        StringBuilder sb = new StringBuilder("DiscoveryBinaryDocument(issued=");

        sb.append(issued);
        sb.append(", policy=");
        sb.append(policy);
        sb.append(", endpoints=");
        sb.append(endpoints);
        sb.append(", document=");

        sb.append(document);

        sb.append(")");

        return sb.toString();

    }

}
