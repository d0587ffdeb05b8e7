/*
 * Wraps a native library behind one shared instance, loaded once in the static initializer, with
 * AVAILABLE recording whether it loaded and reported version 1. The two public methods check that
 * flag before calling their static native entry points. When the library is absent, transformApply
 * throws and spadeDeriveKey returns null.
 */
package com.eldetor.app.security;

import kotlin.jvm.internal.Intrinsics;

public final class XkCoreNative {
    public interface TestDelegate {
    }
    public static final XkCoreNative INSTANCE = new XkCoreNative();

    public static final boolean AVAILABLE;

    private static final TestDelegate testDelegate = null;

    static {
        boolean available = false;
        try {
            System.loadLibrary("xkcore");
            // A library that loads but reports any version other than 1 is treated like a missing
            // one. An UnsatisfiedLinkError from either call is a LinkageError, so it also leaves
            // the flag false.
            available = nativeVersion() == 1;
        } catch (LinkageError ignored) {
        }
        AVAILABLE = available;

        // Without the native library, try to instantiate the JVM test bridge.
        if (!available) {
            try {
                Class<?> bridge = Class.forName("com.eldetor.app.security.XkCoreJvmTestBridge");
                // AVAILABLE is already fixed and the new instance is dropped, so this step never
                // changes the flag. Any Throwable it raises is swallowed.
                bridge.getDeclaredConstructor().newInstance();
            } catch (Throwable ignored) {
            }
        }
    }

    private XkCoreNative() {
    }

    public final byte[] transformApply(
            byte[] input, byte[] ops, byte[] seed, int capacity,
            byte[] master, int aadMode, long wrapContext, byte[] nonce, boolean zstdAllowed
    ) {
        Intrinsics.checkNotNullParameter(input, "input");
        Intrinsics.checkNotNullParameter(ops, "ops");
        Intrinsics.checkNotNullParameter(seed, "seed");
        Intrinsics.checkNotNullParameter(master, "master");
        Intrinsics.checkNotNullParameter(nonce, "nonce");
        if (!AVAILABLE) {
            throw new UnsatisfiedLinkError("libxkcore.so unavailable");
        }
        byte[] out = nativeTransformApply(
                input, ops, seed, capacity, master, aadMode, wrapContext, nonce, zstdAllowed
        );
        // The native side signals failure only by returning null. Turning that into an exception
        // means a successful return is never null.
        if (out == null) {
            throw new IllegalArgumentException("xkcore native transform failed");
        }
        return out;
    }

    public final String spadeDeriveKey(String spade) {
        Intrinsics.checkNotNullParameter(spade, "spade");
        if (!AVAILABLE) {
            return null;
        }
        return nativeSpadeDeriveKey(spade);
    }

    public static final native int nativeVersion();

    public static final native byte[] nativeTransformApply(
            byte[] input, byte[] ops, byte[] seed, int capacity,
            byte[] master, int aadMode, long wrapContext, byte[] nonce, boolean zstdAllowed
    );

    public static final native String nativeSpadeDeriveKey(String spade);
}
