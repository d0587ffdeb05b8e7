/*
 * A cancellation probe that always answers true. fetchLibrary passes it, so library fetches never
 * cancel.
 */
package app.session;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AlwaysTrueLibrary extends Lambda implements Function0 {
    public static final AlwaysTrueLibrary INSTANCE = new AlwaysTrueLibrary();

    public AlwaysTrueLibrary() {
        super(0);
    }

    @Override
    public final Boolean invoke() {
        return Boolean.TRUE;
    }
}
