package app.anime;

import java.util.List;

/** The drama catalogue's filters: its dimensions and the tags that belong to them, in server order. */
public final class ActionHandler {
    public final List<FilterDimension> dimensions;
    public final List<BrowseTag> tags;

    public ActionHandler(List<FilterDimension> dimensions, List<BrowseTag> tags) {
        this.dimensions = dimensions;
        this.tags = tags;
    }

    public final List<FilterDimension> getDimensions() {
        return this.dimensions;
    }

    public final List<BrowseTag> getTags() {
        return this.tags;
    }
}
