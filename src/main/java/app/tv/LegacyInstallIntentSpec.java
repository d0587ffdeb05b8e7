/*
 * Immutable value that describes how to assemble an install request: the action, an optional MIME
 * type and target package, a flags bitmask, and switches for clip data and two extras. It only
 * stores these choices. Value equality means two specs built from the same inputs compare equal.
 */
package app.tv;

import kotlin.jvm.internal.Intrinsics;

/**
 * Parameters of a legacy APK install intent.
 */
public final class LegacyInstallIntentSpec {
    /**
     * The only field checked for null; the constructor throws if it is missing.
     */
    public final String action;

    /**
     * May be null, as may targetPackage and clipLabel; equals and hashCode treat null as a regular
     * value, and null hashes to 0.
     */
    public final String mimeType;

    public final String targetPackage;

    /**
     * Stored as one combined bitmask; equals compares the whole int, so specs that differ in a
     * single flag bit are unequal.
     */
    public final int flags;

    /**
     * Whether clip data is wanted; clipLabel is stored separately and may be null even when this
     * is true, since nothing here links them.
     */
    public final boolean includeClipData;

    public final String clipLabel;

    /**
     * Two independent switches for optional extras; each takes part in equals and hashCode on its
     * own.
     */
    public final boolean includeNotUnknownSourceExtra;

    public final boolean includeInstallerPackageExtra;


    public LegacyInstallIntentSpec(String action, String mimeType, String targetPackage, int flags, boolean includeClipData, String clipLabel, boolean includeNotUnknownSourceExtra, boolean includeInstallerPackageExtra) {
        Intrinsics.checkNotNullParameter(action, "action");
        this.action = action;
        this.mimeType = mimeType;
        this.targetPackage = targetPackage;
        this.flags = flags;
        this.includeClipData = includeClipData;
        this.clipLabel = clipLabel;
        this.includeNotUnknownSourceExtra = includeNotUnknownSourceExtra;
        this.includeInstallerPackageExtra = includeInstallerPackageExtra;
    }

    public final String getAction() {
        return action;
    }
    public final String getMimeType() {
        return mimeType;
    }
    public final String getTargetPackage() {
        return targetPackage;
    }
    public final int getFlags() {
        return flags;
    }
    public final boolean isIncludeClipData() {
        return includeClipData;
    }
    public final String getClipLabel() {
        return clipLabel;
    }
    public final boolean isIncludeNotUnknownSourceExtra() {
        return includeNotUnknownSourceExtra;
    }
    public final boolean isIncludeInstallerPackageExtra() {
        return includeInstallerPackageExtra;
    }

    @Override public boolean equals(Object obj) {
        if (!(obj instanceof LegacyInstallIntentSpec)) return false;
        LegacyInstallIntentSpec v = (LegacyInstallIntentSpec)obj;
        if (!Intrinsics.areEqual(this.action, v.action)) return false;
        if (!Intrinsics.areEqual(this.mimeType, v.mimeType)) return false;
        if (!Intrinsics.areEqual(this.targetPackage, v.targetPackage)) return false;
        if (this.flags != v.flags) return false;
        if (this.includeClipData != v.includeClipData) return false;
        if (!Intrinsics.areEqual(this.clipLabel, v.clipLabel)) return false;
        if (this.includeNotUnknownSourceExtra != v.includeNotUnknownSourceExtra) return false;
        if (this.includeInstallerPackageExtra != v.includeInstallerPackageExtra) return false;
        return true;
    }
    @Override public int hashCode() {
        // 31-based combination over all eight fields in declaration order, matching equals so
        // equal specs hash alike.
        return (((((((this.action.hashCode()*31+(this.mimeType == null ? 0 : this.mimeType.hashCode()))*31+(this.targetPackage == null ? 0 : this.targetPackage.hashCode()))*31+this.flags)*31+Boolean.hashCode(this.includeClipData))*31+(this.clipLabel==null?0:this.clipLabel.hashCode()))*31+Boolean.hashCode(this.includeNotUnknownSourceExtra))*31+Boolean.hashCode(this.includeInstallerPackageExtra));
    }
    @Override public String toString() {
        return "TvLegacyInstallIntentSpec(action=" + action + ", mimeType=" + mimeType + ", targetPackage=" + targetPackage + ", flags=" + flags + ", includeClipData=" + includeClipData + ", clipLabel=" + clipLabel + ", includeNotUnknownSourceExtra=" + includeNotUnknownSourceExtra + ", includeInstallerPackageExtra=" + includeInstallerPackageExtra + ")";
    }
}
