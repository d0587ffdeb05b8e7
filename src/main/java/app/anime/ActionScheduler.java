/*
 * Runs a stored callback through a caller-supplied schedule function while the scheduler is marked
 * running, and cancels the pending run when it stops. setAction and setRunning both take the lock
 * and then call schedulePending. That method passes a ScheduledAction to the schedule function and
 * keeps what it returns as the cancellation. setRunning(false) invokes that cancellation and then
 * clears it.
 */
package app.anime;

public final class ActionScheduler {
    public final kotlin.jvm.functions.Function1 schedule;
    public final Object lock;
    public boolean running;
    public long generation;
    public kotlin.jvm.functions.Function0 action;
    public kotlin.jvm.functions.Function0 cancellation;

    public ActionScheduler(kotlin.jvm.functions.Function1 scheduler) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(scheduler, "schedule");
        this.schedule = scheduler;
        this.lock = new Object();
    }

    /**
     * A pending run reads the action only when it fires, so replacing it here while one is
     * scheduled makes that run call the newest action.
     */
    public final void setAction(kotlin.jvm.functions.Function0 action) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(action, "action");
        Object lock = this.lock;
        synchronized (lock) {
            this.action = action;
            this.schedulePending();
            kotlin.Unit unit = kotlin.Unit.INSTANCE;
        }
    }

    public final void setRunning(boolean running) {
        Object lock = this.lock;
        synchronized (lock) {
            if (this.running != running) {
                this.running = running;
                if (running) {
                    this.schedulePending();
                } else {
                    // Bumping the generation before cancelling means a run that the cancel fails
                    // to stop still skips its action.
                    ++this.generation;
                    kotlin.jvm.functions.Function0 cancel = this.cancellation;
                    if (cancel != null) {
                        cancel.invoke();
                    }
                    this.cancellation = null;
                }
            }
            kotlin.Unit unit = kotlin.Unit.INSTANCE;
        }
    }

    /**
     * Callers must hold lock. Example: with an action set, starting raises generation from 0 to 1,
     * and stopping raises it to 2, so a late run that captured 1 does nothing.
     */
    public final void schedulePending() {
        if (this.running && this.action != null && this.cancellation == null) {
            // Each scheduled run remembers its generation; stopping bumps it, so stale runs do nothing.
            long current = ++this.generation;
            final class ScheduledAction
            extends kotlin.jvm.internal.Lambda
            implements kotlin.jvm.functions.Function0 {
                public ScheduledAction() {
                    super(0);
                }

                public final void execute() {
                    kotlin.jvm.functions.Function0 pending;
                    Object lock = ActionScheduler.getLock(ActionScheduler.this);
                    ActionScheduler scheduler = ActionScheduler.this;
                    long expected = current;
                    synchronized (lock) {
                        pending = ActionScheduler.getRunning(scheduler) && ActionScheduler.getGeneration(scheduler) == expected ? ActionScheduler.getAction(scheduler) : null;
                    }
                    // Invoked after the lock is released, so other threads can change the action
                    // or stop the scheduler while it runs.
                    if (pending != null) {
                        pending.invoke();
                    }
                }

                @Override
                public Object invoke() {
                    this.execute();
                    return kotlin.Unit.INSTANCE;
                }
            }
            this.cancellation = (kotlin.jvm.functions.Function0)this.schedule.invoke(new ScheduledAction());
        }
    }

    /**
     * These static accessors let the inner ScheduledAction read the outer instance's fields.
     */
    public static final boolean getRunning(ActionScheduler actionScheduler) {
        return actionScheduler.running;
    }

    public static final long getGeneration(ActionScheduler actionScheduler) {
        return actionScheduler.generation;
    }

    public static final Object getLock(ActionScheduler actionScheduler) {
        return actionScheduler.lock;
    }

    public static final kotlin.jvm.functions.Function0 getAction(ActionScheduler actionScheduler) {
        return actionScheduler.action;
    }
}
