/*
 * Immutable holder for a category id and four filter lists. equals, hashCode and toString all walk
 * the fields in constructor order.
 */
package app.tv.ui;

import java.util.List;

public final class TvAnimeCatalogFilterState {
   public final List areas;
   public final List channels;
   public final String effectiveCategoryId;
   public final List genres;
   public final List years;

   public TvAnimeCatalogFilterState(List channels, String effectiveCategoryId, List genres, List areas, List years) {
      // Each argument is passed with its parameter name to Intrinsics.checkNotNullParameter before any field is assigned.
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(channels, "channels");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(effectiveCategoryId, "effectiveCategoryId");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(genres, "genres");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(areas, "areas");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(years, "years");
      // The lists are stored as given, with no copy made here. Later changes to a list the caller
      // still holds show through the getters, equals and hashCode.
      this.channels = channels;
      this.effectiveCategoryId = effectiveCategoryId;
      this.genres = genres;
      this.areas = areas;
      this.years = years;
   }

   public final List getAreas() {
      return this.areas;
   }

   public final List getChannels() {
      return this.channels;
   }

   public final String getEffectiveCategoryId() {
      return this.effectiveCategoryId;
   }

   public final List getGenres() {
      return this.genres;
   }

   public final List getYears() {
      return this.years;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof TvAnimeCatalogFilterState)) {
         return false;
      }
      TvAnimeCatalogFilterState that = (TvAnimeCatalogFilterState)other;
      // Fields are checked with Intrinsics.areEqual in constructor order, and the first mismatch returns
      // false.
      if (!kotlin.jvm.internal.Intrinsics.areEqual(this.channels, that.channels)) {
         return false;
      }
      if (!kotlin.jvm.internal.Intrinsics.areEqual(this.effectiveCategoryId, that.effectiveCategoryId)) {
         return false;
      }
      if (!kotlin.jvm.internal.Intrinsics.areEqual(this.genres, that.genres)) {
         return false;
      }
      if (!kotlin.jvm.internal.Intrinsics.areEqual(this.areas, that.areas)) {
         return false;
      }
      if (!kotlin.jvm.internal.Intrinsics.areEqual(this.years, that.years)) {
         return false;
      }
      return true;
   }

   @Override
   public int hashCode() {
      // hashCode() is called directly on each field, and the results are combined with factor 31
      // in constructor order, starting from channels.
      return (((this.channels.hashCode() * 31 + this.effectiveCategoryId.hashCode()) * 31 + this.genres.hashCode()) * 31 + this.areas.hashCode()) * 31 + this.years.hashCode();
   }

   @Override
   public String toString() {
      // The output lists the fields in the same order as the constructor.
      return "TvAnimeCatalogFilterState(channels=" + this.channels + ", effectiveCategoryId=" + this.effectiveCategoryId + ", genres=" + this.genres + ", areas=" + this.areas + ", years=" + this.years + ")";
   }
}
