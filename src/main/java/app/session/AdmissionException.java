/*
 * Checked exception that records which field failed and a reason code alongside the message;
 * field, reason and message must all be non-null.
 */
package app.session;

import kotlin.jvm.internal.Intrinsics;

public final class AdmissionException extends Exception {
    public final String fieldName;
    public final String reason;

    public AdmissionException(String field, String reason, String message) {
        super(message);
        Intrinsics.checkNotNullParameter(field, "field");
        Intrinsics.checkNotNullParameter(reason, "reason");
        Intrinsics.checkNotNullParameter(message, "message");
        this.fieldName = field;
        this.reason = reason;
    }
}
