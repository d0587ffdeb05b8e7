/*
 * Holds one page of items and whether more pages follow, with value equality over both fields.
 */
package app.anime;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class AnimePage {
    private final List items;
    private final boolean hasMore;

    public AnimePage(List items, boolean hasMore) {
        this.items = items;
        this.hasMore = hasMore;
    }

    /**
     * Bit 1 of mask keeps page.items and bit 2 keeps page.hasMore; marker is ignored. For example,
     * mask 2 yields the new items with the old hasMore flag, and mask 3 gives an equal copy of
     * page.
     */
    public static AnimePage copyWithDefaults(AnimePage page, List items, boolean hasMore, int mask, Object marker) {
        return page.copy((mask & 1) != 0 ? page.items : items, (mask & 2) != 0 ? page.hasMore : hasMore);
    }

    public final AnimePage copy(List items, boolean hasMore) {
        return new AnimePage(items, hasMore);
    }

    public List getItems() {
        return items;
    }

    public boolean getHasMore() {
        return hasMore;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AnimePage)) {
            return false;
        }
        AnimePage animePage = (AnimePage) obj;
        if (!Intrinsics.areEqual(this.items, animePage.items)) {
            return false;
        }
        return this.hasMore == animePage.hasMore;
    }

    @Override
    public int hashCode() {
        // Combines both fields that equals() compares, so equal pages hash alike.
        return (this.items.hashCode() * 31) + Boolean.hashCode(this.hasMore);
    }

    @Override
    public String toString() {
        return "AnimePage(items=" + this.items + ", hasMore=" + this.hasMore + ")";
    }
}
