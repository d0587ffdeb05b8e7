/*
 * Stateless helpers for the TV player that turn device memory, content mode, error reasons and
 * server JSON into decisions. buildExoPlayer reads the device memory class and passes it to
 * buildPlaybackConfig to pick buffering tiers. The retry family (decideRetry, decideErrorRecovery,
 * pickNextLine, findUntriedLine, findBackupOption) uses the caller's sets of tried line ids and
 * backup URLs, so the caller must add each attempt to those sets for the rotation to move on. The
 * nonce helpers return a fresh LoadNonceTracker that the caller stores and passes back on the next
 * call. releasePlayer tears a player down step by step and swallows each failure.
 */
package app.tv;

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import app.anime.BackupUrls;
import app.anime.PlaybackLine;
import app.playback.DownloadTrigger;
import app.playback.AnimeLoadRequestFlags;
import app.playback.LoadRequests;
import app.playback.decoder.ErrorKind;
import app.playback.decoder.LoadErrorRetryPolicy;
import app.playback.decoder.PlaybackError;
import app.playback.decoder.RetryPolicy;
import app.session.IsoDateTime;

import android.app.ActivityManager;
import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.ui.PlayerView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public abstract class PlaybackUtilsKt {
    /**
     * Returns true only when both flags are false; any anime or HLS source makes it false.
     */
    public static final boolean isInactive(boolean isAnime, boolean isHls) {
        return (isAnime || isHls) ? false : true;
    }

    /**
     * Chooses one of three memory tiers, and extendedBuffering picks the larger config within a
     * tier. A low-RAM flag forces the smallest tier whatever the memory class. For example,
     * memoryClass 192 without low RAM skips the first test and lands in the middle tier. A value
     * above 256 reaches the largest tier.
     */
    public static final BufferConfig buildPlaybackConfig(int memoryClass, boolean lowRamDevice, boolean extendedBuffering) {
        if (lowRamDevice || memoryClass <= 128) {
            return extendedBuffering ? new BufferConfig(10000, 20000, 1200, 3000, 5000, false, 14680064, false) : new BufferConfig(8000, 18000, 500, 1500, 5000, false, 12582912, false);
        }
        if (memoryClass <= 256) {
            return extendedBuffering ? new BufferConfig(14000, 28000, 1200, 3500, 5000, false, 20971520, false) : new BufferConfig(10000, 22000, 500, 1800, 5000, false, 16777216, false);
        }
        return extendedBuffering ? new BufferConfig(18000, 35000, 1200, 4000, 5000, false, 29360128, false) : new BufferConfig(12000, 26000, 500, 2000, 5000, false, 20971520, false);
    }

    /**
     * ANIME and INTERNATIONAL always get 25000 ms and ignore shortTimeout. Only other modes choose
     * between 12000 and 22000.
     */
    public static final long getLoadTimeout(ContentType mode, boolean shortTimeout) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mode, "mode");
        if (mode == ContentType.ANIME || mode == ContentType.INTERNATIONAL) {
            return 25000L;
        }
        return shortTimeout ? 12000L : 22000L;
    }

    /**
     * The first and third fields are true when either nonce differs from the tracker; the last is
     * true only for a reload change. The returned tracker always holds the passed nonces, so a
     * repeat call with the same values reports no change.
     */
    public static final LoadRefreshDecision evaluateTrackChange(LoadNonceTracker tracker, int reloadNonce, int accountLoginNonce) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tracker, "tracker");
        boolean reloadChanged = reloadNonce != tracker.getLastHandledReloadNonce();
        boolean accountChanged = accountLoginNonce != tracker.getLastHandledAccountLoginNonce();
        return new LoadRefreshDecision(reloadChanged || accountChanged, new LoadNonceTracker(reloadNonce, accountLoginNonce), reloadChanged || accountChanged, reloadChanged);
    }

    /**
     * Only MAINLAND passes isStartup into its policy. The other two modes build the same policy
     * type without it. Any unlisted mode reaches the default branch, which throws.
     */
    public static final LoadErrorHandlingPolicy createLoadStrategy(ContentType mode, kotlin.jvm.functions.Function0 isStartup) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mode, "mode");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(isStartup, "isStartup");
        switch (mode) {
            case MAINLAND:
                return new RetryPolicy(0, isStartup, 1, null);
            case INTERNATIONAL:
                return new LoadErrorRetryPolicy(0, 1, null);
            case ANIME:
                return new LoadErrorRetryPolicy(0, 1, null);
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
    }

    /**
     * If reading the service throws or yields something other than an ActivityManager, the catch
     * and the instanceof test leave activityManager null. The config then uses memoryClass 192 and
     * low RAM false, which lands in the middle tier of buildPlaybackConfig.
     */
    public static final DefaultLoadControl buildExoPlayer(Context context, boolean extendedBuffering) {
        Object managerResult;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        try {
            Object systemService = context.getSystemService("activity");
            managerResult = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
        } catch (Throwable throwable) {
            managerResult = null;
        }
        ActivityManager activityManager = (ActivityManager) ((managerResult == null) ? null : managerResult);
        BufferConfig effectsKtBuildPlaybackConfig = buildPlaybackConfig(activityManager != null ? activityManager.getMemoryClass() : 192, activityManager != null && activityManager.isLowRamDevice(), extendedBuffering);
        // The four buffer durations go to the first builder call, and back-buffer and byte target
        // to the second. The two booleans follow, all read from the chosen config.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(effectsKtBuildPlaybackConfig.getMinBufferMs(), effectsKtBuildPlaybackConfig.getMaxBufferMs(), effectsKtBuildPlaybackConfig.getBufferForPlaybackMs(), effectsKtBuildPlaybackConfig.getBufferForPlaybackAfterRebufferMs()).setBackBuffer(effectsKtBuildPlaybackConfig.getBackBufferMs(), effectsKtBuildPlaybackConfig.getRetainBackBuffer()).setTargetBufferBytes(effectsKtBuildPlaybackConfig.getTargetBufferBytes()).setPrioritizeTimeOverSizeThresholds(effectsKtBuildPlaybackConfig.getPrioritizeTimeOverSize()).build();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(loadControl, "build(...)");
        return loadControl;
    }

    /**
     * The viewport starts from the physical display size. The fixed 1920 by 1080 values are passed
     * only when keepFullViewport is false.
     */
    public static final DefaultTrackSelector createTrackSelector(Context context, boolean keepFullViewport) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters().setViewportSizeToPhysicalDisplaySize(context, true);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(parametersBuilder, "setViewportSizeToPhysicalDisplaySize(...)");
        if (!keepFullViewport) {
            parametersBuilder.setMaxVideoSize(1920, 1080);
        }
        trackSelector.setParameters(parametersBuilder);
        return trackSelector;
    }

    /**
     * Checks are ordered. MAINLAND with a backup URL always uses it, whatever refreshCount is.
     * ANIME with two or more lines refreshes once, then rotates through untried lines until
     * findUntriedLine returns null. Every other case, including MAINLAND without a backup or ANIME
     * with one line, refreshes while refreshCount is below maxRefreshCount. With the default of 2,
     * counts 0 and 1 refresh and 2 gives EXHAUSTED.
     */
    public static final AutoRecoveryDecision decideRetry(ContentType mode, int refreshCount, boolean hasBackupUrl, List<PlaybackLine> availableLines, String currentLineId, Set<String> triedLineIds, int maxRefreshCount) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mode, "mode");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(availableLines, "availableLines");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(triedLineIds, "triedLineIds");
        if (mode == ContentType.MAINLAND && hasBackupUrl) {
            return new AutoRecoveryDecision(LineAction.USE_BACKUP_URL, null, 2, null);
        }
        if (mode == ContentType.ANIME && availableLines.size() >= 2) {
            if (refreshCount < 1) {
                return new AutoRecoveryDecision(LineAction.SAME_LINE_REFRESH, null, 2, null);
            }
            // currentLineId is also excluded here, so the line that just failed is never chosen
            // again.
            PlaybackLine playbackLineFindUntriedLine = findUntriedLine(availableLines, currentLineId, triedLineIds);
            return playbackLineFindUntriedLine != null ? new AutoRecoveryDecision(LineAction.SWITCH_ANIME_LINE, playbackLineFindUntriedLine) : new AutoRecoveryDecision(LineAction.EXHAUSTED, null, 2, null);
        }
        return refreshCount < maxRefreshCount ? new AutoRecoveryDecision(LineAction.SAME_LINE_REFRESH, null, 2, null) : new AutoRecoveryDecision(LineAction.EXHAUSTED, null, 2, null);
    }

    public static /* synthetic */ AutoRecoveryDecision decideRetry$default(ContentType contentType, int refreshCount, boolean hasBackupUrl, List list, String currentLineId, Set set, int maxRefreshCount, int mask, Object marker) {
        // Bit 64 marks the seventh argument as omitted and sets the refresh limit to 2.
        if ((mask & 64) != 0) {
            maxRefreshCount = 2;
        }
        return decideRetry(contentType, refreshCount, hasBackupUrl, list, currentLineId, set, maxRefreshCount);
    }

    /* True when some group is selected, video groups (type 2) exist, and none of them is selected or has a supported track. */
    public static final boolean hasNoUsableVideo(List<TrackGroupSnapshot> groups) {
        // Empty input fails the first test, so an empty list is never reported.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(groups, "groups");
        if (groups.isEmpty()) {
            return false;
        }
        boolean anySelected = false;
        Iterator<TrackGroupSnapshot> it = groups.iterator();
        while (it.hasNext()) {
            if (it.next().isSelected()) {
                anySelected = true;
                break;
            }
        }
        if (!anySelected) {
            return false;
        }
        // Later checks look only at the filtered groups, so a selected group of another type does
        // not count.
        ArrayList arrayList = new ArrayList();
        for (Object group : groups) {
            if (((TrackGroupSnapshot) group).getTrackType() == 2) {
                arrayList.add(group);
            }
        }
        if (arrayList.isEmpty()) {
            return false;
        }
        Iterator selectedIt = arrayList.iterator();
        while (selectedIt.hasNext()) {
            if (((TrackGroupSnapshot) selectedIt.next()).isSelected()) {
                return false;
            }
        }
        Iterator supportedIt = arrayList.iterator();
        while (supportedIt.hasNext()) {
            if (((TrackGroupSnapshot) supportedIt.next()).getHasSupportedTrack()) {
                return false;
            }
        }
        return true;
    }

    public static final boolean isHlsSource(String mediaType, String url) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mediaType, "mediaType");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(url, "url");
        // Either test passing is enough. A URL match alone marks the source as HLS even when
        // mediaType names another format.
        return kotlin.text.StringsKt.equals(mediaType, "hls", true) || kotlin.text.StringsKt.endsWith(kotlin.text.StringsKt.substringBefore(url, '?', url), ".m3u8", true);
    }

    /**
     * Each reason maps to a stable key and user-facing text. RATE_LIMITED is the only one that
     * becomes a PolicyLimit with a separate title; all others become ToastOrInline. A reason not
     * listed reaches the default branch and throws.
     */
    public static final GateResult toUserMessage(PlaybackError classified) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(classified, "classified");
        switch (classified.getReason()) {
            case SOURCE_LINK_EXPIRED:
                return new GateResult.ToastOrInline("source_link_expired", "播放链接已失效，请重试或切换线路继续观看");
            case SOURCE_UNAVAILABLE:
                return new GateResult.ToastOrInline("source_unavailable", "当前线路视频源暂时不可用，请重试或切换其他线路");
            case RATE_LIMITED:
                return new GateResult.PolicyLimit("rate_limited", "播放请求过于频繁", "当前播放源请求较多，请稍后重试或切换其他线路", false, 0L, 16, null);
            case NETWORK:
                return new GateResult.ToastOrInline("network_error", "播放网络连接中断，请检查电视网络后重试或切换线路");
            case NETWORK_TIMEOUT:
                return new GateResult.ToastOrInline("network_timeout", "视频流连接超时，请检查电视网络或切换线路后重试");
            case STALL_TIMEOUT:
                return new GateResult.ToastOrInline("stall_timeout", "视频加载超时，请检查网络或切换线路、清晰度后重试");
            case DECODE_FORMAT:
                return new GateResult.ToastOrInline("decode_format", "当前视频编码硬解异常，可尝试切换软解模式或清晰度后重试");
            case NO_VIDEO_TRACK:
                return new GateResult.ToastOrInline("no_video_track", "当前视频画面轨道不受当前解码器支持，请尝试切换软解模式或清晰度");
            case SECURITY_TLS:
                return new GateResult.ToastOrInline("transport_security_failed", "视频流安全连接校验失败，请检查电视系统时间或网络环境后重试");
            case OFFLINE_FILE_CORRUPTED:
                return new GateResult.ToastOrInline("offline_file_corrupted", "视频文件异常，请重新加载");
            case UNKNOWN:
                return new GateResult.ToastOrInline("player_error", "视频解码或拉流异常，可尝试切换线路、清晰度或软解模式后重试");
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
    }

    /**
     * A null json, a missing or blank field, a parse failure or a result at or below zero all
     * yield null. Callers can treat null as "no expiry known".
     */
    public static final Long parseExpiresAt(JSONObject json) {
        Object parseResult;
        String rawExpiresAt = json != null ? json.optString("expires_at") : null;
        String expiresAt = rawExpiresAt != null ? kotlin.text.StringsKt.trim(rawExpiresAt).toString() : null;
        if (expiresAt == null) {
            expiresAt = "";
        }
        if (expiresAt.length() == 0) {
            return null;
        }
        // Any throwable from parsing is caught here, so bad text never leaves this method as an
        // exception.
        try {
            parseResult = IsoDateTime.parseMillis(expiresAt);
        } catch (Throwable throwable) {
            parseResult = null;
        }
        Long expiresAtMillis = (Long) ((parseResult == null) ? null : parseResult);
        if (expiresAtMillis == null || expiresAtMillis.longValue() <= 0) {
            return null;
        }
        return expiresAtMillis;
    }

    /**
     * A null player returns at once. A null playerView is allowed and only skips the detach step.
     */
    public static final void releasePlayer(PlayerView playerView, ExoPlayer player) {
        if (player == null) {
            return;
        }
        try {
            // The view is cleared only when it still shows this player, so a view already showing
            // another player is left alone.
            if ((playerView != null ? playerView.getPlayer() : null) == player) {
                playerView.setPlayer(null);
            }
        } catch (Throwable throwable) {
        }
        // Each of the remaining four calls has its own try, so a throw in one still lets the later
        // ones run in this order.
        try {
            player.setPlayWhenReady(false);
        } catch (Throwable throwable2) {
        }
        try {
            player.stop();
        } catch (Throwable throwable3) {
        }
        try {
            player.clearMediaItems();
        } catch (Throwable throwable4) {
        }
        try {
            player.release();
        } catch (Throwable throwable5) {
        }
    }

    /**
     * The trigger is picked by priority. An account change always forces EntitlementRefresh and
     * drops the supplied trigger. A reload change keeps the supplied trigger or uses ManualRetry.
     * With no change, the supplied trigger or Initial is used. For example, a tracker at reload 3,
     * reload nonce 4, same account and a null trigger gives ManualRetry.
     */
    public static final LoadRequestPlan createRetryState(LoadNonceTracker tracker, int reloadNonce, int accountLoginNonce, DownloadTrigger downloadTrigger, Long expiresAt, long now) {
        DownloadTrigger downloadTrigger2;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tracker, "tracker");
        boolean reloadChanged = reloadNonce != tracker.getLastHandledReloadNonce();
        boolean accountChanged = accountLoginNonce != tracker.getLastHandledAccountLoginNonce();
        if (accountChanged) {
            downloadTrigger2 = DownloadTrigger.EntitlementRefresh;
        } else if (reloadChanged) {
            downloadTrigger2 = downloadTrigger == null ? DownloadTrigger.ManualRetry : downloadTrigger;
        } else {
            downloadTrigger2 = downloadTrigger == null ? DownloadTrigger.Initial : downloadTrigger;
        }
        // The second argument is true for every trigger except Initial. The third comes from
        // checking expiresAt against now with the helper's default third argument.
        AnimeLoadRequestFlags loadRequestFlagsFlagsForTrigger = LoadRequests.flagsForTrigger(downloadTrigger2, downloadTrigger2 != DownloadTrigger.Initial, LoadRequests.isNearExpiry$default(expiresAt, now, 0L, 4, null));
        return new LoadRequestPlan(downloadTrigger2, loadRequestFlagsFlagsForTrigger.getForceLocalReload(), loadRequestFlagsFlagsForTrigger.getServerForceRefresh(), new LoadNonceTracker(reloadNonce, accountLoginNonce));
    }

    public static /* synthetic */ LoadRequestPlan createRetryState$default(LoadNonceTracker loadNonceTracker, int reloadNonce, int accountLoginNonce, DownloadTrigger downloadTrigger, Long expiresAt, long now, int mask, Object marker) {
        // Bit 32 marks the sixth argument as omitted and fills now from the system clock at call
        // time.
        if ((mask & 32) != 0) {
            now = System.currentTimeMillis();
        }
        return createRetryState(loadNonceTracker, reloadNonce, accountLoginNonce, downloadTrigger, expiresAt, now);
    }

    /**
     * The two returned flags are independent. A line switch needs ANIME, at least two lines and a
     * line from pickNextLine. Software fallback is asked for when the kind or errorCode names a
     * decode-format or missing-video-track problem and software decoding is not already active. A
     * matching errorCode string alone is enough, even if kind says otherwise.
     */
    public static final PlaybackErrorButtonsSpec decideErrorRecovery(ContentType mode, ErrorKind kind, String errorCode, boolean softwareDecodeActive, List<PlaybackLine> availableLines, String currentLineId, Set<String> triedLineIds) {
        PlaybackLine playbackLinePickNextLine;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mode, "mode");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(availableLines, "availableLines");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(triedLineIds, "triedLineIds");
        if (mode != ContentType.ANIME || availableLines.size() < 2) {
            playbackLinePickNextLine = null;
        } else {
            playbackLinePickNextLine = pickNextLine(availableLines, currentLineId, triedLineIds);
        }
        // The two code strings match the keys toUserMessage produces for those reasons.
        return new PlaybackErrorButtonsSpec(mode == ContentType.ANIME && availableLines.size() >= 2 && playbackLinePickNextLine != null, ((kind == ErrorKind.DECODE_FORMAT || kind == ErrorKind.NO_VIDEO_TRACK) || kotlin.collections.SetsKt.setOf("decode_format", "no_video_track").contains(errorCode)) && !softwareDecodeActive, playbackLinePickNextLine);
    }

    /**
     * Checked in order. The override is used only when preferred and positive. Otherwise the
     * configured value is used if positive, otherwise the fallback. For example, preferOverride
     * true, override 0 and configured 8000 gives 8000.
     */
    public static final long pickTimeout(boolean preferOverride, long overrideMs, long configuredMs, long fallbackMs) {
        if (preferOverride && overrideMs > 0) {
            return kotlin.ranges.RangesKt.coerceAtLeast(overrideMs, 0L);
        }
        if (configuredMs > 0) {
            return kotlin.ranges.RangesKt.coerceAtLeast(configuredMs, 0L);
        }
        return kotlin.ranges.RangesKt.coerceAtLeast(fallbackMs, 0L);
    }

    /* Returns the trimmed URL when it is http(s) with a non-loopback host, otherwise an empty string. */
    public static final String sanitizeUrl(String url) {
        // A null or blank input returns an empty string before any parsing.
        String trimmed = url != null ? kotlin.text.StringsKt.trim(url).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() == 0) {
            return "";
        }
        Object uriResult;
        try {
            uriResult = new URI(trimmed);
        } catch (Throwable throwable) {
            uriResult = null;
        }
        // A parse failure is caught above and gives a null URI, so malformed input also yields an
        // empty string.
        URI uri = (URI) ((uriResult == null) ? null : uriResult);
        if (uri == null) {
            return "";
        }
        String scheme = uri.getScheme();
        String lowerScheme;
        if (scheme != null) {
            Locale ROOT = Locale.ROOT;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(ROOT, "ROOT");
            lowerScheme = scheme.toLowerCase(ROOT);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerScheme, "toLowerCase(...)");
        } else {
            lowerScheme = null;
        }
        if (lowerScheme == null) {
            lowerScheme = "";
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(lowerScheme, "https") && !kotlin.jvm.internal.Intrinsics.areEqual(lowerScheme, "http")) {
            return "";
        }
        String host = uri.getHost();
        String lowerHost;
        if (host != null) {
            Locale ROOT2 = Locale.ROOT;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(ROOT2, "ROOT");
            lowerHost = host.toLowerCase(ROOT2);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerHost, "toLowerCase(...)");
        } else {
            lowerHost = null;
        }
        if (lowerHost == null) {
            lowerHost = "";
        }
        // A host that is missing, as in a URI with no authority, counts as empty and is rejected
        // like the listed loopback and wildcard hosts.
        return (lowerHost.length() == 0 || kotlin.jvm.internal.Intrinsics.areEqual(lowerHost, "localhost") || kotlin.jvm.internal.Intrinsics.areEqual(lowerHost, "127.0.0.1") || kotlin.jvm.internal.Intrinsics.areEqual(lowerHost, "::1") || kotlin.jvm.internal.Intrinsics.areEqual(lowerHost, "[::1]") || kotlin.jvm.internal.Intrinsics.areEqual(lowerHost, "0.0.0.0") || kotlin.text.StringsKt.startsWith(lowerHost, "127.", false)) ? "" : trimmed;
    }

    /**
     * Works only for MAINLAND and a non-null option. An option with no parsable expiry is not
     * treated as expired.
     */
    public static final JSONObject findBackupOption(ContentType mode, JSONObject option, Set<String> triedBackupUrls, long now) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mode, "mode");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(triedBackupUrls, "triedBackupUrls");
        if (mode != ContentType.MAINLAND || option == null) {
            return null;
        }
        Long expiresAt = parseExpiresAt(option);
        // Equality counts as expired, so an expiry exactly at now is already rejected.
        if (expiresAt != null && expiresAt.longValue() <= now) {
            return null;
        }
        Object fallbackResult;
        try {
            fallbackResult = BackupUrls.buildFallbackConfig(option);
        } catch (Throwable throwable) {
            fallbackResult = null;
        }
        // If building the fallback throws, the catch above makes this null and the method returns
        // null.
        JSONObject fallback = (JSONObject) ((fallbackResult == null) ? null : fallbackResult);
        if (fallback == null) {
            return null;
        }
        String url = kotlin.text.StringsKt.trim(fallback.optString("url")).toString();
        // A URL already in triedBackupUrls gives null, which makes decideRetry's caller stop
        // offering the same backup twice.
        if (url.length() == 0 || triedBackupUrls.contains(url)) {
            return null;
        }
        return fallback;
    }

    public static /* synthetic */ JSONObject findBackupOption$default(ContentType contentType, JSONObject option, Set set, long now, int mask, Object marker) {
        if ((mask & 8) != 0) {
            now = System.currentTimeMillis();
        }
        return findBackupOption(contentType, option, set, now);
    }

    /**
     * Prefers an untried line. Once every line has been tried, it steps to the line after the
     * current one, wrapping at the end. For example, with A, B, C all tried, current B gives C and
     * current C gives A. An unknown current id gives index 0.
     */
    public static final PlaybackLine pickNextLine(List<PlaybackLine> availableLines, String currentLineId, Set<String> triedLineIds) {
        int currentIndex;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(availableLines, "availableLines");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(triedLineIds, "triedLineIds");
        PlaybackLine playbackLineFindUntriedLine = findUntriedLine(availableLines, currentLineId, triedLineIds);
        if (playbackLineFindUntriedLine != null) {
            return playbackLineFindUntriedLine;
        }
        if (availableLines.size() < 2) {
            return null;
        }
        Iterator<PlaybackLine> it = availableLines.iterator();
        int index = 0;
        while (true) {
            if (!it.hasNext()) {
                currentIndex = -1;
                break;
            }
            if (kotlin.jvm.internal.Intrinsics.areEqual(it.next().getId(), currentLineId)) {
                currentIndex = index;
                break;
            }
            index++;
        }
        PlaybackLine playbackLine = availableLines.get(currentIndex >= 0 ? (currentIndex + 1) % availableLines.size() : 0);
        // This can match only when ids repeat. The loop below then returns the first line whose id
        // differs from the current one.
        if (kotlin.jvm.internal.Intrinsics.areEqual(playbackLine.getId(), currentLineId)) {
            playbackLine = null;
        }
        if (playbackLine != null) {
            return playbackLine;
        }
        for (PlaybackLine playbackLine2 : availableLines) {
            if (!kotlin.jvm.internal.Intrinsics.areEqual(playbackLine2.getId(), currentLineId)) {
                return playbackLine2;
            }
        }
        return null;
    }

    /**
     * Fewer than two lines always gives null, so a single-line list never rotates.
     */
    public static final PlaybackLine findUntriedLine(List<PlaybackLine> availableLines, String currentLineId, Set<String> triedLineIds) {
        int currentIndex;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(availableLines, "availableLines");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(triedLineIds, "triedLineIds");
        if (availableLines.size() < 2) {
            return null;
        }
        Set<String> excludedBuilder = kotlin.collections.SetsKt.createSetBuilder();
        excludedBuilder.addAll(triedLineIds);
        // The current id is excluded too, unless it is null or fails the same id check used on
        // candidates below.
        if (currentLineId != null && !kotlin.text.StringsKt.isBlank(currentLineId)) {
            excludedBuilder.add(currentLineId);
        }
        Set<String> excluded = kotlin.collections.SetsKt.build(excludedBuilder);
        Iterator<PlaybackLine> it = availableLines.iterator();
        int index = 0;
        while (true) {
            if (!it.hasNext()) {
                currentIndex = -1;
                break;
            }
            if (kotlin.jvm.internal.Intrinsics.areEqual(it.next().getId(), currentLineId)) {
                currentIndex = index;
                break;
            }
            index++;
        }
        // The scan starts just after the current line and wraps, visiting each index once. For
        // example, with lines A, B, C, current A and tried {B}, it visits B (excluded) and then
        // returns C. An unknown current starts at 0.
        int start = currentIndex >= 0 ? currentIndex + 1 : 0;
        int size = availableLines.size();
        for (int offset = 0; offset < size; offset++) {
            PlaybackLine playbackLine = availableLines.get((start + offset) % availableLines.size());
            // Lines whose id fails this check are skipped even if untried.
            if (!kotlin.text.StringsKt.isBlank(playbackLine.getId()) && !excluded.contains(playbackLine.getId())) {
                return playbackLine;
            }
        }
        return null;
    }

    /**
     * The option's own expiry wins. fallbackTrack's is used only when the option has none that
     * parses above zero. fallbackTrack may be null, because parseExpiresAt accepts null.
     */
    public static final boolean isOptionExpired(JSONObject optionTrack, JSONObject fallbackTrack, long now) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(optionTrack, "optionTrack");
        Long lParseExpiresAt = parseExpiresAt(optionTrack);
        Long fallbackExpiresAt = parseExpiresAt(fallbackTrack);
        return LoadRequests.isNearExpiry$default(lParseExpiresAt == null ? fallbackExpiresAt : lParseExpiresAt, now, 0L, 4, null);
    }

    public static /* synthetic */ boolean isOptionExpired$default(JSONObject optionTrack, JSONObject fallbackTrack, long now, int mask, Object marker) {
        // Bit 4 marks now as omitted and reads the system clock.
        if ((mask & 4) != 0) {
            now = System.currentTimeMillis();
        }
        return isOptionExpired(optionTrack, fallbackTrack, now);
    }

    /**
     * True only when fallback has not been applied and the state reports it is required. This
     * keeps the same fallback from being applied twice.
     */
    public static final boolean isPlayableState(DecoderFallbackState state, boolean alreadyApplied) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "state");
        return !alreadyApplied && state.requiresFallback();
    }

    /**
     * Every condition must hold. With the default of 15000 ms, an elapsed time of 14999 still
     * gives false.
     */
    public static final boolean isStableForRecovery(boolean isPlaying, boolean isReady, boolean isBuffering, boolean hasError, long elapsedMs, long minStableMs) {
        return isPlaying && isReady && !isBuffering && !hasError && elapsedMs >= minStableMs;
    }

    public static /* synthetic */ boolean isStableForRecovery$default(boolean isPlaying, boolean isReady, boolean isBuffering, boolean hasError, long elapsedMs, long minStableMs, int mask, Object marker) {
        if ((mask & 32) != 0) {
            minStableMs = 15000;
        }
        return isStableForRecovery(isPlaying, isReady, isBuffering, hasError, elapsedMs, minStableMs);
    }

    /**
     * Through isInactive, this returns true only when mode is not ANIME and isHlsSource finds no
     * HLS match.
     */
    public static final boolean isAnimeHlsSource(ContentType mode, String mediaType, String url) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mode, "mode");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mediaType, "mediaType");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(url, "url");
        return isInactive(mode == ContentType.ANIME, isHlsSource(mediaType, url));
    }
}
