package app.session;

/**
 * Sorts API calls into the route families SessionClient keeps a separate session for. Paths are
 * matched without their query.
 */
public final class ApiRouteRules {
    private ApiRouteRules() {
    }

    private static String bare(String path) {
        int q = path.indexOf('?');
        return q >= 0 ? path.substring(0, q) : path;
    }

    private static boolean isGet(String method) {
        return "GET".equals(method);
    }

    /** Watch-progress writes: PUT or POST of /api/v1/watch or /api/v1/anime/watch. */
    public static boolean isWatchPost(String method, String path) {
        String p = bare(path);
        return !isGet(method) && (p.equals("/api/v1/watch") || p.equals("/api/v1/anime/watch"));
    }

    /** Every other write (favourites, logout, device removal, reports, play requests). */
    public static boolean isWriteAllowed(String method, String path) {
        return !isGet(method);
    }

    public static boolean isLibraryRead(String method, String path) {
        String p = bare(path);
        return isGet(method) && (p.equals("/api/v1/library") || p.equals("/api/v1/anime/library"));
    }

    public static boolean isCommentRead(String method, String path) {
        String p = bare(path);
        return isGet(method) && (p.endsWith("/interactions/comment") || p.endsWith("/reviews"));
    }

    public static boolean isDanmakuRead(String method, String path) {
        return isGet(method) && bare(path).endsWith("/interactions/danmaku");
    }

    public static boolean isAnnouncementRead(String method, String path) {
        return isGet(method) && bare(path).startsWith("/api/v1/announcements");
    }

    /** Catalogue, filters, categories, search and title pages. */
    public static boolean isBrowseRead(String method, String path) {
        String p = bare(path);
        return isGet(method) && (p.startsWith("/api/v1/anime/catalog") || p.startsWith("/api/v1/anime/browse")
                || p.startsWith("/api/v1/anime/filters") || p.startsWith("/api/v1/anime/categories")
                || p.startsWith("/api/v1/anime/search") || p.startsWith("/api/v1/anime/titles/")
                || p.startsWith("/api/v1/search") || p.startsWith("/api/v1/dramas"));
    }

    public static boolean isHomeRead(String method, String path) {
        String p = bare(path);
        return isGet(method) && (p.equals("/api/v1/home") || p.equals("/api/v1/anime/home")
                || p.equals("/api/v1/anime/overview") || p.equals("/api/v1/anime/sections"));
    }

    /** Danmaku and comment endpoints, where a 429 may carry an interaction mute. */
    public static boolean isInteractionPath(String path) {
        return bare(path).contains("/interactions/");
    }
}
