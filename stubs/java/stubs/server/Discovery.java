/*
 * Stand-in for the backend, written for this project: the discovery side the app reads through
 * DohResolver, SignedBootstrapVerifier, DiscoveryVerifier and ConfigFetcher. It signs, with this
 * project's own test Ed25519 key, a "DB1:" TXT record (sig[64] | sha256(DCF1 body)[32] | policy)
 * and the "DCF1" full configuration ("DCF1" | sig[64] | payload), and answers DNS-over-HTTPS in
 * the wire format (RFC 8484, application/dns-message) and the JSON format.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Discovery {
    public final String txtName;
    final List<String> hostNames;
    final InetAddress hostAddress;
    public final String record;
    public final byte[] config;
    public final String digestHex;

    /**
     * origin: the API origin the policy lists; hostNames: names answered with hostAddress (A or
     * AAAA); txtName: the DISCOVERY_NAMES entry answered with the DB1 record.
     */
    Discovery(PrivateKey ed25519, X509Certificate leaf, String origin, String txtName, List<String> hostNames,
            InetAddress hostAddress, long now) {
        this.txtName = txtName.toLowerCase(Locale.ROOT);
        this.hostNames = hostNames;
        this.hostAddress = hostAddress;
        long sequence = now;
        // -Dstandin.pin publishes another pin (one the server's certificate does not match)
        String spki = System.getProperty("standin.pin", "sha256/" + Base64.getEncoder().encodeToString(Wire.sha256(leaf.getPublicKey().getEncoded())));
        Map<String, Object> pin = Json.of("role", "leaf", "spki", spki,
                "not_before", leaf.getNotBefore().getTime() / 1000, "not_after", leaf.getNotAfter().getTime() / 1000);
        // Both spellings of the policy fields: the DiscoveryFields being written names issued_at,
        // serial and id; the verifiers' getters name issued, sequence, version and identifier.
        Map<String, Object> policy = Json.of(
                "purpose", "eldetor-discovery-v1", "protocol", 1L,
                "id", "standin", "identifier", "standin", "issued_at", now, "issued", now,
                "serial", sequence, "sequence", sequence, "version", sequence,
                "expires_at", now + 7 * 86400, "window", now + 7 * 86400, "mode", "enforce",
                "endpoints", List.of(origin),
                "transport_security", Json.of("mode", "enforce",
                        "origins", List.of(Json.of("id", "standin-api", "origin", origin, "kind", "private",
                                "purposes", List.of("api", "media", "update"), "pins", List.of(pin)))));
        byte[] payload = Wire.utf8(Json.write(policy));
        this.config = Wire.concat(Wire.ascii("DCF1"),
                sign(ed25519, Wire.concat(Wire.utf8("eldetor-full-configuration-v1\n"), payload)), payload);
        byte[] digest = Wire.sha256(config);
        this.digestHex = Wire.hex(digest);
        byte[] signed = Wire.concat(digest, payload);
        byte[] decoded = Wire.concat(sign(ed25519, Wire.concat(Wire.utf8("eldetor-discovery-bootstrap-v1\n"), signed)), signed);
        this.record = "DB1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(decoded);
        if (record.length() > 2048) throw new IllegalStateException("DB1 record too long: " + record.length());
    }

    static byte[] sign(PrivateKey key, byte[] data) {
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initSign(key);
            s.update(data);
            return s.sign();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The values (TXT text or address literals) for one name and record type. */
    List<String> answers(String name, int type) {
        String n = name.toLowerCase(Locale.ROOT).replaceAll("\\.$", "");
        List<String> out = new ArrayList<>();
        if (type == 16 && n.equals(txtName)) out.add(record);
        if ((type == 1 || type == 28) && hostNames.contains(n)) {
            boolean v4 = hostAddress.getAddress().length == 4;
            if ((type == 1) == v4) out.add(hostAddress.getHostAddress());
        }
        return out;
    }

    /** Answers one RFC 1035 query message; unknown names get an empty NOERROR answer. */
    byte[] answerWire(byte[] query) {
        ByteBuffer in = ByteBuffer.wrap(query);
        int id = in.getShort() & 0xffff;
        in.getShort();
        int qd = in.getShort() & 0xffff;
        in.position(12);
        if (qd != 1) throw new IllegalArgumentException("one question expected");
        StringBuilder name = new StringBuilder();
        int start = in.position();
        for (int len = in.get() & 255; len != 0; len = in.get() & 255) {
            byte[] label = new byte[len];
            in.get(label);
            if (name.length() > 0) name.append('.');
            name.append(new String(label, StandardCharsets.US_ASCII));
        }
        int type = in.getShort() & 0xffff;
        int qclass = in.getShort() & 0xffff;
        byte[] question = java.util.Arrays.copyOfRange(query, start, in.position());
        List<String> values = answers(name.toString(), type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer head = ByteBuffer.allocate(12).putShort((short) id).putShort((short) 0x8180)
                .putShort((short) 1).putShort((short) values.size()).putShort((short) 0).putShort((short) 0);
        out.writeBytes(head.array());
        out.writeBytes(question);
        for (String v : values) {
            byte[] rdata = type == 16 ? txt(v) : address(v);
            ByteBuffer rr = ByteBuffer.allocate(12 + rdata.length).putShort((short) 0xc00c).putShort((short) type)
                    .putShort((short) qclass).putInt(60).putShort((short) rdata.length).put(rdata);
            out.writeBytes(rr.array());
        }
        return out.toByteArray();
    }

    /** The dns-json form (Status, TC, Question, Answer[]). */
    String answerJson(String name, int type) {
        List<Object> answer = new ArrayList<>();
        for (String v : answers(name, type)) {
            answer.add(Json.of("name", name, "type", (long) type, "TTL", 60L, "data", type == 16 ? "\"" + v + "\"" : v));
        }
        return Json.write(Json.of("Status", 0L, "TC", false,
                "Question", List.of(Json.of("name", name, "type", (long) type)), "Answer", answer));
    }

    private static byte[] txt(String value) {
        byte[] b = value.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i += 255) {
            int n = Math.min(255, b.length - i);
            out.write(n);
            out.write(b, i, n);
        }
        return out.toByteArray();
    }

    private static byte[] address(String literal) {
        try {
            return InetAddress.getByName(literal).getAddress();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
