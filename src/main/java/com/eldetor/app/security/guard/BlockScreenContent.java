/*
 * Supplies the Compose content for the block activity, drawing TvSecurityBlockScreen for a fixed
 * reason and handing it two actions. The first returns to TvMainActivity only when
 * SecurityRuntime.blocked() is now false, and it clears launchRequested so a later block can
 * launch the screen again. The second ends the app through the activity's terminateApp.
 */
package com.eldetor.app.security.guard;

import android.content.Intent;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.eldetor.tv.TvMainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class BlockScreenContent extends Lambda implements Function2 {
    final SecurityPolicy.BlockReason reason;
    final SecurityBlockActivity activity;

    public BlockScreenContent(SecurityPolicy.BlockReason reason, SecurityBlockActivity activity) {
        super(2);
        this.reason = reason;
        this.activity = activity;
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        // Generic entry point from Compose: it unpacks the composer and change bits and forwards
        // them to the typed overload.
        invoke((Composer) p1, ((Number) p2).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        // When Compose reports that this group can be skipped, nothing is redrawn.
        if ((changed & 11) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1653914696, changed, -1, "com.eldetor.app.security.guard.SecurityBlockActivity.onCreate.<anonymous> (SecurityBlockActivity.kt:68)");
        }
        SecurityBlockActivityKt.TvSecurityBlockScreen(reason, new Function0<Unit>() {
            // Returns to the main screen once the block has been lifted.
            @Override
            public Unit invoke() {
                // While the app is still blocked this action does nothing, so pressing it early
                // leaves the screen in place.
                if (SecurityRuntime.blocked()) {
                    return Unit.INSTANCE;
                }
                // Takes the same class lock that the static SecurityBlockActivity.open holds while
                // it tests and sets the flag.
                synchronized (SecurityBlockActivity.class) {
                    SecurityBlockActivity.launchRequested = false;
                }
                activity.startActivity(new Intent(activity, TvMainActivity.class).addFlags(268468224));
                // Finishing runs onDestroy, which cancels the scheduled process exit.
                activity.finish();
                return Unit.INSTANCE;
            }
        }, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                activity.terminateApp();
                return Unit.INSTANCE;
            }
        }, composer, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
