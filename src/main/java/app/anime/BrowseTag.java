/*
 * Immutable tag of id, name and dimension, compared and hashed on all three fields.
 */
package app.anime;

import java.util.Objects;

public final class BrowseTag {
   public final String id;
   public final String name;
   public final String dimension;

   public BrowseTag(String id, String name, String dimension) {
      this.id = id;
      this.name = name;
      this.dimension = dimension;
   }

   public final String getId() {
      return this.id;
   }

   public final String getName() {
      return this.name;
   }

   public final String getDimension() {
      return this.dimension;
   }

   @Override
   public String toString() {
      return "BrowseTag(id=" + this.id + ", name=" + this.name + ", dimension=" + this.dimension + ")";
   }

   @Override
   public int hashCode() {
      // Uses the same three fields as equals, so equal tags hash equally; none may be null.
      return (this.id.hashCode() * 31 + this.name.hashCode()) * 31 + this.dimension.hashCode();
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof BrowseTag)) {
         return false;
      } else {
         BrowseTag that = (BrowseTag)other;
         // Each Objects.equals(...) ^ true is a negation, so this branch is taken only when id,
         // name and dimension are all equal.
         if (!(Objects.equals(this.id, that.id) ^ true) && !(Objects.equals(this.name, that.name) ^ true) && !(Objects.equals(this.dimension, that.dimension) ^ true)) {
            return true;
         } else {
            return false;
         }
      }
   }
}
