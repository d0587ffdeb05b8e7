/*
 * Signals that a risk_admission notice requires member login; it adds no fields of its own.
 */
package app.session;

public final class LoginRequired extends BusinessException {
    public LoginRequired() {
        super(403, 0L, null, null, 0, 0, 0, 0L, false);
    }
}
