/*
 * Value pairing a package name with its system-app flag. The constructor passes packageName to
 * Intrinsics.e before storing it, and equals, hashCode and toString all use both fields.
 */
package app.tv;

import kotlin.jvm.internal.Intrinsics;

/**
 * 已解析的安裝器候選：套件名稱與是否為系統 App。
 */
public final class InstallerCandidate {
    public final String packageName;
    public final boolean isSystemApp;

    public InstallerCandidate(String packageName, boolean isSystemApp) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        this.packageName = packageName;
        this.isSystemApp = isSystemApp;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSystemApp() {
        return isSystemApp;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InstallerCandidate)) {
            return false;
        }
        InstallerCandidate candidate = (InstallerCandidate) other;
        if (!Intrinsics.areEqual(packageName, candidate.packageName)) {
            return false;
        }
        return isSystemApp == candidate.isSystemApp;
    }

    @Override
    public int hashCode() {
        // Mixes the flag into the name hash, so the same package seen as system and as non-system
        // gives two distinct values.
        return packageName.hashCode() * 31 + Boolean.hashCode(isSystemApp);
    }

    @Override
    public String toString() {
        return "TvResolvedInstallerCandidate(packageName=" + packageName + ", isSystemApp=" + isSystemApp + ")";
    }
}
