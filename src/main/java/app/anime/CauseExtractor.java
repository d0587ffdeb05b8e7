/*
 * Acts as the step function of the cause sequence built in extractRetryDirective, where returning
 * null ends that sequence. A cycle of more than one link is not detected here and is cut only by
 * the take(8) limit there.
 */
package app.anime;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CauseExtractor extends Lambda<Throwable> implements Function1<Throwable, Throwable> {

    public static final CauseExtractor INSTANCE = new CauseExtractor();

    public CauseExtractor() {
        super(1);
    }

    // Returns the cause unless it is null or the throwable itself.
    @Nullable
    @Override
    public final Throwable invoke(@NotNull Throwable it) {
        Throwable cause = it.getCause();
        return cause == null || cause == it ? null : cause;
    }
}
