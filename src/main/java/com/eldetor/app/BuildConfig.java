package com.eldetor.app;

/**
 * Build settings read by reflection in app.session.ClientRuntimeConfig. Release values; the keys,
 * CA root and discovery names are those of the stand-in server in stubs/ (this project's own test
 * keys, made by stubs/keys/make-keys.sh).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.tv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String BASE_BUILD = "";
    /**
     * The runtime guard (SecurityRuntime) is a tamper and debug guard. This build has no release
     * signer and its host reports none, so the guard runs in REPORT: the probes run and their
     * findings are kept; blocking belongs to a signed release build (ENFORCE with SIGNER_SHA256).
     * The transport guard blocks in every mode.
     */
    public static final String SECURITY_MODE = "REPORT";
    public static final String SIGNER_SHA256 = "";
    public static final boolean QA_ENDPOINT_ONLY = false;
    public static final boolean RUNTIME_AGENT_QA = false;
    public static final boolean RUNTIME_AGENT_RELEASE = true;
    public static final String SEED = "";
    /** Standard Base64 of the DER (X.509) RSA public key that signs envelopes and unwraps session keys. */
    public static final String TRUST_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAusvqcO7UzUUOUOY0/6LZBSQ/FV2KNvgtxueaOI4VqIuSstRlyEQ8xhcRAGzn7seJ7J8J6xYpOOQSfB4+j11EP2wlUY5bBmolsFZAFkV+1dYJDPEq2KeZicV3JuzaDyeEDKTx/Ll29YCB4LFkjBofDTggWkxRiasx9fCh/hB0oDK8WMIHKn81rS9PWIVx9MvVKABRNcukJbMH/ebNXVGZcO3a9FN3WkaexfQBNJ+kUTdGXAkKU+PDj2P3/sSWRFWLxfxsOrM+FaqlHMS07kjqu+3l5Jg2COdpfIf7HZtcMQeNQenRl96U63xXvJn1yUlymsNmF0EZ7T4R4eTJWtKoewIDAQAB";
    /** Standard Base64 of the raw 32-byte Ed25519 key that signs DB1 records and DCF1 configurations. */
    public static final String DISCOVERY_ED25519_KEY = "uXJ7eH5zqVPtYYGP2SmpzKuqMbptOiem2JAVssg37iE=";
    /** Standard Base64 of the PEM text of the private CA root(s). */
    public static final String PRIVATE_CA_ROOTS_PEM = "LS0tLS1CRUdJTiBDRVJUSUZJQ0FURS0tLS0tCk1JSUJ5ekNDQVhHZ0F3SUJBZ0lVRy9ScUlSN1U3aW9DRDNiWjkwVXRmU2NWY2pBd0NnWUlLb1pJemowRUF3SXcKTXpFeE1DOEdBMVVFQXd3b1UzUmhibVF0YVc0Z1ZHVnpkQ0JTYjI5MElFTkJJQ2h3Y205cVpXTjBJSFJsYzNRZwphMlY1S1RBZUZ3MHlOakV5TVRZeU1UUTVNREphRncwek5qRXlNVE15TVRRNU1ESmFNRE14TVRBdkJnTlZCQU1NCktGTjBZVzVrTFdsdUlGUmxjM1FnVW05dmRDQkRRU0FvY0hKdmFtVmpkQ0IwWlhOMElHdGxlU2t3V1RBVEJnY3EKaGtqT1BRSUJCZ2dxaGtqT1BRTUJCd05DQUFTRitqaE9RZGVaWWRaZ0hTOU45S24rKzd4M05iM3ZVQmcyZEhHOQpDNDhTQnZUN3hhMHdyUFpKa0VObWVhRFZacFhRS29pTEYvdCtiZ1F0RjBaUkdwSitvMk13WVRBZEJnTlZIUTRFCkZnUVVuL2JBTFJWbmQ0U1NqWVl6eUpGNzRTRjF2ajR3SHdZRFZSMGpCQmd3Rm9BVW4vYkFMUlZuZDRTU2pZWXoKeUpGNzRTRjF2ajR3RHdZRFZSMFRBUUgvQkFVd0F3RUIvekFPQmdOVkhROEJBZjhFQkFNQ0FRWXdDZ1lJS29aSQp6ajBFQXdJRFNBQXdSUUloQU5sSm93clJxdTJWUEJCQUc2elA4eHE3K3dPSC9SVmtKbkgrZ2R4VnhxclNBaUJCClJpS1BkanRaRVZFdWFMVXZ6YmppS3VQaENLRmdNemF1R0FrdjdOK3pOUT09Ci0tLS0tRU5EIENFUlRJRklDQVRFLS0tLS0K";
    /** Discovery TXT names (comma separated, one or two). */
    public static final String DISCOVERY_NAMES = "bootstrap.standin.test";

    private BuildConfig() {
    }
}
