/*
 * Holds one page of search results and the cursor string that comes with it, compared and hashed
 * by both fields. Neither field may be null, so a caller must supply some cursor string even for a
 * last page. toString labels the type AnimeSearchPage.
 */
package app.anime;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class AnimeSearchPage {
    public final List items;
    public final String nextCursor;

    public AnimeSearchPage(List items, String nextCursor) {
        Intrinsics.checkNotNullParameter(items, "items");
        Intrinsics.checkNotNullParameter(nextCursor, "nextCursor");
        this.items = items;
        this.nextCursor = nextCursor;
    }

    public final List getItems() {
        return this.items;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AnimeSearchPage)) {
            return false;
        }
        AnimeSearchPage animeSearchPage = (AnimeSearchPage) other;
        // Items are compared with the list's own equals, so for ordinary lists the order matters.
        if (!Intrinsics.areEqual(this.items, animeSearchPage.items) || !Intrinsics.areEqual(this.nextCursor, animeSearchPage.nextCursor)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return (this.items.hashCode() * 31) + this.nextCursor.hashCode();
    }

    public String toString() {
        List items = this.items;
        String nextCursor = this.nextCursor;
        return "AnimeSearchPage(items=" + items + ", nextCursor=" + nextCursor + ")";
    }
}
