/*
 * Holds the continuation and the clock helper that ShowLoader's suspending load uses.
 * LoadContinuation keeps load's parameters, a flag and a label between suspensions and re-enters
 * load when resumed. NowMillis supplies a millisecond reading taken from System.nanoTime.
 */
package app.anime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public class ShowLoader {

    public static final class LoadContinuation extends ContinuationImpl {
        public boolean forceFlag;
        public int label;
        public Object param1;
        public Object param2;
        public Object param3;
        public Object result;
        public final ShowLoader showLoader;

        public LoadContinuation(ShowLoader showLoader, Continuation continuation) {
            super(continuation);
            this.showLoader = showLoader;
        }

        @Override
        public final Object invokeSuspend(Object result) {
            this.result = result;
            // Sets the top bit of label before re-entering load, passing null and false for the
            // arguments, since the fields saved on this object carry the state between calls.
            this.label |= Integer.MIN_VALUE;
            return this.showLoader.load(null, false, null, this);
        }
    }

    // Current monotonic time in milliseconds.
    public static final class NowMillis extends Lambda implements Function0 {
        public static final NowMillis INSTANCE = new NowMillis();

        public NowMillis() {
            super(0);
        }

        @Override
        public final Long invoke() {
            // Integer division truncates, so 5,999,999 ns gives 5 ms. The reading has no fixed
            // origin, so only the difference between two readings means anything.
            return System.nanoTime() / 1000000;
        }
    }
}
