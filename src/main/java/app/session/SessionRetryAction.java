/*
 * Captures everything one negotiation attempt needs: client, endpoint, wrapped key, credential and
 * cancellation probe. establishSession runs it inside the resolution window for each endpoint the
 * runner tries.
 */
package app.session;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class SessionRetryAction extends Lambda implements Function0 {
    public final SessionClient client;
    public final String endpoint;
    public final String wrappedKey;
    public final CredentialCache.CredentialSnapshot credential;
    public final Function0 active;

    public SessionRetryAction(SessionClient client, String endpoint, String wrappedKey,
            CredentialCache.CredentialSnapshot credential, Function0 active) {
        super(0);
        this.client = client;
        this.endpoint = endpoint;
        this.wrappedKey = wrappedKey;
        this.credential = credential;
        this.active = active;
    }

    @Override
    public final JSONObject invoke() {
        // Delegates to negotiateSession, which may run two rounds and returns the verified
        // negotiation reply.
        return SessionClient.access$negotiateSession(client, endpoint, wrappedKey, credential, active);
    }
}
