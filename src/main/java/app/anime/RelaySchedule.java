/*
 * Holds a relay schedule as an immutable value, with equality over all seven fields.
 */
package app.anime;

import java.util.Map;

public final class RelaySchedule {
   public final long revision;
   public final long issued;
   public final long expires;
   public final boolean enabled;
   public final Map weights;
   public final String digest;
   public final String envelope;

   public RelaySchedule(long revision, long issued, long expires, boolean enabled, Map weights, String digest, String envelope) {
      this.revision = revision;
      this.issued = issued;
      this.expires = expires;
      this.enabled = enabled;
      this.weights = weights;
      this.digest = digest;
      this.envelope = envelope;
   }

   public final String getDigest() {
      return this.digest;
   }

   public final boolean getEnabled() {
      return this.enabled;
   }

   public final long getExpires() {
      return this.expires;
   }

   public final long getIssued() {
      return this.issued;
   }

   public final long getRevision() {
      return this.revision;
   }

   @Override
   public boolean equals(Object other) {
      // Fields are compared in declaration order, and the first difference returns false. weights,
      // digest and envelope are compared with equals and no null check, so all three must be
      // non-null.
      if (this == other) {
         return true;
      } else if (!(other instanceof RelaySchedule)) {
         return false;
      } else {
         RelaySchedule schedule = (RelaySchedule) other;
         if (this.revision != schedule.revision) {
            return false;
         } else if (this.issued != schedule.issued) {
            return false;
         } else if (this.expires != schedule.expires) {
            return false;
         } else if (this.enabled != schedule.enabled) {
            return false;
         } else if (!this.weights.equals(schedule.weights)) {
            return false;
         } else if (!this.digest.equals(schedule.digest)) {
            return false;
         } else {
            return this.envelope.equals(schedule.envelope);
         }
      }
   }

   public final Map getWeights() {
      return this.weights;
   }

   @Override
   public int hashCode() {
      // Hashes the same seven fields that equals compares, each step multiplying the running
      // result by 31.
      int result = Long.hashCode(this.revision);
      result = result * 31 + Long.hashCode(this.issued);
      result = result * 31 + Long.hashCode(this.expires);
      result = result * 31 + Boolean.hashCode(this.enabled);
      result = result * 31 + this.weights.hashCode();
      result = result * 31 + this.digest.hashCode();
      result = result * 31 + this.envelope.hashCode();
      return result;
   }

   @Override
   public String toString() {
      // Labels the output RelayScheduleDocument and includes envelope, even though envelope has no
      // getter.
      return "RelayScheduleDocument(revision=" + this.revision + ", issued=" + this.issued + ", expires=" + this.expires + ", enabled=" + this.enabled + ", weights=" + this.weights + ", digest=" + this.digest + ", envelope=" + this.envelope + ")";
   }
}
