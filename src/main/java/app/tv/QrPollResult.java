/*
 * Immutable value for one poll response in the QR login flow. It holds the status string, the
 * server's expiry in epoch seconds, the scanning user's nickname and avatar, and session data:
 * token, user id, entitlements and the raw session JSON. QrLoginStateMapper reads only the status,
 * expiry, nickname and avatar. Equality and hashing cover all eight fields.
 */
package app.tv;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * QR 轮询结果。
 */
public final class QrPollResult {

    /**
     * The mapper lowercases this with the root locale before comparing, so its case does not
     * matter. Values it does not recognize are handled like pending.
     */
    public final String status;
    /**
     * Zero or below means the server gave no expiry; refreshTicket then leaves the ticket
     * unchanged.
     */
    public final long expiresAtEpochSec;
    /**
     * Non-null but may be blank; the mapper substitutes a default nickname for blank values.
     */
    public final String nickname;
    public final String avatar;
    /**
     * token and userId are checked non-null in the constructor, so a null for either throws there.
     */
    public final String token;
    public final String userId;
    /**
     * The two JSON fields are not null-checked and may be null; areEqual in equals tolerates a
     * null on either side.
     */
    public final JSONObject entitlements;
    public final JSONObject rawSessionResponse;

    public QrPollResult(String status, long expiresAtEpochSec, String nickname, String avatar,
                         String token, String userId, JSONObject entitlements,
                         JSONObject rawSessionResponse) {
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(nickname, "nickname");
        Intrinsics.checkNotNullParameter(avatar, "avatar");
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(userId, "userId");
        this.status = status;
        this.expiresAtEpochSec = expiresAtEpochSec;
        this.nickname = nickname;
        this.avatar = avatar;
        this.token = token;
        this.userId = userId;
        this.entitlements = entitlements;
        this.rawSessionResponse = rawSessionResponse;
    }

    public final String getStatus() { return status; }
    public final long getExpiresAtEpochSec() { return expiresAtEpochSec; }
    public final String getNickname() { return nickname; }
    public final String getAvatar() { return avatar; }
    public final String getToken() { return token; }
    public final String getUserId() { return userId; }

    public final JSONObject getEntitlements() { return entitlements; }
    public final JSONObject getRawSessionResponse() { return rawSessionResponse; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof QrPollResult)) return false;
        QrPollResult p = (QrPollResult) other;
        return Intrinsics.areEqual(status, p.status)
                && expiresAtEpochSec == p.expiresAtEpochSec
                && Intrinsics.areEqual(nickname, p.nickname)
                && Intrinsics.areEqual(avatar, p.avatar)
                && Intrinsics.areEqual(token, p.token)
                && Intrinsics.areEqual(userId, p.userId)
                && Intrinsics.areEqual(entitlements, p.entitlements)
                && Intrinsics.areEqual(rawSessionResponse, p.rawSessionResponse);
    }

    @Override
    public int hashCode() {
        int result = status.hashCode();
        result = result * 31 + Long.hashCode(expiresAtEpochSec);
        result = result * 31 + nickname.hashCode();
        result = result * 31 + avatar.hashCode();
        result = result * 31 + token.hashCode();
        result = result * 31 + userId.hashCode();
        // Null JSON objects hash to 0, which matches areEqual treating two nulls as equal.
        result = result * 31 + (entitlements != null ? entitlements.hashCode() : 0);
        result = result * 31 + (rawSessionResponse != null ? rawSessionResponse.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TvQrPollResult(status=" + status + ", expiresAtEpochSec=" + expiresAtEpochSec
                + ", nickname=" + nickname + ", avatar=" + avatar + ", token=" + token
                + ", userId=" + userId + ", entitlements=" + entitlements
                + ", rawSessionResponse=" + rawSessionResponse + ")";
    }
}
