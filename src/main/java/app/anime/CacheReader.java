/*
 * Wraps CacheStore.read as a no-argument callback, which initialize passes to restoreFromCache to
 * load the persisted relay state.
 */
package app.anime;

public final class CacheReader extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function0 {
   public CacheReader(Object receiver) {
      super(0, receiver, CacheStore.class, "read", "read()Lcom/eldetor/app/network/PrivateRelayCacheState;", 0);
   }

   @Override
   public final PrivateRelayCacheState invoke() {
      return ((CacheStore)this.receiver).read();
   }
}
