/*
 * Function reference that calls cancelCall on the wrapped CallHandle. Running it cancels the
 * network call but leaves the handle registered and unclosed.
 */
package app.anime;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class CancelCallRef extends FunctionReferenceImpl implements Function0 {
   public CancelCallRef(Object receiver) {
      super(0, receiver, ResourceFetcher.CallHandle.class, "cancelCall", "cancelCall$tv_release()V", 0);
   }

   @Override
   public Object invoke() {
      this.invokeCancelCall();
      return Unit.INSTANCE;
   }

   public final void invokeCancelCall() {
      ((ResourceFetcher.CallHandle) this.receiver).cancelCall();
   }
}
