/*
 * Pure transition functions for the QR login states. createWaitingState starts from a freshly
 * created ticket, applyPoll folds in each poll response, tickCountdown recomputes the countdown
 * between polls, and fromThrowable turns errors into Failed. Every function takes the current time
 * in epoch seconds from the caller and returns a new state instead of changing one. Only
 * WaitingScan and ScannedConfirming move forward; every other state passes through unchanged.
 * refreshTicket keeps the ticket's local expiry in step with the server's reported expiry through
 * a clock offset.
 */
package app.tv;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.util.Locale;

/**
 * QR 登录状态机转换器。
 */
public final class QrLoginStateMapper {

    public static final QrLoginStateMapper instance = new QrLoginStateMapper();

    /**
     * 创建初始等待扫码状态。
     *
     * @param ticket      二维码创建结果
     * @param nowEpochSec 当前时间（epoch 秒）
     * @return WaitingScan 或 Expired
     */
    public final QrLoginState createWaitingState(QrTicket ticket, long nowEpochSec) {
        Intrinsics.checkNotNullParameter(ticket, "ticket");
        // Clamped at 0, so a ticket already past its expiry goes straight to Expired with the
        // default message. Example: an expiry of 1000 with now at 940 gives WaitingScan with 60
        // seconds.
        long remainingSeconds = RangesKt.coerceAtLeast(
                ticket.getExpiresAtEpochSec() - nowEpochSec, 0L);
        if (remainingSeconds <= 0L) {
            return new QrLoginState.Expired(null, 1, null);
        }
        return new QrLoginState.WaitingScan(ticket, remainingSeconds);
    }

    /**
     * 将异常转换为失败状态。
     *
     * @param throwable 异常对象
     * @return Failed 状态
     */
    public final QrLoginState fromThrowable(Throwable throwable) {
        // An IllegalStateException whose message contains the fixed credential phrase keeps its
        // own message under code qr_token_missing. Every other throwable goes through ErrorMapper.
        if (throwable instanceof IllegalStateException) {
            IllegalStateException e = (IllegalStateException) throwable;
            String message = e.getMessage();
            if (message != null && StringsKt.contains(message, "登录凭证", false)) {
                String reason = e.getMessage();
                if (reason == null) reason = "";
                return new QrLoginState.Failed("qr_token_missing", reason);
            }
        }
        // Each recognized GateResult variant maps its code and message into Failed, with
        // KillSwitch supplying its notice instead. Any other result gets code qr_error and a fixed
        // message of its own.
        GateResult result = ErrorMapper.INSTANCE.toErrorResult(throwable, "二维码登录暂时不可用，请稍后重试");
        QrLoginState failed;
        if (result instanceof GateResult.DeviceBanned) {
            GateResult.DeviceBanned banned = (GateResult.DeviceBanned) result;
            failed = new QrLoginState.Failed(banned.getCode(), banned.getMessage());
        } else if (result instanceof GateResult.PolicyLimit) {
            GateResult.PolicyLimit limit = (GateResult.PolicyLimit) result;
            failed = new QrLoginState.Failed(limit.getCode(), limit.getMessage());
        } else if (result instanceof GateResult.KillSwitch) {
            GateResult.KillSwitch kill = (GateResult.KillSwitch) result;
            failed = new QrLoginState.Failed(kill.getCode(), kill.getNotice());
        } else if (result instanceof GateResult.ToastOrInline) {
            GateResult.ToastOrInline toast = (GateResult.ToastOrInline) result;
            failed = new QrLoginState.Failed(toast.getCode(), toast.getMessage());
        } else {
            failed = new QrLoginState.Failed("qr_error", "获取登录二维码失败，请刷新重试");
        }
        return failed;
    }

    /**
     * 应用轮询结果，更新状态。
     *
     * @param current     当前状态
     * @param poll        轮询结果
     * @param nowEpochSec 当前时间（epoch 秒）
     * @return 更新后的状态
     */
    public final QrLoginState applyPoll(QrLoginState current, QrPollResult poll,
                                        long nowEpochSec) {
        Intrinsics.checkNotNullParameter(current, "current");
        Intrinsics.checkNotNullParameter(poll, "poll");
        QrTicket ticket;
        // The ticket comes from the live state. For any other state the poll is ignored and
        // current is returned, so a late poll cannot bring back a finished flow.
        if (current instanceof QrLoginState.WaitingScan) {
            ticket = ((QrLoginState.WaitingScan) current).getTicket();
        } else if (current instanceof QrLoginState.ScannedConfirming) {
            ticket = ((QrLoginState.ScannedConfirming) current).getTicket();
        } else {
            return current;
        }
        // Lowercasing with the root locale makes "CONFIRMED" and "confirmed" match and avoids
        // locale-specific case rules.
        String status = poll.getStatus().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(status, "toLowerCase(...)");
        String defaultNickname = "星空会员";
        QrLoginState result;
        if (Intrinsics.areEqual(status, "confirmed")) {
            // A blank nickname is replaced by a fixed default name. The same fallback applies in
            // the scanned branch.
            String nickname = StringsKt.isBlank(poll.getNickname()) ? defaultNickname : poll.getNickname();
            result = new QrLoginState.Confirmed(nickname);
        } else {
            QrTicket updatedTicket;
            // Canceled and expired are decided before the ticket is refreshed, so they win
            // regardless of how much time remains.
            if (Intrinsics.areEqual(status, "canceled")) {
                result = new QrLoginState.Canceled(null, 1, null);
            } else if (Intrinsics.areEqual(status, "expired")) {
                result = new QrLoginState.Expired(null, 1, null);
            } else {
                // Only non-terminal statuses refresh the ticket, and the remaining time is
                // measured against the refreshed local expiry. The final else branch treats any
                // unrecognized status exactly like pending.
                updatedTicket = refreshTicket(ticket, poll, nowEpochSec);
                long remainingSeconds = RangesKt.coerceAtLeast(
                        updatedTicket.getExpiresAtEpochSec() - nowEpochSec, 0L);
                QrLoginState nextState;
                if (Intrinsics.areEqual(status, "pending")) {
                    if (remainingSeconds <= 0L) {
                        nextState = new QrLoginState.Expired(null, 1, null);
                    } else {
                        nextState = new QrLoginState.WaitingScan(updatedTicket, remainingSeconds);
                    }
                } else if (Intrinsics.areEqual(status, "scanned")) {
                    if (remainingSeconds <= 0L) {
                        nextState = new QrLoginState.Expired(null, 1, null);
                    } else {
                        String nickname = StringsKt.isBlank(poll.getNickname())
                                ? defaultNickname : poll.getNickname();
                        // The poll's avatar is passed through unchanged, with no blank fallback
                        // like the nickname has.
                        nextState = new QrLoginState.ScannedConfirming(
                                updatedTicket, remainingSeconds, nickname, poll.getAvatar());
                    }
                } else {
                    if (remainingSeconds <= 0L) {
                        nextState = new QrLoginState.Expired(null, 1, null);
                    } else {
                        nextState = new QrLoginState.WaitingScan(updatedTicket, remainingSeconds);
                    }
                }
                result = nextState;
            }
        }
        return result;
    }

    /**
     * 推进倒计时。
     *
     * @param current     当前状态
     * @param nowEpochSec 当前时间（epoch 秒）
     * @return 更新后的状态
     */
    public final QrLoginState tickCountdown(QrLoginState current, long nowEpochSec) {
        Intrinsics.checkNotNullParameter(current, "current");
        QrLoginState result;
        if (current instanceof QrLoginState.WaitingScan) {
            QrLoginState.WaitingScan waiting = (QrLoginState.WaitingScan) current;
            long remainingSeconds = RangesKt.coerceAtLeast(
                    waiting.getTicket().getExpiresAtEpochSec() - nowEpochSec, 0L);
            if (remainingSeconds <= 0L) {
                result = new QrLoginState.Expired(null, 1, null);
            } else {
                // Mask 1 keeps the ticket and replaces only remainingSeconds.
                result = QrLoginState.WaitingScan.copyWithDefaults(waiting, null, remainingSeconds, 1, null);
            }
        } else if (current instanceof QrLoginState.ScannedConfirming) {
            QrLoginState.ScannedConfirming scanned = (QrLoginState.ScannedConfirming) current;
            long remainingSeconds = RangesKt.coerceAtLeast(
                    scanned.getTicket().getExpiresAtEpochSec() - nowEpochSec, 0L);
            if (remainingSeconds <= 0L) {
                result = new QrLoginState.Expired(null, 1, null);
            } else {
                // Mask 13 keeps ticket, nickname and avatar and replaces only remainingSeconds.
                result = QrLoginState.ScannedConfirming.copyWithDefaults(scanned, null, remainingSeconds, null, null, 13, null);
            }
        } else {
            result = current;
        }
        return result;
    }

    /**
     * 刷新票据过期时间（根据轮询结果调整）。
     */
    public final QrTicket refreshTicket(QrTicket ticket, QrPollResult poll, long nowEpochSec) {
        // A non-positive server expiry means there is nothing to align, so the ticket is returned
        // unchanged.
        long serverExpiresAtEpochSec = poll.getExpiresAtEpochSec();
        if (serverExpiresAtEpochSec <= 0L) {
            return ticket;
        }
        long clockOffsetSec;
        // Offset choice, in order: reuse a stored non-zero offset. Otherwise, if the server expiry
        // has already passed locally while the local expiry is still ahead, use their difference.
        // Otherwise derive it from the ticket's earlier server expiry, and failing that use 0.
        // Example: local expiry 1100, server expiry 1040 and now 1050 give an offset of 60, so the
        // new local expiry stays 1100.
        if (ticket.getClockOffsetSec() != 0L) {
            clockOffsetSec = ticket.getClockOffsetSec();
        } else if (serverExpiresAtEpochSec <= nowEpochSec
                && ticket.getExpiresAtEpochSec() > nowEpochSec) {
            clockOffsetSec = ticket.getExpiresAtEpochSec() - serverExpiresAtEpochSec;
        } else if (ticket.getServerExpiresAtEpochSec() > 0L) {
            clockOffsetSec = ticket.getExpiresAtEpochSec() - ticket.getServerExpiresAtEpochSec();
        } else {
            clockOffsetSec = 0L;
        }
        // The new local expiry is the server expiry plus the offset. The offset is passed on as
        // the ticket's clock offset, so a non-zero value is reused by the first branch on later
        // polls.
        return QrTicket.copy$default(ticket, null, null,
                serverExpiresAtEpochSec + clockOffsetSec,
                serverExpiresAtEpochSec,
                clockOffsetSec, 3, null);
    }
}
