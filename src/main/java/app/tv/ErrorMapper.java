/*
 * Turns failures into a GateResult the TV UI can act on. toErrorResult walks an exception's cause
 * chain and tests it against a fixed priority list of exception types. Backend errors found there
 * are passed to toErrorResultFromCode, which maps the lowercased error code first and the HTTP
 * status second. Server-supplied text goes through sanitizeMessage before display, which swaps in
 * a local Chinese fallback for blank, blacklisted or long non-Chinese text. The mapper keeps no
 * mutable state; its only shared data is the static blacklist pattern.
 */
package app.tv;

import app.anime.SecureConnectionException;
import app.anime.SecurityConfigUpdatedException;
import app.anime.ServerException;
import app.anime.ServiceException;
import app.anime.TransportConfigPendingException;
import app.anime.TransportException;
import app.session.BackoffException;
import app.session.BusinessException;
import app.session.LoginRequired;
import app.session.NoticeError;
import app.session.RiskRestricted;
import app.update.ApkAsset;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;
import kotlin.text.StringsKt;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * TV 端统一异常映射器：把异常链与接口错误码翻译为 {@link GateResult}。
 *
 * <p>展示前的文案都经过 {@link #sanitizeMessage(String, String)} 过滤：原始错误串、
 * 堆栈及网络库细节不会直接展示，而是改用兜底文案。
 */
public final class ErrorMapper {

    /**
     * Single shared instance. The private constructor blocks others, and one instance serves all
     * callers because the mapper holds no per-call fields.
     */
    public static final ErrorMapper INSTANCE = new ErrorMapper();

    private ErrorMapper() {
    }

    /**
     * Caps the cause walk. The step function below stops only on a direct self-reference, so only
     * this limit ends a longer loop such as A → B → A.
     */
    private static final int MAX_CAUSE_DEPTH = 8;

    /** 敏感词黑名单：命中时改用兜底文案。 */
    public static final Regex SENSITIVE_PATTERN = new Regex(
            "(exception|sql|mysql|redis|stacktrace|traceback|okhttp|http\\s+\\d{3}|eof|socket|timeout|connectexception|ssl|tls|json|nullpointer)",
            RegexOption.IGNORE_CASE
    );

    /**
     * 将任意 {@link Throwable} 映射为 {@link GateResult}。
     */
    public GateResult toErrorResult(Throwable throwable) {
        return toErrorResult(throwable, "加载失败，请稍后重试");
    }

    public GateResult toErrorResult(Throwable throwable, String fallbackMessage) {
        // A null throwable yields an inline result with an empty code and the caller's fallback
        // text, and no chain is walked.
        if (throwable == null) {
            return new GateResult.ToastOrInline("", fallbackMessage);
        }
        // 沿 cause 链展开，最多取 MAX_CAUSE_DEPTH 层，遇到自引用即停止。
        List<Throwable> causes = SequencesKt.toList(
                SequencesKt.take(kotlin.sequences.SequencesKt.generateSequence(throwable, new kotlin.jvm.functions.Function1() {
                    @Override
                    public Object invoke(Object o) {
                        Throwable it = (Throwable) o;
                        Throwable cause = it.getCause();
                        // Returning null ends the chain when there is no cause or when a throwable
                        // reports itself as its own cause.
                        return cause == null || cause == it ? null : cause;
                    }
                }), MAX_CAUSE_DEPTH));
        // Each type gets its own full pass over the chain, so precedence is by type, not by depth.
        // A TransportException anywhere in the list beats a NoticeError or BusinessException
        // wrapped around it, and reordering these loops changes which message users see when a
        // chain holds several kinds.
        for (Throwable current : causes) {
            if (current instanceof TransportException) {
                return new GateResult.ToastOrInline("transport_security_failed", "安全连接校验失败，请检查系统时间或网络环境后重启应用（S07）");
            }
        }
        for (Throwable current : causes) {
            if (current instanceof SecureConnectionException) {
                return new GateResult.ToastOrInline("private_transport_security_failed", "安全中继连接校验失败，请稍后重试或切换网络环境");
            }
        }
        for (Throwable current : causes) {
            if (current instanceof TransportConfigPendingException) {
                return new GateResult.ToastOrInline("transport_configuration_pending", "服务安全配置尚未就绪，请稍后重试或重新打开应用（S07）");
            }
        }
        for (Throwable current : causes) {
            if (current instanceof SecurityConfigUpdatedException) {
                return new GateResult.ToastOrInline("transport_policy_changed", "服务安全配置已更新，请重试");
            }
        }
        for (Throwable current : causes) {
            if (current instanceof ServerException) {
                return new GateResult.ToastOrInline("service_discovery_unavailable", "暂时无法获取服务配置，请检查电视网络连接后重试");
            }
        }
        // 1. 地区限制。
        NoticeError noticeError = (NoticeError) CollectionsKt.firstOrNull(
                new ArrayList<NoticeError>() {{
                    for (Throwable it : causes) {
                        if (it instanceof NoticeError) add((NoticeError) it);
                    }
                }});
        // The double-brace list collects every NoticeError in chain order, and the code treats a
        // null result from CollectionsKt.T as no match. The notice text comes from the server, so it is
        // sanitized, with a region message as the fallback.
        if (noticeError != null) {
            return new GateResult.RegionBlocked(sanitizeMessage(noticeError.getNotice(), "当前地区暂不支持访问此服务"));
        }
        // 2. 设备级 / 账号级访问限制。
        BackoffException backoffException = (BackoffException) CollectionsKt.firstOrNull(
                new ArrayList<BackoffException>() {{
                    for (Throwable it : causes) {
                        if (it instanceof BackoffException) add((BackoffException) it);
                    }
                }});
        // Device backoff is checked before account risk, so a chain holding both reports
        // tv_device_banned. isPermanent only chooses between the suspended and the temporary
        // wording; the code stays the same.
        if (backoffException != null) {
            return new GateResult.DeviceBanned(
                    "tv_device_banned",
                    backoffException.isPermanent()
                            ? "当前电视设备已被暂停访问，请联系客服核实"
                            : "当前电视设备存在异常访问限制，请稍后重试或联系客服"
            );
        }
        RiskRestricted riskRestricted = (RiskRestricted) CollectionsKt.firstOrNull(
                new ArrayList<RiskRestricted>() {{
                    for (Throwable it : causes) {
                        if (it instanceof RiskRestricted) add((RiskRestricted) it);
                    }
                }});
        // Reuses the DeviceBanned kind under code account_restricted. getManualBlocked selects the
        // contact-support text over the try-later text.
        if (riskRestricted != null) {
            return new GateResult.DeviceBanned(
                    "account_restricted",
                    riskRestricted.getManualBlocked()
                            ? "当前账号访问受限，请联系客服核实"
                            : "当前账号存在异常访问限制，请稍后重试"
            );
        }
        // 3. 需要登录：引导手机扫码登录。
        for (Throwable current : causes) {
            // Checked before BusinessException, so a login requirement wins even when a business
            // error wraps it. The message is fixed and never taken from the exception.
            if (current instanceof LoginRequired) {
                return new GateResult.RequireQrLogin("tv_login_required", "请使用晨光影视手机 App 扫码登录后继续观看");
            }
        }
        // 4. 后端业务错误按状态码与错误码映射。
        BusinessException business = (BusinessException) CollectionsKt.firstOrNull(
                new ArrayList<BusinessException>() {{
                    for (Throwable it : causes) {
                        if (it instanceof BusinessException) add((BusinessException) it);
                    }
                }});
        // Business errors supply status, code, server message and retry wait, so every code rule
        // can apply. The caller's fallback is passed on for unmatched codes.
        if (business != null) {
            return toErrorResultFromCode(
                    business.getStatusCode(),
                    business.getCode(),
                    business.getErrorMessage(),
                    business.getRetryAfterSeconds(),
                    ApkAsset.INSTANCE.getUpdateUrl(),
                    "https://landing.example",
                    fallbackMessage);
        }
        // 服务异常只带状态码与重试等待时间。
        ServiceException service = (ServiceException) CollectionsKt.firstOrNull(
                new ArrayList<ServiceException>() {{
                    for (Throwable it : causes) {
                        if (it instanceof ServiceException) add((ServiceException) it);
                    }
                }});
        // Only a numeric code and a delay are available here, so the status checks in
        // toErrorResultFromCode carry the decision.
        if (service != null) {
            return toErrorResultFromCode(service.getCode(), "", "",
                    service.getRetryAfterSeconds(), ApkAsset.INSTANCE.getUpdateUrl(), "https://landing.example", fallbackMessage);
        }
        // 5. 网络层面错误统一翻译为中文文案。
        for (Throwable current : causes) {
            // SocketTimeoutException is itself an IOException, so this loop must stay before the
            // IOException one. Otherwise timeouts would get the generic network_error text.
            if (current instanceof SocketTimeoutException) {
                return new GateResult.ToastOrInline("network_timeout", "网络连接超时，请检查电视网络后重试");
            }
        }
        for (Throwable current : causes) {
            if (current instanceof IOException) {
                return new GateResult.ToastOrInline("network_error", "网络连接不稳定，请检查电视网络后重试");
            }
        }
        // Reached when nothing in the examined chain matched; the caller's fallback is shown as
        // is, without sanitizing.
        return new GateResult.ToastOrInline("unknown_error", fallbackMessage);
    }

    /**
     * HTTP 状态码 / 错误码到 UI 态的映射。已知错误码优先，其余按状态码处理。
     */
    public GateResult toErrorResultFromCode(
            int statusCode,
            String code,
            String rawMessage,
            long retryAfterSeconds,
            String updateUrl,
            String appLandingUrl,
            String fallbackMessage
    ) {
        // Codes are lowercased with Locale.ROOT so matching does not depend on the device
        // language, for example Turkish dotted-I rules. All code rules run before any status rule,
        // so code tv_vip_required with status 403 yields a VIP gate rather than the permission
        // toast.
        String normalizedCode = StringsKt.trim(code).toString().toLowerCase(Locale.ROOT);
        // 426 跳强制更新页。
        if (statusCode == 426 || normalizedCode.equals("client_update_required")) {
            return new GateResult.RequireForceUpdate(
                    updateUrl,
                    sanitizeMessage(rawMessage, "当前 TV 版本过低，请更新至最新版本")
            );
        }
        // 频率限制 / 重试冷却期。
        if (normalizedCode.equals("rate_limited")
                || normalizedCode.equals("tv_play_rate_limited")
                || normalizedCode.equals("pc_play_rate_limited")
                || normalizedCode.equals("playback_retry_cooldown")
        ) {
            // Example: code RATE_LIMITED with retryAfterSeconds 30, and a server message that
            // sanitizeMessage rejects, gives title 观看请求过于频繁 and a fallback naming 30 seconds. With
            // a wait of 0 or less, the fallback drops the number. Only playback_retry_cooldown
            // gets the shorter retry title.
            return new GateResult.PolicyLimit(
                    normalizedCode,
                    normalizedCode.equals("playback_retry_cooldown") ? "重试过于频繁" : "观看请求过于频繁",
                    sanitizeMessage(rawMessage,
                            retryAfterSeconds > 0
                                    ? "当前操作过于频繁，请在 " + retryAfterSeconds + " 秒后重试"
                                    : "当前操作过于频繁，请稍后再试"),
                    false,
                    retryAfterSeconds
            );
        }
        // 单日观看配额。
        if (normalizedCode.equals("tv_play_daily_limit")
                || normalizedCode.equals("pc_play_daily_limit")) {
            // Daily quotas are the only code-based PolicyLimit built with true as the fourth
            // argument; the wait is passed through unchanged.
            return new GateResult.PolicyLimit(
                    normalizedCode,
                    "今日当前频道观看次数已达上限",
                    sanitizeMessage(rawMessage, "当前频道今日观看配额已用尽，将于明日 00:00（北京时间）自动重置，可先切换其他频道观看"),
                    true,
                    retryAfterSeconds
            );
        }
        // 服务关闭：引导到手机 App 落地页。
        if (normalizedCode.equals("tv_service_closed")
                || normalizedCode.equals("pc_service_closed")) {
            // Shows the server text when acceptable. The given landing URL is replaced with a
            // default when StringsKt.s holds for it.
            return new GateResult.KillSwitch(
                    normalizedCode,
                    sanitizeMessage(rawMessage, "电视端服务暂未开放，请前往晨光影视手机 App 观看"),
                    StringsKt.isBlank(appLandingUrl) ? "https://landing.example" : appLandingUrl
            );
        }
        // The read-only and device-management notices always use fixed text and ignore rawMessage,
        // unlike the feature-disabled notice below.
        if (normalizedCode.equals("tv_readonly_interaction")) return new GateResult.ToastOrInline(normalizedCode, "电视端仅支持浏览弹幕与评论，发表互动请使用手机 App");
        if (normalizedCode.equals("tv_device_manage_forbidden")
                || normalizedCode.equals("pc_device_manage_forbidden")) return new GateResult.ToastOrInline(normalizedCode, "电视端不支持管理其他设备，请前往手机 App 的设备管理中操作");
        if (normalizedCode.equals("tv_feature_disabled")
                || normalizedCode.equals("pc_feature_disabled")) return new GateResult.ToastOrInline(normalizedCode, sanitizeMessage(rawMessage, "该功能仅支持晨光影视手机 App 使用"));
        if (normalizedCode.equals("tv_login_required")
                || normalizedCode.equals("pc_login_required")
                || normalizedCode.equals("tv_guest_rate_limited")
                || normalizedCode.equals("pc_guest_rate_limited")
                || normalizedCode.equals("tv_qr_login_only")) {
            // Guest rate limits and QR-only login also lead to QR login. The server code is kept,
            // so callers can tell the causes apart.
            return new GateResult.RequireQrLogin(normalizedCode, sanitizeMessage(rawMessage, "请使用晨光影视手机 App 扫码登录后继续观看"));
        }
        // Account-count limits always pass a zero wait, whatever retryAfterSeconds the server
        // sent.
        if (normalizedCode.equals("tv_device_account_limit")
                || normalizedCode.equals("pc_device_account_limit")) return new GateResult.PolicyLimit(normalizedCode, "当前电视设备登录账号数已达上限", sanitizeMessage(rawMessage, "为保障账号安全，单台电视 24 小时内切换登录账号次数受限，请稍后再试"), false, 0L);
        if (normalizedCode.equals("tv_ip_account_limit")
                || normalizedCode.equals("pc_ip_account_limit")) return new GateResult.PolicyLimit(normalizedCode, "当前网络环境登录账号数已达上限", sanitizeMessage(rawMessage, "当前网络下短期登录账号过多，请稍后再试或切换家庭网络"), false, 0L);
        // 4K 画质 VIP 门禁。
        if (normalizedCode.equals("tv_4k_vip_required")
                || normalizedCode.equals("pc_4k_vip_required")) {
            // The boolean separates the 4K picture-quality gate (true) from the per-episode VIP
            // gate below (false).
            return new GateResult.VipGate(
                    normalizedCode,
                    true,
                    "4K 臻彩画质为 VIP 专享",
                    sanitizeMessage(rawMessage, "4K 臻彩画质仅限 VIP 会员使用，您可切换至 1080P 免费观看或前往手机 App 升级 VIP")
            );
        }
        // 单集级门禁（VIP 专享）。
        if (normalizedCode.equals("tv_vip_required")
                || normalizedCode.equals("pc_vip_required")) {
            return new GateResult.VipGate(normalizedCode, false, "VIP 会员专享剧集", sanitizeMessage(rawMessage, "当前剧集为 VIP 会员专享，请前往晨光影视手机 App 开通后继续大屏观看"));
        }
        if (normalizedCode.equals("tv_device_banned")
                || normalizedCode.equals("pc_device_banned")) {
            return new GateResult.DeviceBanned(normalizedCode, sanitizeMessage(rawMessage, "当前电视设备已被暂停访问，如有疑问请联系官方客服"));
        }
        // 未知错误码：按 HTTP 状态码兜底。
        if (statusCode == 401) {
            // A bare 401 ignores the server message and always reports an expired login under code
            // unauthorized.
            return new GateResult.RequireQrLogin("unauthorized", "登录状态已过期，请使用手机 App 重新扫码登录");
        }
        if (statusCode == 403) {
            return new GateResult.ToastOrInline(normalizedCode, sanitizeMessage(rawMessage, "暂无权限访问当前内容"));
        }
        if (statusCode == 429) {
            // A 429 with an unrecognized code keeps that code; StringsKt.s decides when rate_limited is
            // substituted.
            return new GateResult.PolicyLimit(
                    StringsKt.isBlank(normalizedCode) ? "rate_limited" : normalizedCode,
                    "请求过于频繁",
                    sanitizeMessage(rawMessage, "当前请求较多，请稍后重试"),
                    false,
                    retryAfterSeconds
            );
        }
        if (statusCode == 503) {
            return new GateResult.ToastOrInline(
                    StringsKt.isBlank(normalizedCode) ? "service_unavailable" : normalizedCode,
                    sanitizeMessage(rawMessage, "服务暂时繁忙或维护中，请稍后重试"));
        }
        // Any other status, such as 500, shows the server text if acceptable, else the caller's
        // fallback, under the normalized code.
        return new GateResult.ToastOrInline(normalizedCode, sanitizeMessage(rawMessage, fallbackMessage));
    }

    /**
     * 空消息或命中敏感词时返回 fallback；其余消息最多保留 180 个字符。
     */
    public String sanitizeMessage(String raw, String fallback) {
        // Null is treated as empty, so callers may pass missing server messages directly. An empty
        // result returns the fallback before any pattern work.
        String trimmed = StringsKt.trim(raw == null ? "" : raw).toString();
        if (trimmed.length() == 0) return fallback;
        // The blacklist has no word boundaries, so substrings also match: 'jsonp' hits json and
        // 'HTTP 502' hits the status alternative, while 'http502' without whitespace does not. A
        // hit discards the whole message, Chinese text included.
        if (SENSITIVE_PATTERN.containsMatchIn(trimmed)) return fallback;
        // 不含中文且超过 80 个字符的消息视为原始错误串。
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // Characters from U+4E00 up to U+9FFF count as Chinese, and one anywhere ends the scan
            // and keeps the message. The length test runs only on the last character, so it fires
            // only for text with no Chinese at all. Example: an 81-character English message
            // returns the fallback, while an 80-character one is kept.
            if (c >= '一' && c < '\uA000') break;
            if (i == trimmed.length() - 1 && trimmed.length() > 80) return fallback;
        }
        // Long Chinese text is not rejected, only cut here, so a 300-character notice still
        // reaches the screen.
        return StringsKt.take(trimmed, 180);
    }
}
