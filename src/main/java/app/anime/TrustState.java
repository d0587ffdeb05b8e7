/*
 * Models the outcome of a trust check as a small family of nested states. Rejected carries the
 * SecureConnectionException, Expired and NotPrivate hold no data, and Authorized holds the origin,
 * pin list, revision and trust store. Each subclass defines value equality, so states compare with
 * equals rather than by identity.
 */
package app.anime;

import java.util.List;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class TrustState {

    /**
     * This marker overload lets the nested subclasses call super(null); it only delegates to the
     * no-argument constructor.
     */
    public TrustState(DefaultConstructorMarker marker) {
        this();
    }

    public TrustState() {
    }

    public static final class Rejected extends TrustState {
        public final SecureConnectionException error;

        /**
         * The error must be non-null, and equals and hashCode both derive from it alone.
         */
        public Rejected(SecureConnectionException error) {
            super(null);
            Intrinsics.checkNotNullParameter(error, "error");
            this.error = error;
        }

        public final SecureConnectionException getError() {
            return this.error;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Rejected)) {
                return false;
            }
            Rejected rejected = (Rejected) other;
            if (!Intrinsics.areEqual(this.error, rejected.error)) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            return this.error.hashCode();
        }

        public String toString() {
            return "Rejected(error=" + this.error + ")";
        }
    }

    public static final class Expired extends TrustState {
        /**
         * Shared instance. Because equals accepts any Expired, comparisons do not depend on using
         * this instance.
         */
        public static final Expired INSTANCE = new Expired();

        public Expired() {
            super(null);
        }

        public boolean equals(Object other) {
            return this == other || (other instanceof Expired);
        }

        /**
         * Fixed value, consistent with equals, since every Expired equals every other.
         */
        public int hashCode() {
            return 2129394674;
        }

        public String toString() {
            return "Expired";
        }
    }

    public static final class NotPrivate extends TrustState {
        public static final NotPrivate INSTANCE = new NotPrivate();

        public NotPrivate() {
            super(null);
        }

        /**
         * Equal to any NotPrivate, so comparing against INSTANCE works even if other instances
         * exist.
         */
        public boolean equals(Object other) {
            return this == other || (other instanceof NotPrivate);
        }

        public int hashCode() {
            return -583783613;
        }

        public String toString() {
            return "NotPrivate";
        }
    }

    /**
     * pins is a List<String> and trustStore a PinnedTrustConfig, the same types
     * SslErrors.createPinnedClient takes for its pins and trust.
     */
    public static final class Authorized extends TrustState {
        public final PrivateRelayOrigin origin;
        public final List<String> pins;
        public final long revision;
        public final PinnedTrustConfig trustStore;

        /**
         * origin, pins and trustStore are checked non-null, while revision may be any value. The
         * pins list is stored as given, so later changes to it show through getPins and affect
         * equals.
         */
        public Authorized(PrivateRelayOrigin origin, List<String> pins, long revision, PinnedTrustConfig trustStore) {
            super(null);
            Intrinsics.checkNotNullParameter(origin, "origin");
            Intrinsics.checkNotNullParameter(pins, "pins");
            Intrinsics.checkNotNullParameter(trustStore, "trustStore");
            this.origin = origin;
            this.pins = pins;
            this.revision = revision;
            this.trustStore = trustStore;
        }

        public final PrivateRelayOrigin getOrigin() {
            return this.origin;
        }

        public final List<String> getPins() {
            return this.pins;
        }

        public final long getRevision() {
            return this.revision;
        }

        public final PinnedTrustConfig getTrustStore() {
            return this.trustStore;
        }

        /**
         * Equal only when all four fields match. Pins use List equality, so their order matters.
         */
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Authorized)) {
                return false;
            }
            Authorized authorized = (Authorized) other;
            if (!Intrinsics.areEqual(this.origin, authorized.origin)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.pins, authorized.pins)) {
                return false;
            }
            if (this.revision != authorized.revision) {
                return false;
            }
            if (!Intrinsics.areEqual(this.trustStore, authorized.trustStore)) {
                return false;
            }
            return true;
        }

        /**
         * Combines the four field hashes with a 31 multiplier in field order, over the same fields
         * equals compares.
         */
        public int hashCode() {
            return (((((this.origin.hashCode() * 31) + this.pins.hashCode()) * 31) + Long.hashCode(this.revision)) * 31) + this.trustStore.hashCode();
        }

        public String toString() {
            return "Authorized(origin=" + this.origin + ", pins=" + this.pins + ", revision=" + this.revision + ", trustStore=" + this.trustStore + ")";
        }
    }
}
