/*
 * Gets a region proof for the key id captured at creation, forwarding the rejected proof,
 * challenge and endpoint to RegionProofStore. sendResolved passes it to requestWithRegion.
 */
package app.session;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

public final class ChallengeCheckAction extends Lambda implements Function3 {
    public final String keyId;
    public final Function0 active;

    public ChallengeCheckAction(String keyId, Function0 active) {
        super(3);
        this.keyId = keyId;
        this.active = active;
    }

    public final String resolveProof(String rejected, String challenge, String endpoint) {
        // The captured cancellation probe is passed along, so proof retrieval follows the
        // cancellation of the request that triggered it.
        return RegionProofStore.INSTANCE.getProof(keyId, rejected, challenge, endpoint, active);
    }

    @Override
    public Object invoke(Object rejected, Object challenge, Object endpoint) {
        return resolveProof((String) rejected, (String) challenge, (String) endpoint);
    }
}
