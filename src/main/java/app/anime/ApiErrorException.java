package app.anime;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** An API call that failed with an error code (for example empty_response or empty_model); code may be null. */
public final class ApiErrorException extends RuntimeException {
    public final String code;

    public ApiErrorException(String code) {
        super(code == null ? "api error" : code);
        this.code = code;
    }

    // Bit 1 of mask gives code its default, null.
    public ApiErrorException(String code, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : code);
    }

    public final String getCode() {
        return this.code;
    }
}
