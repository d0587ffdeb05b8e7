/*
 * Holds the app's build and device settings as one immutable value and resolves a single
 * process-wide instance on demand. A BuildConfigReader reads public static fields of a build class
 * by reflection and fills any missing field with a fixed default. It adds a device name and ABI
 * taken from android.os.Build and keeps the result in two static volatile slots. getConfig prefers
 * a config installed through setConfig, then one loaded earlier, and loads from the build class
 * only when both slots are null. Each reflection and Build lookup catches Throwable and falls back
 * to a default.
 */
package app.session;

import android.os.Build;

import java.util.Objects;

public final class ClientRuntimeConfig {

    /**
     * Holds no state of its own; the configs it returns live in the two static slots below, and
     * the defaulting constructor also calls it for device name and ABI.
     */
    public static final BuildConfigReader reader = new BuildConfigReader(null);
    /**
     * Written by getConfig after the first load from the build class, so later calls reuse it
     * instead of reflecting again.
     */
    public static volatile ClientRuntimeConfig fallbackConfig;
    /**
     * Set through BuildConfigReader.setConfig; when non-null it takes priority over fallbackConfig
     * in getConfig, and setting it back to null exposes fallbackConfig again.
     */
    public static volatile ClientRuntimeConfig cachedConfig;

    public final String applicationId;
    public final String clientPlatform;
    public final int versionCode;
    public final String versionName;
    public final String deviceName;
    public final String clientArch;
    public final String trustKey;
    public final String discoveryEd25519Key;
    public final String privateCaRootsPem;
    public final String seed;
    public final String discoveryNames;
    public final String baseBuild;
    public final String buildType;
    public final String securityMode;
    public final String signerSha256;
    public final boolean debugBuild;
    /**
     * When built by loadBuildConfig this is not read from the build class but set to DEBUG ||
     * QA_ENDPOINT_ONLY, so a build with DEBUG false and QA_ENDPOINT_ONLY true still gets true
     * here.
     */
    public final boolean allowCleartext;
    public final boolean qaEndpointOnly;
    public final boolean runtimeAgentQa;
    public final boolean runtimeAgentRelease;

    public ClientRuntimeConfig(
            final String applicationId,
            final String clientPlatform,
            final int versionCode,
            final String versionName,
            final String deviceName,
            final String clientArch,
            final String trustKey,
            final String discoveryEd25519Key,
            final String privateCaRootsPem,
            final String seed,
            final String discoveryNames,
            final String baseBuild,
            final String buildType,
            final String securityMode,
            final String signerSha256,
            final boolean debugBuild,
            final boolean allowCleartext,
            final boolean qaEndpointOnly,
            final boolean runtimeAgentQa,
            final boolean runtimeAgentRelease) {
        // Stores every argument exactly as given, with no checks and no defaults.
        this.applicationId = applicationId;
        this.clientPlatform = clientPlatform;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.deviceName = deviceName;
        this.clientArch = clientArch;
        this.trustKey = trustKey;
        this.discoveryEd25519Key = discoveryEd25519Key;
        this.privateCaRootsPem = privateCaRootsPem;
        this.seed = seed;
        this.discoveryNames = discoveryNames;
        this.baseBuild = baseBuild;
        this.buildType = buildType;
        this.securityMode = securityMode;
        this.signerSha256 = signerSha256;
        this.debugBuild = debugBuild;
        this.allowCleartext = allowCleartext;
        this.qaEndpointOnly = qaEndpointOnly;
        this.runtimeAgentQa = runtimeAgentQa;
        this.runtimeAgentRelease = runtimeAgentRelease;
    }

    /* Each bit of defaultsMask replaces the matching argument with its default value. */
    public ClientRuntimeConfig(
            String applicationId,
            String clientPlatform,
            int versionCode,
            String versionName,
            String deviceName,
            String clientArch,
            String trustKey,
            String discoveryEd25519Key,
            String privateCaRootsPem,
            String seed,
            String discoveryNames,
            String baseBuild,
            String buildType,
            String securityMode,
            String signerSha256,
            boolean debugBuild,
            boolean allowCleartext,
            boolean qaEndpointOnly,
            boolean runtimeAgentQa,
            boolean runtimeAgentRelease,
            int defaultsMask,
            kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Bit n (counting from 0) selects argument n+1, e.g. mask 0x2000 replaces only
        // securityMode with "OFF". The mask 1048575 is 0xFFFFF, all twenty bits, which gives empty
        // strings, platform "android", versionCode 1, securityMode "OFF", all flags false, plus
        // the detected device name and ABI. The marker argument is never read.
        this((defaultsMask & 1) != 0 ? "" : applicationId,
                (defaultsMask & 2) != 0 ? "android" : clientPlatform,
                (defaultsMask & 4) != 0 ? 1 : versionCode,
                (defaultsMask & 8) != 0 ? "" : versionName,
                (defaultsMask & 0x10) != 0 ? reader.detectDeviceName() : deviceName,
                (defaultsMask & 0x20) != 0 ? reader.detectAbi() : clientArch,
                (defaultsMask & 0x40) != 0 ? "" : trustKey,
                (defaultsMask & 0x80) != 0 ? "" : discoveryEd25519Key,
                (defaultsMask & 0x100) != 0 ? "" : privateCaRootsPem,
                (defaultsMask & 0x200) != 0 ? "" : seed,
                (defaultsMask & 0x400) != 0 ? "" : discoveryNames,
                (defaultsMask & 0x800) != 0 ? "" : baseBuild,
                (defaultsMask & 0x1000) != 0 ? "" : buildType,
                (defaultsMask & 0x2000) != 0 ? "OFF" : securityMode,
                (defaultsMask & 0x4000) != 0 ? "" : signerSha256,
                (defaultsMask & 0x8000) != 0 ? false : debugBuild,
                (defaultsMask & 0x10000) != 0 ? false : allowCleartext,
                (defaultsMask & 0x20000) != 0 ? false : qaEndpointOnly,
                (defaultsMask & 0x40000) != 0 ? false : runtimeAgentQa,
                (defaultsMask & 0x80000) == 0 ? runtimeAgentRelease : false);
    }

    public static final ClientRuntimeConfig getFallbackConfig() {
        return fallbackConfig;
    }

    public static final ClientRuntimeConfig getCachedConfig() {
        return cachedConfig;
    }

    /**
     * Writes go straight to the volatile field with no check, so a caller can replace or clear the
     * loaded config; getConfig loads from the build class again only while both slots are null.
     */
    public static final void setFallbackConfig(ClientRuntimeConfig config) {
        fallbackConfig = config;
    }

    public static final void setCachedConfig(ClientRuntimeConfig config) {
        cachedConfig = config;
    }

    /**
     * Same result as reader.getConfig(): the installed config, else the loaded one, loading on
     * first use.
     */
    public static final ClientRuntimeConfig resolveConfig() {
        return reader.getConfig();
    }

    public final String getApplicationId() {
        return applicationId;
    }

    public final String getBuildType() {
        return buildType;
    }

    public final String getClientArch() {
        return clientArch;
    }

    public final String getClientPlatform() {
        return clientPlatform;
    }

    public final boolean getDebugBuild() {
        return debugBuild;
    }

    public final String getDeviceName() {
        return deviceName;
    }

    public final String getDiscoveryEd25519Key() {
        return discoveryEd25519Key;
    }

    public final String getDiscoveryNames() {
        return discoveryNames;
    }

    public final String getPrivateCaRootsPem() {
        return privateCaRootsPem;
    }

    public final boolean getQaEndpointOnly() {
        return qaEndpointOnly;
    }

    public final boolean getRuntimeAgentQa() {
        return runtimeAgentQa;
    }

    public final boolean getRuntimeAgentRelease() {
        return runtimeAgentRelease;
    }

    public final String getSecurityMode() {
        return securityMode;
    }

    public final String getSeed() {
        return seed;
    }

    public final String getSignerSha256() {
        return signerSha256;
    }

    public final String getTrustKey() {
        return trustKey;
    }

    public final int getVersionCode() {
        return versionCode;
    }

    public final String getVersionName() {
        return versionName;
    }

    /**
     * Hands clientPlatform, "android_tv" and true to z3.t_2.q; loadBuildConfig always sets the
     * platform to "android", so only a config built with another platform string can give a
     * different answer.
     */
    public final boolean isAndroidTv() {
        return kotlin.text.StringsKt.equals(this.clientPlatform, "android_tv", true);
    }

    @Override
    public boolean equals(Object other) {
        // Compares all twenty fields in declaration order, strings through Objects.equals so two
        // nulls match; keep the field set in step with hashCode when adding a field.
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClientRuntimeConfig)) {
            return false;
        }
        ClientRuntimeConfig config = (ClientRuntimeConfig) other;
        if (!Objects.equals(applicationId, config.applicationId)) {
            return false;
        }
        if (!Objects.equals(clientPlatform, config.clientPlatform)) {
            return false;
        }
        if (versionCode != config.versionCode) {
            return false;
        }
        if (!Objects.equals(versionName, config.versionName)) {
            return false;
        }
        if (!Objects.equals(deviceName, config.deviceName)) {
            return false;
        }
        if (!Objects.equals(clientArch, config.clientArch)) {
            return false;
        }
        if (!Objects.equals(trustKey, config.trustKey)) {
            return false;
        }
        if (!Objects.equals(discoveryEd25519Key, config.discoveryEd25519Key)) {
            return false;
        }
        if (!Objects.equals(privateCaRootsPem, config.privateCaRootsPem)) {
            return false;
        }
        if (!Objects.equals(seed, config.seed)) {
            return false;
        }
        if (!Objects.equals(discoveryNames, config.discoveryNames)) {
            return false;
        }
        if (!Objects.equals(baseBuild, config.baseBuild)) {
            return false;
        }
        if (!Objects.equals(buildType, config.buildType)) {
            return false;
        }
        if (!Objects.equals(securityMode, config.securityMode)) {
            return false;
        }
        if (!Objects.equals(signerSha256, config.signerSha256)) {
            return false;
        }
        if (debugBuild != config.debugBuild) {
            return false;
        }
        if (allowCleartext != config.allowCleartext) {
            return false;
        }
        if (qaEndpointOnly != config.qaEndpointOnly) {
            return false;
        }
        if (runtimeAgentQa != config.runtimeAgentQa) {
            return false;
        }
        return runtimeAgentRelease == config.runtimeAgentRelease;
    }

    @Override
    public int hashCode() {
        // Folds the same twenty fields in the same order as equals: start with applicationId's
        // hash, then for each next field h = h * 31 + fieldHash, letting int overflow wrap;
        // booleans add Boolean.hashCode.
        return ((((((((((((((((((applicationId.hashCode() * 31 + clientPlatform.hashCode()) * 31 + versionCode) * 31
                + versionName.hashCode()) * 31 + deviceName.hashCode()) * 31 + clientArch.hashCode()) * 31
                + trustKey.hashCode()) * 31 + discoveryEd25519Key.hashCode()) * 31 + privateCaRootsPem.hashCode())
                * 31 + seed.hashCode()) * 31 + discoveryNames.hashCode()) * 31 + baseBuild.hashCode()) * 31
                + buildType.hashCode()) * 31 + securityMode.hashCode()) * 31 + signerSha256.hashCode()) * 31
                + Boolean.hashCode(debugBuild)) * 31 + Boolean.hashCode(allowCleartext)) * 31
                + Boolean.hashCode(qaEndpointOnly)) * 31 + Boolean.hashCode(runtimeAgentQa)) * 31
                + Boolean.hashCode(runtimeAgentRelease);
    }

    @Override
    public String toString() {
        // Lists every field by name in declaration order, with values as stored.
        return "ClientRuntimeConfig(applicationId=" + applicationId + ", clientPlatform=" + clientPlatform
                + ", versionCode=" + versionCode + ", versionName=" + versionName + ", deviceName=" + deviceName
                + ", clientArch=" + clientArch + ", trustKey=" + trustKey + ", discoveryEd25519Key="
                + discoveryEd25519Key + ", privateCaRootsPem=" + privateCaRootsPem + ", seed=" + seed
                + ", discoveryNames=" + discoveryNames + ", baseBuild=" + baseBuild + ", buildType=" + buildType
                + ", securityMode=" + securityMode + ", signerSha256=" + signerSha256 + ", debugBuild=" + debugBuild
                + ", allowCleartext=" + allowCleartext + ", qaEndpointOnly=" + qaEndpointOnly + ", runtimeAgentQa="
                + runtimeAgentQa + ", runtimeAgentRelease=" + runtimeAgentRelease + ")";
    }

    /**
     * Stateless; everything it reads or writes is in the outer class's static slots.
     */
    public static final class BuildConfigReader {

        public BuildConfigReader(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            // The marker argument is ignored; the static reader field passes null here.
            this();
        }

        public BuildConfigReader() {
        }

        public final ClientRuntimeConfig getConfig() {
            // An installed config always wins, even over one already loaded.
            ClientRuntimeConfig cachedConfig = ClientRuntimeConfig.getCachedConfig();
            if (cachedConfig != null) {
                return cachedConfig;
            }
            ClientRuntimeConfig fallbackConfig = ClientRuntimeConfig.getFallbackConfig();
            if (fallbackConfig != null) {
                return fallbackConfig;
            }
            // Reached only while both slots are null; the loaded value goes into fallbackConfig
            // rather than cachedConfig, so a later setConfig still overrides it.
            ClientRuntimeConfig loadBuildConfig = loadBuildConfig();
            ClientRuntimeConfig.setFallbackConfig(loadBuildConfig);
            return loadBuildConfig;
        }

        public final void setConfig(ClientRuntimeConfig config) {
            // Takes effect on the next getConfig because the slot is volatile.
            ClientRuntimeConfig.setCachedConfig(config);
        }

        public final ClientRuntimeConfig loadBuildConfig() {
            Class<?> forName;
            try {
                // The build class is looked up by name at run time, and any failure to find or
                // load it is caught.
                forName = Class.forName("com.eldetor.app.BuildConfig");
            } catch (Throwable th) {
                // All twenty mask bits are set, so every null, zero and false argument here is
                // replaced by its default.
                return new ClientRuntimeConfig(null, null, 0, null, null, null, null, null, null, null, null, null, null, null, null, false, false, false, false, false, 1048575, null);
            }
            // DEBUG and QA_ENDPOINT_ONLY are read up front because each feeds two arguments: its
            // own flag and, through their OR, allowCleartext.
            boolean readBooleanField = readBooleanField(forName, "DEBUG", false);
            boolean readBooleanField2 = readBooleanField(forName, "QA_ENDPOINT_ONLY", false);
            // Each field read falls back to the same default the masked constructor uses, e.g. a
            // missing VERSION_CODE gives 1 and a missing SECURITY_MODE gives "OFF"; clientPlatform
            // is always "android" whatever the build class holds.
            return new ClientRuntimeConfig(readStringField(forName, "APPLICATION_ID", ""), "android", readIntField(forName, "VERSION_CODE", 1), readStringField(forName, "VERSION_NAME", ""), detectDeviceName(), detectAbi(), readStringField(forName, "TRUST_KEY", ""), readStringField(forName, "DISCOVERY_ED25519_KEY", ""), readStringField(forName, "PRIVATE_CA_ROOTS_PEM", ""), readStringField(forName, "SEED", ""), readStringField(forName, "DISCOVERY_NAMES", ""), readStringField(forName, "BASE_BUILD", ""), readStringField(forName, "BUILD_TYPE", ""), readStringField(forName, "SECURITY_MODE", "OFF"), readStringField(forName, "SIGNER_SHA256", ""), readBooleanField, readBooleanField || readBooleanField2, readBooleanField2, readBooleanField(forName, "RUNTIME_AGENT_QA", false), readBooleanField(forName, "RUNTIME_AGENT_RELEASE", false));
        }

        /**
         * Passes the element e3.o_2.J picks from Build.SUPPORTED_ABIS through z3.u_2.H0 and, if
         * that is non-empty, returns z3.w_2.N0 of it with 16; otherwise it repeats the steps with
         * the os.arch system property. Both lookups catch Throwable and a null becomes "" before
         * H0, so with no ABIs and no os.arch the result is N0 of H0("") with 16.
         */
        public final String detectAbi() {
            String abi;
            try {
                String[] abis = Build.SUPPORTED_ABIS;
                abi = abis != null ? (String) kotlin.collections.ArraysKt.firstOrNull(abis) : null;
            } catch (Throwable th) {
                abi = null;
            }
            String trimmedAbi = kotlin.text.StringsKt.trim(abi != null ? abi : "").toString();
            // os.arch is read only when the Build value is empty after H0.
            if (trimmedAbi.length() > 0) {
                return kotlin.text.StringsKt.take(trimmedAbi, 16);
            }
            String arch;
            try {
                arch = System.getProperty("os.arch");
            } catch (Throwable th) {
                arch = null;
            }
            return kotlin.text.StringsKt.take(kotlin.text.StringsKt.trim(arch != null ? arch : "").toString(), 16);
        }

        /**
         * Reads BRAND, MANUFACTURER and MODEL, each guarded against Throwable, turned from null to
         * "" and passed through H0, then joins a brand and the model into one name limited through
         * N0 with 64.
         */
        public final String detectDeviceName() {
            String brand;
            try {
                brand = Build.BRAND;
            } catch (Throwable th) {
                brand = null;
            }
            String brandName = kotlin.text.StringsKt.trim(brand != null ? brand : "").toString();
            String manufacturer;
            try {
                manufacturer = Build.MANUFACTURER;
            } catch (Throwable th) {
                manufacturer = null;
            }
            String manufacturerName = kotlin.text.StringsKt.trim(manufacturer != null ? manufacturer : "").toString();
            String model;
            try {
                model = Build.MODEL;
            } catch (Throwable th) {
                model = null;
            }
            String modelName = kotlin.text.StringsKt.trim(model != null ? model : "").toString();
            // Manufacturer is used only when BRAND is empty after H0.
            if (brandName.length() == 0) {
                brandName = manufacturerName;
            }
            // Combine brand (or manufacturer) and model into one display name
            if (brandName.length() != 0) {
                // With brand "A": an empty model gives "A", model "M1" gives "A M1" unless
                // kotlin.text.StringsKt.startsWith(model, brand, true) returns true, in which case the model is kept
                // unchanged; an empty brand leaves the model as is.
                if (modelName.length() == 0) {
                    modelName = brandName;
                } else if (!kotlin.text.StringsKt.startsWith(modelName, brandName, true)) {
                    modelName = brandName + " " + modelName;
                }
            }
            // When brand, manufacturer and model are all empty this returns N0 of H0("") with 64.
            return kotlin.text.StringsKt.take(kotlin.text.StringsKt.trim(modelName).toString(), 64);
        }

        /**
         * getField finds only public fields and get with a null target needs a static one; a
         * missing field, a non-static field or one that is not a primitive boolean throws and is
         * caught, giving defaultValue.
         */
        public static final boolean readBooleanField(Class<?> clazz, String name, boolean defaultValue) {
            Boolean value;
            try {
                value = clazz.getField(name).getBoolean(null);
            } catch (Throwable th) {
                value = null;
            }
            return value != null ? value.booleanValue() : defaultValue;
        }

        /**
         * getInt also accepts byte, short and char fields by widening, while a long or String
         * field throws and gives defaultValue.
         */
        public static final int readIntField(Class<?> clazz, String name, int defaultValue) {
            Integer value;
            try {
                value = clazz.getField(name).getInt(null);
            } catch (Throwable th) {
                value = null;
            }
            return value != null ? value.intValue() : defaultValue;
        }

        /**
         * A missing field, a null value or any non-String value gives defaultValue, e.g. a field
         * holding an Integer yields "".
         */
        public static final String readStringField(Class<?> clazz, String name, String defaultValue) {
            String value;
            try {
                Object obj = clazz.getField(name).get(null);
                value = obj instanceof String ? (String) obj : null;
            } catch (Throwable th) {
                value = null;
            }
            return value == null ? defaultValue : value;
        }
    }
}
