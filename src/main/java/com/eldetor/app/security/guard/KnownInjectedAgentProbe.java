/*
 * Answers whether a known injected agent image is present: 1 means found, 0 means absent or not
 * applicable, and -1 means unknown. Checking runs only when qualified() says the runtime
 * configuration allows it. Otherwise the native integer result is preferred, and the JSON report
 * from inspectJson is the fallback, which gives fixed "unknown" JSON when the library is missing
 * or fails.
 */
package com.eldetor.app.security.guard;

import app.session.ClientRuntimeConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class KnownInjectedAgentProbe {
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

    private KnownInjectedAgentProbe() {
    }

    public static String inspectJson() {
        if (!loaded) {
            return "{\"status\":\"unknown\",\"reason\":\"native_unavailable\",\"experimental_match\":false}";
        }
        try {
            return inspectNative();
        } catch (LinkageError | RuntimeException error) {
            return "{\"status\":\"unknown\",\"reason\":\"native_failed\",\"experimental_match\":false}";
        }
    }

    public static boolean qualified() {
        ClientRuntimeConfig c = ClientRuntimeConfig.resolveConfig();
        return RuntimeAgentQualification.enabled(
            c.getRuntimeAgentRelease(), c.getRuntimeAgentQa(), c.getDebugBuild(),
            c.getQaEndpointOnly(), c.getSecurityMode(), c.getApplicationId(),
            c.getSeed(), c.getDiscoveryNames());
    }

    public static int result() {
        if (!qualified()) {
            return 0;
        }
        if (loaded) {
            try {
                int native_result = resultNative();
                // Any other native value, such as 2, is ignored and falls through to the JSON
                // path.
                if (native_result == 1 || native_result == 0 || native_result == -1) {
                    return native_result;
                }
            } catch (LinkageError | RuntimeException error) {
            }
        }
        try {
            JSONObject object = new JSONObject(inspectJson());
            if (object.optBoolean("experimental_match", false)) {
                return 1;
            }
            // Only status "absent" maps to 0; every other or missing status yields -1. For
            // example, with the library unloaded the fallback JSON has status "unknown" and no
            // match, so the result is -1.
            return "absent".equals(object.optString("status")) ? 0 : -1;
        } catch (JSONException error) {
            return -1;
        }
    }

    private static native String inspectNative();
    private static native int resultNative();
}
