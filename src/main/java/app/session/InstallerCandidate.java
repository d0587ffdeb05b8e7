/*
 * Holds small function objects that bind methods of other classes as zero-argument callbacks. Each
 * one reads its receiver, or the system clock, on every call, so results follow current state.
 * ActiveProbe reports whether an ExpiringWindow is open. Three getters read AtomicBoolean flags.
 * ElapsedRealtimeProbe returns boot-relative time. ResetAction stamps a reset and flushes a
 * reporter. SecurityCheck combines two guard states.
 */
package app.session;

import android.os.SystemClock;

import app.session.SessionClient.CredentialReporter;

import com.eldetor.app.security.guard.SecurityRuntime;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Lambda;

public final class InstallerCandidate {
    public static final InstallerCandidate INSTANCE = new InstallerCandidate();
    /** How long the guard stays up after a reset: the span of one ExpiringWindow. */
    public static final long GUARD_MILLIS = 1500L;
    /** The elapsedRealtime of the last reset, 0 before any. */
    private static volatile long lastReset;

    public static void markReset(long elapsedRealtime) {
        lastReset = elapsedRealtime;
    }

    /** True from a reset until GUARD_MILLIS later, while the flushed reporter settles. */
    public static boolean isGuardActive() {
        long reset = lastReset;
        long now = SystemClock.elapsedRealtime();
        return reset != 0L && now >= reset && now - reset < GUARD_MILLIS;
    }

    public static final class ActiveProbe extends FunctionReferenceImpl implements Function0 {
        public ActiveProbe(Object receiver) {
            // The name and signature strings only describe the reference. invoke calls
            // isWithinWindow, so the result is true only while the window is open and not fired.
            super(0, receiver, ExpiringWindow.class, "active", "active()Z", 0);
        }

        @Override
        public final Boolean invoke() {
            return Boolean.valueOf(((ExpiringWindow) this.receiver).isWithinWindow());
        }
    }

    public static final class AtomicFlagGetter extends FunctionReferenceImpl implements Function0 {
        public AtomicFlagGetter(Object receiver) {
            super(0, receiver, AtomicBoolean.class, "get", "get()Z", 0);
        }

        @Override
        public final Boolean invoke() {
            return Boolean.valueOf(((AtomicBoolean) this.receiver).get());
        }
    }

    public static final class ElapsedRealtimeProbe extends FunctionReferenceImpl implements Function0 {
        public static final ElapsedRealtimeProbe INSTANCE = new ElapsedRealtimeProbe();

        public ElapsedRealtimeProbe() {
            // Static reference with no receiver. elapsedRealtime counts milliseconds since boot,
            // including sleep, and is not affected by wall-clock changes.
            super(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);
        }

        @Override
        public final Long invoke() {
            return Long.valueOf(SystemClock.elapsedRealtime());
        }
    }

    public static final class GuardFlagGetter extends FunctionReferenceImpl implements Function0 {
        public GuardFlagGetter(Object receiver) {
            super(0, receiver, AtomicBoolean.class, "get", "get()Z", 0);
        }

        @Override
        public final Boolean invoke() {
            return Boolean.valueOf(((AtomicBoolean) this.receiver).get());
        }
    }

    public static final class ReportFlagGetter extends FunctionReferenceImpl implements Function0 {
        public ReportFlagGetter(Object receiver) {
            super(0, receiver, AtomicBoolean.class, "get", "get()Z", 0);
        }

        @Override
        public final Boolean invoke() {
            return Boolean.valueOf(((AtomicBoolean) this.receiver).get());
        }
    }

    public static final class ResetAction extends Lambda implements Function0 {
        public final CredentialReporter reporter;

        public ResetAction(CredentialReporter credentialReporter) {
            super(0);
            this.reporter = credentialReporter;
        }

        @Override
        public Object invoke() {
            runReset();
            return Unit.INSTANCE;
        }

        /**
         * The reset is stamped with elapsedRealtime, the same boot-based clock as
         * ElapsedRealtimeProbe, before the reporter flushes its reports.
         */
        public final void runReset() {
            InstallerCandidate installerCandidate = InstallerCandidate.INSTANCE;
            InstallerCandidate.markReset(SystemClock.elapsedRealtime());
            this.reporter.flushReports();
        }
    }

    public static final class SecurityCheck extends Lambda implements Function0 {
        public static final SecurityCheck INSTANCE = new SecurityCheck();

        public SecurityCheck() {
            super(0);
        }

        @Override
        public final Boolean invoke() {
            // True only when both isGuardActive and SecurityRuntime.blocked return false; either
            // one being true makes the check fail.
            return Boolean.valueOf(!InstallerCandidate.isGuardActive() && !SecurityRuntime.blocked());
        }
    }
}
