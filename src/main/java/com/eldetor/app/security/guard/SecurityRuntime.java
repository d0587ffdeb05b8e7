/*
 * Holds process-wide security state and answers whether the app is blocked. initialize stores the
 * application context, connects any registered TransportGuardBridge to transportFailure and
 * transportConfigurationUnavailable, and collects findings unless the mode is OFF. blocked()
 * combines the transport flags, the mode and the cached findings, and probes again when the cache
 * is stale. requireAllowed turns a block into a launch of SecurityBlockActivity plus an exception.
 */
package com.eldetor.app.security.guard;

import app.session.ReportGuard;
import app.session.ClientRuntimeConfig;

import android.content.Context;
import android.os.SystemClock;

import com.eldetor.app.security.guard.SecurityPolicy.BlockReason;
import com.eldetor.app.security.guard.SecurityPolicy.Finding;
import com.eldetor.app.security.guard.SecurityPolicy.Mode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static com.eldetor.app.security.guard.SecurityPolicy.blockReason;

public final class SecurityRuntime {
    private static Context context;
    /**
     * Starts with a blocking finding, so a check made before initialize does not see an empty set.
     */
    private static Set<Finding> findings = Collections.singleton(Finding.INVALID_CONFIG);
    private static long checkedAt;
    private static boolean lockdown;
    private static volatile TransportGuardBridge transportBridge;
    private static volatile boolean transportBlocked;
    private static volatile boolean transportConfigurationUnavailable;

    private SecurityRuntime() {
    }

    public static boolean blocked() {
        synchronized (SecurityRuntime.class) {
            // A transport failure blocks even in OFF mode, and nothing here resets it.
            if (transportBlocked) {
                return true;
            }
            if (mode() == Mode.OFF) {
                return false;
            }
            // Once lockdown is true, this returns true without probing again until the mode
            // becomes OFF.
            if (lockdown) {
                return true;
            }
            // Findings are collected again at most every 30 seconds.
            if (context != null && SystemClock.elapsedRealtime() - checkedAt >= 30000) {
                refresh();
            }
            // The result is stored in lockdown, so one true answer stays in force for later calls.
            lockdown = NativeGuardAggregate.blocked(findings, mode());
            return lockdown;
        }
    }

    public static synchronized Set<Finding> findings() {
        return findings;
    }

    public static synchronized void initialize(Context context) {
        SecurityRuntime.context = context.getApplicationContext();
        TransportGuardBridge bridge = transportBridge;
        if (bridge != null) {
            bridge.bindListeners(SecurityRuntime::transportFailure, SecurityRuntime::transportConfigurationUnavailable);
        }
        if (mode() == Mode.OFF) {
            findings = Collections.emptySet();
        } else {
            refresh();
        }
    }

    public static Mode mode() {
        // Mode.valueOf throws IllegalArgumentException if the configured string is not a Mode
        // name.
        return Mode.valueOf(ClientRuntimeConfig.resolveConfig().getSecurityMode());
    }

    public static BlockReason reason() {
        return transportBlocked ? BlockReason.TRANSPORT : blockReason(findings());
    }

    private static void refresh() {
        ClientRuntimeConfig config = ClientRuntimeConfig.resolveConfig();
        // Expected signer digests, comma separated.
        HashSet<String> expected = new HashSet(Arrays.asList(config.getSignerSha256().split(",")));
        expected.remove("");
        try {
            findings = Collections.unmodifiableSet(new AndroidSecurityProbe().collect(context, expected));
            if (mode() == Mode.ENFORCE && findings.contains(Finding.KNOWN_INJECTED_AGENT_IMAGE)) {
                RuntimeAgentQualification.logDetectedQa(config.getRuntimeAgentQa(), SystemClock.elapsedRealtime());
                try {
                    // Errors from reporting are swallowed so the outer catch does not replace the
                    // findings just collected.
                    ReportGuard.report();
                } catch (RuntimeException ignored) {
                }
            }
        } catch (RuntimeException e) {
            // A probe that throws is recorded as SIGNER_UNREADABLE, which is itself a blocking
            // finding.
            findings = Collections.singleton(Finding.SIGNER_UNREADABLE);
        }
        // The timestamp is updated on success and on failure alike, so a failing probe is also
        // retried only after 30 seconds.
        checkedAt = SystemClock.elapsedRealtime();
    }

    public static synchronized void registerTransportBridge(TransportGuardBridge bridge) {
        transportBridge = bridge;
        if (context != null && bridge != null) {
            bridge.bindListeners(SecurityRuntime::transportFailure, SecurityRuntime::transportConfigurationUnavailable);
        }
    }

    public static void requireAllowed() {
        if (blocked()) {
            Context current = context;
            if (current != null) {
                SecurityBlockActivity.open(current);
            }
            TransportGuardBridge bridge = transportBridge;
            BlockReason reason;
            // Checked first: the bridge may throw its own exception, and if it does not, or no
            // bridge is registered, a SecurityException carrying the TRANSPORT title and code is
            // thrown, such as "title（S07）".
            if (transportConfigurationUnavailable) {
                if (bridge != null) {
                    bridge.rethrowConfigurationUnavailable();
                }
                reason = BlockReason.TRANSPORT;
                throw new SecurityException(reason.title() + "（" + reason.code + "）");
            }
            // A block that is not from the transport side reports the reason chosen from the
            // findings.
            if (!transportBlocked) {
                BlockReason reason2 = reason();
                throw new SecurityException(reason2.title() + "（" + reason2.code + "）");
            }
            if (bridge != null) {
                bridge.rethrowTransportBlocked();
            }
            reason = BlockReason.TRANSPORT;
            throw new SecurityException(reason.title() + "（" + reason.code + "）");
        }
    }

    public static void transportConfigurationUnavailable() {
        transportConfigurationUnavailable = true;
        // Also sets transportBlocked, so blocked() reports true from now on.
        transportBlocked = true;
        Context current = context;
        if (current != null) {
            SecurityBlockActivity.open(current);
        }
    }

    public static void transportFailure() {
        transportBlocked = true;
        Context current = context;
        if (current != null) {
            SecurityBlockActivity.open(current);
        }
    }
}
