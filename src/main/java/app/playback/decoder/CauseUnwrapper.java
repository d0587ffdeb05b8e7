/*
 * Step function for getCauseChain: it maps a throwable to its cause and returns null at the end of
 * the chain or when a throwable names itself as its cause.
 */
package app.playback.decoder;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class CauseUnwrapper extends Lambda implements Function1 {
  public static final CauseUnwrapper INSTANCE = new CauseUnwrapper();

  public CauseUnwrapper() {
    super(1);
  }

  public final Throwable unwrapCause(Throwable it) {
    Intrinsics.checkNotNullParameter(it, "it");
    Throwable cause = it.getCause();
    if (cause == null || cause == it) {
      return null;
    }
    return cause;
  }

  @Override
  public Object invoke(Object o) {
    return unwrapCause((Throwable) o);
  }
}
