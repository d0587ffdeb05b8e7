/*
 * Bundles three decoder flags and reduces them to a single yes or no through requiresFallback. It
 * is an immutable value whose equality, hashing and toString cover each flag in constructor order.
 * Callers that only need the decision can read requiresFallback; callers that need to know which
 * condition triggered it read the individual fields.
 */
package app.tv;

public final class DecoderFallbackState {

    public final boolean synchronousCodec;
    public final boolean fallbackSoftwareVideo;
    public final boolean forceVvcSoftwareFallback;

    public DecoderFallbackState(boolean synchronousCodec, boolean fallbackSoftwareVideo, boolean forceVvcSoftwareFallback) {
        this.synchronousCodec = synchronousCodec;
        this.fallbackSoftwareVideo = fallbackSoftwareVideo;
        this.forceVvcSoftwareFallback = forceVvcSoftwareFallback;
    }

    /**
     * True when any one flag is set; all three false is the only state that needs no fallback.
     */
    public final boolean requiresFallback() {
        return this.synchronousCodec || this.fallbackSoftwareVideo || this.forceVvcSoftwareFallback;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DecoderFallbackState)) {
            return false;
        }
        DecoderFallbackState decoderFallbackState = (DecoderFallbackState) obj;
        if (this.synchronousCodec != decoderFallbackState.synchronousCodec) {
            return false;
        }
        if (this.fallbackSoftwareVideo != decoderFallbackState.fallbackSoftwareVideo) {
            return false;
        }
        return this.forceVvcSoftwareFallback == decoderFallbackState.forceVvcSoftwareFallback;
    }

    @Override
    public int hashCode() {
        // Uses the 31-multiplier combination in constructor order, so equal states always hash
        // alike.
        return (((Boolean.hashCode(this.synchronousCodec) * 31) + Boolean.hashCode(this.fallbackSoftwareVideo)) * 31) + Boolean.hashCode(this.forceVvcSoftwareFallback);
    }

    @Override
    public String toString() {
        return "TvDecoderFallbackState(synchronousCodec=" + this.synchronousCodec + ", fallbackSoftwareVideo=" + this.fallbackSoftwareVideo + ", forceVvcSoftwareFallback=" + this.forceVvcSoftwareFallback + ")";
    }
}
