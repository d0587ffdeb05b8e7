package app.anime;

import java.util.List;

import kotlin.Pair;

/**
 * The transport policy of a signed discovery document: its identifier, serial (sequence), mode
 * ("enforce" is the only one acted on), expiry in epoch seconds and the pinned origins.
 */
public final class ExchangeKey {
    public final String identifier;
    public final long serial;
    public final String mode;
    public final long expiresAt;
    public final List<TransportOrigin> origins;

    public ExchangeKey(String identifier, long serial, String mode, long expiresAt, List<TransportOrigin> origins) {
        this.identifier = identifier;
        this.serial = serial;
        this.mode = mode;
        this.expiresAt = expiresAt;
        this.origins = origins;
    }

    public final String getIdentifier() {
        return this.identifier;
    }

    public final long getSerial() {
        return this.serial;
    }

    public final String getMode() {
        return this.mode;
    }

    public final long getExpiresAt() {
        return this.expiresAt;
    }

    public final List<TransportOrigin> getOrigins() {
        return this.origins;
    }

    /**
     * The origin entry listed for address with the given purpose, and the SPKI pins of it that are
     * in force at now (not_before <= now < not_after).
     */
    public final Pair<TransportOrigin, List<String>> resolve(String address, String purpose, long now) {
        for (TransportOrigin origin : this.origins) {
            if (!origin.getOrigin().equals(address) || !origin.getPurposes().contains(purpose)) continue;
            List<String> pins = new java.util.ArrayList<>();
            for (Object item : origin.getPins()) {
                TransportPin pin = (TransportPin) item;
                if (pin.getStart() <= now && now < pin.getEnd()) pins.add(pin.getSpki());
            }
            return new Pair<>(origin, pins);
        }
        throw new IllegalArgumentException("origin not listed: " + address);
    }

    @Override
    public String toString() {
        return "ExchangeKey(identifier=" + this.identifier + ", serial=" + this.serial + ", mode=" + this.mode + ", expiresAt=" + this.expiresAt + ", origins=" + this.origins + ")";
    }
}
