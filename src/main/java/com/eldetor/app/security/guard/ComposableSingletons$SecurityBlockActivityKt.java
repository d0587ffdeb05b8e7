/*
 * Holds the two button-content lambdas as composable instances, built once in static
 * initialization with keys that match the trace keys inside each lambda. The getters hand out
 * these same shared instances, so every caller uses identical composable objects.
 */
package com.eldetor.app.security.guard;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function3;

public final class ComposableSingletons$SecurityBlockActivityKt {
    public static final ComposableSingletons$SecurityBlockActivityKt INSTANCE = new ComposableSingletons$SecurityBlockActivityKt();
    public static Function3 lambda_1 = ComposableLambdaKt.composableLambdaInstance(299888037, false, ComposableSingletons$SecurityBlockActivityKt$1.INSTANCE);
    public static Function3 lambda_2 = ComposableLambdaKt.composableLambdaInstance(-1184577778, false, ComposableSingletons$SecurityBlockActivityKt$2.INSTANCE);
    public ComposableSingletons$SecurityBlockActivityKt() {
    }
    public final Function3 getLambda_1$tv_release() {
        return lambda_1;
    }
    public final Function3 getLambda_2$tv_release() {
        return lambda_2;
    }
}
