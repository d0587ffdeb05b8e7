/*
 * Draws the content of one Button in a row scope: a single text label with fixed padding, text
 * size and font weight. It is held as a singleton, and the composable wrapper keyed 299888037
 * refers to it. On recomposition it returns early when its inputs are reported unchanged and the
 * composer allows skipping.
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

final class ComposableSingletons$SecurityBlockActivityKt$1 extends Lambda implements Function3 {
    public static final ComposableSingletons$SecurityBlockActivityKt$1 INSTANCE = new ComposableSingletons$SecurityBlockActivityKt$1();
    public ComposableSingletons$SecurityBlockActivityKt$1() {
        super(3);
    }
    @Override
    public Object invoke(Object obj, Object p1, Object obj2) {
        invoke((RowScope) obj, (Composer) p1, ((Number)obj2).intValue());
        return Unit.INSTANCE;
    }
    public final void invoke(RowScope Button, Composer composer, int i) {
        Intrinsics.checkNotNullParameter(Button, "$this$Button");
        // The changed mask 81 (bits 0, 4 and 6) must equal 16 to skip. For example, i = 16 gives
        // 16 & 81 = 16 and skips when the composer is skipping, while i = 17 gives 17 and redraws.
        if ((i & 81) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            // The trace key matches the one given to composableLambdaInstance for lambda_1, so
            // trace events line up with that group.
            ComposerKt.traceEventStart(299888037, i, -1, "com.eldetor.app.security.guard.ComposableSingletons$SecurityBlockActivityKt.lambda-1.<anonymous> (SecurityBlockActivity.kt:221)");
        }
        // The text size is 0x14, that is 20 sp, and the two i_2.f values 16 and 6 feed the
        // modifier around the label.
        long j = TextUnitKt.getSp(0x14);
        FontWeight fontWeight = FontWeight.Companion.e();
        u_2.a("重新检测", c_2.j(Modifier.Companion, i_2.f(16), i_2.f(6)), 0L, j, null, fontWeight, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0x30C36, 0, 0x1FFD4);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
