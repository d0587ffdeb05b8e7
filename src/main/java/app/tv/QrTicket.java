/*
 * Immutable value holding one QR ticket for the TV screen, replaced through copy rather than
 * changed in place. Equality, hashing and the text form all cover the same five fields, so two
 * tickets with the same qrId but a different expiry are different values.
 */
package app.tv;

import kotlin.jvm.internal.Intrinsics;

/**
 * TV 端 QR ticket：qrId、要編碼成 QR 的內容、裝置端與 server 端的到期時間（epoch 秒），
 * 以及兩者之間的時鐘偏移（秒）。
 */
public final class QrTicket {
    public final String qrId;
    public final String qrContent;
    /**
     * Kept apart from serverExpiresAtEpochSec. The class never checks that the two differ by
     * clockOffsetSec, so whoever builds a ticket must set all three consistently.
     */
    public final long expiresAtEpochSec;
    public final long serverExpiresAtEpochSec;
    public final long clockOffsetSec;

    public QrTicket(String qrId, String qrContent, long expiresAtEpochSec, long serverExpiresAtEpochSec, long clockOffsetSec) {
        this.qrId = qrId;
        this.qrContent = qrContent;
        this.expiresAtEpochSec = expiresAtEpochSec;
        this.serverExpiresAtEpochSec = serverExpiresAtEpochSec;
        this.clockOffsetSec = clockOffsetSec;
    }

    /**
     * Each set bit in mask keeps the current field instead of the passed argument: 1 qrId, 2
     * qrContent, 4 device expiry, 8 server expiry, 16 offset. For example, mask 30 replaces only
     * qrId. The obj argument is never read.
     */
    public static QrTicket copy$default(QrTicket qrTicket, String qrId, String qrContent, long expiresAtEpochSec, long serverExpiresAtEpochSec, long clockOffsetSec, int mask, Object obj) {
        return qrTicket.copy((mask & 1) != 0 ? qrTicket.qrId : qrId, (mask & 2) != 0 ? qrTicket.qrContent : qrContent,
                (mask & 4) != 0 ? qrTicket.expiresAtEpochSec : expiresAtEpochSec,
                (mask & 8) != 0 ? qrTicket.serverExpiresAtEpochSec : serverExpiresAtEpochSec,
                (mask & 16) != 0 ? qrTicket.clockOffsetSec : clockOffsetSec);
    }

    public final QrTicket copy(String qrId, String qrContent, long expiresAtEpochSec, long serverExpiresAtEpochSec, long clockOffsetSec) {
        return new QrTicket(qrId, qrContent, expiresAtEpochSec, serverExpiresAtEpochSec, clockOffsetSec);
    }

    public String getQrId() {
        return qrId;
    }

    public String getQrContent() {
        return qrContent;
    }

    public long getExpiresAtEpochSec() {
        return expiresAtEpochSec;
    }

    public long getServerExpiresAtEpochSec() {
        return serverExpiresAtEpochSec;
    }

    public long getClockOffsetSec() {
        return clockOffsetSec;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof QrTicket)) {
            return false;
        }
        QrTicket qrTicket = (QrTicket) other;
        if (!Intrinsics.areEqual(qrId, qrTicket.qrId)) {
            return false;
        }
        if (!Intrinsics.areEqual(qrContent, qrTicket.qrContent)) {
            return false;
        }
        if (expiresAtEpochSec != qrTicket.expiresAtEpochSec) {
            return false;
        }
        if (serverExpiresAtEpochSec != qrTicket.serverExpiresAtEpochSec) {
            return false;
        }
        return clockOffsetSec == qrTicket.clockOffsetSec;
    }

    @Override
    public int hashCode() {
        // Uses the same chain with multiplier 31 over the five fields that equals compares, so
        // equal tickets hash alike. The two strings are called directly, so neither may be null
        // here.
        return (((qrId.hashCode() * 31 + qrContent.hashCode()) * 31 + Long.hashCode(expiresAtEpochSec)) * 31
                + Long.hashCode(serverExpiresAtEpochSec)) * 31 + Long.hashCode(clockOffsetSec);
    }

    @Override
    public String toString() {
        // The printed label is TvQrTicket, not the class name.
        return "TvQrTicket(qrId=" + qrId + ", qrContent=" + qrContent + ", expiresAtEpochSec=" + expiresAtEpochSec
                + ", serverExpiresAtEpochSec=" + serverExpiresAtEpochSec + ", clockOffsetSec=" + clockOffsetSec + ")";
    }
}
