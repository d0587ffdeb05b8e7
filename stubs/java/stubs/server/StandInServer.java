/*
 * Stand-in for the backend, written for this project: one HTTPS server on this machine that
 * answers everything the app asks of its backend: DNS-over-HTTPS for the discovery names and
 * hosts, the signed discovery configuration, the session handshake (/client/challenge,
 * /client/negotiate, /client/bootstrap), the sealed request frames (/client/request) carrying the
 * API of Api.java, covers, avatars, media (MP4 and HLS), the update package, and a page for the
 * person running it to act as the phone that scans a QR login. Its keys are this project's own test
 * keys in stubs/keys. Run: see stubs/README.md.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer implements AutoCloseable {
    /** A negotiated session: its key, expiry and last sequence number seen. */
    static final class Session {
        final byte[] key;
        final long expiresAt;
        long lastSeq;

        Session(byte[] key, long expiresAt) {
            this.key = key;
            this.expiresAt = expiresAt;
        }
    }

    public final Path dir;
    public final Api api;
    public final Discovery discovery;
    public final String origin;
    public final String host;
    public final int port;
    final HttpsServer server;
    final PrivateKey trustKey;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Long> challenges = new ConcurrentHashMap<>();
    final Map<String, byte[]> images = new ConcurrentHashMap<>();
    final byte[] updatePackage;

    /**
     * dir: the stubs folder; bind: the local address to listen on; port 0 picks a free one; host:
     * the name the origin uses (it must be in the certificate: localhost, api.standin.test).
     */
    public StandInServer(Path dir, InetAddress bind, int port, String host) throws Exception {
        this.dir = dir;
        this.host = host;
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("keys/server.p12").toFile())) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(bind, port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        this.port = server.getAddress().getPort();
        this.origin = "https://" + host + ":" + this.port;
        this.trustKey = privateKey(dir.resolve("keys/trust-rsa-key.pem"), "RSA");
        this.updatePackage = Files.readAllBytes(dir.resolve("update/package.apk"));
        this.api = new Api(Json.obj(Files.readString(dir.resolve("data/catalog.json"))), origin, updatePackage);
        X509Certificate leaf = (X509Certificate) ks.getCertificate("standin");
        InetAddress answer = InetAddress.getByName(System.getProperty("standin.address", bind.getHostAddress()));
        this.discovery = new Discovery(privateKey(dir.resolve("keys/discovery-ed25519-key.pem"), "Ed25519"), leaf,
                origin, System.getProperty("standin.discovery_name", "bootstrap.standin.test"),
                List.of("api.standin.test", "media.standin.test", host.toLowerCase()), answer, Api.now());
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * For the launcher and tests: makes the JVM's default trust store the stand-in's (its CA only),
     * as a device that has the CA installed would trust it. Call before the first TLS use.
     */
    public static void installTrustStore(Path dir) {
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("keys/truststore.p12").toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The DoH endpoint URL of this server. */
    public String dohUrl() {
        return origin + "/dns-query";
    }

    static PrivateKey privateKey(Path pem, String algorithm) throws Exception {
        String text = Files.readString(pem).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(text)));
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getRawPath();
            String method = x.getRequestMethod();
            if (path.equals("/dns-query")) {
                doh(x);
            } else if (method.equals("GET") && path.startsWith("/api/v1/discovery/config/")) {
                String hex = path.substring("/api/v1/discovery/config/".length());
                if (hex.equals(discovery.digestHex)) send(x, 200, "application/octet-stream", discovery.config);
                else send(x, 404, "application/octet-stream", new byte[0]);
            } else if (method.equals("POST") && (path.equals("/client/challenge") || path.equals("/client/negotiate")
                    || path.equals("/client/bootstrap"))) {
                handshake(x, path);
            } else if (method.equals("POST") && path.equals("/client/request")) {
                request(x);
            } else if (path.startsWith("/media/")) {
                media(x, path);
            } else if (path.startsWith("/standin/qr")) {
                phone(x, path);
            } else if (path.equals("/")) {
                send(x, 200, "text/plain; charset=utf-8", Wire.utf8("Stand-in server of this project. QR codes: " + origin + "/standin/qr\n"));
            } else {
                send(x, 404, "application/octet-stream", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(x, 400, "application/octet-stream", new byte[0]);
        } finally {
            x.close();
        }
    }

    static byte[] body(HttpExchange x) throws IOException {
        try (InputStream in = x.getRequestBody()) {
            byte[] b = in.readNBytes(2 * 1024 * 1024 + 1);
            if (b.length > 2 * 1024 * 1024) throw new IllegalArgumentException("body too large");
            return b;
        }
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        // No connection outlives its answer: a client never holds a pooled connection to a stopped stand-in.
        x.getResponseHeaders().set("Connection", "close");
        if (x.getRequestMethod().equals("HEAD")) {
            x.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            x.sendResponseHeaders(status, -1);
            return;
        }
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
    }

    void doh(HttpExchange x) throws IOException {
        String query = x.getRequestURI().getRawQuery();
        Map<String, String> q = Api.query("?" + (query == null ? "" : query));
        // A POST body is parsed as a DNS message without checking its Content-Type header, which
        // RFC 8484 sets to application/dns-message.
        if (x.getRequestMethod().equals("POST")) {
            send(x, 200, "application/dns-message", discovery.answerWire(body(x)));
        } else if (q.containsKey("dns")) {
            send(x, 200, "application/dns-message", discovery.answerWire(Base64.getUrlDecoder().decode(q.get("dns"))));
        } else {
            // A type given by name is recognised only as TXT (16) or AAAA (28), ignoring case. Any
            // other name, such as MX, is answered as an A query (1), and so is a request with no
            // type at all. Public DNS-over-HTTPS JSON services accept record type names beyond
            // these two.
            int type = q.getOrDefault("type", "1").matches("\\d+") ? Integer.parseInt(q.getOrDefault("type", "1"))
                    : q.get("type").equalsIgnoreCase("TXT") ? 16 : q.get("type").equalsIgnoreCase("AAAA") ? 28 : 1;
            send(x, 200, "application/dns-json", Wire.utf8(discovery.answerJson(q.getOrDefault("name", ""), type)));
        }
    }

    // ---------------------------------------------------------------- handshake and frames

    void handshake(HttpExchange x, String path) throws IOException {
        String target = x.getRequestURI().getRawPath() + (x.getRequestURI().getRawQuery() == null ? "" : "?" + x.getRequestURI().getRawQuery());
        Wire.Handshake hs;
        try {
            hs = Wire.openHandshake(trustKey, target, body(x));
        } catch (RuntimeException e) {
            send(x, 400, "application/octet-stream", new byte[0]);
            return;
        }
        long now = Api.now();
        challenges.values().removeIf(exp -> exp < now);
        Map<String, Object> doc;
        try {
            byte[] plain = Wire.unwrapPlain(hs.plain);
            Map<String, Object> in = plain.length == 0 ? new LinkedHashMap<>() : Json.obj(new String(plain, StandardCharsets.UTF_8));
            if (path.equals("/client/challenge")) {
                if (challenges.size() > 200) {
                    x.getResponseHeaders().set("Retry-After", "5");
                    send(x, 429, "application/octet-stream", hs.seal(429, Wire.utf8(Json.write(Json.of("code", "rate_limited", "retry_after", 5L)))));
                    return;
                }
                String id = Api.id("challenge:" + Wire.RANDOM.nextLong());
                challenges.put(id, now + 120);
                doc = Json.of("wire_version", 2L, "challenge_id", id, "nonce", Api.id("nonce:" + Wire.RANDOM.nextLong()),
                        "expires_at", now + 120, "security_version", 1L, "request_signature_version", 0L,
                        "transform_version", 0L, "attestation_version", 0L);
            } else if (path.equals("/client/negotiate")) {
                doc = negotiate(in, now);
            } else {
                doc = Json.of("wire_version", 2L, "expires_at", now + 600, "endpoints", List.of(origin),
                        "server_time", now);
            }
        } catch (Api.Failure f) {
            send(x, f.status, "application/octet-stream", hs.seal(f.status, Wire.utf8(Json.write(f.body()))));
            return;
        }
        send(x, 200, "application/octet-stream", hs.seal(200, Wire.signedRecord(trustKey, doc)));
    }

    Map<String, Object> negotiate(Map<String, Object> in, long now) {
        String challengeId = Api.str(in.get("challenge_id"));
        Long exp = challenges.remove(challengeId);
        if (exp == null || exp < now) throw new Api.Failure(401, "challenge_expired", "unknown or expired challenge", 0);
        String wrapped = "";
        for (String k : new String[] {"wrapped_key", "session_key", "encrypted_key", "key"}) {
            if (in.get(k) instanceof String) {
                wrapped = (String) in.get(k);
                break;
            }
        }
        byte[] key;
        try {
            key = Wire.unwrapKey(trustKey, Base64.getDecoder().decode(wrapped));
        } catch (RuntimeException e) {
            throw new Api.Failure(400, "bad_key", "session key refused", 0);
        }
        if (key.length != 32) throw new Api.Failure(400, "bad_key", "session key refused", 0);
        String sessionId = Api.id("session:" + Wire.RANDOM.nextLong());
        long expires = now + 1800;
        sessions.values().removeIf(s -> s.expiresAt < now);
        sessions.put(sessionId, new Session(key, expires));
        long fpVersion = Api.num(in.get("device_fingerprint_version"));
        Map<String, Object> doc = Json.of("wire_version", 2L, "challenge_id", challengeId, "session_id", sessionId,
                "expires_at", expires, "key_proof", Wire.hex(Wire.sha256(key)),
                "request_signature_version", Api.num(in.get("request_signature_version")), "device_credential", "");
        if (fpVersion != 0) {
            doc.put("device_fingerprint_version", fpVersion);
            doc.put("device_fingerprint", Wire.hex(Wire.sha256(Wire.utf8("fingerprint:" + Json.write(in.get("device_fingerprint"))))));
        }
        return doc;
    }

    void request(HttpExchange x) throws IOException {
        Wire.Frame in;
        try {
            in = Wire.Frame.unpack(body(x), 1);
        } catch (RuntimeException e) {
            send(x, 400, "application/octet-stream", new byte[0]);
            return;
        }
        long now = Api.now();
        Session s = sessions.get(in.session);
        if (s == null || s.expiresAt <= now) {
            send(x, 401, "application/octet-stream", new byte[0]);
            return;
        }
        byte[] plain;
        synchronized (s) {
            if (in.seq <= s.lastSeq || Math.abs(in.timestamp - now) > 60 || in.profile != 0) {
                send(x, 409, "application/octet-stream", new byte[0]);
                return;
            }
            try {
                plain = Wire.gcm(javax.crypto.Cipher.DECRYPT_MODE, Wire.wireKey(s.key, "request"), in.nonce, in.header(), in.ciphertext);
            } catch (RuntimeException e) {
                send(x, 401, "application/octet-stream", new byte[0]);
                return;
            }
            s.lastSeq = in.seq;
        }
        Api.Reply reply;
        try {
            String[] f = Wire.readRequest(plain);
            Map<String, Object> body = f[3].isEmpty() ? null : Json.obj(f[3]);
            reply = api.handle(f[0], f[1], f[2], body);
        } catch (RuntimeException e) {
            reply = new Api.Reply(400, new Api.Failure(400, "bad_request", "malformed request body", 0).body(), 0);
        }
        Wire.Frame out = new Wire.Frame();
        out.direction = 2;
        out.session = in.session;
        out.seq = in.seq;
        out.timestamp = Api.now();
        out.nonce = new byte[12];
        Wire.RANDOM.nextBytes(out.nonce);
        out.ciphertext = Wire.gcm(javax.crypto.Cipher.ENCRYPT_MODE, Wire.wireKey(s.key, "response"), out.nonce, out.header(),
                Wire.taggedReply(reply.status, Wire.utf8(Json.write(reply.body))));
        if (reply.retryAfter > 0) x.getResponseHeaders().set("Retry-After", String.valueOf(reply.retryAfter));
        send(x, 200, "application/octet-stream", out.pack());
    }

    // ---------------------------------------------------------------- media, covers, package

    void media(HttpExchange x, String path) throws IOException {
        if (path.matches("/media/(covers|avatars)/[0-9a-z]+\\.png")) {
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
            boolean cover = path.startsWith("/media/covers/");
            Map<String, Object> t = api.byId.get(name);
            if (cover && t == null) {
                send(x, 404, "text/plain", new byte[0]);
                return;
            }
            byte[] png = images.computeIfAbsent(path, k -> picture(cover ? Api.str(t.get("title")) : "#" + name, cover));
            send(x, 200, "image/png", png);
            return;
        }
        if (path.equals("/media/update/package.apk")) {
            send(x, 200, "application/vnd.android.package-archive", updatePackage);
            return;
        }
        // the package moved to a plain-http address (a download URL the app must refuse to follow)
        if (path.equals("/media/update/moved")) {
            x.getResponseHeaders().set("Location", origin.replace("https:", "http:") + "/media/update/package.apk");
            send(x, 302, "text/plain", new byte[0]);
            return;
        }
        Api.Failure failure = api.injected(path);
        if (failure != null) {
            send(x, failure.status, "text/plain", new byte[0]);
            return;
        }
        // the second line's MP4 is the same file under another path
        if (path.equals("/media/line2.mp4")) path = "/media/sample.mp4";
        Path file = dir.resolve("media").resolve(path.substring("/media/".length())).normalize();
        if (!file.startsWith(dir.resolve("media")) || !Files.isRegularFile(file) || file.toString().endsWith(".sh")) {
            send(x, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] all = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".ts") ? "video/mp2t" : "application/octet-stream";
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = x.getRequestHeaders().getFirst("Range");
        // Only a single byte range is served. A request with several ranges or an unrecognised
        // Range form gets the whole file with 200, which HTTP allows. A suffix range works: for a
        // 1000-byte file, "bytes=-300" gives start 700 and end 999. An open range such as
        // "bytes=200-" runs to the last byte.
        if (range != null && range.matches("bytes=\\d*-\\d*")) {
            String[] r = range.substring(6).split("-", -1);
            long start = r[0].isEmpty() ? Math.max(0, all.length - Long.parseLong(r[1])) : Long.parseLong(r[0]);
            long end = r[0].isEmpty() || r[1].isEmpty() ? all.length - 1 : Math.min(all.length - 1, Long.parseLong(r[1]));
            if (start >= all.length || start > end) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                send(x, 416, type, new byte[0]);
                return;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
            byte[] part = java.util.Arrays.copyOfRange(all, (int) start, (int) end + 1);
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(206, part.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(part);
            }
            return;
        }
        send(x, 200, type, all);
    }

    /** A cover (300x420) or avatar (128x128) drawn here: a colour from the text and its first letter. */
    static byte[] picture(String text, boolean cover) {
        int w = cover ? 300 : 128, h = cover ? 420 : 128;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((text.hashCode() & 0xffff) / 65536f, 0.55f, 0.75f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, cover ? 120 : 64));
        String letter = text.isEmpty() ? "?" : text.substring(text.startsWith("#") ? 1 : 0, text.startsWith("#") ? 2 : 1);
        g.drawString(letter, w / 2 - g.getFontMetrics().stringWidth(letter) / 2, h / 2 + g.getFontMetrics().getAscent() / 3);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- the phone's side of QR login

    void phone(HttpExchange x, String path) throws IOException {
        String[] s = path.split("/");
        if (s.length == 3) {
            StringBuilder b = new StringBuilder("Open QR codes (id status); act with POST or GET /standin/qr/<id>/scan|confirm|cancel\n");
            for (String line : api.pendingQr()) b.append(line).append('\n');
            send(x, 200, "text/plain; charset=utf-8", Wire.utf8(b.toString()));
        } else if (s.length == 4) {
            send(x, 200, "text/plain; charset=utf-8", Wire.utf8("QR login " + s[3] + ": confirm with " + origin + "/standin/qr/" + s[3] + "/confirm\n"));
        } else if (s.length == 5) {
            boolean ok = api.qrAction(s[3], s[4]);
            send(x, ok ? 200 : 409, "text/plain; charset=utf-8", Wire.utf8(ok ? "ok\n" : "refused\n"));
        } else {
            send(x, 404, "text/plain", new byte[0]);
        }
    }

    // ---------------------------------------------------------------- launcher

    /**
     * Starts the stand-in and prints its settings. Properties: standin.dir (default stubs),
     * standin.port (8443), standin.host (localhost), standin.bind (loopback),
     * standin.address (address answered for the stand-in's host names; default the bind address).
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path dir = Paths.get(System.getProperty("standin.dir", "stubs")).toAbsolutePath();
        String bindName = System.getProperty("standin.bind", "");
        InetAddress bind = bindName.isEmpty() ? InetAddress.getLoopbackAddress() : InetAddress.getByName(bindName);
        StandInServer s = new StandInServer(dir, bind, Integer.getInteger("standin.port", 8443),
                System.getProperty("standin.host", "localhost")).start();
        System.out.println("stand-in origin      " + s.origin);
        System.out.println("DoH (wire and JSON)  " + s.dohUrl());
        System.out.println("discovery TXT name   " + s.discovery.txtName + " -> " + s.discovery.record.length() + " chars, config digest " + s.discovery.digestHex);
        System.out.println("QR codes (phone)     " + s.origin + "/standin/qr");
        System.out.println("trust store          " + dir.resolve("keys/truststore.p12") + " (password standin)");
        Thread.currentThread().join();
    }
}
