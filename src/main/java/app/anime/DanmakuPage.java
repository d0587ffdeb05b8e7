/*
 * Holds one page of danmaku items and whether another page follows.
 */
package app.anime;

import java.util.List;

public final class DanmakuPage {
   public final List<DanmakuItem> items;
   public final boolean hasMore;

   public DanmakuPage(List<DanmakuItem> items, boolean hasMore) {
      this.items = items;
      this.hasMore = hasMore;
   }

   public final boolean getHasMore() {
      return this.hasMore;
   }

   public final List<DanmakuItem> getItems() {
      return this.items;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof DanmakuPage)) {
         return false;
      } else {
         DanmakuPage page = (DanmakuPage) other;
         // Items compare by List.equals, so two pages are equal only when their items match in
         // order and hasMore is the same.
         if (!this.items.equals(page.items)) {
            return false;
         } else {
            return this.hasMore == page.hasMore;
         }
      }
   }

   @Override
   public int hashCode() {
      // Combines the list hash and the flag as items.hashCode() * 31 + Boolean.hashCode(hasMore),
      // matching equals.
      return this.items.hashCode() * 31 + Boolean.hashCode(this.hasMore);
   }

   @Override
   public String toString() {
      return "DanmakuPage(items=" + this.items + ", hasMore=" + this.hasMore + ")";
   }
}
