/*
 * Builds the single DohResolver that the shared image cache wraps, with null passed for its first
 * three arguments.
 */
package app.anime;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DispatcherFactory extends Lambda<DohResolver> implements Function0<DohResolver> {
   public static final DispatcherFactory INSTANCE = new DispatcherFactory();

   public DispatcherFactory() {
      super(0);
   }

   public final DohResolver invoke() {
      return new DohResolver();
   }
}
