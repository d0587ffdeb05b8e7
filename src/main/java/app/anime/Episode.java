/*
 * Immutable value describing one episode: its id, its number, whether it is available, and three
 * text fields. Equality, hashing and the string form all cover all six fields.
 */
package app.anime;

public final class Episode {
   public final String id;
   public final int number;
   public final boolean available;
   public final String sourceTitle;
   public final String lineId;
   public final String displayTitle;

   public Episode(String id, int number, boolean available, String sourceTitle, String lineId, String displayTitle) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sourceTitle, "sourceTitle");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(lineId, "lineId");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(displayTitle, "displayTitle");
      this.id = id;
      this.number = number;
      this.available = available;
      this.sourceTitle = sourceTitle;
      this.lineId = lineId;
      this.displayTitle = displayTitle;
   }

   // Fills in the defaults for the parameters flagged in mask.
   public Episode(String id, int number, boolean available, String sourceTitle, String lineId, String displayTitle, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
      // Mask bits 4, 8, 16 and 32 replace available with true, and sourceTitle, lineId and
      // displayTitle with empty strings. id and number are always taken as given. Example: a mask
      // of 40 (8 plus 32) empties sourceTitle and displayTitle and keeps the passed available and
      // lineId.
      this(id, number, (mask & 4) != 0 ? true : available, (mask & 8) != 0 ? "" : sourceTitle,
            (mask & 16) != 0 ? "" : lineId, (mask & 32) != 0 ? "" : displayTitle);
   }

   public final String getId() {
      return this.id;
   }

   public final int getNumber() {
      return this.number;
   }

   public final boolean isAvailable() {
      return this.available;
   }

   public final String getSourceTitle() {
      return this.sourceTitle;
   }

   public final String getLineId() {
      return this.lineId;
   }

   public final String getDisplayTitle() {
      return this.displayTitle;
   }

   @Override
   public boolean equals(Object other) {
      // Identity returns true at once; otherwise fields are compared in declaration order and the
      // first difference returns false.
      if (this == other) {
         return true;
      } else if (!(other instanceof Episode)) {
         return false;
      } else {
         Episode episode = (Episode)other;
         if (!kotlin.jvm.internal.Intrinsics.areEqual(this.id, episode.id)) {
            return false;
         } else if (this.number != episode.number) {
            return false;
         } else if (this.available != episode.available) {
            return false;
         } else if (!kotlin.jvm.internal.Intrinsics.areEqual(this.sourceTitle, episode.sourceTitle)) {
            return false;
         } else if (!kotlin.jvm.internal.Intrinsics.areEqual(this.lineId, episode.lineId)) {
            return false;
         } else {
            return kotlin.jvm.internal.Intrinsics.areEqual(this.displayTitle, episode.displayTitle);
         }
      }
   }

   @Override
   public int hashCode() {
      // Folds the six field hashes with multiplier 31 in declaration order. These are the same
      // fields equals compares, so equal episodes hash alike.
      return ((((this.id.hashCode() * 31 + this.number) * 31 + Boolean.hashCode(this.available)) * 31 + this.sourceTitle.hashCode()) * 31 + this.lineId.hashCode()) * 31 + this.displayTitle.hashCode();
   }

   @Override
   public String toString() {
      // Lists all six fields in declaration order, and text fields are printed without quotes.
      return "Episode(id=" + this.id + ", number=" + this.number + ", available=" + this.available + ", sourceTitle=" + this.sourceTitle + ", lineId=" + this.lineId + ", displayTitle=" + this.displayTitle + ")";
   }
}
