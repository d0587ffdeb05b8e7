/*
 * Packs findings and mode into integers for a native aggregator and reads its verdict, falling
 * back to SecurityPolicy.blocked when the library is not loaded or the call fails. Each finding
 * maps to its own bit, from 1 up to 1 << 10, so a set becomes their OR. For example, {DEBUGGER,
 * EMULATOR} gives 2 | 128 = 130, and ENFORCE mode gives 2.
 */
package com.eldetor.app.security.guard;

import java.util.Set;

public final class NativeGuardAggregate {
    public static final int VERSION = 1;
    public static final int UNAVAILABLE = -1;
    public static final int MODE_OFF = 0;
    public static final int MODE_REPORT = 1;
    public static final int MODE_ENFORCE = 2;
    public static final int F_DEBUGGABLE = 1;
    public static final int F_DEBUGGER = 2;
    public static final int F_ROOT_BINARY = 4;
    public static final int F_HOOK_RUNTIME = 8;
    public static final int F_SIGNER_MISMATCH = 16;
    public static final int F_SIGNER_UNREADABLE = 32;
    public static final int F_INVALID_CONFIG = 64;
    public static final int F_EMULATOR = 128;
    public static final int F_TEST_KEYS = 256;
    public static final int F_PROBE_UNAVAILABLE = 512;
    public static final int F_KNOWN_INJECTED_AGENT_IMAGE = 1 << 10;
    public static final int EVIDENCE_NONE = 0;
    public static final int EVIDENCE_ENVIRONMENT = 1;
    public static final int EVIDENCE_UNAVAILABLE = 2;
    public static final int EVIDENCE_CONFIGURATION = 3;
    public static final int EVIDENCE_SUSPICIOUS = 4;
    public static final int EVIDENCE_STRONG = 5;
    public static final int REASON_SIGNATURE = 1;
    public static final int REASON_DEBUG_SESSION = 2;
    public static final int REASON_DEBUG_BUILD = 3;
    public static final int REASON_KNOWN_AGENT = 4;
    public static final int REASON_CONFIGURATION = 5;
    public static final int REASON_IDENTITY_UNKNOWN = 6;
    /**
     * This library is shared with KnownInjectedAgentProbe, and each class records its own load
     * result.
     */
    private static final boolean loaded;

    static {
        boolean loadedLibrary;
        try {
            System.loadLibrary("eldetor_runtime_guard");
            loadedLibrary = true;
        } catch (LinkageError | SecurityException error) {
            loadedLibrary = false;
        }
        loaded = loadedLibrary;
    }

    private NativeGuardAggregate() {
    }

    public static boolean libraryLoaded() {
        return loaded;
    }

    public static int bit(SecurityPolicy.Finding finding) {
        switch (finding) {
            case DEBUGGABLE: return F_DEBUGGABLE;
            case DEBUGGER: return F_DEBUGGER;
            case ROOT_BINARY: return F_ROOT_BINARY;
            case HOOK_RUNTIME: return F_HOOK_RUNTIME;
            case SIGNER_MISMATCH: return F_SIGNER_MISMATCH;
            case SIGNER_UNREADABLE: return F_SIGNER_UNREADABLE;
            case INVALID_CONFIG: return F_INVALID_CONFIG;
            case EMULATOR: return F_EMULATOR;
            case TEST_KEYS: return F_TEST_KEYS;
            case PROBE_UNAVAILABLE: return F_PROBE_UNAVAILABLE;
            case KNOWN_INJECTED_AGENT_IMAGE: return F_KNOWN_INJECTED_AGENT_IMAGE;
            // Every enum constant handled above has its own case, so this is reached only if a
            // finding is added without a bit.
            default: throw new IllegalArgumentException("unmapped finding");
        }
    }

    public static int bits(Set<SecurityPolicy.Finding> findings) {
        // An empty set yields 0, meaning no findings are reported.
        int result = 0;
        for (SecurityPolicy.Finding finding : findings) {
            result |= bit(finding);
        }
        return result;
    }

    public static int modeBits(SecurityPolicy.Mode mode) {
        switch (mode) {
            case OFF: return MODE_OFF;
            case REPORT: return MODE_REPORT;
            case ENFORCE: return MODE_ENFORCE;
            default: throw new IllegalArgumentException("unmapped mode");
        }
    }

    public static int aggregate(Set<SecurityPolicy.Finding> findings, SecurityPolicy.Mode mode) {
        if (!loaded) {
            // The value -1 equals UNAVAILABLE and is the only failure signal callers test for.
            return -1;
        }
        try {
            return aggregateNative(VERSION, bits(findings), modeBits(mode));
        } catch (LinkageError | RuntimeException error) {
            return -1;
        }
    }

    public static boolean blocked(Set<SecurityPolicy.Finding> findings, SecurityPolicy.Mode mode) {
        int evidence = aggregate(findings, mode);
        // A native result of exactly -1 cannot be told apart from failure, so it also uses the
        // Java policy.
        if (evidence == -1) {
            return SecurityPolicy.blocked(mode, findings);
        }
        // Only bit 0 of the native result decides blocking; the higher bits play no part here. For
        // example, 6 does not block and 5 does.
        return (evidence & 1) != 0;
    }

    private static native int aggregateNative(int version, int findingBits, int modeBits);
}
