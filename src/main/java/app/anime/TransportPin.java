/*
 * Immutable pin pairing an spki string with start and end values, compared and hashed on all
 * three.
 */
package app.anime;

import java.util.Objects;

public final class TransportPin {
   public final String spki;
   public final long start;
   public final long end;

   /**
    * No ordering between start and end is enforced here.
    */
   public TransportPin(String spki, long start, long end) {
      this.spki = spki;
      this.start = start;
      this.end = end;
   }

   public final String getSpki() {
      return this.spki;
   }

   public final long getStart() {
      return this.start;
   }

   public final long getEnd() {
      return this.end;
   }

   @Override
   public String toString() {
      return "TransportPin(spki=" + this.spki + ", start=" + this.start + ", end=" + this.end + ")";
   }

   @Override
   public int hashCode() {
      // Long.hashCode folds each 64-bit bound into an int before the multiply-by-31 combination;
      // spki must be non-null.
      return (this.spki.hashCode() * 31 + Long.hashCode(this.start)) * 31 + Long.hashCode(this.end);
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TransportPin)) {
         return false;
      } else {
         TransportPin that = (TransportPin)other;
         if (!Objects.equals(this.spki, that.spki)) {
            // Start and end are compared as exact primitives, so pins that differ in either bound
            // are distinct.
            return false;
         } else if (this.start != that.start) {
            return false;
         } else if (this.end != that.end) {
            return false;
         } else {
            return true;
         }
      }
   }
}
