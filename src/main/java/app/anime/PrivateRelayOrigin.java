/*
 * Holds one relay origin's id, origin, kind, purposes, certificate expiry, weight and pins, with
 * value equality over all seven fields. getPinsAt carries the only logic: it filters pins by each
 * pin's own validity window and returns their SPKI values.
 */
package app.anime;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PrivateRelayOrigin {
    public final String id;
    public final String origin;
    public final String kind;
    public final Set purposes;
    public final long certificateExpires;
    public final int weight;
    /**
     * Expected to hold TransportPin objects; getPinsAt casts each element and throws
     * ClassCastException on anything else.
     */
    public final List pins;

    public PrivateRelayOrigin(String id, String origin, String kind, Set purposes, long certificateExpires, int weight, List pins) {
        super();
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(origin, "origin");
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(purposes, "purposes");
        Intrinsics.checkNotNullParameter(pins, "pins");
        this.id = id;
        this.origin = origin;
        this.kind = kind;
        this.purposes = purposes;
        this.certificateExpires = certificateExpires;
        this.weight = weight;
        this.pins = pins;
    }

    public final String getId() {
        return this.id;
    }

    public final String getOrigin() {
        return this.origin;
    }

    public final Set getPurposes() {
        return this.purposes;
    }

    public final int getWeight() {
        return this.weight;
    }

    /** SPKIs dos pins válidos no instante informado (notBefore inclusivo, notAfter exclusivo). */
    public final List getPinsAt(long nowMs) {
        Iterable allPins = (Iterable)this.pins;
        ArrayList activePins = new ArrayList();

        for (Object element : allPins) {
            TransportPin pin = (TransportPin)element;
            // With notBefore 1000 and notAfter 2000, nowMs 1000 and 1999 keep the pin, while 2000
            // drops it. certificateExpires plays no part in this check.
            if (nowMs >= pin.getStart() && nowMs < pin.getEnd()) {
                activePins.add(element);
            }
        }

        // The second pass maps the kept pins to their SPKI values in their original order. With no
        // active pins the result is an empty list, never null.
        ArrayList spkis = new ArrayList(CollectionsKt.collectionSizeOrDefault(activePins, 10));

        for (Object item : activePins) {
            TransportPin activePin = (TransportPin) item;
            spkis.add(activePin.getSpki());
        }

        return spkis;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof PrivateRelayOrigin)) {
            return false;
        } else {
            PrivateRelayOrigin that = (PrivateRelayOrigin)other;
            if (!Intrinsics.areEqual(this.id, that.id)) {
                return false;
            } else if (!Intrinsics.areEqual(this.origin, that.origin)) {
                return false;
            } else if (!Intrinsics.areEqual(this.kind, that.kind)) {
                return false;
            } else if (!Intrinsics.areEqual(this.purposes, that.purposes)) {
                return false;
            } else if (this.certificateExpires != that.certificateExpires) {
                return false;
            } else if (this.weight != that.weight) {
                return false;
            } else {
                return Intrinsics.areEqual(this.pins, that.pins);
            }
        }
    }

    public int hashCode() {
        int result = this.id.hashCode();
        // Folds all seven fields in declaration order with multiplier 31, passing the long expiry
        // through Long.hashCode, so objects that compare equal hash equally.
        result = (((((result * 31 + this.origin.hashCode()) * 31 + this.kind.hashCode()) * 31 + this.purposes.hashCode()) * 31 + Long.hashCode(this.certificateExpires)) * 31 + this.weight) * 31 + this.pins.hashCode();
        return result;
    }

    public String toString() {
        String id = this.id;
        String origin = this.origin;
        String kind = this.kind;
        Set purposes = this.purposes;
        long certificateExpires = this.certificateExpires;
        int weight = this.weight;
        List pins = this.pins;
        // Prints every field, including the whole pin list.
        return "PrivateRelayOrigin(id=" + id + ", origin=" + origin + ", kind=" + kind + ", purposes=" + purposes + ", certificateExpires=" + certificateExpires + ", weight=" + weight + ", pins=" + pins + ")";
    }
}
