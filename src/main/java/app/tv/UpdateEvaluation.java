/*
 * Result object built by UpdateEvaluator.evaluate and read through its getters. It carries inputs
 * as well as decisions: the current code, the manifest and its minimum code are stored next to the
 * three flags. Callers needing the download URL or hash read them from getManifest. Two
 * evaluations are equal only when all eight fields, the manifest included, are equal.
 */
package app.tv;

import kotlin.jvm.internal.Intrinsics;

/**
 * 更新評判結果：纯函式輸入（currentVersionCode, manifest）→ 輸出評判。
 *
 *   - targetVersionCode：可升到的「server 端最新」版本碼
 *   - updateAvailable  ：server 端版本 > 目前版本，或需要強制更新
 *   - mandatory        ：目前版本低於最低支援版本 / 呼叫端要求強制 / manifest 要求強制且有新版
 *   - canAutoDownload  ：有新版，且 manifest 含有效 https URL、sha256 與合理大小（無受信 metadata 就不主動下載）
 */
public final class UpdateEvaluation {
    /**
     * Has no getter, unlike the decision fields; equals, hashCode and toString use it.
     */
    public final long currentVersionCode;
    public final long targetVersionCode;
    public final String targetVersionName;
    /**
     * Copied from the manifest. A value of 0 or less means evaluate applied no minimum. It has no
     * getter either.
     */
    public final long minVersionCode;
    /**
     * evaluate sets updateAvailable whenever this is true, so a mandatory result is also reported
     * as available.
     */
    public final boolean mandatory;
    public final boolean updateAvailable;
    public final boolean canAutoDownload;
    public final TvManifest manifest;

    public UpdateEvaluation(long currentVersionCode, long targetVersionCode, String targetVersionName, long minVersionCode, boolean mandatory, boolean updateAvailable, boolean canAutoDownload, TvManifest manifest) {
        this.currentVersionCode = currentVersionCode;
        this.targetVersionCode = targetVersionCode;
        this.targetVersionName = targetVersionName;
        this.minVersionCode = minVersionCode;
        this.mandatory = mandatory;
        this.updateAvailable = updateAvailable;
        this.canAutoDownload = canAutoDownload;
        this.manifest = manifest;
    }

    public final boolean getCanAutoDownload() {
        return this.canAutoDownload;
    }

    public final boolean isMandatory() {
        return this.mandatory;
    }

    public final TvManifest getManifest() {
        return this.manifest;
    }

    public final long getTargetVersionCode() {
        return this.targetVersionCode;
    }

    public final String getTargetVersionName() {
        return this.targetVersionName;
    }

    public final boolean isUpdateAvailable() {
        return this.updateAvailable;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UpdateEvaluation)) {
            return false;
        }
        UpdateEvaluation evaluation = (UpdateEvaluation) other;
        if (currentVersionCode != evaluation.currentVersionCode) {
            return false;
        }
        if (targetVersionCode != evaluation.targetVersionCode) {
            return false;
        }
        if (!Intrinsics.areEqual(targetVersionName, evaluation.targetVersionName)) {
            return false;
        }
        if (minVersionCode != evaluation.minVersionCode) {
            return false;
        }
        if (mandatory != evaluation.mandatory) {
            return false;
        }
        if (updateAvailable != evaluation.updateAvailable) {
            return false;
        }
        if (canAutoDownload != evaluation.canAutoDownload) {
            return false;
        }
        if (!Intrinsics.areEqual(manifest, evaluation.manifest)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Every field feeds the hash in the order equals checks them. targetVersionName and
        // manifest are called directly, so both must be non-null.
        return ((((((Long.hashCode(currentVersionCode) * 31 + Long.hashCode(targetVersionCode)) * 31
                + targetVersionName.hashCode()) * 31 + Long.hashCode(minVersionCode)) * 31
                + Boolean.hashCode(mandatory)) * 31 + Boolean.hashCode(updateAvailable)) * 31
                + Boolean.hashCode(canAutoDownload)) * 31 + manifest.hashCode();
    }

    @Override
    public String toString() {
        return "TvUpdateEvaluation(currentVersionCode=" + currentVersionCode + ", targetVersionCode=" + targetVersionCode
                + ", targetVersionName=" + targetVersionName + ", minVersionCode=" + minVersionCode + ", mandatory="
                + mandatory + ", updateAvailable=" + updateAvailable + ", canAutoDownload=" + canAutoDownload
                + ", manifest=" + manifest + ")";
    }
}
