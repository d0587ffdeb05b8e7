package app.anime;

/** One filter dimension of a drama catalogue (for example a genre or region row): its key and shown name. */
public final class FilterDimension {
    public final String key;
    public final String name;

    public FilterDimension(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getName() {
        return this.name;
    }
}
