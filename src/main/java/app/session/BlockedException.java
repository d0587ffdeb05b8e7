package app.session;

/**
 * A 403 whose code ends in _blocked: the server refuses this device or account outright.
 */
public final class BlockedException extends BusinessException {
    public BlockedException(String code, String message) {
        super(403, 0L, code, message, 0, 0, 0, 0L, false);
    }
}
