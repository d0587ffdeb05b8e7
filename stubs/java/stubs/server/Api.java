/*
 * Stand-in for the backend, written for this project: the application API the app's parsers read
 * (AnimeRepository/AnimeJsonParser, app.repo.ResponseParsersKt, SearchRepository, PlaybackResolver,
 * the app.tv QR login, account and manifest code). Every answer is computed from the request and
 * the data file stubs/data/catalog.json; favourites, watch positions, tickets, QR logins, devices
 * and tokens are remembered while the server runs. The account is not VIP unless setVip(true) is
 * called (tests only).
 */
package stubs.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Answers the app's API in one process: handle cuts the query off the path, takes any injected
 * failure, parses the query and passes the bare path to route, which picks a handler by method and
 * path segments. A Failure thrown in any handler becomes the reply's status and error body. The
 * constructor copies each catalog title, gives it an MD5-derived id and builds its episodes, so
 * byId and episodes stay fixed afterwards. Tokens, favorites, watch, tickets, qr, devices and
 * playAttempts change with requests, and the synchronized methods let one caller at a time touch
 * them.
 */
@SuppressWarnings("unchecked")
public final class Api {
    /** An error answer: status, error code, message and Retry-After seconds (0 = none). */
    public static final class Failure extends RuntimeException {
        public final int status;
        public final String code;
        public final long retryAfter;
        /**
         * Keys added after construction, such as the cooldown details animePlay sets; body()
         * merges them last, so an extra named code, error, message or retry_after would replace
         * the standard one.
         */
        public final Map<String, Object> extra = new LinkedHashMap<>();

        public Failure(int status, String code, String message, long retryAfter) {
            super(message);
            this.status = status;
            this.code = code;
            this.retryAfter = retryAfter;
        }

        public Map<String, Object> body() {
            // The message is sent twice, under error and under message.
            Map<String, Object> b = Json.of("code", code, "error", getMessage(), "message", getMessage());
            // retry_after is only present when positive; handle copies the same seconds into
            // Reply.retryAfter on its own.
            if (retryAfter > 0) b.put("retry_after", retryAfter);
            b.putAll(extra);
            return b;
        }
    }

    /** One reply: HTTP-like status and JSON body. */
    public static final class Reply {
        /**
         * 200 for every routed answer, otherwise the Failure's status; retryAfter stays 0 unless a
         * Failure set it.
         */
        public final int status;
        public final Map<String, Object> body;
        public final long retryAfter;

        Reply(int status, Map<String, Object> body, long retryAfter) {
            this.status = status;
            this.body = body;
            this.retryAfter = retryAfter;
        }
    }

    /**
     * These ids go into channel_id by animeItem and show(), and home() accepts channel_id 1 to 3
     * to filter on them.
     */
    static final long CHANNEL_ANIME = 1, CHANNEL_MAINLAND = 2, CHANNEL_INTERNATIONAL = 3;

    /**
     * The parsed data file; titles are shallow copies, so adding id, kind and episode_list leaves
     * the file's own title maps as they were, while lists such as lines, comments and reviews are
     * read in place.
     */
    final Map<String, Object> data;
    /**
     * Prefix of every URL in the answers (covers, media, avatars, QR content, update download);
     * url() joins it to a path that starts with a slash.
     */
    final String origin;
    /**
     * Source of the random bits in tokens, tickets and QR ids.
     */
    final SecureRandom random = new SecureRandom();
    public final List<Map<String, Object>> anime = new ArrayList<>();
    public final List<Map<String, Object>> drama = new ArrayList<>();
    /**
     * Title id to title for both kinds; handlers that need one kind check the kind field, as
     * title() does.
     */
    final Map<String, Map<String, Object>> byId = new HashMap<>();
    /**
     * Episode id to episode, including each drama episode's per-line alternates, so any id that
     * dramaDetail lists can be ticketed or watched.
     */
    final Map<String, Map<String, Object>> episodes = new HashMap<>();
    // state remembered while the server runs
    final Map<String, String> tokens = new HashMap<>(); // token -> device session id
    /**
     * A set, so enabling a favorite twice counts once; it is one set for the whole server, not one
     * per token.
     */
    final Set<String> favorites = new LinkedHashSet<>();
    /**
     * updated_at is wall-clock milliseconds, unlike the epoch seconds used elsewhere, and
     * progress() picks the latest of it per title.
     */
    final Map<String, long[]> watch = new HashMap<>(); // episode id -> {position_ms, updated_at_ms}
    final Map<String, String> tickets = new HashMap<>(); // ticket -> episode id
    /**
     * QR id to an entry with status pending, scanned, confirmed, canceled or expired, expires_at
     * in epoch seconds, and the token once a confirmed code has been polled.
     */
    final Map<String, Map<String, Object>> qr = new HashMap<>();
    /**
     * Sessions shown under the account; the constructor seeds them from the data file with an
     * empty token, and the first poll of a confirmed QR code puts the new TV at the front.
     */
    final List<Map<String, Object>> devices = new ArrayList<>();
    /**
     * Key "token|episodeId" to the epoch seconds of recent force_refresh plays, pruned by the
     * retry policy's cooldown on each refresh.
     */
    final Map<String, List<Long>> playAttempts = new HashMap<>();
    /**
     * The remaining count is a one-element array so injected() can count it down in place; entries
     * are never removed, and a spent one is just skipped.
     */
    final List<Object[]> injected = new ArrayList<>(); // {pathPrefix, Failure, remaining[]}
    public final List<String> analytics = new java.util.concurrent.CopyOnWriteArrayList<>(); // "path body" of each analytics post
    /**
     * setVip is not synchronized, so the field is volatile for handlers running under handle's
     * lock to see the change.
     */
    volatile boolean vip;
    /**
     * Bytes of the update package; manifest() reports their length and SHA-256.
     */
    final byte[] updatePackage;

    public Api(Map<String, Object> data, String origin, byte[] updatePackage) {
        this.data = data;
        this.origin = origin;
        this.updatePackage = updatePackage;
        // Read once: each seeded device's last_active_at is this moment minus its age_s seconds.
        long now = now();
        // Ids come from the kind and slug, so they depend only on the data and the same slug gives
        // different ids as anime and as drama.
        for (Object o : list(data, "anime")) {
            Map<String, Object> t = new LinkedHashMap<>((Map<String, Object>) o);
            t.put("id", id("anime:" + t.get("slug")));
            t.put("kind", "anime");
            anime.add(t);
            byId.put((String) t.get("id"), t);
            // Has to follow the puts of id and kind, which addEpisodes reads.
            addEpisodes(t);
        }
        for (Object o : list(data, "drama")) {
            Map<String, Object> t = new LinkedHashMap<>((Map<String, Object>) o);
            t.put("id", id("drama:" + t.get("slug")));
            t.put("kind", "drama");
            drama.add(t);
            byId.put((String) t.get("id"), t);
            addEpisodes(t);
        }
        // A missing account or devices list gives no devices, as list() returns an empty list for
        // a null map.
        for (Object o : list((Map<String, Object>) data.get("account"), "devices")) {
            Map<String, Object> d = (Map<String, Object>) o;
            devices.add(Json.of("session_id", id("device:" + d.get("slug")), "platform", d.get("platform"),
                    "device_name", d.get("device_name"), "login_method", d.get("login_method"),
                    "last_active_at", now - num(d.get("age_s")), "token", ""));
        }
    }

    /**
     * Builds episodes 1 to n from the title's episodes count; 0 or a missing count gives none.
     * Example: a drama with slug x, 2 episodes and three lines gets ids from ep:x:1 and ep:x:2,
     * plus two alternates for each, seeded ep:x:1:<line id> for the second and third lines, four
     * more ids in all.
     */
    private void addEpisodes(Map<String, Object> t) {
        List<Map<String, Object>> eps = new ArrayList<>();
        long n = num(t.get("episodes"));
        for (int k = 1; k <= n; k++) {
            Map<String, Object> e = Json.of("id", id("ep:" + t.get("slug") + ":" + k), "number", (long) k,
                    "title", "Episode " + k, "title_id", t.get("id"));
            eps.add(e);
            episodes.put((String) e.get("id"), e);
            // a drama lists each episode once per line (source); the first line keeps the plain id
            if (t.get("kind").equals("drama")) {
                // A drama needs at least one entry in the data's lines, as the first one is read
                // unconditionally.
                List<Object> lines = list(data, "lines");
                // The base episode holds the whole first line map, from which dramaPlay reads path
                // and media and dramaDetail reads id and name.
                e.put("line", lines.get(0));
                for (int l = 1; l < lines.size(); l++) {
                    Map<String, Object> line = (Map<String, Object>) lines.get(l);
                    // An alternate starts as a copy of the episode, so it shares number, title and
                    // title_id and differs only in id and line.
                    Map<String, Object> alt = new LinkedHashMap<>(e);
                    alt.put("id", id("ep:" + t.get("slug") + ":" + k + ":" + line.get("id")));
                    alt.put("line", line);
                    episodes.put((String) alt.get("id"), alt);
                    ((List<Object>) e.computeIfAbsent("alternates", x -> new ArrayList<>())).add(alt);
                }
            }
        }
        t.put("episode_list", eps);
    }

    // ---------------------------------------------------------------- helpers

    static long now() {
        // Epoch seconds, the unit of expires_at, created_at and last_active_at in the answers.
        return System.currentTimeMillis() / 1000;
    }

    static String id(String seed) {
        try {
            // The id is derived from the MD5 digest of the seed alone, so the same slug gives the
            // same id on every run; every Java platform has MD5, and the catch only turns the
            // checked exception into an unchecked one.
            return Wire.hex(MessageDigest.getInstance("MD5").digest(seed.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null map, a missing key or a value that is not a list gives a new empty list, so loops
     * over optional data need no checks; writing to that list changes nothing in the map.
     */
    static List<Object> list(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    /**
     * Null, strings and anything not a Number count as 0; fractional numbers are truncated.
     */
    static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : 0L;
    }

    /**
     * Null becomes an empty string, so str(x).equals(...) and isEmpty() are safe on missing keys.
     */
    static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * Splits on & and on the first = of each part and URL-decodes both sides; a key without = gets
     * an empty value, and a repeated key joins its values with commas, so a=1&a=2 gives a = "1,2".
     */
    static Map<String, String> query(String path) {
        Map<String, String> q = new LinkedHashMap<>();
        int i = path.indexOf('?');
        if (i < 0) return q;
        for (String part : path.substring(i + 1).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            q.merge(k, v, (a, b) -> a + "," + b);
        }
        return q;
    }

    /**
     * A missing or blank value gives def; a number outside min..max or text that is no number is a
     * 400 invalid_parameter. Example for page with min 1: page=0 fails as out of range, page=x
     * fails as bad page, and page= gives def.
     */
    static int intParam(Map<String, String> q, String key, int def, int min, int max) {
        try {
            int v = Integer.parseInt(q.getOrDefault(key, "").trim());
            // This Failure is thrown inside the try but is not a NumberFormatException, so it
            // passes the catch unchanged.
            if (v < min || v > max) throw new Failure(400, "invalid_parameter", key + " out of range", 0);
            return v;
        } catch (NumberFormatException e) {
            if (q.containsKey(key) && !q.get(key).isBlank()) throw new Failure(400, "invalid_parameter", "bad " + key, 0);
            return def;
        }
    }

    /**
     * ISO-8601 UTC text, e.g. 0 gives 1970-01-01T00:00:00Z.
     */
    static String iso(long epochSeconds) {
        return Instant.ofEpochSecond(epochSeconds).toString();
    }

    String url(String path) {
        return origin + path;
    }

    Map<String, Object> account() {
        return (Map<String, Object>) data.get("account");
    }

    /**
     * Derived from the account slug, so it is the same on each run and in every session.
     */
    String userId() {
        return id("user:" + account().get("slug"));
    }

    /** The device session of a known token, else null. */
    String session(String token) {
        // Guest tokens are never put into tokens, so they give null here just like unknown or
        // logged-out ones.
        return token == null || token.isBlank() ? null : tokens.get(token);
    }

    void requireLogin(String token) {
        // Every handler that calls this refuses guests as well as missing, blank and logged-out
        // tokens.
        if (session(token) == null) throw new Failure(401, "tv_login_required", "login required", 0);
    }

    Map<String, Object> entitlements() {
        long now = now();
        // A VIP answer is made fresh, expiring 30 days (2,592,000 s) from now.
        if (vip) return Json.of("code", "vip", "expires_at", now + 30 * 86400, "server_time", now);
        // A copy, so adding server_time leaves the account's data unchanged.
        Map<String, Object> e = new LinkedHashMap<>((Map<String, Object>) account().get("entitlements"));
        e.put("server_time", now);
        return e;
    }

    /** Tests only: turns the account's membership on or off. */
    public void setVip(boolean on) {
        vip = on;
    }

    /** Makes the next count requests whose path starts with prefix (API or media) fail with the given error. */
    public synchronized void injectFailure(String prefix, Failure failure, int count) {
        // A count of 0 or less never fires; entries are matched in the order they were added.
        injected.add(new Object[] {prefix, failure, new int[] {count}});
    }

    /** The injected failure the request of this path takes, if any. */
    synchronized Failure injected(String bare) {
        for (Object[] inj : injected) {
            int[] left = (int[]) inj[2];
            // The first entry with uses left whose prefix starts the bare path wins and loses one
            // use. Example: injecting /api/v1/home with count 2 fails the next two home requests,
            // whatever their query, and the third is answered.
            if (left[0] > 0 && bare.startsWith((String) inj[0])) {
                left[0]--;
                return (Failure) inj[1];
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- dispatch

    public synchronized Reply handle(String method, String path, String token, Map<String, Object> body) {
        try {
            String bare = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
            // Taken before the query is parsed or the path routed, so an injected failure fires
            // even for unknown endpoints or bad parameters and still uses up one count.
            Failure injectedFailure = injected(bare);
            if (injectedFailure != null) throw injectedFailure;
            Map<String, String> q = query(path);
            // A null body becomes an empty map, so handlers read it without checks.
            Map<String, Object> b = body == null ? new LinkedHashMap<>() : body;
            return new Reply(200, route(method, bare, q, token, b), 0);
        } catch (Failure f) {
            // Only Failure becomes a reply; any other exception leaves handle.
            return new Reply(f.status, f.body(), f.retryAfter);
        }
    }

    Map<String, Object> route(String method, String p, Map<String, String> q, String token, Map<String, Object> b) {
        // The leading slash gives an empty first segment: /api/v1/anime/titles/ID splits into "",
        // api, v1, anime, titles, ID, so s[4] names the resource and s[5] the id. An anime path
        // that matches none of its routes still falls through to the general routes below and ends
        // in 404.
        String[] s = p.split("/");
        boolean get = method.equals("GET");
        if (p.startsWith("/api/v1/anime/")) {
            String rest = p.substring("/api/v1/anime/".length());
            // Three path names share one handler.
            if (get && (rest.equals("overview") || rest.equals("home") || rest.equals("sections"))) return homeFeed(q);
            if (get && rest.equals("categories")) return Json.of("categories", categories());
            if (get && (rest.equals("catalog") || rest.equals("browse"))) return catalog(q);
            if (get && rest.equals("filters")) return filters();
            if (get && rest.equals("search")) return animeSearch(q);
            if (get && rest.equals("library")) return library(q, token);
            if (get && rest.equals("playback-retry-policy")) return new LinkedHashMap<>((Map<String, Object>) data.get("playback_retry_policy"));
            if (method.equals("PUT") && rest.equals("watch")) return watch(b, token);
            if (get && rest.equals("interactions/danmaku")) return danmaku(q);
            if (get && rest.equals("interactions/comment")) return comments(q);
            // the TV is a reader: posting danmaku or comments is refused with the gate code for it
            if (method.equals("POST") && rest.startsWith("interactions/")) throw new Failure(403, "tv_readonly_interaction", "read only on TV", 0);
            if (method.equals("PUT") && rest.startsWith("favorites/")) return favorite(s[5], b, token);
            // Six segments after the leading slash: /api/v1/anime/episodes/ID/play.
            if (method.equals("POST") && s.length == 7 && s[4].equals("episodes") && s[6].equals("play")) return animePlay(s[5], b, token);
            if (get && s.length == 6 && s[4].equals("titles")) return animeDetail(s[5], token);
            if (get && s.length == 7 && s[4].equals("titles") && s[6].equals("reviews")) return reviews(s[5], "anime", q);
        }
        // the drama channels (ContentRepository.scoped adds ?channel=)
        if (method.equals("PUT") && s.length == 5 && s[3].equals("favorites")) return favorite(s[4], b, token);
        // Outside /api/v1/anime/ the id is s[4], as in /api/v1/favorites/ID.
        if (method.equals("PUT") && p.equals("/api/v1/watch")) return watch(b, token);
        if (get && p.equals("/api/v1/interactions/comment")) return comments(q);
        if (get && s.length == 6 && s[3].equals("dramas") && s[5].equals("reviews")) return reviews(s[4], "drama", q);
        if (get && p.equals("/api/v1/search")) return search(q);
        if (get && p.equals("/api/v1/home")) return home(q);
        if (get && p.equals("/api/v1/dramas")) return dramaPage(q);
        // Must come before the next line, which would otherwise take filters as a drama id.
        if (get && p.equals("/api/v1/dramas/filters")) return dramaFilters();
        if (get && s.length == 5 && s[3].equals("dramas")) return dramaDetail(s[4], token);
        // A drama episode plays in two steps: ticket issues a one-use ticket and play spends it.
        if (method.equals("POST") && s.length == 6 && s[3].equals("episodes") && s[5].equals("ticket")) return ticket(s[4], b);
        if (method.equals("POST") && s.length == 6 && s[3].equals("episodes") && s[5].equals("play")) return dramaPlay(s[4], b);
        // The guest token is returned but not remembered, so it passes no login check.
        if (method.equals("POST") && p.equals("/api/v1/auth/guest")) return Json.of("token", newToken("guest"), "expires_at", now() + 86400);
        if (method.equals("POST") && p.equals("/api/v1/auth/qr/create")) return qrCreate(b);
        if (get && p.equals("/api/v1/auth/qr/poll")) return qrPoll(q);
        if (get && p.equals("/api/v1/account")) return accountInfo(token);
        if (get && p.equals("/api/v1/account/devices")) return devicesList(token);
        // s[5] is the session id in /api/v1/account/devices/ID; DELETE and POST both remove.
        if ((method.equals("DELETE") || method.equals("POST")) && p.startsWith("/api/v1/account/devices/")) return deviceRemove(s[5], token);
        if (method.equals("POST") && p.equals("/api/v1/account/logout")) return logout(token);
        if (get && p.equals("/api/v1/library")) return library(q, token);
        if (get && p.equals("/tv/v1/manifest")) return manifest(q);
        // An analytics post is recorded here and then falls to the next line for its ok answer; a
        // security post only gets the ok.
        if (method.equals("POST") && p.startsWith("/api/v1/analytics/")) analytics.add(p + " " + Json.write(b));
        if (method.equals("POST") && (p.startsWith("/api/v1/analytics/") || p.startsWith("/api/v1/security/"))) return Json.of("ok", true);
        throw new Failure(404, "not_found", "no such endpoint: " + method + " " + p, 0);
    }

    // ---------------------------------------------------------------- anime

    Map<String, Object> title(String id, String kind) {
        // The kind has to match too, so an anime id on a drama route is a 404 like an unknown id.
        Map<String, Object> t = byId.get(id);
        if (t == null || !t.get("kind").equals(kind)) throw new Failure(404, "not_found", "no such title", 0);
        return t;
    }

    List<Map<String, Object>> eps(Map<String, Object> t) {
        // Base episodes only; drama alternates are reachable through each episode's alternates
        // list.
        return (List<Map<String, Object>>) t.get("episode_list");
    }

    List<Object> categories() {
        List<Object> out = new ArrayList<>();
        for (Object o : list(data, "anime_categories")) {
            Map<String, Object> c = (Map<String, Object>) o;
            out.add(Json.of("id", c.get("id"), "name", c.get("name"), "parent_id", c.get("parent_id"), "slug", c.get("slug")));
        }
        return out;
    }

    /**
     * Follows parent_id upwards until a category whose parent_id is 0 or missing. Example:
     * category 7 with parent 2, and 2 with parent 0, gives 2. An id not in the list is its own
     * root.
     */
    long rootCategory(long id) {
        for (Object o : list(data, "anime_categories")) {
            Map<String, Object> c = (Map<String, Object>) o;
            if (num(c.get("id")) == id) return num(c.get("parent_id")) == 0 ? id : rootCategory(num(c.get("parent_id")));
        }
        return id;
    }

    /**
     * An unknown id gives an empty name.
     */
    String categoryName(long id) {
        for (Object o : list(data, "anime_categories")) {
            Map<String, Object> c = (Map<String, Object>) o;
            if (num(c.get("id")) == id) return str(c.get("name"));
        }
        return "";
    }

    Map<String, Object> animeItem(Map<String, Object> t) {
        String id = (String) t.get("id");
        long count = eps(t).size();
        boolean finished = Boolean.TRUE.equals(t.get("finished"));
        // remarks reads "12 episodes" for a finished title with 12 episodes and "Up to episode 12"
        // otherwise; the cover URL is keyed by the title id.
        return Json.of("id", id, "title", t.get("title"), "cover_url", url("/media/covers/" + id + ".png"),
                "category_id", t.get("category_id"), "genres", t.get("genres"), "area", t.get("area"),
                "year", t.get("year"), "score", t.get("score"), "finished", finished, "episode_count", count,
                "remarks", finished ? count + " episodes" : "Up to episode " + count, "summary", t.get("summary"),
                "channel_id", CHANNEL_ANIME, "channel_slug", "anime");
    }

    /** A category given by id or slug (category_id or category); 0 when none. */
    long categoryParam(Map<String, String> q) {
        // category_id wins over category when both are given; the value matches a category's id as
        // text or its slug.
        String v = q.getOrDefault("category_id", q.getOrDefault("category", "")).trim();
        if (v.isEmpty()) return 0;
        for (Object o : list(data, "anime_categories")) {
            Map<String, Object> c = (Map<String, Object>) o;
            if (str(c.get("id")).equals(v) || str(c.get("slug")).equals(v)) return num(c.get("id"));
        }
        // An unknown category is a 404 rather than an empty feed.
        throw new Failure(404, "category_not_found", "unknown category", 0);
    }

    Map<String, Object> homeFeed(Map<String, String> q) {
        long category = categoryParam(q);
        List<Object> hero = new ArrayList<>();
        List<Object> sections = new ArrayList<>();
        // Without a category, hero holds the titles marked hero and there are three fixed
        // sections; with one, hero stays empty and there is a single section.
        if (category == 0) {
            for (Map<String, Object> t : anime) {
                if (!Boolean.TRUE.equals(t.get("hero"))) continue;
                Map<String, Object> h = animeItem(t);
                h.put("banner", url("/media/covers/" + t.get("id") + ".png"));
                hero.add(h);
            }
            // Newest year first; titles of the same year keep the data file's order, since sorting
            // an ordered stream is stable.
            sections.add(section("latest", "Latest", anime.stream().sorted(Comparator.comparingLong((Map<String, Object> t) -> num(t.get("year"))).reversed())));
            // score is cast to Number, so each anime needs a numeric score here.
            sections.add(section("top", "Top rated", anime.stream().sorted(Comparator.comparingDouble((Map<String, Object> t) -> ((Number) t.get("score")).doubleValue()).reversed())));
            sections.add(section("airing", "Airing", anime.stream().filter(t -> !Boolean.TRUE.equals(t.get("finished")))));
        } else {
            // a category feed has one section, keyed by the category as the request named it
            String key = q.getOrDefault("category_id", q.getOrDefault("category", "")).trim();
            // A title belongs when its category or that category's root is the one asked for, so
            // asking for a root category also brings its children's titles.
            Map<String, Object> one = section(key, categoryName(category),
                    anime.stream().filter(t -> rootCategory(num(t.get("category_id"))) == category || num(t.get("category_id")) == category));
            one.put("category_id", category);
            sections.add(one);
        }
        return Json.of("hero", hero, "hero_mode", "manual", "sections", sections, "categories", categories());
    }

    Map<String, Object> section(String key, String title, java.util.stream.Stream<Map<String, Object>> items) {
        return Json.of("key", key, "title", title, "items", items.map(this::animeItem).collect(Collectors.toList()));
    }

    Map<String, Object> page(List<Map<String, Object>> all, Map<String, String> q, int defSize) {
        int page = intParam(q, "page", 1, 1, 1000);
        int size = intParam(q, "page_size", defSize, 1, 50);
        // Clamps to the list: page 3 of size 12 over 30 items gives from 24, to 30 and has_more
        // false; a page past the end gives empty items, not an error.
        int from = Math.min(all.size(), (page - 1) * size);
        int to = Math.min(all.size(), from + size);
        return Json.of("items", new ArrayList<Object>(all.subList(from, to)), "has_more", to < all.size(),
                "total", (long) all.size(), "page", (long) page);
    }

    Map<String, Object> catalog(Map<String, String> q) {
        // Filters combine with AND: genre has to be one of the title's genres, and area and year
        // compare the text forms of the title's values with the parameter.
        Predicate<Map<String, Object>> keep = t -> true;
        long c = categoryParam(q);
        if (c != 0) {
            keep = keep.and(t -> num(t.get("category_id")) == c || rootCategory(num(t.get("category_id"))) == c);
        }
        String genre = q.getOrDefault("genre", "");
        if (!genre.isBlank()) keep = keep.and(t -> list(t, "genres").contains(genre));
        String area = q.getOrDefault("area", "");
        if (!area.isBlank()) keep = keep.and(t -> str(t.get("area")).equals(area));
        String year = q.getOrDefault("year", "");
        if (!year.isBlank()) keep = keep.and(t -> str(t.get("year")).equals(year));
        String sort = q.getOrDefault("sort", "latest");
        Comparator<Map<String, Object>> order;
        // An empty sort acts as latest; popular and hot give the same order, most score_votes
        // first.
        switch (sort) {
            case "score": order = Comparator.comparingDouble((Map<String, Object> t) -> ((Number) t.get("score")).doubleValue()).reversed(); break;
            case "popular": case "hot": order = Comparator.comparingLong((Map<String, Object> t) -> num(t.get("score_votes"))).reversed(); break;
            case "title": order = Comparator.comparing((Map<String, Object> t) -> str(t.get("title"))); break;
            case "latest": case "": order = Comparator.comparingLong((Map<String, Object> t) -> num(t.get("year"))).reversed(); break;
            default: throw new Failure(400, "invalid_parameter", "unknown sort", 0);
        }
        // Ties fall back to the title id, so each request gives the same order and the same pages.
        List<Map<String, Object>> all = anime.stream().filter(keep).sorted(order.thenComparing(t -> str(t.get("id"))))
                .map(this::animeItem).collect(Collectors.toList());
        return page(all, q, 12);
    }

    Map<String, Object> filterSet(List<Map<String, Object>> titles) {
        // Genres and areas come out in alphabetical order and years newest first, each without
        // duplicates; a title with no area adds an empty string.
        Set<String> genres = new TreeSet<>(), areas = new TreeSet<>();
        Set<Long> years = new TreeSet<>(Comparator.reverseOrder());
        for (Map<String, Object> t : titles) {
            for (Object g : list(t, "genres")) genres.add(str(g));
            areas.add(str(t.get("area")));
            years.add(num(t.get("year")));
        }
        return Json.of("genres", new ArrayList<>(genres), "areas", new ArrayList<>(areas), "years", new ArrayList<>(years));
    }

    /**
     * by_category repeats the filter set for each category slug, over the titles in that category
     * or below it.
     */
    Map<String, Object> filters() {
        Map<String, Object> out = filterSet(anime);
        out.put("categories", categories());
        out.put("customized", false);
        Map<String, Object> by = new LinkedHashMap<>();
        for (Object o : list(data, "anime_categories")) {
            Map<String, Object> c = (Map<String, Object>) o;
            long cid = num(c.get("id"));
            by.put(str(c.get("slug")), filterSet(anime.stream().filter(t -> num(t.get("category_id")) == cid
                    || rootCategory(num(t.get("category_id"))) == cid).collect(Collectors.toList())));
        }
        out.put("by_category", by);
        return out;
    }

    static boolean matches(Map<String, Object> t, String q) {
        // Case-insensitive substring match on title or summary; a blank query matches nothing.
        String needle = q.toLowerCase(Locale.ROOT).trim();
        return !needle.isEmpty() && (str(t.get("title")).toLowerCase(Locale.ROOT).contains(needle)
                || str(t.get("summary")).toLowerCase(Locale.ROOT).contains(needle));
    }

    Map<String, Object> animeSearch(Map<String, String> q) {
        // q wins over keyword; hits come four to a page, with a cursor to the next.
        String text = q.getOrDefault("q", q.getOrDefault("keyword", ""));
        if (text.isBlank()) throw new Failure(400, "invalid_parameter", "empty query", 0);
        // ScopedPrefStore pages by cursor: after= in, next_cursor out
        return afterCursor(anime.stream().filter(t -> matches(t, text)).map(this::animeItem).collect(Collectors.toList()), q, 4, true);
    }

    Map<String, Object> progress(Map<String, Object> t) {
        String best = null;
        long[] bestValue = null;
        // The episode with the greatest updated_at_ms wins; on a tie the earlier episode stays.
        // Alternate ids are not in episode_list, so positions saved for them are not found here.
        for (Map<String, Object> e : eps(t)) {
            long[] w = watch.get(e.get("id"));
            if (w != null && (bestValue == null || w[1] > bestValue[1])) {
                best = (String) e.get("id");
                bestValue = w;
            }
        }
        return best == null ? null : Json.of("episode_id", best, "position_ms", bestValue[0], "updated_at_ms", bestValue[1]);
    }

    long favoriteCount(Map<String, Object> t) {
        // A tenth of score_votes, rounded down, plus 1 when favorited; e.g. 1234 votes and a
        // favorite give 124.
        return num(t.get("score_votes")) / 10 + (favorites.contains(t.get("id")) ? 1 : 0);
    }

    List<Object> lines() {
        // Only id and name: path and media stay on the server.
        List<Object> out = new ArrayList<>();
        for (Object o : list(data, "lines")) {
            Map<String, Object> l = (Map<String, Object>) o;
            out.add(Json.of("id", l.get("id"), "name", l.get("name")));
        }
        return out;
    }

    Map<String, Object> animeDetail(String id, String token) {
        Map<String, Object> t = title(id, "anime");
        Map<String, Object> d = animeItem(t);
        d.put("cover", d.get("cover_url"));
        d.put("banner", url("/media/covers/" + id + ".png"));
        d.put("root_category_id", rootCategory(num(t.get("category_id"))));
        d.put("category", categoryName(num(t.get("category_id"))));
        d.put("update_days", t.get("update_days"));
        d.put("update_time", t.get("update_time"));
        d.put("update_after", false);
        d.put("score_votes", t.get("score_votes"));
        // favorite and progress are shown only to a logged-in token; a guest sees favorite as
        // false even when the shared set holds the title.
        d.put("favorite", session(token) != null && favorites.contains(id));
        List<Object> epList = new ArrayList<>();
        for (Map<String, Object> e : eps(t)) {
            // Each episode lists every line, the same list each time.
            epList.add(Json.of("id", e.get("id"), "number", e.get("number"), "title", e.get("title"), "lines", lines()));
        }
        d.put("episodes", epList);
        if (session(token) != null) {
            Map<String, Object> p = progress(t);
            if (p != null) d.put("progress", p);
        }
        d.put("episode_group_size", 30L);
        d.put("favorite_count", favoriteCount(t));
        // A null parent counts only top-level comments on this title's slug.
        d.put("comment_count", (long) commentsOn((String) t.get("slug"), null).size());
        d.put("review_count", (long) reviewsOn((String) t.get("slug")).size());
        d.put("alias", "");
        d.put("language", t.get("language"));
        d.put("director", t.get("director"));
        d.put("actors", t.get("actors"));
        d.put("tags", t.get("tags"));
        d.put("total_episodes", t.get("episodes"));
        return d;
    }

    Map<String, Object> lineOf(String lineId) {
        for (Object o : list(data, "lines")) {
            Map<String, Object> l = (Map<String, Object>) o;
            if (l.get("id").equals(lineId)) return l;
        }
        // An unknown line id is a 400 invalid_line.
        throw new Failure(400, "invalid_line", "unknown line", 0);
    }

    String mediaUrl(Map<String, Object> line) {
        return url(str(line.get("path")));
    }

    /** The line a failed URL moves to: the next one of the data file's lines. */
    Map<String, Object> otherLine(Map<String, Object> line) {
        List<Object> lines = list(data, "lines");
        // Wraps around: with lines A, B and C, C moves to A; a map not in the list (index -1)
        // gives the first line, and with a single line the same line comes back.
        return (Map<String, Object>) lines.get((lines.indexOf(line) + 1) % lines.size());
    }

    Map<String, Object> animePlay(String episodeId, Map<String, Object> b, String token) {
        // Checks run in order: login, episode, VIP gate, line, then the retry limit.
        requireLogin(token);
        Map<String, Object> e = episodes.get(episodeId);
        // A drama episode's title_id makes title() throw its 404, so drama episodes never reach
        // the gate below.
        if (e == null || !title(str(e.get("title_id")), "anime").get("kind").equals("anime")) throw new Failure(404, "not_found", "no such episode", 0);
        // episodes from a title's vip_from on are for VIP members (the account is not, unless a test says so)
        Map<String, Object> t = title(str(e.get("title_id")), "anime");
        // Example: vip_from 5 locks episodes 5 and later, while episode 4 plays for anyone logged
        // in.
        if (t.containsKey("vip_from") && num(e.get("number")) >= num(t.get("vip_from")) && !vip) {
            throw new Failure(403, "tv_vip_required", "VIP members only", 0);
        }
        String lineId = str(b.getOrDefault("line_id", ""));
        // With no line_id the episode plays on the first data line.
        Map<String, Object> line = lineId.isEmpty() ? (Map<String, Object>) list(data, "lines").get(0) : lineOf(lineId);
        // Only a forced refresh counts against the retry policy, per token and episode.
        if (Boolean.TRUE.equals(b.get("force_refresh"))) {
            Map<String, Object> policy = (Map<String, Object>) data.get("playback_retry_policy");
            long max = num(policy.get("max_retries")), cooldown = num(policy.get("cooldown_seconds")), now = now();
            List<Long> tries = playAttempts.computeIfAbsent(token + "|" + episodeId, k -> new ArrayList<>());
            // Attempts cooldown seconds old or older are dropped before the count is checked.
            tries.removeIf(at -> at <= now - cooldown);
            if (tries.size() >= max) {
                // Attempts are stored in time order, so the first is the oldest and decides when a
                // slot frees. Example: max_retries 3 and cooldown 60, with three refreshes from
                // second 0: a fourth at second 20 gets 429 with retry_after 40.
                long until = tries.get(0) + cooldown;
                Failure f = new Failure(429, "playback_retry_cooldown", "too many retries, try again in " + (until - now) + " s", until - now);
                f.extra.put("cooldown_seconds", cooldown);
                f.extra.put("max_retries", max);
                f.extra.put("attempts_used", (long) tries.size());
                f.extra.put("cooldown_until", until);
                throw f;
            }
            // A refused refresh is not stored, so retrying during the cooldown does not extend it.
            tries.add(now);
            // a refresh after a failed URL moves to the other medium
            if (str(b.get("failed_url")).equals(mediaUrl(line))) line = otherLine(line);
        }
        String media = str(line.get("media"));
        String u = mediaUrl(line);
        long now = now();
        List<Object> variants = new ArrayList<>();
        variants.add(Json.of("title", "720P", "desc", "HD", "vcodec", "avc1.42c01e", "url", u, "media_type", media,
                "encryption", "none", "vip_required", false));
        // a vip_required variant is the locked one (empty url); a VIP member gets it open, at its own URL
        variants.add(Json.of("title", "4K", "desc", "VIP", "vcodec", "avc1.42c01e", "url", vip ? u + "?quality=4k" : "",
                "media_type", media, "encryption", "none", "vip_required", !vip));
        // The URL expires an hour (3600 s) after fetched_at.
        return Json.of("url", u, "media_type", media, "encryption", "none", "expires_at", iso(now + 3600),
                "fetched_at", iso(now), "variants", variants);
    }

    Map<String, Object> watch(Map<String, Object> b, String token) {
        requireLogin(token);
        String ep = str(b.get("episode_id"));
        long pos = num(b.get("position_ms"));
        // Any id in episodes counts, drama alternates included; an unknown id is a 404 before the
        // range is checked.
        if (!episodes.containsKey(ep)) throw new Failure(404, "not_found", "no such episode", 0);
        // Accepts 0 up to 24 hours (86,400,000 ms); a later write for the same episode replaces
        // the earlier one.
        if (pos < 0 || pos > 86_400_000L) throw new Failure(400, "invalid_parameter", "position_ms out of range", 0);
        watch.put(ep, new long[] {pos, System.currentTimeMillis()});
        return Json.of("ok", true, "episode_id", ep, "position_ms", pos);
    }

    Map<String, Object> favorite(String id, Map<String, Object> b, String token) {
        requireLogin(token);
        Map<String, Object> t = byId.get(id);
        if (t == null) throw new Failure(404, "not_found", "no such title", 0);
        // enabled has to be a JSON boolean, not text or a number; the title may be of either kind.
        if (!(b.get("enabled") instanceof Boolean)) throw new Failure(400, "invalid_parameter", "enabled required", 0);
        if ((Boolean) b.get("enabled")) favorites.add(id);
        else favorites.remove(id);
        return Json.of("favorite", favorites.contains(id), "favorite_count", favoriteCount(t));
    }

    Map<String, Object> library(Map<String, String> q, String token) {
        requireLogin(token);
        String kind = q.getOrDefault("kind", "history");
        // With no channel the pool is every anime and no drama; with one it is inScope of that
        // channel.
        List<Map<String, Object>> pool = scope(q).isEmpty() ? anime : inScope(scope(q));
        List<Map<String, Object>> titles;
        switch (kind) {
            case "history":
                // Most recently watched first; progress is computed again inside the comparator on
                // each comparison.
                titles = pool.stream().filter(t -> progress(t) != null)
                        .sorted(Comparator.comparingLong((Map<String, Object> t) -> num(progress(t).get("updated_at_ms"))).reversed())
                        .collect(Collectors.toList());
                break;
            case "favorite":
                titles = pool.stream().filter(t -> favorites.contains(t.get("id"))).collect(Collectors.toList());
                break;
            case "favorites_updated":
                // Favorites whose finished flag is not true.
                titles = pool.stream().filter(t -> favorites.contains(t.get("id")) && !Boolean.TRUE.equals(t.get("finished"))).collect(Collectors.toList());
                break;
            case "liked":
                // the TV only reads interactions: the account's likes are its data's
                List<Object> liked = list((Map<String, Object>) data.get("account"), "liked");
                // Likes are matched by slug, not by id.
                titles = pool.stream().filter(t -> liked.contains(t.get("slug"))).collect(Collectors.toList());
                break;
            default:
                throw new Failure(400, "invalid_parameter", "unknown kind", 0);
        }
        String cat = q.getOrDefault("category_id", "");
        if (!cat.isBlank()) {
            // Filters after the kind's selection; the value has to be an integer from 1 to 2^30
            // (1,073,741,824), else 400.
            long c = intParam(q, "category_id", 0, 1, 1 << 30);
            titles = titles.stream().filter(t -> rootCategory(num(t.get("category_id"))) == c || num(t.get("category_id")) == c).collect(Collectors.toList());
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> t : titles) {
            // An anime gets the anime item form and a drama the show form.
            Map<String, Object> it = t.get("kind").equals("anime") ? animeItem(t) : show(t);
            Map<String, Object> p = progress(t);
            if (p != null) it.put("progress", p);
            items.add(it);
        }
        Map<String, Object> out = page(items, q, 20);
        out.put("kind", kind);
        // Echoed back as a number, which intParam above has already checked.
        if (!cat.isBlank()) out.put("category_id", Long.parseLong(cat.trim()));
        return out;
    }

    // ---------------------------------------------------------------- interactions

    List<Map<String, Object>> commentsOn(String slug, String parent) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(data, "comments")) {
            Map<String, Object> c = (Map<String, Object>) o;
            // With a null parent: top-level comments whose on is the slug; otherwise the replies
            // of the comment whose derived id equals parent, whatever its slug.
            if (parent == null && c.get("on").equals(slug)) out.add(c);
            if (parent != null && id("comment:" + c.get("slug")).equals(parent)) {
                for (Object r : list(c, "replies")) out.add((Map<String, Object>) r);
            }
        }
        return out;
    }

    Map<String, Object> comments(Map<String, String> q) {
        // Looked up in byId, so any title id is accepted here, anime included.
        Map<String, Object> t = byId.get(q.getOrDefault("drama_id", ""));
        if (t == null) throw new Failure(404, "not_found", "no such title", 0);
        String parent = q.getOrDefault("parent_id", "");
        // Replies are sorted latest whatever sort says.
        String sort = parent.isBlank() ? q.getOrDefault("sort", "latest") : "latest";
        if (!sort.equals("latest") && !sort.equals("hot")) throw new Failure(400, "invalid_parameter", "unknown sort", 0);
        long now = now();
        // latest orders by age_s ascending, newest first; hot orders by like_count, most liked
        // first. created_at is now minus age_s, so it moves with the clock.
        List<Map<String, Object>> all = commentsOn(str(t.get("slug")), parent.isBlank() ? null : parent).stream()
                .sorted(sort.equals("hot") ? Comparator.comparingLong((Map<String, Object> c) -> num(c.get("like_count"))).reversed()
                        : Comparator.comparingLong((Map<String, Object> c) -> num(c.get("age_s"))))
                .map(c -> Json.of("id", id("comment:" + c.get("slug")), "body", c.get("body"), "nickname", c.get("nickname"),
                        "like_count", c.get("like_count"), "reply_count", (long) list(c, "replies").size(),
                        "created_at", now - num(c.get("age_s"))))
                .collect(Collectors.toList());
        return page(all, q, 20);
    }

    Map<String, Object> danmaku(Map<String, String> q) {
        String ep = q.getOrDefault("episode_id", "");
        if (!episodes.containsKey(ep)) throw new Failure(404, "not_found", "no such episode", 0);
        long from, to;
        try {
            from = Long.parseLong(q.getOrDefault("from_ms", "0"));
            to = Long.parseLong(q.getOrDefault("to_ms", "60000"));
        } catch (NumberFormatException e) {
            throw new Failure(400, "invalid_parameter", "bad window", 0);
        }
        // The window is [from, to) in ms within the first 24 hours, at most 60 s wide; defaults
        // are 0 to 60000. Example: 30000 to 100000 is 70 s wide and refused.
        if (from < 0 || from >= to || to > 86_400_000L || to - from > 60_000L) throw new Failure(400, "invalid_parameter", "bad window", 0);
        List<Map<String, Object>> all = new ArrayList<>();
        // Every episode reads the same danmaku list; the ids differ because they include the
        // episode id.
        List<Object> src = list(data, "danmaku");
        for (int k = 0; k < src.size(); k++) {
            Map<String, Object> d = (Map<String, Object>) src.get(k);
            long at = num(d.get("at_ms"));
            if (at < from || at >= to) continue;
            // Font size defaults to 24, and an empty or missing nickname marks a guest author.
            Map<String, Object> item = Json.of("id", id("danmaku:" + ep + ":" + k), "position_ms", at, "body", d.get("body"),
                    "color", d.get("color"), "font_size", d.containsKey("font_size") ? d.get("font_size") : 24L,
                    "nickname", d.get("nickname"), "vip", Boolean.TRUE.equals(d.get("vip")),
                    "author_type", str(d.get("nickname")).isEmpty() ? "guest" : "registered");
            if (d.containsKey("badge_text")) {
                item.put("badge_text", d.get("badge_text"));
                item.put("badge_color", d.get("badge_color"));
            }
            all.add(item);
        }
        Map<String, Object> out = page(all, q, 50);
        // Danmaku pages carry no total.
        out.remove("total");
        return out;
    }

    List<Map<String, Object>> reviewsOn(String slug) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(data, "reviews")) {
            Map<String, Object> r = (Map<String, Object>) o;
            if (r.get("on").equals(slug)) out.add(r);
        }
        return out;
    }

    Map<String, Object> reviews(String id, String kind, Map<String, String> q) {
        Map<String, Object> t = title(id, kind);
        long now = now();
        List<Map<String, Object>> all = reviewsOn(str(t.get("slug")));
        int start = 0;
        String after = q.getOrDefault("after", "");
        if (!after.isBlank()) {
            start = -1;
            // Two reviews a page; after names the last review already seen. Example: with r1 to r5
            // and after = r2's id, the page is r3 and r4 with next_cursor r4's id; after r4 it is
            // r5, has_more false and next_cursor empty.
            for (int k = 0; k < all.size(); k++) if (id("review:" + all.get(k).get("slug")).equals(after)) start = k + 1;
            if (start < 0) throw new Failure(400, "invalid_cursor", "unknown cursor", 0);
        }
        int end = Math.min(all.size(), start + 2);
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> r : all.subList(start, end)) {
            items.add(Json.of("id", id("review:" + r.get("slug")), "title", r.get("title"), "body", r.get("body"),
                    "stars", r.get("stars"), "rating", r.get("stars"), "author", Json.of("nickname", r.get("nickname")),
                    "nickname", r.get("nickname"), "created_at", now - num(r.get("age_s"))));
        }
        String next = end < all.size() ? id("review:" + all.get(end - 1).get("slug")) : "";
        return Json.of("items", items, "has_more", end < all.size(), "next_cursor", next);
    }

    // ---------------------------------------------------------------- drama (mainland, international)

    static long channelId(String channel) {
        // Any channel other than mainland or international maps to the anime channel.
        return channel.equals("mainland") ? CHANNEL_MAINLAND : channel.equals("international") ? CHANNEL_INTERNATIONAL : CHANNEL_ANIME;
    }

    Map<String, Object> show(Map<String, Object> t) {
        boolean isAnime = t.get("kind").equals("anime");
        String channel = isAnime ? "anime" : str(t.get("channel"));
        List<Map<String, Object>> e = eps(t);
        // finished is true for every drama; play_episode_id is the first base episode, or empty
        // for a title with none.
        return Json.of("id", t.get("id"), "title", t.get("title"), "summary", t.get("summary"),
                "cover_url", url("/media/covers/" + t.get("id") + ".png"), "episode_count", (long) e.size(),
                "finished", !isAnime || Boolean.TRUE.equals(t.get("finished")),
                "metadata", Json.of("tags", isAnime ? t.get("genres") : t.get("tags")), "badges", new ArrayList<>(),
                "channel_id", channelId(channel), "channel_slug", channel,
                "category", isAnime ? categoryName(num(t.get("category_id"))) : t.get("category"),
                "play_episode_id", e.isEmpty() ? "" : e.get(0).get("id"), "click_token", id("click:" + t.get("id")));
    }

    static String scope(Map<String, String> q) {
        // The first non-blank key of the four wins, lower-cased; an unknown value there is a 400
        // even when a later key holds a valid one.
        for (String k : new String[] {"channel", "scope", "channel_slug", "content_scope"}) {
            String v = q.getOrDefault(k, "");
            if (!v.isBlank()) {
                v = v.toLowerCase(Locale.ROOT);
                if (!v.equals("anime") && !v.equals("mainland") && !v.equals("international")) throw new Failure(400, "invalid_parameter", "unknown channel", 0);
                return v;
            }
        }
        return "";
    }

    /** ContentScope.appendScope's edition (mainland or international): anime and that edition's dramas. */
    static String edition(Map<String, String> q) {
        // Not trimmed: an empty value means no edition.
        String v = q.getOrDefault("edition", "").toLowerCase(Locale.ROOT);
        if (!v.isEmpty() && !v.equals("mainland") && !v.equals("international")) throw new Failure(400, "invalid_parameter", "unknown edition", 0);
        return v;
    }

    List<Map<String, Object>> inScope(String scope) {
        return inScope(scope, "");
    }

    List<Map<String, Object>> inScope(String scope, String edition) {
        List<Map<String, Object>> all = new ArrayList<>();
        // Anime come first, then matching dramas in data order.
        if (scope.isEmpty() || scope.equals("anime")) all.addAll(anime);
        for (Map<String, Object> t : drama) {
            // The edition limits only dramas, so anime stay in with any edition.
            if ((scope.isEmpty() || t.get("channel").equals(scope)) && (edition.isEmpty() || t.get("channel").equals(edition))) all.add(t);
        }
        return all;
    }

    Map<String, Object> search(Map<String, String> q) {
        String text = q.getOrDefault("q", "");
        // A non-empty edition takes the place of the channel scope in the search below.
        if (text.isBlank()) throw new Failure(400, "invalid_parameter", "empty query", 0);
        // a drama channel's search (SearchRepository in ContentScope(channel)) finds that channel's dramas
        List<Map<String, Object>> hits = inScope(edition(q).isEmpty() ? scope(q) : edition(q)).stream().filter(t -> matches(t, text)).map(this::show).collect(Collectors.toList());
        // page without after gives numbered pages of 12; otherwise cursor pages.
        if (q.containsKey("page") && !q.containsKey("after")) return page(hits, q, 12);
        // suggest=1 gives five hits and no next cursor, otherwise four with one.
        int size = "1".equals(q.get("suggest")) ? 5 : 4;
        return afterCursor(hits, q, size, !"1".equals(q.get("suggest")));
    }

    /** The hits after the cursor named by q's "after" (made from a hit's id), and next_cursor ("" at the end or when more is false). */
    static Map<String, Object> afterCursor(List<Map<String, Object>> hits, Map<String, String> q, int size, boolean more) {
        int start = 0;
        String after = q.getOrDefault("after", "");
        if (!after.isBlank()) {
            start = -1;
            // The cursor is derived from a hit's id, so it only names a place in the same hit
            // list; one not found there is 400 invalid_cursor.
            for (int k = 0; k < hits.size(); k++) if (id("cursor:" + hits.get(k).get("id")).equals(after)) start = k + 1;
            if (start < 0) throw new Failure(400, "invalid_cursor", "unknown cursor", 0);
        }
        int end = Math.min(hits.size(), start + size);
        // next_cursor points at the last hit of this page, which the next call passes as after.
        String next = end < hits.size() && more ? id("cursor:" + hits.get(end - 1).get("id")) : "";
        return Json.of("items", new ArrayList<Object>(hits.subList(start, end)), "next_cursor", next);
    }

    Map<String, Object> home(Map<String, String> q) {
        String channel = q.getOrDefault("channel_id", "");
        long cid = channel.isBlank() ? 0 : intParam(q, "channel_id", 0, 1, 3);
        Set<String> exclude = new LinkedHashSet<>();
        // exclude is a comma-separated list of title ids to leave out.
        for (String x : q.getOrDefault("exclude", "").split(",")) if (!x.isBlank()) exclude.add(x);
        List<Map<String, Object>> all = inScope("", edition(q)).stream().map(this::show)
                .filter(s -> cid == 0 || num(s.get("channel_id")) == cid).filter(s -> !exclude.contains(s.get("id")))
                .collect(Collectors.toList());
        // A blank seed shuffles with seed 0, so that order is the same on every call, and the same
        // seed text gives the same order, which keeps pages of one shuffle consistent.
        long seed = q.getOrDefault("seed", "").isBlank() ? 0 : q.get("seed").hashCode();
        java.util.Collections.shuffle(all, new Random(seed));
        return page(all, q, 6);
    }

    Map<String, Object> dramaPage(Map<String, String> q) {
        // A channel scope wins over an edition.
        String scope = scope(q).isEmpty() ? edition(q) : scope(q);
        Set<String> tags = new LinkedHashSet<>();
        // tag wins over tags; a title has to carry every listed tag.
        for (String x : q.getOrDefault("tag", q.getOrDefault("tags", "")).split(",")) if (!x.isBlank()) tags.add(x);
        // Sorts other than hot keep data order, since the comparator returns 0 and the sort is
        // stable.
        List<Map<String, Object>> all = drama.stream().filter(t -> scope.isEmpty() || t.get("channel").equals(scope))
                .filter(t -> list(t, "tags").containsAll(tags))
                .sorted(q.getOrDefault("sort", "").equals("hot") ? Comparator.comparingLong((Map<String, Object> t) -> num(t.get("score_votes"))).reversed()
                        : Comparator.comparingInt(t -> 0))
                .map(this::show).collect(Collectors.toList());
        Map<String, Object> out = page(all, q, 12);
        // the international ranking is asked for in a market and locale: echoed back
        for (String k : new String[] {"sort", "market", "locale"}) if (q.containsKey(k)) out.put(k, q.get(k));
        return out;
    }

    Map<String, Object> dramaFilters() {
        // Dimensions and tags are passed on from the data as they are.
        return Json.of("dimensions", data.get("drama_dimensions"), "tags", data.get("drama_tags"));
    }

    Map<String, Object> dramaDetail(String id, String token) {
        Map<String, Object> t = title(id, "drama");
        List<Object> epList = new ArrayList<>();
        // Each episode appears once per line: the base form first, then its alternates in line
        // order.
        for (Map<String, Object> e : eps(t)) {
            List<Map<String, Object>> forms = new ArrayList<>();
            forms.add(e);
            for (Object alt : list(e, "alternates")) forms.add((Map<String, Object>) alt);
            for (Map<String, Object> f : forms) {
                Map<String, Object> line = (Map<String, Object>) f.get("line");
                epList.add(Json.of("id", f.get("id"), "number", f.get("number"), "available", true,
                        "source_title", line.get("name"), "line_id", line.get("id"), "display_title", f.get("title")));
            }
        }
        // Other dramas of the same channel, compared by identity to leave out this one.
        List<Object> related = drama.stream().filter(o -> o != t && o.get("channel").equals(t.get("channel")))
                .map(this::show).collect(Collectors.toList());
        return Json.of("drama", show(t), "episodes", epList, "related", related);
    }

    Map<String, Object> ticket(String episodeId, Map<String, Object> b) {
        Map<String, Object> e = episodes.get(episodeId);
        // Takes a base or alternate drama episode id; an anime episode is a 404.
        if (e == null || !byId.get(e.get("title_id")).get("kind").equals("drama")) throw new Failure(404, "not_found", "no such episode", 0);
        // capabilities has to be a list holding node-upstream-fallback-v1, else 400.
        if (!(b.get("capabilities") instanceof List) || !list(b, "capabilities").contains("node-upstream-fallback-v1")) {
            throw new Failure(400, "invalid_parameter", "capabilities required", 0);
        }
        // The ticket holds 128 random bits.
        String ticket = Wire.hex(java.nio.ByteBuffer.allocate(16).putLong(random.nextLong()).putLong(random.nextLong()).array());
        tickets.put(ticket, episodeId);
        return Json.of("ticket", ticket);
    }

    Map<String, Object> dramaPlay(String episodeId, Map<String, Object> b) {
        String ticket = str(b.get("ticket"));
        // remove both checks and spends the ticket: a second play with it is 401, and a ticket
        // presented for another episode is spent as well.
        if (!episodeId.equals(tickets.remove(ticket))) throw new Failure(401, "ticket_invalid", "ticket unknown or used", 0);
        String failed = str(b.get("failed_url"));
        Map<String, Object> line = (Map<String, Object>) episodes.get(episodeId).get("line");
        // A failed_url equal to this line's URL moves to the next line, and backup_url is then the
        // line after that; with lines A and B, failing A gives url B and backup A.
        if (failed.equals(mediaUrl(line))) line = otherLine(line);
        long now = now();
        // the next line's URL is the backup the client moves to when this one fails (BackupUrls)
        return Json.of("url", mediaUrl(line), "media_type", line.get("media"), "encryption", "none",
                "expires_at", iso(now + 3600), "fetched_at", iso(now), "backup_url", mediaUrl(otherLine(line)));
    }

    // ---------------------------------------------------------------- login, account, devices

    String newToken(String kind) {
        // The kind prefix and 128 random bits; only non-guest tokens are mapped to a session id
        // derived from the token.
        String token = kind + "_" + Wire.hex(java.nio.ByteBuffer.allocate(16).putLong(random.nextLong()).putLong(random.nextLong()).array());
        if (!kind.equals("guest")) tokens.put(token, id("device-token:" + token));
        return token;
    }

    Map<String, Object> qrCreate(Map<String, Object> b) {
        String qrId = id("qr:" + random.nextLong());
        long now = now();
        // Expires 180 s after creation; device_name defaults to Android TV.
        Map<String, Object> entry = Json.of("status", "pending", "expires_at", now + 180, "device_name",
                str(b.getOrDefault("device_name", "Android TV")), "os_version", str(b.get("os_version")));
        qr.put(qrId, entry);
        return Json.of("qr_id", qrId, "qr_content", url("/standin/qr/" + qrId), "expires_at", now + 180);
    }

    /** The phone's side, for the person running the stand-in: scan, confirm or cancel a QR code. */
    public synchronized boolean qrAction(String qrId, String action) {
        // Unknown and expired codes refuse every action.
        Map<String, Object> e = qr.get(qrId);
        if (e == null || num(e.get("expires_at")) <= now()) return false;
        switch (action) {
            // scan only works on a pending code.
            case "scan": if (!e.get("status").equals("pending")) return false; e.put("status", "scanned"); return true;
            case "confirm":
                // confirm works from pending or scanned, so a code may be confirmed without a
                // scan.
                if (e.get("status").equals("confirmed") || e.get("status").equals("canceled")) return false;
                e.put("status", "confirmed");
                return true;
            // cancel works from any status, confirmed too; a token already issued stays in tokens.
            case "cancel": e.put("status", "canceled"); return true;
            default: return false;
        }
    }

    public synchronized List<String> pendingQr() {
        // Unexpired codes as "id status", whatever their status.
        return qr.entrySet().stream().filter(x -> num(x.getValue().get("expires_at")) > now())
                .map(x -> x.getKey() + " " + x.getValue().get("status")).collect(Collectors.toList());
    }

    Map<String, Object> member() {
        Map<String, Object> a = account();
        return Json.of("id", userId(), "nickname", a.get("nickname"), "avatar", a.get("avatar"),
                "avatar_url", avatarUrl(), "entitlements", entitlements());
    }

    String avatarUrl() {
        // A missing or non-numeric avatar gives avatar 0.
        return url("/media/avatars/" + num(account().get("avatar")) + ".png");
    }

    Map<String, Object> qrPoll(Map<String, String> q) {
        Map<String, Object> e = qr.get(q.getOrDefault("qr_id", ""));
        if (e == null) throw new Failure(404, "qr_not_found", "unknown qr code", 0);
        long now = now();
        // A code past its expiry becomes expired unless it was confirmed, so a confirmed code
        // keeps answering with its token after the expiry.
        if (num(e.get("expires_at")) <= now && !e.get("status").equals("confirmed")) e.put("status", "expired");
        Map<String, Object> out = Json.of("status", e.get("status"), "expires_at", e.get("expires_at"));
        if (e.get("status").equals("scanned")) out.put("nickname", account().get("nickname"));
        if (e.get("status").equals("confirmed")) {
            // The first confirmed poll makes the token and device entry; later polls return the
            // same token.
            String token = (String) e.get("token");
            if (token == null) {
                token = newToken("tv");
                e.put("token", token);
                // The new device goes first in the list.
                devices.add(0, Json.of("session_id", tokens.get(token), "platform", "android_tv",
                        "device_name", e.get("device_name"), "login_method", "qr", "last_active_at", now, "token", token));
            }
            out.put("session", Json.of("token", token, "user_id", userId()));
            out.put("member", member());
            out.put("entitlements", entitlements());
            out.put("nickname", account().get("nickname"));
            out.put("avatar", avatarUrl());
        }
        return out;
    }

    Map<String, Object> accountInfo(String token) {
        requireLogin(token);
        Map<String, Object> user = member();
        user.put("vip", vip);
        // Copied, so prefixing the URLs below leaves the data unchanged; the result is sent under
        // both avatarConfig and avatar_config.
        Map<String, Object> avatars = new LinkedHashMap<>((Map<String, Object>) data.get("avatars"));
        avatars.put("default_url", url(str(avatars.get("default_url"))));
        List<Object> items = new ArrayList<>();
        for (Object o : list(avatars, "items")) {
            Map<String, Object> a = (Map<String, Object>) o;
            items.add(Json.of("id", a.get("id"), "url", url(str(a.get("url")))));
        }
        avatars.put("items", items);
        return Json.of("user", user, "avatarConfig", avatars, "avatar_config", avatars);
    }

    Map<String, Object> devicesList(String token) {
        requireLogin(token);
        String current = session(token);
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> d : devices) {
            // The token is left out of each copy; current marks the caller's own session.
            Map<String, Object> copy = new LinkedHashMap<>(d);
            copy.remove("token");
            copy.put("current", d.get("session_id").equals(current));
            items.add(copy);
        }
        return Json.of("items", items);
    }

    Map<String, Object> deviceRemove(String sessionId, String token) {
        requireLogin(token);
        // A session cannot remove itself here; logout does that.
        if (sessionId.equals(session(token))) throw new Failure(403, "tv_device_manage_forbidden", "use logout for this device", 0);
        Map<String, Object> d = devices.stream().filter(x -> x.get("session_id").equals(sessionId)).findFirst()
                .orElseThrow(() -> new Failure(404, "not_found", "no such device", 0));
        devices.remove(d);
        // Removing the token ends that device's session; a seeded device has an empty token, so
        // nothing is removed for it.
        tokens.remove(str(d.get("token")));
        return Json.of("ok", true);
    }

    Map<String, Object> logout(String token) {
        requireLogin(token);
        // Drops the token and every device entry of its session.
        String sid = tokens.remove(token);
        devices.removeIf(d -> d.get("session_id").equals(sid));
        return Json.of("ok", true);
    }

    // ---------------------------------------------------------------- update manifest

    Map<String, Object> manifest(Map<String, String> q) {
        Map<String, Object> u = (Map<String, Object>) data.get("update");
        // A system property holding a number overrides the data's version_code; Long.getLong falls
        // back to the data when it is missing or not a number.
        long code = Long.getLong("standin.update.version_code", num(u.get("version_code")));
        String abi = q.getOrDefault("abi", "arm64-v8a");
        // abi defaults to arm64-v8a when missing or blank; sha256 and size_bytes describe
        // updatePackage, the bytes the download URL names.
        Map<String, Object> out = Json.of("platform", "android_tv", "abi", abi.isBlank() ? "arm64-v8a" : abi, "service_enabled", true,
                "closed_notice", "", "app_landing_url", url("/"),
                "channels", Json.of("anime", true, "mainland", true, "international", true),
                "min_version_code", u.get("min_version_code"), "force_update", false,
                "download_page_url", url("/"), "package_name", u.get("package_name"), "version", "v" + code,
                "version_code", code, "generation", 1L, "provider", "standin",
                "download_url", url("/media/update/package.apk"), "sha256", Wire.hex(Wire.sha256(updatePackage)),
                "size_bytes", (long) updatePackage.length, "release_notes", u.get("release_notes"));
        // -Dstandin.update.<field>=value sets a field (of the field's type; a path starting with / is on the origin)
        out.replaceAll((k, v) -> Optional.ofNullable(System.getProperty("standin.update." + k)).<Object>map(p -> v instanceof Long ? Long.parseLong(p)
                : v instanceof Boolean ? Boolean.parseBoolean(p) : p.startsWith("/") ? url(p) : p).orElse(v));
        return out;
    }
}
