/*
 * Unit tests for the pure decisions of SecurityPolicy. One group checks whether a set of findings
 * blocks under each mode. Others check which block reason and which evidence grade a set yields,
 * when several findings compete. The last group checks whether a device's signers match a
 * configured set, and what makes that set well formed.
 */
package com.eldetor.app.security.guard

import com.eldetor.app.security.guard.SecurityPolicy.BlockReason
import com.eldetor.app.security.guard.SecurityPolicy.Evidence
import com.eldetor.app.security.guard.SecurityPolicy.Finding.*
import com.eldetor.app.security.guard.SecurityPolicy.Mode
import org.junit.Assert.assertEquals
import org.junit.Test

class SecurityPolicyTest {
    /**
     * Turns the given findings into a set, so duplicates collapse and order does not matter.
     */
    private fun set(vararg f: SecurityPolicy.Finding) = f.toSet()

    @Test
    fun onlyEnforceWithABlockingFindingBlocks() {
        // Each of these six findings blocks under ENFORCE, even alongside EMULATOR; REPORT and OFF
        // never block.
        for (f in listOf(DEBUGGABLE, DEBUGGER, SIGNER_MISMATCH, SIGNER_UNREADABLE, INVALID_CONFIG, KNOWN_INJECTED_AGENT_IMAGE)) {
            assertEquals(f.name, true, SecurityPolicy.blocked(Mode.ENFORCE, set(f, EMULATOR)))
            assertEquals(false, SecurityPolicy.blocked(Mode.REPORT, set(f)))
            assertEquals(false, SecurityPolicy.blocked(Mode.OFF, set(f)))
        }
        // The other five findings do not block, even all together, and neither does an empty set.
        assertEquals(false, SecurityPolicy.blocked(Mode.ENFORCE, set(ROOT_BINARY, HOOK_RUNTIME, EMULATOR, TEST_KEYS, PROBE_UNAVAILABLE)))
        assertEquals(false, SecurityPolicy.blocked(Mode.ENFORCE, set()))
    }

    @Test
    fun blockReasonTakesTheFirstMatchInPriorityOrder() {
        // The cases give the order SIGNATURE, DEBUG_SESSION, DEBUG_BUILD, KNOWN_AGENT,
        // CONFIGURATION, then IDENTITY_UNKNOWN. Each set yields its highest reason, and an empty
        // set falls to the last.
        assertEquals(BlockReason.SIGNATURE, SecurityPolicy.blockReason(set(DEBUGGER, DEBUGGABLE, SIGNER_MISMATCH)))
        assertEquals(BlockReason.DEBUG_SESSION, SecurityPolicy.blockReason(set(DEBUGGABLE, DEBUGGER, KNOWN_INJECTED_AGENT_IMAGE)))
        assertEquals(BlockReason.DEBUG_BUILD, SecurityPolicy.blockReason(set(INVALID_CONFIG, DEBUGGABLE)))
        assertEquals(BlockReason.KNOWN_AGENT, SecurityPolicy.blockReason(set(INVALID_CONFIG, KNOWN_INJECTED_AGENT_IMAGE)))
        assertEquals(BlockReason.CONFIGURATION, SecurityPolicy.blockReason(set(INVALID_CONFIG, SIGNER_UNREADABLE)))
        assertEquals(BlockReason.IDENTITY_UNKNOWN, SecurityPolicy.blockReason(set(SIGNER_UNREADABLE)))
        assertEquals(BlockReason.IDENTITY_UNKNOWN, SecurityPolicy.blockReason(set()))
    }

    @Test
    fun evidenceIsGradedByTheStrongestFinding() {
        assertEquals(Evidence.STRONG, SecurityPolicy.evidence(set(KNOWN_INJECTED_AGENT_IMAGE, INVALID_CONFIG)))
        assertEquals(Evidence.CONFIGURATION, SecurityPolicy.evidence(set(INVALID_CONFIG, SIGNER_UNREADABLE, HOOK_RUNTIME)))
        // SIGNER_UNREADABLE grades above HOOK_RUNTIME, yet HOOK_RUNTIME grades above
        // PROBE_UNAVAILABLE, so UNAVAILABLE is reached from two findings at different ranks.
        assertEquals(Evidence.UNAVAILABLE, SecurityPolicy.evidence(set(SIGNER_UNREADABLE, HOOK_RUNTIME)))
        assertEquals(Evidence.SUSPICIOUS, SecurityPolicy.evidence(set(HOOK_RUNTIME, PROBE_UNAVAILABLE, ROOT_BINARY)))
        assertEquals(Evidence.UNAVAILABLE, SecurityPolicy.evidence(set(PROBE_UNAVAILABLE, EMULATOR)))
        // ROOT_BINARY and TEST_KEYS only reach ENVIRONMENT, and no findings give NONE.
        assertEquals(Evidence.ENVIRONMENT, SecurityPolicy.evidence(set(ROOT_BINARY, TEST_KEYS)))
        assertEquals(Evidence.NONE, SecurityPolicy.evidence(set()))
    }

    @Test
    fun signersMustEqualAWellFormedConfiguredSet() {
        // Two distinct 64-character lowercase hex strings.
        val a = "0123456789abcdef".repeat(4)
        val b = "f".repeat(64)
        // Matching is set equality: the order does not count, a subset either way fails, and two
        // empty sets fail.
        assertEquals(true, SecurityPolicy.signerMatches(setOf(a, b), setOf(b, a)))
        assertEquals(false, SecurityPolicy.signerMatches(setOf(a, b), setOf(a)))
        assertEquals(false, SecurityPolicy.signerMatches(setOf(a), setOf(a, b)))
        assertEquals(false, SecurityPolicy.signerMatches(emptySet(), emptySet()))

        assertEquals(true, SecurityPolicy.validSignerConfiguration(setOf(a, b)))
        // A well-formed set is non-empty and holds only 64-character lowercase hex. An uppercase
        // copy, a 63-character entry, a trailing colon or a null each make it invalid.
        assertEquals(false, SecurityPolicy.validSignerConfiguration(emptySet()))
        assertEquals(false, SecurityPolicy.validSignerConfiguration(setOf(a, a.uppercase())))
        assertEquals(false, SecurityPolicy.validSignerConfiguration(setOf(a.drop(1))))
        assertEquals(false, SecurityPolicy.validSignerConfiguration(setOf("$a:")))
        assertEquals(false, SecurityPolicy.validSignerConfiguration(setOf(a, null)))
    }
}
