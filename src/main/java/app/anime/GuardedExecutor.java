/*
 * A flag claimed by compareAndSet admits one task at a time. A call made while busy returns false
 * and drops the action instead of queueing it.
 */
package app.anime;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/** 保证同一时刻只有一个任务提交到执行器上运行，任务结束后才接受下一个。*/
public final class GuardedExecutor {
    public final Executor executor;
    public final AtomicBoolean running;

    public GuardedExecutor(Executor executor) {
        Intrinsics.checkNotNullParameter(executor, "executor");
        this.executor = executor;
        this.running = new AtomicBoolean(false);
    }

    public static final void runAndReset(Function0 action, GuardedExecutor guardedExecutor) {
        Intrinsics.checkNotNullParameter(action, "$action");
        Intrinsics.checkNotNullParameter(guardedExecutor, "this$0");
        try {
            action.invoke();
        } catch (Exception e) {
            // Failures from the action are logged with a seconds timestamp and not rethrown, and
            // the finally block frees the flag even for other throwables.
            DiagnosticsLog.INSTANCE.log(System.currentTimeMillis() / 1000, e);
        } finally {
            guardedExecutor.running.set(false);
        }
    }

    public final boolean tryExecute(Function0 action) {
        Intrinsics.checkNotNullParameter(action, "action");
        if (!this.running.compareAndSet(false, true)) {
            return false;
        }
        try {
            this.executor.execute(() -> runAndReset(action, this));
            return true;
        } catch (Exception e) {
            // If the executor refuses the task, the flag is released before rethrowing so that
            // later calls are not blocked forever.
            this.running.set(false);
            throw e;
        }
    }
}
