/*
 * Wraps CacheStore.write as a one-argument callback. RelayCache uses it as onStateUpdate, so the
 * Boolean the store returns decides whether a new snapshot is adopted.
 */
package app.anime;

public final class CacheWriter extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
   public CacheWriter(Object receiver) {
      super(1, receiver, CacheStore.class, "write", "write(Lcom/eldetor/app/network/PrivateRelayCacheState;)Z", 0);
   }

   @Override
   public Object invoke(Object state) {
      return this.writeState((PrivateRelayCacheState)state);
   }

   public final Boolean writeState(PrivateRelayCacheState state) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "p0");
      return ((CacheStore)this.receiver).write(state);
   }
}
