package app.session;

/**
 * A reply refused by the server's admission control (code admission_*). AdmissionRetryBudget
 * decides by its code whether one retry on a fresh session may follow.
 */
public final class AdmissionError extends RuntimeException {
    public final int status;
    public final String code;

    public AdmissionError(int status, String code, String message) {
        super(message != null && !message.isEmpty() ? message : code);
        this.status = status;
        this.code = code;
    }

    public final int getStatus() {
        return status;
    }

    public final String getCode() {
        return code;
    }
}
