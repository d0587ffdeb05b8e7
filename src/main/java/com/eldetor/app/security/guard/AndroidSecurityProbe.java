/*
 * Gathers environment findings for the security policy by running independent checks in turn:
 * debuggable flag, debugger and tracer, su binaries, hook framework classes, mapped hook
 * libraries, the known-agent probe, emulator and test-key build traits, and the APK signer. A
 * check that fails adds PROBE_UNAVAILABLE or SIGNER_UNREADABLE instead of aborting, so collect
 * returns whatever the other checks found. Signer checking compares the expected set with the
 * lowercase hex SHA-256 digests built by currentSigners.
 */
package com.eldetor.app.security.guard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class AndroidSecurityProbe {

    /**
     * From API 28 it reads the APK content signers from signingInfo; earlier levels read the
     * legacy signatures array. Each certificate's bytes become a 64-character hex digest, and
     * equal digests collapse in the set. An empty result throws, so callers never receive an empty
     * set.
     */
    public static Set<String> currentSigners(Context context) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo info = packageManager.getPackageInfo(packageName, flags);
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo signingInfo = info.signingInfo;
            signatures = signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        Set<String> signers = new HashSet<>();
        for (Signature signature : signatures) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder out = new StringBuilder();
            for (byte value : digest.digest(signature.toByteArray())) {
                // Masking turns the signed byte into 0..255 before formatting. For example, byte
                // -16 becomes 240 and prints "f0", while byte 5 prints "05". Locale.ROOT keeps the
                // digits ASCII.
                out.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
            }
            signers.add(out.toString());
        }
        if (signers.isEmpty()) {
            throw new IllegalStateException("No APK signer");
        }
        return signers;
    }

    public Set<SecurityPolicy.Finding> collect(Context context, Set<String> expectedSigners) {
        Set<SecurityPolicy.Finding> findings = EnumSet.noneOf(SecurityPolicy.Finding.class);
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            findings.add(SecurityPolicy.Finding.DEBUGGABLE);
        }
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            findings.add(SecurityPolicy.Finding.DEBUGGER);
        }
        try (BufferedReader status = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = status.readLine()) != null) {
                // "TracerPid:" is 10 characters, so substring(10) is the tracer id, and any
                // nonzero id counts as a debugger. A malformed value throws NumberFormatException,
                // which stops the scan and records PROBE_UNAVAILABLE instead.
                if (line.startsWith("TracerPid:") && Integer.parseInt(line.substring(10).trim()) != 0) {
                    findings.add(SecurityPolicy.Finding.DEBUGGER);
                }
            }
        } catch (Exception error) {
            findings.add(SecurityPolicy.Finding.PROBE_UNAVAILABLE);
        }
        for (String path : new String[] {
            "/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/data/local/bin/su", "/data/local/xbin/su",
        }) {
            if (new File(path).isFile()) {
                findings.add(SecurityPolicy.Finding.ROOT_BINARY);
            }
        }
        for (String className : new String[] {
            "de.robv.android.xposed.XposedBridge", "com.saurik.substrate.MS", "top.canyie.pine.Pine",
        }) {
            try {
                // Passing false looks up the class without initializing it. Finding any one of
                // these classes is enough, and ClassNotFoundException is the normal "absent" case.
                Class.forName(className, false, context.getClassLoader());
                findings.add(SecurityPolicy.Finding.HOOK_RUNTIME);
            } catch (ClassNotFoundException ignored) {
            } catch (LinkageError | SecurityException error) {
                findings.add(SecurityPolicy.Finding.PROBE_UNAVAILABLE);
            }
        }
        try (BufferedReader maps = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            // Reading stops after 32768 lines, so a very large maps file cannot make this loop
            // unbounded. Matching is on the lowercased line.
            for (int lines = 0; lines < 32768 && (line = maps.readLine()) != null; lines++) {
                String lower = line.toLowerCase(java.util.Locale.ROOT);
                if (lower.contains("frida-agent") || lower.contains("frida-gadget") || lower.contains("libxposed")) {
                    findings.add(SecurityPolicy.Finding.HOOK_RUNTIME);
                }
            }
        } catch (Exception error) {
            findings.add(SecurityPolicy.Finding.PROBE_UNAVAILABLE);
        }
        // The probe returns 0 both when nothing is found and when it is not qualified to run, so
        // neither case adds a finding. Only 1 and negative values change the set.
        int knownAgentResult = KnownInjectedAgentProbe.result();
        if (knownAgentResult == 1) {
            findings.add(SecurityPolicy.Finding.KNOWN_INJECTED_AGENT_IMAGE);
        } else if (knownAgentResult < 0) {
            findings.add(SecurityPolicy.Finding.PROBE_UNAVAILABLE);
        }
        // Matching runs over the joined string, so a hit in any of the three fields counts. For
        // example, a hardware value of "ranchu" alone yields EMULATOR.
        String environment = (Build.FINGERPRINT + " " + Build.MODEL + " " + Build.HARDWARE).toLowerCase(java.util.Locale.ROOT);
        if (environment.contains("generic") || environment.contains("ranchu")
            || environment.contains("goldfish") || environment.contains("vbox")) {
            findings.add(SecurityPolicy.Finding.EMULATOR);
        }
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            findings.add(SecurityPolicy.Finding.TEST_KEYS);
        }
        boolean validConfiguration = SecurityPolicy.validSignerConfiguration(expectedSigners);
        if (!validConfiguration) {
            findings.add(SecurityPolicy.Finding.INVALID_CONFIG);
        }
        try {
            // Because of the short circuit, an invalid configuration never reads the signers. In
            // that case SIGNER_MISMATCH and SIGNER_UNREADABLE cannot appear, only INVALID_CONFIG.
            if (validConfiguration && !SecurityPolicy.signerMatches(expectedSigners, currentSigners(context))) {
                findings.add(SecurityPolicy.Finding.SIGNER_MISMATCH);
            }
        } catch (Exception error) {
            findings.add(SecurityPolicy.Finding.SIGNER_UNREADABLE);
        }
        return findings;
    }
}
