/*
 * Immutable value for one page of list items, carrying whether more pages follow and the overall
 * total; equality and hashing cover all three fields.
 */
package app.anime;

import java.util.List;

public final class ShowPage {
    /**
     * Stored as passed in, so later changes to the caller's list show through getItems.
     */
    public final List items;
    public final boolean hasMore;
    public final int total;

    public ShowPage(List items, boolean hasMore, int total) {
        super();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter((Object) items, "items");
        this.items = items;
        this.hasMore = hasMore;
        this.total = total;
    }

    public final boolean getHasMore() {
        return this.hasMore;
    }

    public final List getItems() {
        return this.items;
    }

    public final int getTotal() {
        return this.total;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ShowPage)) {
            return false;
        } else {
            ShowPage page = (ShowPage) other;
            if (!kotlin.jvm.internal.Intrinsics.areEqual((Object) this.items, (Object) page.items)) {
                return false;
            } else if (this.hasMore != page.hasMore) {
                return false;
            } else {
                return this.total == page.total;
            }
        }
    }

    @Override
    public int hashCode() {
        // Folds items, hasMore and total with the multiplier 31 in the same order equals compares
        // them, so equal pages get equal hashes; Boolean.hashCode adds 1231 for true and 1237 for
        // false.
        int result = this.items.hashCode();
        result = result * 31 + Boolean.hashCode(this.hasMore);
        return result * 31 + this.total;
    }

    @Override
    public String toString() {
        return "ShowPage(items=" + this.items + ", hasMore=" + this.hasMore + ", total=" + this.total + ")";
    }
}
