/*
 * Value holding one page of search results and the token for the next page. Equality and hashing
 * cover both fields.
 */
package app.anime;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SearchPage {
    public final List items;
    public final String next;

    public SearchPage(List list, String str) {
        Intrinsics.checkNotNullParameter(list, "items");
        Intrinsics.checkNotNullParameter(str, "next");
        this.items = list;
        this.next = str;
    }

    public final List getItems() {
        return this.items;
    }

    /**
     * Two pages are equal only when both the item lists and the next tokens are equal. An object
     * of another type never is.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SearchPage)) {
            return false;
        }
        SearchPage searchPage = (SearchPage) obj;
        if (!Intrinsics.areEqual(this.items, searchPage.items)) {
            return false;
        }
        if (Intrinsics.areEqual(this.next, searchPage.next)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the items hash and the next hash with factor 31, consistent with equals, so
        // equal pages hash alike.
        return (this.items.hashCode() * 31) + this.next.hashCode();
    }

    @Override
    public String toString() {
        List list = this.items;
        String str = this.next;
        return "SearchPage(items=" + list + ", next=" + str + ")";
    }
}
