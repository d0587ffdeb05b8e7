/*
 * Holds a revision number and the availability of the mainland, international and anime editions,
 * set once at construction and read through public final fields or matching getters.
 */
package app.anime;

/** Availability notices of each edition, as parsed by NoticeConfigParser. */
public final class Editions {
    /**
     * Stored as given, with no range or ordering check.
     */
    public final long revision;
    public final EditionAvailability mainland;
    public final EditionAvailability international;
    public final EditionAvailability anime;

    public Editions(long revision, EditionAvailability mainland, EditionAvailability international, EditionAvailability anime) {
        this.revision = revision;
        this.mainland = mainland;
        this.international = international;
        this.anime = anime;
    }

    public final long getRevision() {
        return this.revision;
    }

    public final EditionAvailability getMainland() {
        return this.mainland;
    }

    public final EditionAvailability getInternational() {
        return this.international;
    }

    public final EditionAvailability getAnime() {
        return this.anime;
    }
}
