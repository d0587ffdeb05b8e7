/*
 * Immutable value for one transport origin: an id, origin, kind, a set of purposes and a list of
 * pins, with equality and hashing over all five so instances can be compared or used as map keys.
 */
package app.anime;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class TransportOrigin {
   public final String id;
   public final String origin;
   public final String kind;
   /**
    * Compared with Set equality, so the order of purposes never matters.
    */
   public final Set purposes;
   /**
    * Compared with List equality, so the same pins in a different order make two origins unequal.
    */
   public final List pins;

   public TransportOrigin(String id, String origin, String kind, Set purposes, List pins) {
      this.id = id;
      this.origin = origin;
      this.kind = kind;
      this.purposes = purposes;
      this.pins = pins;
   }

   public final String getId() {
      return this.id;
   }

   public final String getOrigin() {
      return this.origin;
   }

   public final String getKind() {
      return this.kind;
   }

   public final Set getPurposes() {
      return this.purposes;
   }

   public final List getPins() {
      return this.pins;
   }

   @Override
   public String toString() {
      return "TransportOrigin(id=" + this.id + ", origin=" + this.origin + ", kind=" + this.kind + ", purposes=" + this.purposes + ", pins=" + this.pins + ")";
   }

   @Override
   public int hashCode() {
      // Combines the five field hashes with multiplier 31. Every field is dereferenced here, so
      // all five must be non-null.
      return (((this.id.hashCode() * 31 + this.origin.hashCode()) * 31 + this.kind.hashCode()) * 31 + this.purposes.hashCode()) * 31 + this.pins.hashCode();
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TransportOrigin)) {
         return false;
      } else {
         TransportOrigin that = (TransportOrigin)other;
         if (!Objects.equals(this.id, that.id)) {
            return false;
         } else if (!Objects.equals(this.origin, that.origin)) {
            return false;
         } else if (!Objects.equals(this.kind, that.kind)) {
            return false;
         } else if (!Objects.equals(this.purposes, that.purposes)) {
            return false;
         } else if (!Objects.equals(this.pins, that.pins)) {
            return false;
         } else {
            return true;
         }
      }
   }
}
