package app.session;

/**
 * How a SecureSession frames its packets: the magic of request and reply, the label its keys are
 * derived under, and the largest packet it sends or accepts.
 */
public enum TransportProfile {
    HANDSHAKE("handshake", "DHQ3", "DHR3", "eldetor-handshake-v3", 2097152 + 1024),
    PLAYBACK("playback", "DPQ3", "DPR3", "eldetor-playback-v3", 1048576 + 1024);

    public final String value;
    public final String requestMagic;
    public final String responseMagic;
    public final String keyLabel;
    public final int maxPacketBytes;

    TransportProfile(String value, String requestMagic, String responseMagic, String keyLabel, int maxPacketBytes) {
        this.value = value;
        this.requestMagic = requestMagic;
        this.responseMagic = responseMagic;
        this.keyLabel = keyLabel;
        this.maxPacketBytes = maxPacketBytes;
    }

    public final String getValue() {
        return value;
    }

    public final int getMaxPacketBytes() {
        return maxPacketBytes;
    }
}
