/*
 * Pure rules that turn a set of probe findings into decisions: whether to block, which BlockReason
 * to show, and how strong the evidence is. Blocking needs ENFORCE mode and a finding from
 * BLOCKING. Findings such as ROOT_BINARY or EMULATOR only raise the evidence level. It also
 * compares signer digests with the expected set and checks that set's format.
 */
package com.eldetor.app.security.guard;

import text.Texts;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

public final class SecurityPolicy {
    /**
     * Any one of these findings is enough to block in ENFORCE mode.
     */
    private static final Set<Finding> BLOCKING = EnumSet.of(Finding.DEBUGGABLE, Finding.DEBUGGER, Finding.SIGNER_MISMATCH, Finding.SIGNER_UNREADABLE, Finding.INVALID_CONFIG, Finding.KNOWN_INJECTED_AGENT_IMAGE);

    /**
     * Each reason holds a code shown to the user, text keys for its title and guidance that are
     * resolved through Texts on every call, and an unavailable flag.
     */
    public enum BlockReason {
        SIGNATURE("S01", "copy_565b5db8a14e", "copy_f8c340083240", false),
        DEBUG_SESSION("S02", "copy_c631b5606e1e", "copy_59e43db6ac92", false),
        DEBUG_BUILD("S03", "copy_6d71218f5cb2", "copy_f55ee0a92425", false),
        IDENTITY_UNKNOWN("S04", "copy_b893b9d1f72c", "copy_f3be70d03d6a", true),
        CONFIGURATION("S05", "copy_443282b0aeb7", "copy_af0db63501c1", true),
        /**
         * blockReason never returns TRANSPORT; SecurityRuntime picks it only when the transport
         * side has failed.
         */
        TRANSPORT("S07", "copy_c3955f29ca39", "check_restart", true),
        KNOWN_AGENT("S06", "copy_da65fbbacc75", "copy_8166a7ee8c4c", false);

        public final String code;
        private final String guidance;
        private final String title;
        public final boolean unavailable;

        BlockReason(String code, String title, String guidance, boolean unavailable) {
            this.code = code;
            this.title = title;
            this.guidance = guidance;
            this.unavailable = unavailable;
        }

        public final String guidance() {
            return Texts.resolve(this.guidance);
        }

        public final String title() {
            return Texts.resolve(this.title);
        }
    }

    public enum Evidence {
        NONE,
        ENVIRONMENT,
        UNAVAILABLE,
        CONFIGURATION,
        SUSPICIOUS,
        STRONG
    }

    public enum Finding {
        DEBUGGABLE,
        DEBUGGER,
        ROOT_BINARY,
        HOOK_RUNTIME,
        SIGNER_MISMATCH,
        SIGNER_UNREADABLE,
        INVALID_CONFIG,
        EMULATOR,
        TEST_KEYS,
        PROBE_UNAVAILABLE,
        KNOWN_INJECTED_AGENT_IMAGE
    }

    public enum Mode {
        OFF,
        REPORT,
        ENFORCE
    }

    private SecurityPolicy() {
    }

    /**
     * The checks run in a fixed priority and the first match wins, so a set holding both
     * DEBUGGABLE and INVALID_CONFIG yields DEBUG_BUILD. Anything else, including SIGNER_UNREADABLE
     * alone or an empty set, falls through to IDENTITY_UNKNOWN.
     */
    public static BlockReason blockReason(Set<Finding> findings) {
        if (findings.contains(Finding.SIGNER_MISMATCH)) {
            return BlockReason.SIGNATURE;
        }
        if (findings.contains(Finding.DEBUGGER)) {
            return BlockReason.DEBUG_SESSION;
        }
        if (findings.contains(Finding.DEBUGGABLE)) {
            return BlockReason.DEBUG_BUILD;
        }
        if (findings.contains(Finding.KNOWN_INJECTED_AGENT_IMAGE)) {
            return BlockReason.KNOWN_AGENT;
        }
        if (findings.contains(Finding.INVALID_CONFIG)) {
            return BlockReason.CONFIGURATION;
        }
        return BlockReason.IDENTITY_UNKNOWN;
    }

    public static boolean blocked(Mode mode, Set<Finding> set) {
        // A set such as {EMULATOR, ROOT_BINARY} shares nothing with BLOCKING, so it never blocks,
        // even in ENFORCE.
        return mode == Mode.ENFORCE && !Collections.disjoint(BLOCKING, set);
    }

    public static Evidence evidence(Set<Finding> findings) {
        // These four findings are the ones blockReason maps to SIGNATURE, DEBUG_SESSION,
        // DEBUG_BUILD and KNOWN_AGENT.
        if (findings.contains(Finding.SIGNER_MISMATCH) || findings.contains(Finding.DEBUGGER) || findings.contains(Finding.DEBUGGABLE) || findings.contains(Finding.KNOWN_INJECTED_AGENT_IMAGE)) {
            return Evidence.STRONG;
        }
        if (findings.contains(Finding.INVALID_CONFIG)) {
            return Evidence.CONFIGURATION;
        }
        // Order matters: {SIGNER_UNREADABLE, HOOK_RUNTIME} gives UNAVAILABLE because this test
        // comes first.
        if (findings.contains(Finding.SIGNER_UNREADABLE)) {
            return Evidence.UNAVAILABLE;
        }
        if (findings.contains(Finding.HOOK_RUNTIME)) {
            return Evidence.SUSPICIOUS;
        }
        if (findings.contains(Finding.PROBE_UNAVAILABLE)) {
            return Evidence.UNAVAILABLE;
        }
        // Any finding left over, such as EMULATOR or TEST_KEYS, counts as ENVIRONMENT.
        if (!findings.isEmpty()) {
            return Evidence.ENVIRONMENT;
        }
        return Evidence.NONE;
    }

    public static boolean signerMatches(Set<String> actual, Set<String> expected) {
        // An empty actual set never matches, even when expected is also empty. Otherwise the sets
        // must be equal, so one extra or missing digest fails.
        return !actual.isEmpty() && actual.equals(expected);
    }

    // Every configured signer digest must be a lowercase hex SHA-256.
    public static boolean validSignerConfiguration(Set<String> hashes) {
        // An empty configuration is invalid.
        if (hashes.isEmpty()) {
            return false;
        }
        Iterator<String> iterator = hashes.iterator();
        while (iterator.hasNext()) {
            String str = iterator.next();
            if (str == null) {
                return false;
            }
            // matches tests the whole string, so uppercase digits or a 63-character value fail.
            if (!str.matches("[0-9a-f]{64}")) {
                return false;
            }
        }
        return true;
    }
}
