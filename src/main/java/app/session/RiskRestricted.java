/*
 * Exception for an account restriction that is either timed or manual. It holds the restriction
 * end and the server time, each in epoch seconds or null, and a flag for a manual block.
 */
package app.session;

public final class RiskRestricted extends BusinessException {
    public final Long restrictionUntil;
    public final Long serverTime;
    public final boolean manualBlocked;

    public RiskRestricted(Long restrictionUntil, Long serverTime, boolean manualBlocked) {
        // The arguments to super are the same as in LoginRequired, so the two types differ only in
        // class and in the three fields below.
        super(403, 0L, null, null, 0, 0, 0, 0L, false);
        this.restrictionUntil = restrictionUntil;
        this.serverTime = serverTime;
        this.manualBlocked = manualBlocked;
    }

    public final boolean getManualBlocked() {
        return this.manualBlocked;
    }

    public final Long getRestrictionUntil() {
        return this.restrictionUntil;
    }

    public final Long getServerTime() {
        return this.serverTime;
    }
}
