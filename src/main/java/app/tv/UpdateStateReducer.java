/*
 * Turns the current force-update UI state plus an event into a new state without changing the
 * input. It uses copy$default masks to replace only the parts that change. onEvaluated decides
 * between idle, failure, keeping current work or starting a fresh attempt; startDownload restarts
 * on demand; the remaining methods advance the stage or format numbers for display.
 */
package app.tv;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Pure state transitions of the force-update UI.
 */
public final class UpdateStateReducer {
    public static final UpdateStateReducer INSTANCE = new UpdateStateReducer();

    /**
     * Update download progress.
     *
     * Total is kept at least 1, downloaded bytes within 0..total and the percentage within 0..100.
     */
    public final ForceUpdateUiState updateProgress(ForceUpdateUiState current, long downloadedBytes, long totalBytes, long speedBytesPerSec) {
        Intrinsics.checkNotNullParameter(current, "current");
        // Example: a total of 0 becomes 1, so the division below cannot divide by zero; 50
        // downloaded of 200 gives 25 percent, and 300 of 200 is clamped to 200, giving 100.
        long total = RangesKt.coerceAtLeast(totalBytes, 1L);
        long downloaded = RangesKt.coerceIn(downloadedBytes, 0L, total);
        // Mask 13 (bits 1, 4 and 8) keeps evaluation, autoTriggered and attemptCount, so only the
        // stage changes; the other stage transitions below use the same mask.
        return ForceUpdateUiState.copy$default(current, null, new UpdateStage.Downloading(
                downloaded,
                total,
                RangesKt.coerceAtLeast(speedBytesPerSec, 0L),
                RangesKt.coerceIn((int) ((downloaded * 100) / total), 0, 100)),
                false, 0, 13, null);
    }

    /**
     * Move to verifying stage.
     */
    public final ForceUpdateUiState startVerifying(ForceUpdateUiState current) {
        Intrinsics.checkNotNullParameter(current, "current");
        return ForceUpdateUiState.copy$default(current, null, UpdateStage.Verifying.INSTANCE, false, 0, 13, null);
    }

    /**
     * Move to launching installer.
     */
    public final ForceUpdateUiState onLaunchingInstaller(ForceUpdateUiState current, String apkPath, String statusMessage) {
        Intrinsics.checkNotNullParameter(current, "current");
        Intrinsics.checkNotNullParameter(apkPath, "apkPath");
        Intrinsics.checkNotNullParameter(statusMessage, "statusMessage");
        return ForceUpdateUiState.copy$default(current, null, new UpdateStage.LaunchingInstaller(apkPath, statusMessage), false, 0, 13, null);
    }

    /**
     * Move to permission-required stage.
     */
    public final ForceUpdateUiState requestPermission(ForceUpdateUiState current, String apkPath) {
        Intrinsics.checkNotNullParameter(current, "current");
        Intrinsics.checkNotNullParameter(apkPath, "apkPath");
        return ForceUpdateUiState.copy$default(current, null, new UpdateStage.PermissionRequired(apkPath), false, 0, 13, null);
    }

    /**
     * Move to failure stage, with the manifest's download page or a default page as fallback.
     */
    public final ForceUpdateUiState onFailed(ForceUpdateUiState current, String reason) {
        Intrinsics.checkNotNullParameter(current, "current");
        Intrinsics.checkNotNullParameter(reason, "reason");
        String message = ErrorMapper.INSTANCE.sanitizeMessage(reason, "安装包下载或校验失败，请重试");
        String fallbackFallbackUrl;
        UpdateEvaluation evaluation = current.getEvaluation();
        // The assignment inside the condition keeps the manifest's page only when the evaluation,
        // its manifest and the resolved page are all non-null; any missing link falls back to the
        // fixed default page.
        if (evaluation == null || evaluation.getManifest() == null || (fallbackFallbackUrl = evaluation.getManifest().resolveDownloadPage()) == null) {
            fallbackFallbackUrl = "https://download.example";
        }
        return ForceUpdateUiState.copy$default(current, null, new UpdateStage.Failed(message, fallbackFallbackUrl), false, 0, 13, null);
    }

    public final String formatSpeed(long bytesPerSec) {
        // Zero or negative speed yields a placeholder text instead of a number. Locale.US keeps a
        // dot as the decimal separator: 1536 gives 2 KB/s (1.5 rounded to no decimals) and 1048576
        // gives 1.0 MB/s.
        if (bytesPerSec <= 0) return "计算中...";
        double v = (double) bytesPerSec;
        if (v >= 1024.0 * 1024) return String.format(java.util.Locale.US, "%.1f MB/s", v / (1024.0 * 1024));
        if (v >= 1024.0) return String.format(java.util.Locale.US, "%.0f KB/s", v / 1024.0);
        return bytesPerSec + " B/s";
    }

    public final String formatBytes(long bytes) {
        // Same thresholds as formatSpeed without the rate suffix; zero or negative counts print as
        // 0 B, and 500 prints as 500 B.
        if (bytes <= 0) return "0 B";
        double v = (double) bytes;
        if (v >= 1024.0 * 1024) return String.format(java.util.Locale.US, "%.1f MB", v / (1024.0 * 1024));
        if (v >= 1024.0) return String.format(java.util.Locale.US, "%.0f KB", v / 1024.0);
        return bytes + " B";
    }

    /**
     * Non-mandatory evaluations go idle; mandatory ones without a direct package fail with the download page;
     * an unchanged target keeps the current stage, anything else starts a new download attempt.
     */
    public final ForceUpdateUiState onEvaluated(ForceUpdateUiState current, UpdateEvaluation evaluation) {
        Intrinsics.checkNotNullParameter(current, "current");
        Intrinsics.checkNotNullParameter(evaluation, "evaluation");
        if (!evaluation.isMandatory()) {
            return ForceUpdateUiState.copy$default(current, evaluation, UpdateStage.Idle.INSTANCE, false, 0, 8, null);
        }
        if (!evaluation.getCanAutoDownload()) {
            // Builds a fresh state rather than copying: the stage becomes Failed with a fixed
            // message and the manifest's download page, autoTriggered is set, and attemptCount
            // carries over because no download starts.
            return new ForceUpdateUiState(evaluation, new UpdateStage.Failed("当前暂无可直接下载的安装包，请使用手机扫码获取最新 TV 版本", evaluation.getManifest().resolveDownloadPage()), true, current.getAttemptCount());
        }
        if (current.getEvaluation() != null && current.getEvaluation().getTargetVersionCode() == evaluation.getTargetVersionCode()) {
            // The same target version and sha256 with a non-Idle stage means work on this package
            // has already begun, so mask 14 swaps in the new evaluation and keeps stage,
            // autoTriggered and attemptCount.
            if (Intrinsics.areEqual(current.getEvaluation().getManifest().getSha256(), evaluation.getManifest().getSha256()) && !(current.getStage() instanceof UpdateStage.Idle)) {
                return ForceUpdateUiState.copy$default(current, evaluation, null, false, 0, 14, null);
            }
        }
        // Every other mandatory case starts a new attempt: zero progress against the manifest
        // size, autoTriggered true and attemptCount incremented.
        return new ForceUpdateUiState(evaluation, new UpdateStage.Downloading(0, evaluation.getManifest().getSizeBytes(), 0, 0), true, current.getAttemptCount() + 1);
    }

    public final ForceUpdateUiState startDownload(ForceUpdateUiState current) {
        Intrinsics.checkNotNullParameter(current, "current");
        UpdateEvaluation evaluation = current.getEvaluation();
        // Without an evaluation there is nothing to download, so the same instance comes back
        // unchanged.
        if (evaluation == null) {
            return current;
        }
        if (!evaluation.getCanAutoDownload()) {
            return onFailed(current, "暂无可用安装包直链，请使用手机扫码前往下载页");
        }
        // Mask 1 keeps only the evaluation; the stage, autoTriggered set to true and the
        // incremented attemptCount all come from the arguments.
        return ForceUpdateUiState.copy$default(current, null, new UpdateStage.Downloading(0, evaluation.getManifest().getSizeBytes(), 0, 0), true, current.getAttemptCount() + 1, 1, null);
    }
}
