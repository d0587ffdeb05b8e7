/*
 * Supplies a function that returns its string argument unchanged; parseHomeFeed$default uses it as
 * the media URL mapper when none is given.
 */
package app.anime;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class IdentityStringFunction extends Lambda<String> implements Function1<String, String> {

    public static final IdentityStringFunction INSTANCE = new IdentityStringFunction();

    public IdentityStringFunction() {
        super(1);
    }

    // Identity media URL normalization.
    @Override
    public final String invoke(@NotNull String it) {
        return it;
    }
}
