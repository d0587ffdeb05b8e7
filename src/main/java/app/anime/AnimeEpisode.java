/*
 * Immutable value for one episode: an id, an episode number, a title and a list of lines, with
 * value-based equality, hashing and text form over all four fields.
 */
package app.anime;

import java.util.List;

public final class AnimeEpisode {

    public final String id;

    public final int number;

    public final String title;

    public final List lines;



    /**
     * id, title and lines are passed to kotlin.jvm.internal.Intrinsics.checkNotNullParameter before being stored; the list is stored by
     * reference.
     */
    public AnimeEpisode(String id, int number, String title, List lines) {

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(title, "title");

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(lines, "lines");

        this.id = id;
        this.number = number;
        this.title = title;
        this.lines = lines;

    }

    public final String getId() {

        return this.id;

    }

    public final int getNumber() {

        return this.number;

    }

    public final String getTitle() {

        return this.title;

    }

    public final List getLines() {

        return this.lines;

    }

    @Override
    public String toString() {

        String id = this.id;

        int number = this.number;

        String title = this.title;

        List lines = this.lines;

        StringBuilder sb = new StringBuilder("AnimeEpisode(id=");

        sb.append(id);
        sb.append(", number=");
        sb.append(number);
        sb.append(", title=");
        sb.append(title);
        sb.append(", lines=");
        sb.append(lines);
        sb.append(")");

        return sb.toString();

    }

    @Override
    public int hashCode() {

        // Combines the four fields with the factor 31 in declaration order, so two episodes that
        // are equal by equals also hash the same.
        return (((((this.id.hashCode() * 31) + Integer.hashCode(this.number)) * 31) + this.title.hashCode()) * 31) + this.lines.hashCode();

    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {

            return true;

        }

        if (!(other instanceof AnimeEpisode)) {

            return false;

        }

        AnimeEpisode animeEpisode = (AnimeEpisode) other;

        // Fields are compared in the same order as in hashCode; the first mismatch returns false.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.id, animeEpisode.id)) {

            return false;

        }

        if (this.number != animeEpisode.number) {

            return false;

        }

        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.title, animeEpisode.title)) {

            return false;

        }

        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.lines, animeEpisode.lines)) {

            return false;

        }

        return true;

    }

}
