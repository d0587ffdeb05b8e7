/*
 * A 403 with code region_verification_required: the region challenge and the endpoint that
 * verifies it, both taken from the reply body.
 */
package app.session;

public final class ChallengeRequired extends RuntimeException {
    public final String challenge;
    public final String endpoint;

    public ChallengeRequired(String challenge, String endpoint) {
        super("region_verification_required");
        this.challenge = challenge;
        this.endpoint = endpoint;
    }

    public final String getChallenge() {
        return challenge;
    }

    public final String getEndpoint() {
        return endpoint;
    }
}
