/*
 * Draws the second Button's content, a text label with the same padding, size and weight as the
 * first but a different string. Like the first, it lives as a singleton behind the composable
 * wrapper keyed -1184577778. It skips its body when recomposition reports no change and the
 * composer permits it.
 */
package com.eldetor.app.security.guard;

import A.u_2;

import D0.i_2;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.c_2;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;

import kotlin.jvm.functions.Function3;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ComposableSingletons$SecurityBlockActivityKt$2 extends Lambda implements Function3 {
    public static final ComposableSingletons$SecurityBlockActivityKt$2 INSTANCE = new ComposableSingletons$SecurityBlockActivityKt$2();
    public ComposableSingletons$SecurityBlockActivityKt$2() {
        super(3);
    }
    @Override
    public Object invoke(Object obj, Object p1, Object obj2) {
        invoke((RowScope) obj, (Composer) p1, ((Number)obj2).intValue());
        return Unit.INSTANCE;
    }
    public final void invoke(RowScope Button, Composer composer, int i) {
        Intrinsics.checkNotNullParameter(Button, "$this$Button");
        // A skip needs the masked flags (81 covers bits 0, 4 and 6) to equal exactly 16. For
        // example, i = 80 gives 80 & 81 = 80, so the label is drawn again.
        if ((i & 81) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            // This key must stay equal to the key used for lambda_2 so tracing attributes the work
            // to that group.
            ComposerKt.traceEventStart(-1184577778, i, -1, "com.eldetor.app.security.guard.ComposableSingletons$SecurityBlockActivityKt.lambda-2.<anonymous> (SecurityBlockActivity.kt:236)");
        }
        long j = TextUnitKt.getSp(0x14);
        FontWeight fontWeight = FontWeight.Companion.e();
        // The packed integers 0x30C36 and 0x1FFD4 travel with the argument list. Changing which
        // arguments are passed without updating them would misdescribe the call.
        u_2.a("退出应用", c_2.j(Modifier.Companion, i_2.f(16), i_2.f(6)), 0L, j, null, fontWeight, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0x30C36, 0, 0x1FFD4);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
