/*
 * Value object pairing a DiscoveryBinaryDocument with a digest string; equality, hashing and
 * printing are all built from those two fields.
 */
package app.anime;

public final class AcceptedDiscoveryConfig {
    public final DiscoveryBinaryDocument document;
    public final String digest;

    public AcceptedDiscoveryConfig(DiscoveryBinaryDocument document, String digest) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(document, "document");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(digest, "digest");
        this.document = document;
        this.digest = digest;
    }

    public final String getDigest() {
        return this.digest;
    }

    public final DiscoveryBinaryDocument getDocument() {
        return this.document;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AcceptedDiscoveryConfig)) {
            return false;
        }
        AcceptedDiscoveryConfig other = (AcceptedDiscoveryConfig)object;
        // Equality requires both document and digest to pass kotlin.jvm.internal.Intrinsics.areEqual against the other instance's
        // fields.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.document, other.document)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.digest, other.digest)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the document hash times 31 with the digest hash; int overflow wraps silently.
        return this.document.hashCode() * 31 + this.digest.hashCode();
    }

    @Override
    public String toString() {
        DiscoveryBinaryDocument document = this.document;
        String digest = this.digest;
        // The printed label reads AcceptedDiscoveryConfiguration, so log searches should use that
        // text rather than the class name.
        return "AcceptedDiscoveryConfiguration(document=" + document + ", digest=" + digest + ")";
    }
}
