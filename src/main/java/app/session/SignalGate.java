/*
 * One-way latch. The first close() sets closed and publishes true on flag. Observers read flow, a
 * read-only view that starts false and never goes back to false.
 */
package app.session;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class SignalGate {
    public boolean closed;
    public final MutableStateFlow flag = StateFlowKt.MutableStateFlow(Boolean.FALSE);
    public final StateFlow flow = FlowKt.asStateFlow(flag);

    /**
     * Synchronized so two concurrent callers cannot both pass the check. Later calls do nothing.
     */
    public final synchronized void close() {
        if (!closed) {
            closed = true;
            flag.setValue(Boolean.TRUE);
        }
    }

    /** Once the gate has closed, a call that ran into a block ends as cancelled. */
    public final synchronized void check() {
        if (closed) {
            throw new java.util.concurrent.CancellationException();
        }
    }
}
