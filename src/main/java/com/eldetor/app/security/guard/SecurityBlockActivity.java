/*
 * Shows a full-screen block page while SecurityRuntime reports the app as blocked, then ends the
 * process. Callers go through open, which sets the shared launchRequested flag and posts a single
 * launch onto the main thread, so repeated calls do nothing until the block screen clears the
 * flag. onCreate closes at once if the block has already lifted. Otherwise it starts the shared
 * deadline, disables back navigation, renders BlockScreenContent with the current reason and
 * schedules terminateApp.
 */
package com.eldetor.app.security.guard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.compose.ComponentActivityKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.ranges.RangesKt;

public final class SecurityBlockActivity extends ComponentActivity {
    static boolean launchRequested;
    public static final Companion Companion = new Companion();
    private static final SecurityExitDeadline deadline = new SecurityExitDeadline();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final void scheduleExit() {
        // The wait is whatever remains on the shared deadline, capped at 30 seconds; for example,
        // 45000 ms remaining still gives a 30000 ms delay.
        long delayMillis = RangesKt.coerceAtMost(deadline.remaining(SystemClock.elapsedRealtime()), 30000L);
        // Drops any exit already posted on this handler, so only the newest one stays pending.
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(() -> SecurityBlockActivity.this.terminateApp(), delayMillis);
    }

    public static final synchronized void open(Context context) {
        Companion.open(context);
    }

    final void terminateApp() {
        finishAndRemoveTask();
        // finishAndRemoveTask alone only closes the task, so the process is killed as well to end
        // the app.
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (!SecurityRuntime.blocked()) {
            finish();
            return;
        }
        deadline.start(SystemClock.elapsedRealtime());
        // Back navigation is swallowed while the block screen is shown.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
            }
        });
        final SecurityPolicy.BlockReason reason = SecurityRuntime.reason();
        ComponentActivityKt.setContent(this, null,
                (kotlin.jvm.functions.Function2) ComposableLambdaKt.composableLambdaInstance(1653914696, true, new BlockScreenContent(reason, this)));
        scheduleExit();
    }

    @Override
    public void onDestroy() {
        // Cancels the pending exit, so an activity finished after the block lifts does not kill
        // the process later.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public static final class Companion {
        // Only one launch is requested until the block has been lifted.
        public final synchronized void open(final Context context) {
            if (SecurityBlockActivity.launchRequested) {
                return;
            }
            // The flag is set before the post, so a second call that arrives before the activity
            // has started still returns early.
            SecurityBlockActivity.launchRequested = true;
            new Handler(Looper.getMainLooper()).post(() ->
                    context.startActivity(new Intent(context, SecurityBlockActivity.class).addFlags(268468224)));
        }

        private Companion() {
        }
    }
}
