package app.anime;

/** What the region check answered: play, refused for this region, or ask again later. */
public enum RegionAccess {
    Allowed,
    Denied,
    Retry
}
