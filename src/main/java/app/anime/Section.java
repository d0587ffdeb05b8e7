/*
 * Holds one section, made of a key string, a title and its items, as an immutable value compared,
 * hashed and printed by all three fields. None may be null, and items carries no element type, so
 * the content of a section is fixed by whoever builds it. toString labels the type AnimeSection.
 */
package app.anime;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Section {
    public final String key;
    public final List items;
    public final String title;

    public Section(String key, String title, List items) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(items, "items");
        this.key = key;
        this.title = title;
        this.items = items;
    }

    public final List getItems() {
        return this.items;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getTitle() {
        return this.title;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Section)) {
            return false;
        }
        Section section = (Section) other;
        // Two sections with the same key but a different title or item list are not equal.
        if (!Intrinsics.areEqual(this.key, section.key) || !Intrinsics.areEqual(this.title, section.title) || !Intrinsics.areEqual(this.items, section.items)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return (((this.key.hashCode() * 31) + this.title.hashCode()) * 31) + this.items.hashCode();
    }

    public String toString() {
        String key = this.key;
        String title = this.title;
        List items = this.items;
        return "AnimeSection(key=" + key + ", title=" + title + ", items=" + items + ")";
    }
}
