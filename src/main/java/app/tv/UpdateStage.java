/*
 * Models each step of the forced update as its own immutable value type behind one interface, so
 * callers can branch on the concrete class and read that step's data. Idle and Verifying carry no
 * data and are shared singletons, Downloading holds progress numbers, LaunchingInstaller and
 * PermissionRequired hold the package path, and Failed holds a message and a fallback page. Every
 * type has value equality limited to its own class. Two stages are equal only when they are the
 * same kind with equal fields, which lets a state holder tell when the stage has not changed.
 */
package app.tv;

import kotlin.jvm.internal.Intrinsics;

/**
 * Stages of the TV force-update flow.
 */
public interface UpdateStage {
    final class Idle implements UpdateStage {
        public static final Idle INSTANCE = new Idle();

        /**
         * Any Idle equals any other Idle, and hashCode returns one fixed constant, so extra
         * instances still compare and hash the same as INSTANCE.
         */
        @Override public boolean equals(Object obj) {
            if (!(obj instanceof UpdateStage)) return false;
            if (obj instanceof Idle) return true;
            return false;
        }
        @Override public int hashCode() {
            return 1878291995;
        }
        @Override public String toString() {
            return "Idle";
        }
    }

    /**
     * Progress snapshot of a download; the fields are stored as given, so clamping to valid ranges
     * happens in the code that builds it, such as UpdateStateReducer.updateProgress.
     */
    final class Downloading implements UpdateStage {
        public final long downloadedBytes;
        public final long totalBytes;
        public final long speedBytesPerSec;
        /**
         * Stored independently of the byte counts; the constructor does not derive it from them.
         */
        public final int percent;
        public Downloading(long downloadedBytes, long totalBytes, long speedBytesPerSec, int percent) {
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
            this.speedBytesPerSec = speedBytesPerSec;
            this.percent = percent;
        }
        public final long getDownloadedBytes() {
            return downloadedBytes;
        }
        public final long getTotalBytes() {
            return totalBytes;
        }
        public final long getSpeedBytesPerSec() {
            return speedBytesPerSec;
        }
        public final int getPercent() {
            return percent;
        }
        @Override public boolean equals(Object obj) {
            if (!(obj instanceof UpdateStage)) return false;
            if (!(obj instanceof Downloading)) return false;
            Downloading v = (Downloading)obj;
            // All four numbers must match, so two snapshots with the same bytes but a different
            // speed are different stages.
            if (this.downloadedBytes != v.downloadedBytes) return false;
            if (this.totalBytes != v.totalBytes) return false;
            if (this.speedBytesPerSec != v.speedBytesPerSec) return false;
            if (this.percent != v.percent) return false;
            return true;
        }
        @Override public int hashCode() {
            // Standard 31-based combination of the four fields, matching equals so equal snapshots
            // hash alike.
            return (((Long.hashCode(this.downloadedBytes)*31+Long.hashCode(this.totalBytes))*31+Long.hashCode(this.speedBytesPerSec))*31+this.percent);
        }
        @Override public String toString() {
            return "Downloading(downloadedBytes=" + downloadedBytes + ", totalBytes=" + totalBytes + ", speedBytesPerSec=" + speedBytesPerSec + ", percent=" + percent + ")";
        }
    }

    /**
     * Data-free singleton stage; as with Idle, every instance equals every other and hashes to one
     * fixed constant.
     */
    final class Verifying implements UpdateStage {
        public static final Verifying INSTANCE = new Verifying();

        @Override public boolean equals(Object obj) {
            if (!(obj instanceof UpdateStage)) return false;
            if (obj instanceof Verifying) return true;
            return false;
        }
        @Override public int hashCode() {
            return 736210658;
        }
        @Override public String toString() {
            return "Verifying";
        }
    }

    /**
     * Carries the package path and a status message, both required non-null; the constructor
     * throws on a null argument before storing anything.
     */
    final class LaunchingInstaller implements UpdateStage {
        public final String apkPath;
        public final String statusMessage;
        public LaunchingInstaller(String apkPath, String statusMessage) {
            Intrinsics.checkNotNullParameter(apkPath, "apkPath");
            Intrinsics.checkNotNullParameter(statusMessage, "statusMessage");
            this.apkPath = apkPath;
            this.statusMessage = statusMessage;
        }
        public final String getApkPath() {
            return apkPath;
        }
        public final String getStatusMessage() {
            return statusMessage;
        }
        @Override public boolean equals(Object obj) {
            if (!(obj instanceof UpdateStage)) return false;
            if (!(obj instanceof LaunchingInstaller)) return false;
            LaunchingInstaller v = (LaunchingInstaller)obj;
            if (!Intrinsics.areEqual(this.apkPath, v.apkPath)) return false;
            if (!Intrinsics.areEqual(this.statusMessage, v.statusMessage)) return false;
            return true;
        }
        @Override public int hashCode() {
            return (this.apkPath.hashCode()*31+this.statusMessage.hashCode());
        }
        @Override public String toString() {
            return "LaunchingInstaller(apkPath=" + apkPath + ", statusMessage=" + statusMessage + ")";
        }
    }

    /**
     * Holds only the package path, required non-null; equality and hash depend on that path alone.
     */
    final class PermissionRequired implements UpdateStage {
        public final String apkPath;
        public PermissionRequired(String apkPath) {
            Intrinsics.checkNotNullParameter(apkPath, "apkPath");
            this.apkPath = apkPath;
        }
        public final String getApkPath() {
            return apkPath;
        }
        @Override public boolean equals(Object obj) {
            if (!(obj instanceof UpdateStage)) return false;
            if (!(obj instanceof PermissionRequired)) return false;
            PermissionRequired v = (PermissionRequired)obj;
            if (!Intrinsics.areEqual(this.apkPath, v.apkPath)) return false;
            return true;
        }
        @Override public int hashCode() {
            return this.apkPath.hashCode();
        }
        @Override public String toString() {
            return "PermissionRequired(apkPath=" + apkPath + ")";
        }
    }

    /**
     * Both the message and the fallback page are required non-null, and both take part in equality
     * and hash, so the same message with a different page is a different stage.
     */
    final class Failed implements UpdateStage {
        public final String reason;
        public Failed(String reason, String fallbackUrl) {
            Intrinsics.checkNotNullParameter(reason, "reason");
            Intrinsics.checkNotNullParameter(fallbackUrl, "fallbackUrl");
            this.reason = reason;
            this.fallbackUrl = fallbackUrl;
        }
        public final String getReason() {
            return reason;
        }
        /**
         * Has no getter, unlike reason; readers use the public field directly.
         */
        public final String fallbackUrl;
        @Override public boolean equals(Object obj) {
            if (!(obj instanceof UpdateStage)) return false;
            if (!(obj instanceof Failed)) return false;
            Failed v = (Failed)obj;
            if (!Intrinsics.areEqual(this.reason, v.reason)) return false;
            if (!Intrinsics.areEqual(this.fallbackUrl, v.fallbackUrl)) return false;
            return true;
        }
        @Override public int hashCode() {
            return (this.reason.hashCode()*31+this.fallbackUrl.hashCode());
        }
        @Override public String toString() {
            return "Failed(reason=" + reason + ", fallbackUrl=" + fallbackUrl + ")";
        }
    }
}
