/*
 * Default stillActive for fetchBytes; it always returns true, so callers relying on it are stopped
 * only by cancelAll.
 */
package app.anime;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AlwaysActive extends Lambda<Boolean> implements Function0<Boolean> {
   public static final AlwaysActive INSTANCE = new AlwaysActive();

   public AlwaysActive() {
      super(0);
   }

   public final Boolean invoke() {
      return Boolean.TRUE;
   }
}
