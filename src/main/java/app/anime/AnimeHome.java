/*
 * Immutable home-page model: hero items, sections, channels, and a flag telling whether the hero
 * list was set by hand. Equality, hashing and text form cover all four fields.
 */
package app.anime;

import java.util.List;

public final class AnimeHome {

    public final List hero;

    public final List sections;

    public final List channels;

    public final boolean manualHero;



    /**
     * The three lists are passed to kotlin.jvm.internal.Intrinsics.checkNotNullParameter and stored by reference; manualHero is kept as given.
     */
    public AnimeHome(List hero, List sections, List channels, boolean manualHero) {

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hero, "hero");

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sections, "sections");

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(channels, "channels");

        this.hero = hero;
        this.sections = sections;
        this.channels = channels;
        this.manualHero = manualHero;

    }

    public final List getHero() {

        return this.hero;

    }

    public final List getSections() {

        return this.sections;

    }

    @Override
    public String toString() {

        List hero = this.hero;

        List sections = this.sections;

        List channels = this.channels;

        boolean manualHero = this.manualHero;

        StringBuilder sb = new StringBuilder("AnimeHome(hero=");

        sb.append(hero);
        sb.append(", sections=");
        sb.append(sections);
        sb.append(", channels=");
        sb.append(channels);
        sb.append(", manualHero=");

        sb.append(manualHero);

        sb.append(")");

        return sb.toString();

    }

    @Override
    public int hashCode() {

        // Hashes the fields in constructor order with the factor 31, which matches the field order
        // that equals checks.
        return (((((this.hero.hashCode() * 31) + this.sections.hashCode()) * 31) + this.channels.hashCode()) * 31) + Boolean.hashCode(this.manualHero);

    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {

            return true;

        }

        if (!(other instanceof AnimeHome)) {

            return false;

        }

        AnimeHome other2 = (AnimeHome) other;

        if (!kotlin.jvm.internal.Intrinsics.areEqual(getHero(), other2.getHero())) {

            return false;

        }

        if (!kotlin.jvm.internal.Intrinsics.areEqual(getSections(), other2.getSections())) {

            return false;

        }

        // channels has no getter, so it is compared through the field.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.channels, other2.channels)) {

            return false;

        }

        if (this.manualHero != other2.manualHero) {

            return false;

        }

        return true;

    }

}
