/*
 * Holds one parsed TV release manifest: whether the service is on and its closed notice, which
 * content channels are enabled, the minimum and offered version with a forced-update flag, and the
 * package download details with two digests. Companion.fromJson reads a JSONObject key by key and
 * gives each missing key a default. It runs the ABI through normalizeAbi and lowercases both
 * digests, then passes all nineteen values to the main constructor. The masked constructor
 * substitutes defaults for the parameters whose bits are set and delegates to that same
 * constructor. Instances never change after construction, and resolveDownloadPage derives a usable
 * page link from the stored URLs.
 */
package app.tv;

import java.util.Locale;

import org.json.JSONObject;

public final class TvManifest {
    /**
     * Shared Companion instance through which fromJson and normalizeAbi are reached; its marker
     * constructor only delegates to the no-argument one.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Fallback that normalizeAbi returns for any value it does not recognise, and the value read
     * when the manifest has no "abi" key.
     */
    private static final String DEFAULT_ABI = "arm64-v8a";
    /**
     * Last-resort link: fromJson stores it when "app_landing_url" passes the kotlin.text.StringsKt.s test, and
     * resolveDownloadPage returns it when both stored URLs pass that test.
     */
    private static final String DEFAULT_LANDING_URL = "https://landing.example";
    /**
     * Used when the manifest has no "platform" key, or when bit 1 of the masked constructor's mask
     * is set.
     */
    private static final String DEFAULT_PLATFORM = "android_tv";
    public final String platform;
    public final String abi;
    /**
     * fromJson defaults this to true, so a manifest without "service_enabled" reports the service
     * as running.
     */
    public final boolean serviceEnabled;
    public final String closedNotice;
    public final String appLandingUrl;
    /**
     * Per-channel on/off flags; fromJson leaves each one on unless the manifest explicitly sets it
     * to false.
     */
    public final ChannelAvailability channels;
    public final long minVersionCode;
    /**
     * Defaults to false when "force_update" is missing.
     */
    public final boolean forceUpdate;
    public final String downloadPageUrl;
    public final String packageName;
    public final String version;
    public final long versionCode;
    public final long generation;
    public final String provider;
    public final String downloadUrl;
    /**
     * fromJson stores this lowercased, so uppercase and lowercase spellings of the same digest end
     * up as identical strings; apkCertSha256 is handled the same way.
     */
    public final String sha256;
    public final long sizeBytes;
    public final String apkCertSha256;
    public final String releaseNotes;

    public static final class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Maps a free-form ABI string to one of arm64-v8a, armeabi-v7a, x86, x86_64 or universal.
         * A null input is replaced by an empty string before the kotlin.text.StringsKt.H0 step. Lowercasing uses
         * Locale.ROOT, so the result does not depend on the device language. A value is mapped
         * only when it equals one of the listed aliases; anything else, including "aarch64", gets
         * the default. For example, "AMD64" lowercases to "amd64" and returns "x86_64".
         */
        public final String normalizeAbi(String raw) {
            String safeRaw;
            if (raw != null) {
                safeRaw = raw;
            } else {
                safeRaw = "";
            }
            String trimmed = kotlin.text.StringsKt.trim(safeRaw).toString();
            Locale ROOT = Locale.ROOT;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(ROOT, "ROOT");
            String lowerCase = trimmed.toLowerCase(ROOT);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            // Maps known ABI aliases to Android ABI names; anything else falls back to the default ABI.
            switch (lowerCase.hashCode()) {
                // Hash cases that only break fall through to the final return, so they also yield
                // the default ABI. The hash only narrows the candidates, and the equals call
                // decides the mapping.
                case -1221096139:
                    break;
                case -806050265:
                    if (lowerCase.equals("x86_64")) {
                        return "x86_64";
                    }
                    return TvManifest.DEFAULT_ABI;
                case -738963905:
                    if (lowerCase.equals("armeabi")) {
                        return "armeabi-v7a";
                    }
                    return TvManifest.DEFAULT_ABI;
                case -409534901:
                    if (lowerCase.equals("universal")) {
                        return "universal";
                    }
                    return TvManifest.DEFAULT_ABI;
                case 117046:
                    if (lowerCase.equals("x64")) {
                        return "x86_64";
                    }
                    return TvManifest.DEFAULT_ABI;
                case 117110:
                    if (lowerCase.equals("x86")) {
                        return "x86";
                    }
                    return TvManifest.DEFAULT_ABI;
                case 3178856:
                    if (lowerCase.equals("i386")) {
                        return "x86";
                    }
                    return TvManifest.DEFAULT_ABI;
                case 96673:
                    if (lowerCase.equals("all")) {
                        return "universal";
                    }
                    return TvManifest.DEFAULT_ABI;
                case 96860:
                    if (lowerCase.equals("arm")) {
                        return "armeabi-v7a";
                    }
                    return TvManifest.DEFAULT_ABI;
                case 0:
                    break;
                case 92926582:
                    if (lowerCase.equals("amd64")) {
                        return "x86_64";
                    }
                    return TvManifest.DEFAULT_ABI;
                case 93084186:
                    break;
                case 93086173:
                    if (lowerCase.equals("armv7")) {
                        return "armeabi-v7a";
                    }
                    return TvManifest.DEFAULT_ABI;
                case 145444210:
                    if (lowerCase.equals("armeabi-v7a")) {
                        return "armeabi-v7a";
                    }
                    return TvManifest.DEFAULT_ABI;
                case 1431565292:
                    break;
                default:
                    return TvManifest.DEFAULT_ABI;
            }
            // Reached only from the break-only hash cases.
            return TvManifest.DEFAULT_ABI;
        }

        /**
         * Builds a manifest without throwing on missing keys. Booleans and numbers take the
         * defaults passed to optBoolean and optLong. optString without a default gives an empty
         * string for a missing key, so every string reaching the constructor is non-null.
         */
        public final TvManifest fromJson(JSONObject json) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(json, "json");
            JSONObject channelsJson = json.optJSONObject("channels");
            // A missing "channels" object, or a missing key inside it, leaves that channel
            // enabled; only an explicit false turns it off. For example,
            // {"channels":{"anime":false}} gives anime off and mainland and international on.
            ChannelAvailability availability = new ChannelAvailability(channelsJson != null ? channelsJson.optBoolean("anime", true) : true, channelsJson != null ? channelsJson.optBoolean("mainland", true) : true, channelsJson != null ? channelsJson.optBoolean("international", true) : true);
            String pf = json.optString("platform", TvManifest.DEFAULT_PLATFORM);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(pf, "optString(...)");
            // Unknown ABI strings collapse to arm64-v8a here, so abi always holds one of the five
            // names that normalizeAbi can return.
            String ab = TvManifest.Companion.normalizeAbi(json.optString("abi", TvManifest.DEFAULT_ABI));
            boolean en = json.optBoolean("service_enabled", true);
            String cb = json.optString("closed_notice");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(cb, "optString(...)");
            String ct = kotlin.text.StringsKt.trim(cb).toString();
            String aurl = json.optString("app_landing_url");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(aurl, "optString(...)");
            String aurlt = kotlin.text.StringsKt.trim(aurl).toString();
            // When aurlt passes the kotlin.text.StringsKt.s test, the stored landing URL falls back to the
            // default landing URL.
            String ui = kotlin.text.StringsKt.isBlank(aurlt) ? TvManifest.DEFAULT_LANDING_URL : aurlt;
            // Each numeric field goes through kotlin.ranges.RangesKt.e with 0 as its second argument; a missing
            // key reads as 0 before that call.
            long vc = kotlin.ranges.RangesKt.coerceAtLeast(json.optLong("min_version_code", 0L), 0L);
            boolean fu = json.optBoolean("force_update", false);
            String dlp = json.optString("download_page_url");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(dlp, "optString(...)");
            String dlpt = kotlin.text.StringsKt.trim(dlp).toString();
            String pkg = json.optString("package_name");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(pkg, "optString(...)");
            String pkgt = kotlin.text.StringsKt.trim(pkg).toString();
            String vn = json.optString("version");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(vn, "optString(...)");
            String vnt = kotlin.text.StringsKt.trim(vn).toString();
            long vcode = kotlin.ranges.RangesKt.coerceAtLeast(json.optLong("version_code", 0L), 0L);
            long gen = kotlin.ranges.RangesKt.coerceAtLeast(json.optLong("generation", 0L), 0L);
            String prov = json.optString("provider");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(prov, "optString(...)");
            String provt = kotlin.text.StringsKt.trim(prov).toString();
            String dlu = json.optString("download_url");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(dlu, "optString(...)");
            String dlut = kotlin.text.StringsKt.trim(dlu).toString();
            String sha = json.optString("sha256");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(sha, "optString(...)");
            String shat = kotlin.text.StringsKt.trim(sha).toString();
            // The same ROOT locale is reused below for the certificate digest, so both digests are
            // lowercased the same way on every device.
            Locale ROOT = Locale.ROOT;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(ROOT, "ROOT");
            String shaNorm = shat.toLowerCase(ROOT);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(shaNorm, "toLowerCase(...)");
            long size = kotlin.ranges.RangesKt.coerceAtLeast(json.optLong("size_bytes", 0L), 0L);
            String cert = json.optString("apk_cert_sha256");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(cert, "optString(...)");
            String certt = kotlin.text.StringsKt.trim(cert).toString();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(ROOT, "ROOT");
            String certNorm = certt.toLowerCase(ROOT);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(certNorm, "toLowerCase(...)");
            String notes = json.optString("release_notes");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(notes, "optString(...)");
            String notesT = kotlin.text.StringsKt.trim(notes).toString();
            // The argument order must match the main constructor's parameter order exactly.
            // Several neighbouring parameters share a type (for example versionCode and generation
            // are both long), so a swap would still compile.
            return new TvManifest(pf, ab, en, ct, ui, availability, vc, fu, dlpt, pkgt, vnt, vcode, gen, provt, dlut, shaNorm, size, certNorm, notesT);
        }
    }

    /**
     * Stores the values exactly as given, after passing each reference argument to kotlin.jvm.internal.Intrinsics.e with
     * its parameter name. No defaulting or normalising happens here, so callers that bypass
     * fromJson must supply an already-normalised ABI and lowercase digests themselves.
     */
    public TvManifest(String platform, String abi, boolean serviceEnabled, String closedNotice, String appLandingUrl, ChannelAvailability channels, long minVersionCode, boolean forceUpdate, String downloadPageUrl, String packageName, String version, long versionCode, long generation, String provider, String downloadUrl, String sha256, long sizeBytes, String apkCertSha256, String releaseNotes) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(platform, "platform");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(abi, "abi");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(closedNotice, "closedNotice");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(appLandingUrl, "appLandingUrl");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(channels, "channels");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(downloadPageUrl, "downloadPageUrl");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(packageName, "packageName");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(version, "version");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(provider, "provider");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(downloadUrl, "downloadUrl");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sha256, "sha256");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(apkCertSha256, "apkCertSha256");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(releaseNotes, "releaseNotes");
        this.platform = platform;
        this.abi = abi;
        this.serviceEnabled = serviceEnabled;
        this.closedNotice = closedNotice;
        this.appLandingUrl = appLandingUrl;
        this.channels = channels;
        this.minVersionCode = minVersionCode;
        this.forceUpdate = forceUpdate;
        this.downloadPageUrl = downloadPageUrl;
        this.packageName = packageName;
        this.version = version;
        this.versionCode = versionCode;
        this.generation = generation;
        this.provider = provider;
        this.downloadUrl = downloadUrl;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.apkCertSha256 = apkCertSha256;
        this.releaseNotes = releaseNotes;
    }

    /**
     * Each mask bit, in parameter order, replaces the matching argument with its default: 1
     * platform, 2 abi, 4 serviceEnabled, 8 closedNotice, and so on up to 262144 releaseNotes. For
     * example, mask 3 gives DEFAULT_PLATFORM and DEFAULT_ABI and keeps every other argument. The
     * channels default is a ChannelAvailability built through its own masked constructor with mask
     * 7.
     */
    public TvManifest(String platform, String abi, boolean serviceEnabled, String closedNotice, String appLandingUrl, ChannelAvailability channels, long minVersionCode, boolean forceUpdate, String downloadPageUrl, String packageName, String version, long versionCode, long generation, String provider, String downloadUrl, String sha256, long sizeBytes, String apkCertSha256, String releaseNotes, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? DEFAULT_PLATFORM : platform, (mask & 2) != 0 ? DEFAULT_ABI : abi, (mask & 4) != 0 ? true : serviceEnabled, (mask & 8) != 0 ? "" : closedNotice, (mask & 16) != 0 ? DEFAULT_LANDING_URL : appLandingUrl, (mask & 32) != 0 ? new ChannelAvailability(false, false, false, 7, null) : channels, (mask & 64) != 0 ? 0L : minVersionCode, (mask & 128) != 0 ? false : forceUpdate, (mask & 256) != 0 ? "" : downloadPageUrl, (mask & 512) != 0 ? "" : packageName, (mask & 1024) != 0 ? "" : version, (mask & 2048) != 0 ? 0L : versionCode, (mask & 4096) != 0 ? 0L : generation, (mask & 8192) != 0 ? "" : provider, (mask & 16384) != 0 ? "" : downloadUrl, (mask & 32768) != 0 ? "" : sha256, (mask & 65536) != 0 ? 0L : sizeBytes, (mask & 131072) != 0 ? "" : apkCertSha256, (mask & 262144) != 0 ? "" : releaseNotes);
    }

    public final String getAppLandingUrl() {
        return this.appLandingUrl;
    }

    public final ChannelAvailability getChannels() {
        return this.channels;
    }

    public final String getClosedNotice() {
        return this.closedNotice;
    }

    public final long getMinVersionCode() {
        return this.minVersionCode;
    }

    public final boolean isForceUpdate() {
        return this.forceUpdate;
    }

    /**
     * Tries downloadPageUrl first, then appLandingUrl, then the default landing URL, moving on
     * whenever the current choice passes the kotlin.text.StringsKt.s test. For example, if downloadPageUrl passes
     * the test and appLandingUrl does not, appLandingUrl is returned.
     */
    public final String resolveDownloadPage() {
        String safe;
        if (kotlin.text.StringsKt.isBlank(this.downloadPageUrl)) {
            safe = this.appLandingUrl;
        } else {
            safe = this.downloadPageUrl;
        }
        if (kotlin.text.StringsKt.isBlank(safe)) {
            return TvManifest.DEFAULT_LANDING_URL;
        }
        return safe;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final String getVersion() {
        return this.version;
    }

    public final long getVersionCode() {
        return this.versionCode;
    }

    public final String getDownloadUrl() {
        return this.downloadUrl;
    }

    public final String getSha256() {
        return this.sha256;
    }

    public final long getSizeBytes() {
        return this.sizeBytes;
    }

    public final String getApkCertSha256() {
        return this.apkCertSha256;
    }

    public final String getReleaseNotes() {
        return this.releaseNotes;
    }

    public final boolean getServiceEnabled() {
        return this.serviceEnabled;
    }

    /**
     * Compares all nineteen fields, the reference ones through kotlin.jvm.internal.Intrinsics.areEqual, so two manifests that
     * differ only in releaseNotes or generation are unequal. Keep this in step with hashCode when
     * adding fields.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TvManifest)) {
            return false;
        }
        TvManifest tvManifest = (TvManifest) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.platform, tvManifest.platform)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.abi, tvManifest.abi)) {
            return false;
        }
        if (this.serviceEnabled != tvManifest.serviceEnabled) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.closedNotice, tvManifest.closedNotice)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.appLandingUrl, tvManifest.appLandingUrl)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.channels, tvManifest.channels)) {
            return false;
        }
        if (this.minVersionCode != tvManifest.minVersionCode) {
            return false;
        }
        if (this.forceUpdate != tvManifest.forceUpdate) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.downloadPageUrl, tvManifest.downloadPageUrl)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.packageName, tvManifest.packageName)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.version, tvManifest.version)) {
            return false;
        }
        if (this.versionCode != tvManifest.versionCode) {
            return false;
        }
        if (this.generation != tvManifest.generation) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.provider, tvManifest.provider)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.downloadUrl, tvManifest.downloadUrl)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.sha256, tvManifest.sha256)) {
            return false;
        }
        if (this.sizeBytes != tvManifest.sizeBytes) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.apkCertSha256, tvManifest.apkCertSha256)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.releaseNotes, tvManifest.releaseNotes)) {
            return false;
        }
        return true;
    }

    /**
     * Folds each field into a running value as (previous + field hash) * 31, with int overflow
     * wrapping silently; the last field is added without a final multiply. It calls hashCode on
     * every reference field directly.
     */
    public int hashCode() {
        int result = this.platform.hashCode();
        int result2 = result * 31;
        int result3 = this.abi.hashCode();
        int result4 = (result2 + result3) * 31;
        int result5 = Boolean.hashCode(this.serviceEnabled);
        int result6 = (result4 + result5) * 31;
        int result7 = this.closedNotice.hashCode();
        int result8 = (result6 + result7) * 31;
        int result9 = this.appLandingUrl.hashCode();
        int result10 = (result8 + result9) * 31;
        int result11 = this.channels.hashCode();
        int result12 = (result10 + result11) * 31;
        int result13 = Long.hashCode(this.minVersionCode);
        int result14 = (result12 + result13) * 31;
        int result15 = Boolean.hashCode(this.forceUpdate);
        int result16 = (result14 + result15) * 31;
        int result17 = this.downloadPageUrl.hashCode();
        int result18 = (result16 + result17) * 31;
        int result19 = this.packageName.hashCode();
        int result20 = (result18 + result19) * 31;
        int result21 = this.version.hashCode();
        int result22 = (result20 + result21) * 31;
        int result23 = Long.hashCode(this.versionCode);
        int result24 = (result22 + result23) * 31;
        int result25 = Long.hashCode(this.generation);
        int result26 = (result24 + result25) * 31;
        int result27 = this.provider.hashCode();
        int result28 = (result26 + result27) * 31;
        int result29 = this.downloadUrl.hashCode();
        int result30 = (result28 + result29) * 31;
        int result31 = this.sha256.hashCode();
        int result32 = (result30 + result31) * 31;
        int result33 = Long.hashCode(this.sizeBytes);
        int result34 = (result32 + result33) * 31;
        int result35 = this.apkCertSha256.hashCode();
        int result36 = (result34 + result35) * 31;
        int result37 = this.releaseNotes.hashCode();
        int result38 = result36 + result37;
        return result38;
    }

    /**
     * Prints every field in constructor order, including the download URL and both digests.
     */
    public String toString() {
        return "TvManifest(platform=" + this.platform + ", abi=" + this.abi + ", serviceEnabled=" + this.serviceEnabled + ", closedNotice=" + this.closedNotice + ", appLandingUrl=" + this.appLandingUrl + ", channels=" + this.channels + ", minVersionCode=" + this.minVersionCode + ", forceUpdate=" + this.forceUpdate + ", downloadPageUrl=" + this.downloadPageUrl + ", packageName=" + this.packageName + ", version=" + this.version + ", versionCode=" + this.versionCode + ", generation=" + this.generation + ", provider=" + this.provider + ", downloadUrl=" + this.downloadUrl + ", sha256=" + this.sha256 + ", sizeBytes=" + this.sizeBytes + ", apkCertSha256=" + this.apkCertSha256 + ", releaseNotes=" + this.releaseNotes + ")";
    }
}
