/*
 * Default stillActive for createCall; it always returns true, so only the cancelled flag can
 * refuse the call.
 */
package app.anime;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AlwaysEnabled extends Lambda<Boolean> implements Function0<Boolean> {
   public static final AlwaysEnabled INSTANCE = new AlwaysEnabled();

   public AlwaysEnabled() {
      super(0);
   }

   public final Boolean invoke() {
      return Boolean.TRUE;
   }
}
